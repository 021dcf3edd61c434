/*
 * Runs one of several small timed mini-games in a single scene object, chosen by a MODE_ constant.
 * init(mode, difficulty) loads the images and builds that mode's arrays, timers and layout. After
 * that, update() advances one game tick and paint(g) draws the frame. The state goes from PLAYING
 * to WON or LOST, and after stateTimer runs out update moves it to VICTORY or DEFEAT. Effects such
 * as phase, messageTimer, flashTimer, shakeTimer and the cell and line animations are started by
 * update but counted down in paint and drawSprite, so they advance only in painted frames.
 * Positions are fixed point: quarter pixels (<<2) for URGA and FISHING, and 1/256 pixel for
 * PINBALL.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MiniGameScene {
	/**
	 * The mode value picks the branch taken in init, layoutSprites, update and paint; init returns
	 * false for MODE_SODA and isPlayableMode rejects it.
	 */
	private static final int MODE_DOSH = 0;
	private static final int MODE_EAT = 1;
	private static final int MODE_FISHING = 2;
	private static final int MODE_PINBALL = 3;
	private static final int MODE_SODA = 4;
	private static final int MODE_SLOTS = 5;
	private static final int MODE_URGA = 6;

	/**
	 * WON and LOST are timed transitions: update counts stateTimer below zero, then switches to
	 * VICTORY or DEFEAT and returns false.
	 */
	private static final int STATE_PLAYING = 0;
	private static final int STATE_WON = 1;
	private static final int STATE_VICTORY = 2;
	private static final int STATE_LOST = 3;
	private static final int STATE_DEFEAT = 4;

	/**
	 * Only DIFF_EASY is ever tested, so any other difficulty value gets the harder settings.
	 */
	private static final int DIFF_EASY = 0;
	
	private GameEngine v;
	private int mode;

	/************************************************************/
	/*        ZMIENNE UWSPOLNE DLA WSZYSTKICH MINI-GIER         */
	/************************************************************/
	
	public int state;
	/**
	 * drawHud draws timeLimit/timeMax as the top bar; EAT instead counts timeLimit up from 0 as a
	 * tick counter and draws no bar.
	 */
	private int timeLimit,timeMax;
	/**
	 * A byte is enough because the values set here are 15, 30 or 80.
	 */
	private byte stateTimer;

	private Image bodyImage,barImage,eyeImage,digitsImage,hookImage,playerImage,droneImage,bellImage;
	/**
	 * When above zero, paint lowers phase and draws a grey screen in place of the scene; setting
	 * it to 4 gives a penalty flash over the next painted frames, and URGA and DOSH act when it
	 * comes down to 1.
	 */
	private byte phase;
	/**
	 * This field is shared: it counts ticks to the next spawn in FISHING, SLOTS and PINBALL, and
	 * the frames of the connecting-line animation in DOSH.
	 */
	private int spawnCooldown;
	/**
	 * Set to 4 by the idle timer or by hard wall hits; drawSprite counts it down and uses it to
	 * choose the eye frame.
	 */
	private byte shakeTimer;
	/**
	 * -1 means off; at 50 drawSprite starts the jitter-then-blink sequence, one step per painted
	 * frame.
	 */
	private byte flashTimer;
	// Set by the first drawSprite of a painted frame, so the timers drop once a frame.
	private boolean timersCounted;
	/**
	 * Its meaning depends on the mode: in URGA it is the contact result (0 inside the ball, 1
	 * none, 2 touching the drone) and is used as the sprite skew; in FISHING it is a countdown
	 * after each catch.
	 */
	private byte dangerLevel;
	/**
	 * Ticks until the next idle shake of the sprite; each time it runs out it is re-armed at 40 +
	 * random(50).
	 */
	private int idleTimer;
	/**
	 * -1 means idle; paint counts it down and shakes the scene horizontally while it is 0 or more.
	 */
	private int messageTimer;
	/**
	 * Taken from the digit strip (13 rows stacked vertically) or, when that image is missing, from
	 * the font.
	 */
	private int digitHeight;
	private int digitWidth;
	/**
	 * Height of the HUD band at the top; the play areas are clamped or laid out below it.
	 */
	public int topMargin;
	/**
	 * animPhase is an angle fed to GameEngine.sin for bobbing, and swayOffset holds the resulting
	 * offset so the shadow can move against it.
	 */
	private int panelColor,barColor,barShadeColor,barBorderColor,animPhase,swayOffset;
	public int targetCount;			//Ile celów trzeba zdobyæ w minigrze by wygraæ
	public int score;				//Ile celów ju¿ zdobyto
	
	private int timerColor,timerBorderColor,timerHighlightColor;
	
	/************************************************************/
	/*               ZMIENNE DLA MINI-GRY "EAT"                 */
	/************************************************************/
	
	private int barWidth;
	/**
	 * EAT state per bar: barStates is 0 for the first bar before it is answered, 3 for the active
	 * bar still waiting, 4 for the active bar answered, 1 for a passed bar and 2 for a failed one.
	 */
	private byte barCount;
	private int[] targetDigits;
	private int[] barHeights;
	private byte[] barStates;
	private byte activeBar;
	/**
	 * How many ticks the active bar has been running; paint fills that many pixels from the bottom
	 * of the bar, and the bar ends once it exceeds the bar's height.
	 */
	private int strokeCount;
	private int barX;
	private int bellColor,greenColor,redColor,outlineColor,grayColor;
	
	/************************************************************/
	/*               ZMIENNE DLA MINI-GRY "FISHING"             */
	/************************************************************/
	
	private byte slotCount;
	private int[] shotColors;
	private int cannonX,cannonY,shotW,shotH,cannonW,cannonH,cannonVel;
	private int[] shotX,shotY,shotSpeed;
	private byte[] shotKinds;
	/**
	 * Current catch rule: bit 0 turns on the shape check and bit 1 gives the shape it requires,
	 * bit 2 turns on the colour check and the bits from 3 up give the colour it requires.
	 */
	private byte shotFlags;
	/**
	 * A new rule appears every spawnInterval ticks of timeLimit; timeLimit starts at six
	 * intervals, so easy gives rules at 2400, 2000, 1600, 1200, 800 and 400.
	 */
	private int spawnInterval;
	/**
	 * 1 while a rule is shown and play waits for fire; 0 while shots fall.
	 */
	private int shooting;
	
	/************************************************************/
	/*                 ZMIENNE DLA MINI-GRY "SLOTS"             */
	/************************************************************/
	
	private byte rowCount;
	private int[] cellX,cellY;
	private byte[] cellHits,cellFlash;
	private boolean[] cellActive;
	private int[] cellOffset;
	private byte[] cellVelocity;
	/**
	 * wave 0 is normal play; wave 1 waits for the grid to clear after a wrong press; wave 2 and
	 * above play a scripted run of columns until all cells are empty again.
	 */
	private boolean resetPending;
	private int lineColor,wave,gridTop,stoneW,stoneH;
	private int cellW,cellH;
	
	/************************************************************/
	/*                ZMIENNE DLA MINI-GRY "DOSH"               */
	/************************************************************/
	
	private byte letterCount,targetLetter,hoveredLetter;
	private short[] letterX1,letterX2,letterY1,letterY2;
	private boolean[] letterDone;
	private int colorIndex,blockW,blockH;
	private int[] palette={0xFF0000,0x00C000,0x0000FF,0x00FFFF,0xFF00FF,0xFFFF00,0xFF8000,0x8000C0,0x808080,0xFFFFFF};
	
	/************************************************************/
	/*                ZMIENNE DLA MINI-GRY "PINBALL"            */
	/************************************************************/
	
	private byte hookCount;
	private int craneX,craneY,craneW,craneH,jumpAngle,craneVel;
	private int targetW256;			//dosc dziwne - skad wziac te wartosci tylko w skali*256?
	private int targetH256;
	private boolean jumping;
	private byte hookSpeed;
	private int[] hookXs,hookYs,hookSpeeds,hookAngles;
	/**
	 * fallRates is 1 to 10 and scales each hook's arc height in tenths of the free height.
	 */
	private byte[] fallRates;
	
	/************************************************************/
	/*                ZMIENNE DLA MINI-GRY "URGA"               */
	/************************************************************/

	private byte barLife;
	/**
	 * URGA coordinates are quarter pixels inside areaW x areaH. fuel drains each tick, is refilled
	 * by holding the ball fully inside the player, and is cut by touching the drone.
	 */
	private int playerX,playerY,playerW,playerH,ballX,ballY,targetW,targetH,droneW,droneH,droneX,droneY,areaW,areaH,fuel,fuelMax,fuelDrain,ballDX,ballDY,velX,velY,droneDX,droneDY;
	
	
	/************************************************************/
	/*                   PRYWATNE METODY KLASY                  */
	/************************************************************/
	
	private boolean isKeyActive(int id) {
		// Uses non-short-circuit & and | on booleans, so the result is the key flag for ids 0 to 9
		// and false for any other id.
		if ((v.key0 & (id == 0))|(v.key1 & (id == 1))|(v.key2 & (id == 2))|(v.key3 & (id == 3))|(v.key4 & (id == 4))|(v.key5 & (id == 5))|(v.key6 & (id == 6))|(v.key7 & (id == 7))|(v.key8 & (id == 8))|(v.key9 & (id == 9))) 
			return true;
		return false;
	}
	
	/**
	 * Called from init and at the start of every update, so sizes that depend on the screen are
	 * recomputed each tick.
	 */
	private void layoutSprites() {
		if (mode == MODE_URGA) {
			areaH = v.screenHeight << 2;
			areaW = v.screenWidth << 2;
		}
		
		if (mode == MODE_FISHING) {
			// Places the cannon just above the bottom of the screen in quarter pixels, and then
			// the sine bob is added on top.
			cannonY = (v.screenHeight - barImage.getHeight() << 2) - (cannonH >> 4) * 13 + 24;
			swayOffset = GameEngine.sin(animPhase) >> 4;
			cannonY += swayOffset;
				
			// The bob stops when play ends, which freezes the cannon in place.
			if (state == STATE_PLAYING)
				animPhase += 4;
	   	}

		if (mode == MODE_SLOTS) {		
			// Example: at 176 wide, colStep = 58 >> 4 = 3 and cellW = 58 - 6 = 52, so the columns
			// start at x 3, 61 and 119. Each row is one rowStep tall with a rowStep gap above it,
			// so three rows use six rowSteps.
			gridTop = topMargin + (topMargin >> 1);
			int colStep = (v.screenWidth / 3) >> 4;
			int rowStep = ((v.screenHeight - gridTop - (topMargin >> 1)) / 6) - 1;
			cellW = (v.screenWidth / 3) - (colStep << 1);
			cellH = rowStep;
			
			for (byte k = 0; k < 9; k++) {
				cellX[k] = colStep + (cellW + (colStep << 1)) * (k % 3);
				cellY[k] = gridTop + rowStep + (cellH + rowStep) * (k / 3);
			}
	    }

		// Scales a 20-pixel bar from a 128-wide screen: at 176 wide it is 27 pixels.
		if (mode == MODE_EAT)
			barWidth = 20 * v.screenWidth / 128;
		
		if (mode == MODE_DOSH) {
			blockW = blockH = 8;
		}
	}
	
	/************************************************************/
	/*                      METODY PUBLICZNE                    */
	/************************************************************/
	
	public MiniGameScene(GameEngine engine) {
		v = engine;
		panelColor = 0x306050;
		barColor = 0xF8A808;
		barBorderColor = 0xF88808;
		barShadeColor = 0xF4FFAA;
		timerColor = 0xFF5050;
		timerBorderColor = 0x910000;
		timerHighlightColor = 0xFFBBBB;
		lineColor = panelColor;
		colorIndex = 0;
		bellColor = 0xBBBBBB;
		greenColor = 0x00FF00;
		redColor = 0xFF0000;
		grayColor = 0x444444;
	}

	/**
	 * Drops the per-mode images and arrays; init must run again before the next update or paint.
	 */
	public void releaseResources() {
		bodyImage = barImage = eyeImage = playerImage = droneImage = null;
		shotKinds = null;
		shotX = shotY = shotSpeed = shotColors = null;
		cellX = cellY = null;
		cellHits = cellFlash = null;
		cellActive = null;
		cellOffset = null;
		cellVelocity = null;
		letterX1 = letterY1 = letterX2 = letterY2 = null;
		letterDone = null;
		bellImage = hookImage = null;
		hookXs = hookSpeeds = hookAngles = null;
		fallRates= null;
		targetDigits = barHeights = null;
		barStates = null;
	}
	
	/**
	 * True for every mode constant except MODE_SODA, and false for unknown values.
	 */
	public static final boolean isPlayableMode(int mode) {
		if (mode == MODE_DOSH)
			return true;
		if (mode == MODE_EAT)
			return true;
		if (mode == MODE_FISHING)
			return true;
		if (mode == MODE_PINBALL)
			return true;
		if (mode == MODE_SODA)
			return false;
		if (mode == MODE_SLOTS)
			return true;
		if (mode == MODE_URGA)
			return true;
		return false;
	}
	
	/**
	 * Returns false only for MODE_SODA. Every other mode sets its fields and returns true, EAT
	 * through its own early return.
	 */
	public boolean init(int mode,int difficulty) {
		this.mode = mode;
		
		// DOSH draws only rectangles and digits, so it needs no sprite images.
		if (mode != MODE_DOSH) {
			bodyImage = v.loadImage("FH");
			barImage = v.loadImage("FB");
			eyeImage = v.loadImage("FE");
		}
		
		// The digit strip holds 13 rows; drawDigit uses row 10 for the slash between score and
		// target.
		if ((digitsImage=v.loadImage("D"))==null) {
			digitWidth=v.getTextWidth("W",0,false);
			digitHeight=v.fontHeight;
		} else {
			digitWidth=digitsImage.getWidth();
			digitHeight=digitsImage.getHeight() / 13;
		}
		
		state = STATE_PLAYING;
		phase = 0;
		spawnCooldown = 0;
		shakeTimer = 0;
		flashTimer = -1;
		dangerLevel = 0;
		messageTimer = -1;
		// Resets the shared effect timers so that nothing left from an earlier game carries over.
		idleTimer = 40 + v.random(50);
		animPhase = 0;
		if (mode == MODE_URGA) {
			playerImage = v.loadImage("PH");
			droneImage = v.loadImage("DR");
			// Example for easy: fuel drops by 1 per tick, and by 2 once fuelDrain has passed below
			// zero after 301 ticks. Without refills fuel is 499 then and runs out at tick 551,
			// well before the 1001 ticks needed to win.
			timeLimit = difficulty == DIFF_EASY ? 1000 : 2000;
			timeMax = timeLimit;
			dangerLevel = 1;
			// The hit box is the body image trimmed by 6 by 4 pixels, with half its height, scaled
			// to quarter pixels.
			targetW = bodyImage.getWidth();
			targetH = bodyImage.getHeight() >> 1;
			targetW -= 6;
			targetH -= 4;
			targetW <<= 2;
			targetH <<= 2;
			droneW = droneImage.getWidth() << 2;
			droneH = droneImage.getHeight() << 2;
			// The HUD band is two digit heights tall because URGA draws two bars, time and fuel.
			topMargin = 1 + (digitHeight << 1);
			// areaW and areaH must be set before the centring below uses them.
			layoutSprites();
			playerW = playerImage.getWidth() << 2;
			playerH = playerImage.getHeight() + 2 << 2;
			playerX = areaW - playerW >> 1;
			playerY = areaH - playerH >> 1;
			ballX = areaW - targetW >> 1;
			ballY = areaH - targetH >> 1;
			droneX = areaW - droneW >> 1;
			droneY = areaH - droneH >> 1;
			// Both loops retry until the vector is not (0,0), so the ball and the drone always
			// move; the later <<1 doubles the speeds.
			do {
				if (v.screenWidth > 220) {
					ballDX = v.random(17) - 8;
					ballDY = v.random(17) - 8;
				} else if (v.screenWidth > 170) {
					ballDX = v.random(15)-7;
					ballDY = v.random(15)-7;
				} else {
					ballDX = v.random(9)-4;
					ballDY = v.random(9)-4;
				}
			} while ((ballDX == 0) && (ballDY == 0));
			do {
				if (v.screenWidth > 220) {
					droneDX = v.random(17) - 8;
					droneDY = v.random(17) - 8;
				} else if (v.screenWidth > 170) {
					droneDX = v.random(13)-6;
					droneDY = v.random(13)-6;
				} else {
					droneDX = v.random(9)-4;
					droneDY = v.random(9)-4;
				}
			} while ((droneDX == 0) && (droneDY == 0));
			ballDX <<= 1;
			ballDY <<= 1;
			droneDX <<= 1;
			droneDY <<= 1;
			velX = 0;
			velY = 0;
			fuel = 800;
			fuelMax = 800;
			fuelDrain = 300;
			barLife = 10;
		} else if (mode == MODE_FISHING) {
			// shotKinds >> 3 indexes this table, so colour indexes must stay within 0 to 2.
			shotColors = new int[3];
			shotColors[0] = 0xFFFF00;
			shotColors[1] = 0xFF0000;
			shotColors[2] = 0x0000FF;
			spawnInterval = difficulty == DIFF_EASY ? 400 : 320;
			timeLimit = 6 * spawnInterval;
			timeMax = timeLimit;
			targetCount = difficulty == DIFF_EASY ? 12 : 22;
			score = 0;
			shooting = 0;
			topMargin = digitHeight + 3;
			cannonW = bodyImage.getWidth() << 2;
			cannonH = bodyImage.getHeight() << 1;
			shotW = shotH = 24;
			layoutSprites();
			// Starts the cannon against the right edge, 2 pixels in (8 quarter pixels).
			cannonX = (v.screenWidth << 2) - cannonW - 8;
			cannonVel = 0;
			slotCount = 9;
			shotX = new int[slotCount];
			shotY = new int[slotCount];
			shotSpeed = new int[slotCount];
			shotKinds = new byte[slotCount];
		} else if (mode == MODE_SODA) {
			return false;
		} else if (mode == MODE_SLOTS) {
			rowCount = 3;
			targetCount = difficulty==DIFF_EASY?12:28;
			score = 0;
			timeLimit = (difficulty == DIFF_EASY?950:1250);
			timeMax = timeLimit;
			// All SLOTS arrays have nine entries, one for each grid cell.
			cellX = new int[9];
			cellY = new int[9];
			cellHits = new byte[9];
			cellFlash = new byte[9];
			cellActive = new boolean[9];
			cellOffset = new int[9];
			cellVelocity = new byte[9];
			topMargin = digitHeight + 3;
			layoutSprites();
			
			for (byte k = 0; k < 9; k++) {
				cellHits[k] = 0;
				// -1 means no hit animation, and paint treats it as idle.
				cellFlash[k] = -1;
				cellActive[k] = false;
			}
	
			wave = 0;
			resetPending = false;
			stoneW = bodyImage.getWidth();
			stoneH = bodyImage.getHeight() >> 1;
		} else if (mode == MODE_EAT) {					
			bellImage = v.loadImage("B");
			// On screens 160 or less tall a quarter of the bars are dropped: 10 becomes 8 and 6
			// becomes 5. targetCount = half + 2 then gives 6 or 4 to win.
			barCount = (byte)(difficulty==DIFF_EASY?6:10);
			if (v.screenHeight <= 160)
				barCount -= barCount >> 2;
			targetCount = (barCount >> 1) + 2;
			strokeCount = 0;
			targetDigits = new int[barCount];
			barHeights = new int[barCount];
			barStates = new byte[barCount];
			topMargin = digitHeight + 3;
			layoutSprites();
			barX = 10;
			// Space left for the bars: screen height minus a topMargin above and below and a
			// 2-pixel gap between bars.
			int left = v.screenHeight - (topMargin << 1) - (barCount - 1 << 1);
			System.out.println("left: "+String.valueOf(left));
			int minH = digitHeight;
			int i;
			byte k;
			for (i = 0; i < barCount; i++)
				barHeights[i] = minH;
			left -= minH*barCount;
			System.out.println("left bez minH: "+String.valueOf(left));
			// Each bar gets at least a digit's height; the first barCount-1 bars take random
			// shares of at most half of what is left, and the rest goes to the last bar so the
			// stack fills the space.
			for (k = 0; k < barCount-1; k++) {
				barHeights[k] += v.random(left>>1);
				left -= barHeights[k]-minH;
				if (left <= 0) break;
			}
			if(left>0){barHeights[barCount-1]+=left;}
			// Ten random swaps move the large remainder away from always being the last bar.
			for(k=0;k<10;k++){int l=v.random(barCount);int m=v.random(barCount);i=barHeights[l];barHeights[l]=barHeights[m];barHeights[m]=i;}
			for (k = 0; k < barCount; k++) {
				targetDigits[k] = v.random(10);
				barStates[k] = 0;
			}
			
			// EAT uses timeLimit as a rising tick counter.
			timeLimit = 0;
			score = 0;
			activeBar = 0;	
			return true;
		} else if (mode == MODE_DOSH) {
			letterCount=(byte)(difficulty==DIFF_EASY?10:10);
			letterX1=new short[letterCount];
			letterY1=new short[letterCount];
			letterX2=new short[letterCount];
			letterY2=new short[letterCount];
			letterDone=new boolean[letterCount];
			topMargin = digitHeight + 3;
			layoutSprites();
			int k;
			boolean[] tx=new boolean[10];
			for(k=0;k<letterCount;k++){
				// Left blocks go in the left half of the screen, and right blocks in the right
				// half with room left for the digit label.
				letterX1[k]=(short)(v.random(10)*((v.screenWidth>>1)-blockW-5)/10+5);
				// tx gives each block a different one of 10 rows, so letterCount must not exceed
				// 10 or this loop cannot find a free row.
				do{letterY1[k]=(short)v.random(10);}while(tx[letterY1[k]]);
				tx[letterY1[k]]=true;
				letterY1[k]=(short)(topMargin+3+((v.screenHeight-topMargin-3)*letterY1[k])/10);
			}
			for(k=0;k<letterCount;k++){tx[k]=false;}
			for(k=0;k<letterCount;k++){
				letterX2[k]=(short)((v.screenWidth>>1)+(v.random(10)*((v.screenWidth>>1)-blockW-digitWidth)/10));
				do{letterY2[k]=(short)v.random(10);}while(tx[letterY2[k]]);
				tx[letterY2[k]]=true;
				letterY2[k]=(short)(topMargin+3+((v.screenHeight-topMargin-3)*letterY2[k])/10);
			}
			targetLetter=(byte)v.random(letterCount);
			hoveredLetter=-1;
			timeMax=difficulty==DIFF_EASY?1100:800;
			timeLimit=timeMax;
			int pa;
			// palette is never reset, so the swaps build on the previous game's order, and each
			// new game pairs the blocks with different colours.
			for(k=0;k<10;k++)
			{
				pa=v.random(10);
				int pb=v.random(10);
				int tmp=palette[pa];
				palette[pa]=palette[pb];
				palette[pb]=tmp;
			}
		} else if (mode == MODE_PINBALL) {
			hookImage = v.loadImage("R");
			hookCount = (byte)(difficulty==DIFF_EASY?2:3);
			// Scales the hook speed to the screen width against 240 pixels: easy at 176 wide gives
			// 5*176*256/240 = 938, which becomes 3 after >> 8.
			hookSpeed = (byte)(((difficulty==DIFF_EASY?5:10)*(v.screenWidth<<8) / 240) >> 8);
			hookXs = new int[hookCount];
			hookYs = new int[hookCount];
			hookSpeeds = new int[hookCount];
			hookAngles = new int[hookCount];
			fallRates = new byte[hookCount];
			topMargin = digitHeight + 3;
			craneW = bodyImage.getWidth()<<8;
			// craneH is half the body image height, matching the two-strip sprite that drawSprite
			// shows.
			craneH = bodyImage.getHeight()<<7;
			if (hookImage != null) {
				targetW256 = hookImage.getWidth()<<8;
				targetH256 = hookImage.getHeight()<<8;
			} else {
				targetW256 = 10 << 8;
				targetH256 = 10 << 8;
			}

			byte j;
			for (j = 0; j < hookCount; j++) 
				hookXs[j] = -1000000;
			// The crane starts at the bottom-right corner.
			craneX = ((v.screenWidth-1) << 8) - craneW;
			craneY = (v.screenHeight << 8) - craneH;
			timeLimit = difficulty==DIFF_EASY?1000:3000;
			timeMax = timeLimit;
			jumpAngle = 0;
			craneVel = 0;
			jumping = false;
		}
			
		return true;
	}
	
	public boolean update() {
		// Layout first, so every mode's positions this tick use the current screen size.
		layoutSprites();
		
		if (state == STATE_WON) {
			// Example: stateTimer 30 lets 30 more ticks pass, and the 31st call switches state and
			// returns false.
			if (--stateTimer < 0) {
				state = STATE_VICTORY;
				return false;
			}
		} else if (state == STATE_LOST) {
			if (--stateTimer < 0) {
				state = STATE_DEFEAT;
				return false;
			}
		}
		
		if (state == STATE_PLAYING)
			if (--idleTimer < 0) {
				shakeTimer = 4;
				idleTimer = 40 + v.random(50);
			}
	
		if ((mode == MODE_URGA) && (state == STATE_PLAYING)) {
			// Phase 0 is normal play; while the boost flash runs (phase above 1) the game is
			// frozen, and phase 1 applies the contact result.
			if (phase == 0) {
				fuel--;
				timeLimit--;
				// Compares the old value, so the extra drain starts only after 301 ticks; a refill
				// resets fuelDrain to 300.
				if (fuelDrain-- < 0)
					fuel--;
				
				if (timeLimit < 0) {
					state = STATE_WON;
					stateTimer = 15;
					return false;
				}
				if (fuel < 0) {
					state = STATE_LOST;
					stateTimer = 80;
					flashTimer = 50;
					return false;
				}
				if(barLife<10)
				{
					// Refills on even timeLimit values, so an empty bar is full again after about
					// 20 ticks.
					if((timeLimit&1)==0)
						barLife++;
				}
				int accel;
				byte hc=0,vc=0;
				if (v.screenWidth > 175)
					accel = 2;
				else
					accel = 1;

				// Keys 1, 3, 7 and 9 are diagonals, so each of them is listed under two
				// directions.
				if (v.keyLeft | v.key4 | v.key1 | v.key7) {
					velX -= accel;
					hc = 1;
				}
				if (v.keyRight | v.key6 | v.key3 | v.key9) {
					velX += accel;
					hc = 1;
				}
				if (v.keyUp | v.key2 | v.key1 | v.key3) {
					velY -= accel;
					vc = 1;
				}
				if (v.keyDown | v.key7 | v.key8 | v.key9) {
					velY += accel;
					vc = 1;
				}
				// With no key held on an axis, the speed moves by 1 toward zero each tick.
				if(velX!=0&&hc==0){velX=(velX>0)?velX-1:velX+1;}
				if(velY!=0&&vc==0){velY=(velY>0)?velY-1:velY+1;}
				if(v.key5|v.keyFire){
					if(barLife==10){
						phase=4;
						barLife=0;
					}
				}
				boolean bounced;
				bounced = false;
				// Each axis keeps its current direction unless it hit a wall; after any bounce
				// both speeds get a new random size, and the sign points away from the wall just
				// hit.
				int sx=(ballDX>0)?1:-1;
				int sy=(ballDY>0)?1:-1;
				ballX += ballDX;
				ballY += ballDY;
				if (ballX < 0) {
					sx = 1;
					bounced = true;
					ballX = 0;
				}
				if (ballX + targetW > areaW) {
					sx = -1;
					bounced = true;
					ballX = areaW - targetW;
				}
				if (ballY < topMargin << 2) {
					sy = 1;
					bounced = true;
					ballY = topMargin << 2;
				}
				if (ballY + targetH > areaH) {
					sy = -1;
					bounced = true;
					ballY = areaH - targetH;
				}
				if (bounced) {
					if ((v.screenWidth>220))
					{
						ballDX=((v.random(9)+2)*sx)<<1;
						ballDY=((v.random(9)+2)*sy)<<1;
					}
					else if ((v.screenWidth>170))
					{
						ballDX=((v.random(7)+2)*sx)<<1;
						ballDY=((v.random(7)+2)*sy)<<1;
					}
					else
					{
						ballDX=((v.random(7)+2)*sx);
						ballDY=((v.random(7)+2)*sy);
					}
				}
				bounced = false;
				sx=(droneDX>0)?1:-1;
				sy=(droneDY>0)?1:-1;
				droneX += droneDX;
				droneY += droneDY;
				if (droneX < 0)
				{
					sx = 1;
					bounced = true;
					droneX = 0;
				}
				if (droneX + droneW > areaW)
				{
					sx = -1;
					bounced = true;
					droneX = areaW - droneW;
				}
				if (droneY < topMargin << 2)
				{
					sy = 1;
					bounced = true;
					droneY = topMargin << 2;
				}
				if (droneY + droneH > areaH)
				{
					sy = -1;
					bounced = true;
					droneY = areaH - droneH;
				}
				if (bounced)
				{
					if ((v.screenWidth>220))
					{
						droneDX=((v.random(9)+2)*sx)<<1;
						droneDY=((v.random(9)+2)*sy)<<1;
					}
					else if ((v.screenWidth>170))
					{
						droneDX=((v.random(7)+2)*sx)<<1;
						droneDY=((v.random(7)+2)*sy)<<1;
					}
					else
					{
						droneDX=((v.random(6)+2)*sx);
						droneDY=((v.random(6)+2)*sy);
					}
				}
				playerX += velX;
				playerY += velY;
				if (playerX < 0)
				{
					playerX = 0;
					velX = 0;
				}
				if (playerX + playerW > areaW)
				{
					playerX = areaW - playerW;
					velX = 0;
				}
				if (playerY < topMargin << 2)
				{
					playerY = topMargin << 2;
					velY = 0;
				}
				if (playerY + playerH > areaH)
				{
					playerY = areaH - playerH;
					velY = 0;
				}
				// Contact is recomputed each tick: 1 means none, and the checks below can change
				// it to 0 or 2.
				dangerLevel = 1;
				int bx,by,bx2,by2;
				// Points inset 10% from each side of the ball box, less 4 quarter pixels, are
				// tested against the player box minus 4. Only when all four corners are inside is
				// the ball fully held. Example: targetW 100 gives x points at ballX+10 and
				// ballX+86.
				bx=ballX+(targetW/10);
				bx2=(ballX+((targetW*9)/10))-4;
				by=ballY+(targetH/10);
				by2=(ballY+((targetH*9)/10))-4;
				int px,py;
				px=playerX+playerW-4;
				py=playerY+playerH-4;
				if(bx>=playerX&&bx<=px&&by>=playerY&&by<=py&&
					bx2>=playerX&&bx2<=px&&by>=playerY&&by<=py&&
					bx>=playerX&&bx<=px&&by2>=playerY&&by2<=py&&
					bx2>=playerX&&bx2<=px&&by2>=playerY&&by2<=py)
				{
					dangerLevel=0;
				}	
				bx=droneX+(droneW/10);
				bx2=(droneX+((droneW*9)/10))-4;
				by=droneY+(droneH/10);
				by2=(droneY+((droneH*9)/10))-4;
				// Here a single drone corner inside the player is enough, and since this check
				// runs last, touching the drone overrides holding the ball.
				if(bx>=playerX&&bx<=px&&by>=playerY&&by<=py||
					bx2>=playerX&&bx2<=px&&by>=playerY&&by<=py||
					bx>=playerX&&bx<=px&&by2>=playerY&&by2<=py||
					bx2>=playerX&&bx2<=px&&by2>=playerY&&by2<=py)
				{
					dangerLevel=2;
				}
			}
			else if(phase==1)
			{
				if(dangerLevel==0)
				{
					// Holding the ball refills 100 fuel up to fuelMax and restores the slower
					// drain.
					fuel+=100;
					fuelDrain=300;
					if(fuel>fuelMax)
					{
						fuel=fuelMax;
					}
				}else if(dangerLevel==2)
				{
					// Touching the drone costs 40 fuel and shakes the scene through messageTimer.
					fuel-=40;
					messageTimer=21;
				}
			}

		}
	
		if (mode == MODE_FISHING) {
			if (state==STATE_PLAYING)
			{
				// Reaching targetCount wins, and this is checked before any timeout or shot.
				if (score >= targetCount) {
					state = STATE_WON;
					stateTimer = 30;
					return false;
				}
				if (shooting==0)
				{
					// The timeout is checked only while shots are falling, never while a rule is
					// on screen.
					if (timeLimit <= 0) {
						state = STATE_LOST;
						stateTimer = 15;
						return false;  
					}
					// A new rule: half the time it checks shape, and when it does not, t is -1 so
					// colour is always checked; a rule therefore checks at least one thing.
					// Example: shape cross and colour 2 give 1 + 2 + 4 + (2 << 3) = 23. The loop
					// makes each rule differ from the previous one.
					if ((timeLimit % spawnInterval) == 0)
					{
						int t;
						byte y,prev=shotFlags;
						do{
							shotFlags=0;
							if(v.random(100)<50){shotFlags=(byte)(1+((v.random(100)<50?1:0)<<1));t=v.random(100);}else{t=-1;}
							if(t<50){shotFlags+=(byte)(4+((v.random(3))<<3));}
						}while(shotFlags==prev);
						shooting = 1;
						// Clearing every shot means that each rule starts on an empty screen.
						for(y=0;y<slotCount;y++)
						{
							shotX[y] = -1000;
						}
						return false;
					}
					timeLimit--;
					
					spawnCooldown--;
					if (spawnCooldown < 0)
					{
						byte k;
						int i=1;
						// stops at the first free slot, or at slotCount when all are taken
						for (k = 0; (k < slotCount) && ((i &= shotX[k]!=-1000?1:0) != 0); k++) {}
						if(i==0)
						{
							// Picks a random x that keeps the shot on the screen, in quarter
							// pixels, and starts it one shot height above the top.
							shotX[k] = v.random(v.screenWidth-((shotW>>2)*3))+(shotW>>2)<<2;
							shotY[k] = -shotH;
							shotSpeed[k] = v.random(10)+4;
							i=(v.random(100)<50)?2:0;
							shotKinds[k] = (byte)((v.random(3)<<3)+i);
						}
						spawnCooldown = 6 + v.random(11);
					}	
					int i;
					// The catch box is a band on the cannon in quarter pixels, 20 to 80 across and
					// 72 to 88 down.
					int ax1 = 20;
					int ay1 = 72;
					int ay2 = 88;
					int ax2 = 80;
					int bx1, bx2, by1, by2;
					bx1 = ax1 + cannonX;
					bx2 = ax2 + cannonX;
					by1 = ay1 + cannonY;
					by2 = ay2 + cannonY;
					boolean wrongShot = false;
					for(i=0;i<slotCount;i++)
					{
						if(shotX[i]!=-1000)
						{
							ax2=shotX[i]+shotW-4;
							ay2=shotY[i]+shotH-4;
							// A shot is caught when its bottom edge is inside the band and its
							// left or right edge is inside the band's width.
							if(!(((shotX[i]<bx1||shotX[i]>bx2||ay2<by1||ay2>by2)&&(ax2<bx1||ax2>bx2||ay2<by1||ay2>by2))))
							{
								boolean rightShot=true;
								if((shotFlags&1)==1)
								{
									if((shotFlags&2)!=(shotKinds[i]&2)){rightShot=false;}
								}
								if((shotFlags&4)!=0)
								{
									if((shotFlags>>3)!=(shotKinds[i]>>3)){rightShot=false;}
								}
								if(rightShot)
								{
									score++;
								}
								else
								{
									wrongShot=true;
								}
								// Starts a six-tick squash: paint shows skew 1 at 4 and 3 and skew
								// 2 at 2 and 1.
								dangerLevel=6;
								shotX[i]=-1000;
							}
						}
						// Checked after each slot, so a wrong catch ends the game in the same
						// tick.
						if(wrongShot)
						{
							state=STATE_LOST;
							stateTimer=80;
							return false;
						}
						if(shotX[i]!=-1000){shotY[i]+=shotSpeed[i];if(shotY[i]>>2>v.screenHeight){shotX[i]=-1000;}}
					}
					if(dangerLevel!=0){dangerLevel--;}
					boolean held=false;
					// Cannon speed changes by 2 quarter pixels per tick while a key is held, and
					// friction removes 2 per tick otherwise.
					if (v.keyLeft | v.key4) {
						cannonVel -= 2;
						held = true;
					}
					if (v.keyRight | v.key6) {
						cannonVel += 2;
						held = true;
					}
					if ((cannonVel != 0)&&(!held)) {
						cannonVel = (cannonVel > 0)?cannonVel-2:cannonVel+2;
					}
	
					cannonX += cannonVel;
					if (cannonX < 0) {
						// A wall hit above 16 quarter pixels (4 pixels) per tick shakes the
						// sprite; the cannon then bounces back at half speed.
						if ((cannonVel > 16) || (cannonVel < -16))
							shakeTimer = 4;
						
						cannonX = 0;
						cannonVel = -(cannonVel >> 1);
					}
					if (cannonX + cannonW > (v.screenWidth << 2)) {
						if ((cannonVel > 16) || (cannonVel < -16))
							shakeTimer = 4;
						
						cannonX = (v.screenWidth << 2) - cannonW;
						cannonVel = -(cannonVel >> 1);
					}

					if (cannonVel < 2 && cannonVel > -2)
						cannonVel = 0;
				} else if ((shooting == 1) && (v.keyFire | v.key5)) {
					shooting = 0;
					timeLimit--;
					return false;
				}
			}
			else if(state==STATE_LOST)
			{
				// After a wrong catch dangerLevel is 6, so the loss flash starts six ticks later;
				// -1 then stops the countdown.
				dangerLevel-=1;
				if(dangerLevel==0)
				{
					flashTimer=50;
					dangerLevel=-1;
				}				
			}
			else if(state==STATE_WON)
			{
				dangerLevel-=1;
				if(dangerLevel==0)
				{
					dangerLevel=-1;
				}				
			}
		}

		if ((mode == MODE_SLOTS) && (state == STATE_PLAYING)) {
			timeLimit--;
			
			for (byte k = 0; k < 9; k++) {
				// Only active stones that are not in their hit animation move.
				if ((cellFlash[k] == -1) & (cellActive[k])) {
					cellOffset[k] += cellVelocity[k];
					if (cellHits[k] > 0) {
						// A stone resting at the top sinks after 35 ticks in normal play (speed
						// -4), or after 5 ticks during a wave (speed -12).
						int t = 35;
						if (wave >= 1)
							t = 5;
						if (++cellHits[k] > t) {
							cellHits[k] = 0;
							if(wave<1){cellVelocity[k]=-4;}else{cellVelocity[k]=-12;}
						}
					}

					// The rise stops half a stone above the cell's height, and resting there is
					// what counts cellHits.
					int limit = cellH + (stoneH >> 1);
					if (cellOffset[k] >= limit) {
						cellOffset[k] = limit - 3;
						cellVelocity[k] = 0;
						cellHits[k]++;
					}
					
					// A stone that has sunk back to the bottom frees its cell.
					if (cellOffset[k] <= 0)
						cellActive[k] = false;
				}
			}
			
			if (wave == 0) {
				if (!resetPending) {
					spawnCooldown--;
					if (spawnCooldown < 0) {
						boolean t=true;
						byte k;
						// Spawns only when some cell is free, so the random search below always
						// ends.
						for (k = 0; k < 9; k++)
							t&=cellActive[k];
						if (!t) {				
							do{
								k=(byte)v.random(9);
							}while(cellActive[k]);
							cellActive[k]=true;
							cellOffset[k] = 0;
							// A spawned stone rises 8 pixels per tick.
							cellVelocity[k] = 8;
							spawnCooldown = v.random(50) + 10;
						}
					}
	
					for (byte k = 0; k < 9; k++) {
						if (isKeyActive(k+1)) {
							if (cellActive[k]) {
								// A press counts only once the stone has risen above a fifth of
								// the cell's height; an early press or a press on an empty cell
								// starts the penalty.
								if (cellOffset[k] > cellH / 5) {
									if (cellFlash[k] == -1) {
										cellHits[k] = 0;
										cellFlash[k] = 50;
										score++;
										if (score >= targetCount) {
											state = STATE_WON;
											stateTimer = 80;
										}
									}
								} else {
									resetPending = true;
								}
							} else {
								resetPending = true;
							}
						}
					}
				} else {
					// Penalty: every stone still rising starts to sink, the grey flash shows, one
					// point is taken (never below 0) and the wait for an empty grid begins.
					byte k;
					for (k = 0; k < 9; k++)
						if ((cellActive[k]) & (cellFlash[k] == -1))
							if (cellVelocity[k] >= 0) {
								cellVelocity[k] = -4;
								cellHits[k] = 0;
							}
					wave=1;
					phase=4;
					score--;
					if (score < 0)
						score = 0;
					resetPending = false;
				}
			}
			else if(wave==1)
			{
				// The scripted run starts only once no cell is active or flashing.
				boolean t=true;
				int i;
				for (i = 0; i < 9; i++)
				{
					t&=!cellActive[i];
					t&=cellFlash[i]==-1;								
				}
				if(t)
				{
					wave=2;
				}
			}
			else
			{
				if(wave==2)
				{
					// Cells y, y+3 and y+6 form one column, so waves 2, 8 and 14 lift columns 0, 1
					// and 2 at speed 12. Keys are read only in wave 0, so these stones cannot be
					// scored.
					for(byte y=0;y<9;y+=3)
					{
						cellActive[y]=true;
						cellOffset[y]=0;
						cellVelocity[y]=12;
					}
				}
				if(wave==8)
				{
					for(byte y=1;y<9;y+=3)
					{
						cellActive[y]=true;
						cellOffset[y]=0;
						cellVelocity[y]=12;
					}
				}
				if(wave==14)
				{
					for(byte y=2;y<9;y+=3)
					{
						cellActive[y]=true;
						cellOffset[y]=0;
						cellVelocity[y]=12;
					}
				}
				wave++;
				boolean t=true;
				int i;
				for (i = 0; i < 9; i++)
				{
					t&=!cellActive[i];								
				}
				// Once every cell is empty the run ends and normal spawning resumes.
				if(t)
				{
					wave=0;
				}
			}
			// A timeout wins if the target was reached in this same tick, and loses otherwise.
			if (timeLimit < 0) {
				if (score < targetCount) {
					state =  STATE_LOST;
					stateTimer = 30;
				} else {
					state =  STATE_WON;
					stateTimer = 30;
				} 
			}
		}
		if ((mode == MODE_EAT) && (state == STATE_PLAYING)) {			
			timeLimit++;
			int stroke,k;
			stroke = 0;
			// Play does not start until the first bar's digit is pressed; until then no bar runs.
			if (barStates[0] == 0) {
				if (isKeyActive(targetDigits[0])) {
					barStates[0] = 4;
					activeBar = 0;
					score++;

					messageTimer = 10;
				}
			} else {			
				if (barStates[activeBar] != 4) {
					int i = 0;
					// any wrong key pressed counts as a miss, even together with the right one
					for (k = 0; k < 10; k++) {
						if (isKeyActive(k)) {
							if (k == targetDigits[activeBar])
								i = 1;
							else {
								i = -1;
								break;
							}
						}
					}
					// A correct key marks the bar answered; a wrong key pushes strokeCount past
					// the bar's height, so the bar ends failed in this tick.
					if (i == 1) {
						barStates[activeBar] = 4;
						score++;
						
						stroke = 1;
						messageTimer = 10;
					} else if (i == -1) {
						strokeCount = barHeights[activeBar] + 1;						
						stroke = 1;
					}
				}
				// strokeCount grows by one each tick, so a bar of height h stays active for about
				// h ticks.
				if ((timeLimit % 1) == 0)
					strokeCount++;
				
				if (strokeCount > barHeights[activeBar]) {
					if (barStates[activeBar] == 4)
						barStates[activeBar] = 1;
					else
						barStates[activeBar] = 2;
			
					strokeCount = 0;
					// After the last bar the result is judged once: for example, 6 bars with
					// targetCount 5 allow one miss.
					if (++activeBar == barCount) {
						if (score >= targetCount) {
							state = STATE_WON;
							stateTimer = 30;
						} else {
							state = STATE_LOST;
							stateTimer = 30;
						}
					} else {
						barStates[activeBar] = 3;
					}
				}
			}
			// Returns false in ticks where a key was judged, and true otherwise.
			return (stroke == 0);
		}
		if ((mode == MODE_DOSH) && (state == STATE_PLAYING)) {
			timeLimit--;
			if(timeLimit<0)
			{
				// Clearing targetLetter also removes the highlight in paint.
				targetLetter=-1;
				state=STATE_LOST;
				stateTimer=30;
			}
			// Keys are read only when no flash and no line animation is running.
			if ((phase == 0) && (hoveredLetter == -1)) {
				byte k;
				for (k=0; k<10; k++) {
					if (isKeyActive(k)) {
						if (k == targetLetter) {
							letterDone[k] = true;
							boolean t = true;
							int i;
							for (i = 0; i < letterCount; i++)
								t&=letterDone[i];
							if (t) {
								state = STATE_WON;
								stateTimer = 30;
								targetLetter = -1;
							} else {
								// At least one pair is unfinished in this branch, so the search
								// for a new target ends.
								do {
									targetLetter=(byte)v.random(letterCount);
								} while (letterDone[targetLetter]);
							}
							hoveredLetter = k;
							// Starts the ten-frame line animation that paint runs down, and keys
							// stay ignored until it ends.
							spawnCooldown = 10;
							return false;
						}			
						else
						{				
							// A wrong digit costs 40 ticks of time and leads, through the flash,
							// to the phase 1 reshuffle.
							phase=4;
							timeLimit-=40;
							return false;				
						}				
					}
				}
			}
			else if(phase==1){byte[] idx=new byte[letterCount];byte openCount=0;byte x;
				for(x=0;x<letterCount;x++){if(!letterDone[x]){idx[openCount]=x;openCount++;}}
				// With fewer than two open pairs there is nothing to swap, and the update ends
				// here.
				if(openCount<2){return true;}
				targetLetter=idx[v.random(openCount)];
				int t;
				int i;
				for(t=0;t<10;t++){
					byte pa,pb;
					pa=idx[v.random(openCount)];
					pb=idx[v.random(openCount)];
					i=palette[pa];
					palette[pa]=palette[pb];
					palette[pb]=i;
					
					pa=idx[v.random(openCount)];
					pb=idx[v.random(openCount)];
					short tmp;
					tmp=letterX1[pa];letterX1[pa]=letterX1[pb];letterX1[pb]=tmp;
					pa=idx[v.random(openCount)];
					pb=idx[v.random(openCount)];
					tmp=letterX2[pa];letterX2[pa]=letterX2[pb];letterX2[pb]=tmp;
					pa=idx[v.random(openCount)];
					pb=idx[v.random(openCount)];
					tmp=letterY1[pa];letterY1[pa]=letterY1[pb];letterY1[pb]=tmp;
					pa=idx[v.random(openCount)];
					pb=idx[v.random(openCount)];
					tmp=letterY2[pa];letterY2[pa]=letterY2[pb];letterY2[pb]=tmp;
				}
			}
		}
		if ((mode == MODE_PINBALL) && (state == STATE_PLAYING)) {			
			timeLimit--;
			int limitX = v.screenWidth << 8;
			int limitY = v.screenHeight << 8;
			
			spawnCooldown--;
			if (spawnCooldown < 0) {
				byte k;
				boolean t=true;
				// stops at the first free hook, or at hookCount when all are in use
				for (k = 0; (k < hookCount) && (t &= (hookXs[k] != -1000000)); k++) {}
				if(!t)
				{
					// Example: hookSpeed 5 gives 5..6, and <<7 makes that half a pixel per unit,
					// 2.5 to 3 pixels per tick.
					hookSpeeds[k] = v.random(hookSpeed >> 1)+hookSpeed;
					hookSpeeds[k] <<= 7;
					hookAngles[k] = 85;
					fallRates[k] = (byte)(v.random(10) + 1);
					// A new hook enters just off the left edge, at the top as a fresh slot, until the
					// move below gives it its height: the last hook's height must not hit the crane.
					hookXs[k] = -targetW256;
					hookYs[k] = 0;
				}
				// Hooks appear at most every 70 to 124 ticks, and only while a slot is free.
				spawnCooldown = 70 + v.random(55);
			}
					
			int ax1 = craneX + 1024;
			// The hit box runs from craneX and craneY to 6 pixels in from the right and 4 pixels
			// up from the bottom, in 1/256 pixel.
			int ax2 = (craneX + craneW) - 1536;
			int ay1 = craneY + 1024;
			int ay2 = (craneY + craneH) - 1024;
					
			int bx1, by1;
			for (byte k = 0; k < hookCount; k++) {
				if (hookXs[k] != -1000000) {
					bx1 = hookXs[k] + targetW256;
					by1 = hookYs[k] + targetH256;
					// A hook that has any corner inside the box ends the game with the loss flash.
					if (((hookXs[k] >= craneX)&&(hookXs[k] <= ax2)&&(hookYs[k] >= craneY)&&(hookYs[k] <= ay2)) ||
						((bx1 >= craneX)&&(bx1 <= ax2)&&(hookYs[k] >= craneY)&&(hookYs[k] <= ay2)) ||
						((hookXs[k] >= craneX)&&(hookXs[k] <= ax2)&&(by1 >= craneY)&&(by1 <= ay2)) ||
						((bx1 >= craneX)&&(bx1 <= ax2)&&(by1 >= craneY)&&(by1 <= ay2))) {
						hookXs[k] = -1000000;
						flashTimer = 50;						
						state=STATE_LOST;
						stateTimer=80;
					}
				}
			}
	
			for (byte k = 0; k < hookCount; k++) {
				if (hookXs[k] != -1000000) {
					// Past 180 degrees a new arc starts at angle 0. At 5 per tick an arc lasts 37
					// ticks, 0 to 180.
					if (hookAngles[k] > 180) {
						hookYs[k] = ((v.screenHeight + 1) - (targetH256 >> 8)) << 8;
						hookAngles[k] = 0;
					}
					
					hookXs[k] += hookSpeeds[k];
					// The hook sits at the bottom minus sin(angle) times its arc height, where the
					// arc height is the free height below the HUD scaled by fallRates/10.
					hookYs[k] = ((v.screenHeight - (targetH256 >> 8)) - ((GameEngine.sin(hookAngles[k])*(((((v.screenHeight-1) - topMargin) - (targetH256 >> 8))*fallRates[k])/10)) >> 8)) << 8;
					hookAngles[k] += 5;
					
					// Hooks that leave on the right side free their slot.
					if (hookXs[k] > limitX)
						hookXs[k] = -1000000;
				}
			}
	
			boolean held=false;
			if (v.keyLeft | v.key4 | v.key1) {
				// craneVel is the x speed in 1/256 pixels; 192 is 0.75 pixel per tick.
				craneVel -= 192;
				held = true;
			}
			if (v.keyRight | v.key6 | v.key3) {
				craneVel += 192;
				held = true;
			}

			// With no key held, friction removes 192 per tick, and speeds under 192 snap to 0.
			if ((craneVel != 0)&&(!held)) {
				craneVel = (craneVel>0)?craneVel-192:craneVel+192;
			}
				
			if (craneVel < 192 && craneVel > -192) craneVel = 0;
	
			craneX += craneVel;

			// A wall hit faster than 4 pixels per tick (1024) shakes the sprite, and the crane
			// bounces back at half speed.
			if (craneX < 0) {
				if ((craneVel > 1024) || (craneVel < -1024))
					shakeTimer = 4;
					
				craneX = 0;
				craneVel = -(craneVel >> 1);
			}
			if (craneX + craneW > limitX) {
				if ((craneVel > 1024) || (craneVel < -1024))
					shakeTimer = 4;
					
				craneX = limitX - craneW;
				craneVel = -(craneVel >> 1);
			}
				
			if ((v.keyUp | v.key1 | v.key3 | v.key2)&&(!jumping)) {
				jumping = true;
			}

			// During a jump jumpAngle runs from 0 to 176 in steps of 8, so a jump lasts 23
			// ticks and rises up to half the screen height.
			if (jumping) {
				craneY = (v.screenHeight << 8) - craneH;
				if (jumpAngle >= 180) {
					jumping = false;
					jumpAngle = 0;
					craneY = (v.screenHeight << 8) - craneH;
					animPhase = 0;
				} else {
					craneY -= GameEngine.sin(jumpAngle)*(v.screenHeight>>1);
					jumpAngle += 8;
				}
			} else {
				// Between jumps the crane bobs slightly on animPhase.
				craneY += GameEngine.sin(animPhase) >> 2;
				animPhase += 4;
			}
	
			// Reaching the time limit is a win.
			if (timeLimit < 0) {
				state = STATE_WON;
				stateTimer = 30;
			}
		}
		return true;
	}
	/**
	 * The strip draw offsets the image by number rows so that only that glyph falls inside the
	 * clip; 1 and the slash are nudged right to centre them. The clip is left set, so callers
	 * reset it.
	 */
	private void drawDigit(Graphics g,int number,int x,int y) {
		if(digitsImage==null){
			System.out.println("rysuje");v.drawText(g,number==10?"/":String.valueOf(number),x,y,0,16,0,0);return;}y++;if(number==10){x++;}else if(number==1){x+=2;}
		g.setClip(x,y,digitWidth,digitHeight);
		g.drawImage(digitsImage,x,y-digitHeight*number,Graphics.TOP|Graphics.LEFT);
	}   

	private void drawHud(Graphics g) {
		int y=0;
		if (mode != MODE_EAT) {
			g.setColor(panelColor);
			g.fillRect(0, y, v.screenWidth, topMargin);
			// The bar width is proportional to the time left: 500 of 1000 on a 176-wide screen
			// gives 88 pixels.
			int l = v.screenWidth * timeLimit / timeMax;
			// URGA splits the band into two half-height bars, time on top and fuel below.
			int h = (mode == MODE_URGA)?(topMargin >> 1):(topMargin - 1);
			g.setColor(barColor);
			g.fillRect(0, y, l, h);
			g.setColor(barBorderColor);
			g.drawRect(0, y, l - 1, h - 1);
			g.setClip(0, y, l - 1, h - 1);
			g.setColor(barShadeColor);
			g.drawRect(0, y, l - 1, h - 1);
			
			
			if (mode == MODE_URGA) {
				g.setClip(0, 0, v.screenWidth, v.screenHeight);
				y += h;
				l = (v.screenWidth * fuel)/fuelMax;
				
				// Below a third of full, the fuel bar blinks red for 8 ticks out of every 16.
				if ((l < v.screenWidth / 3) && ((timeLimit&15) < 8))
					g.setColor(0xEE0000);
				else
					g.setColor(timerColor);
			
				g.fillRect(0, y, l, h);
				g.setColor(timerBorderColor);
				g.drawRect(0, y, l - 1, h - 1);
				g.setClip(0, y, l - 1, h - 1);
				g.setColor(timerHighlightColor);
				g.drawRect(0, y, l - 1, h - 1);
				y -= h;
			}
		}
		if(mode==MODE_FISHING||mode==MODE_EAT||mode==MODE_SLOTS){
			if(mode==MODE_EAT)
			{
				y=0;
				g.setColor(panelColor);
				g.fillRect(0, y, v.screenWidth, topMargin);		
			}
			// Counts the glyphs of "score/target" to centre them: 12 of 28 takes 5 digit widths.
			int l=3;
			if (score > 9)
				l++;
			if (targetCount > 9)
				l++;
		
			l=v.screenWidth-(l*digitWidth)>>1;
			if (score > 9) {
				drawDigit(g,score / 10,l,y);
				l+=digitWidth;
			}
			drawDigit(g,score % 10,l,y);
			l+=digitWidth;
			drawDigit(g,10,l,y);
			l+=digitWidth;
			if (targetCount > 9) {
				drawDigit(g,targetCount / 10,l,y);
				l+=digitWidth;
			}
			drawDigit(g,targetCount % 10,l,y);
		}
	}
	
	/**
	 * Draws bodyImage as a top strip plus a lower strip whose frame is chosen by skew, with an
	 * optional shadow and an eye overlay; maxY cuts the sprite off below that line, as SLOTS does
	 * inside the holes. It returns -100000 during a blink frame and otherwise the x offset used.
	 */
	private int drawSprite(Graphics g,int x,int y,int xOff,int skew,boolean drawShadow,int shadowXOff,int shadowYOff,int maxY) {
		int height;
		boolean visible = true;
		// Shake and flash timers count only in painted frames while gameState is 50, once a frame.
		if (v.gameState == 50) {
			if ((shakeTimer >= 0) && !timersCounted)
				shakeTimer--;
			if (flashTimer != -1) {
				if (!timersCounted)
					flashTimer--;
				// The flash goes from 50 to 39 as a ±2 jitter, from 38 to 11 as a ±5 jitter, and
				// below that as a blink every two frames.
				if (flashTimer > 38) {					
					if ((flashTimer & 7) < 4)
						xOff = -2;
					else
						xOff = 2;
				} else if (flashTimer > 10) {
					if ((flashTimer & 3) < 2)
						xOff = -5;
					else
						xOff = 5;
				} else {
					if ((flashTimer & 3) < 2)
						visible = false;
				}
			}
			timersCounted = true;
		}
		if (!visible) return -100000;
		// When the game is lost the lower strip shows frame 0, except in FISHING.
		if ((state == STATE_LOST)&&(mode!=MODE_FISHING))
			skew = 0;

		if (drawShadow) {
			g.drawImage(barImage, x - ((barImage.getWidth() - bodyImage.getWidth()) >> 1) + shadowXOff,
				 y + (bodyImage.getHeight() >> 5) * 13 + shadowYOff,Graphics.TOP|Graphics.LEFT);
		}
	
		x += xOff;
		height=bodyImage.getHeight() >> 2;
		if (maxY != -1) {
			if (y + height > maxY)
				height = maxY - y;
		}
		if (height > 0) {
			g.setClip(x, y, bodyImage.getWidth(), height);
			g.drawImage(bodyImage, x, y,Graphics.TOP|Graphics.LEFT);
	
			height=bodyImage.getHeight() >> 2;
			if (maxY != -1) {
				if (y + (height<<1) > maxY)
					height = maxY - y - height;
			}
			if (height > 0) {
				g.setClip(x, y + (bodyImage.getHeight() >> 2),
				bodyImage.getWidth(), height);
				// Shifting the image up by skew quarter heights shows a different frame of the
				// sheet in the same clip.
				g.drawImage(bodyImage, x, y - skew * (bodyImage.getHeight() >> 2),Graphics.TOP|Graphics.LEFT);
			}
		}
		
		if ((shakeTimer >= -1) && (eyeImage != null)) {
			x += 5;
			y += 10;
			height=eyeImage.getHeight() >> 1;
			if (maxY != -1) {
				if (y + height > maxY)
					height = maxY - y;
			}
			if (height > 0) {
				g.setClip(x, y, eyeImage.getWidth(), height);
				// The eye frame is (4 - shakeTimer) >> 1: 0 at 4 and 3, 1 at 2 and 1, and 2 at 0
				// and -1.
				g.drawImage(eyeImage, x, y - (eyeImage.getHeight() >> 1) * ((4-shakeTimer)>>1),Graphics.TOP|Graphics.LEFT);
			}
		}
		return xOff;
	}

	public void paint(Graphics g) {
		int i,t;
		int k;
		g.setClip(0, 0, v.screenWidth, v.screenHeight);
		v.drawBackground(g,"");
		int xOff = 0;
		// Lets the first drawSprite of this frame count the shake and flash timers.
		timersCounted = false;
		if (v.gameState == 50) {
			if (phase > 0) {
				phase--;
				// The grey brightens as the phase ends: phase 3 and 2 give 120, and 1 and 0 give
				// 240.
				int grey=240/((phase>>1)+1);
				g.setColor(grey + (grey<<8) + (grey<<16));
				g.fillRect(0, 0, v.screenWidth, v.screenHeight);
				drawHud(g);
				
				return;
			}
			if (messageTimer >= 0) {
				messageTimer--;
				// The message shake is ±1 pixel early on and ±3 pixels in its last 11 frames.
				if (messageTimer > 10) {
					if ((messageTimer&3)<2)
						xOff = -1;
					else
						xOff = 1;
				} else {
					if ((messageTimer&3)<2)
						xOff = -3;
					else
						xOff = 3;
				}
			}
		}

		if (mode == MODE_URGA) {
			g.setClip(0, topMargin, v.screenWidth, v.screenHeight - topMargin);
			// Quarter-pixel positions become pixels with >> 2, the shadow trails by the ball's
			// speed, and the contact level sets the sprite skew.
			drawSprite(g,ballX >> 2,ballY >> 2,xOff,dangerLevel,true,ballDX >> 3,((xOff!=0)?xOff:ballDY >> 3),-1);
			g.setClip(0, topMargin, v.screenWidth, v.screenHeight - topMargin);
			g.drawImage(droneImage, droneX >> 2, droneY >> 2,Graphics.TOP|Graphics.LEFT);
			g.drawImage(playerImage, playerX >> 2, playerY >> 2,Graphics.TOP|Graphics.LEFT);
			
			if(barLife==10)
			{
				g.setColor(0x00FF00);
			}
			else
			{
				g.setColor(0xFF0000);
			}
			// A small bar under the player shows barLife, green when the boost is ready and red
			// while it refills.
			g.fillRect(playerX >> 2,(playerY+playerH >> 2)-2,((((playerW-4)*barLife)/10) >> 2),2);			
			
			g.setClip(0, 0, v.screenWidth, v.screenHeight);
			drawHud(g);
		}

		if (mode == MODE_FISHING) {
			k = 0;
			// Maps the catch countdown to a skew: 0 at 5 and below 1, 1 at 4 and 3, and 2 at 2 and
			// 1.
			if ((v.gameState == 50) && (dangerLevel > 0)) {
				if (dangerLevel < 3)
					k = 2;
				else if (dangerLevel < 5)
					k = 1;
			}
				
			drawSprite(g, cannonX >> 2, cannonY >> 2,0,k,true, cannonVel >> 2, -((swayOffset>>2) / 3) + 4,-1);
			
			g.setClip(0, topMargin, v.screenWidth, v.screenHeight - topMargin);

			
			for (k = 0; k < slotCount; k++) {
				if (shotX[k] != -1000) {
					int kx=shotX[k] >> 2;
					int ky=shotY[k] >> 2;
					int kw=shotW >> 2;
					int kh=shotH >> 2;
					// Plain shots are filled squares, and cross shots are drawn as black-edged
					// diagonal lines in the shot's colour.
					if ((shotKinds[k] & 2) == 0) {
						g.setColor(shotColors[shotKinds[k] >> 3]);
						g.fillRect(kx, ky, kw, kh);
						g.setColor(0x000000);
						g.drawRect(kx - 1, ky - 1, kw+1, kh+1);
					} else {
						i=kw-1;
						t=kh-1;
						g.setColor(0x000000);
						g.drawLine((kx-1),ky,(kx+i)-2,ky+t);
						g.drawLine(kx+2,ky,(kx+i)+1,ky+t);
						g.drawLine(kx+2,ky+t,(kx+i)+1,ky);
						g.drawLine((kx-1),ky+t,(kx+i)-2,ky);
						g.drawLine(kx,ky-1,(kx)+1,ky-1);
						g.drawLine((kx+i)-1,ky-1,(kx+i),ky-1);
						g.drawLine(kx,ky+t+1,(kx)+1,ky+t+1);
						g.drawLine((kx+i)-1,ky+t+1,(kx+i),ky+t+1);
						g.setColor(shotColors[shotKinds[k] >> 3]);
						g.drawLine(kx+1,ky,(kx+i),ky+t);
						g.drawLine(kx,ky,(kx+i)-1,ky+t);
						g.drawLine(kx+1,ky+t,(kx+i),ky);
						g.drawLine(kx,ky+t,(kx+i)-1,ky);
					}
				}
			}
			
			// The rule text is built from text entries 36 to 38 for colour and 39 to 40 for shape,
			// and entry 34 is shown on a second line.
			if (shooting == 1) {
				String text = v.getText(35);

				if ((shotFlags & 4) != 0) {
					text = text + " " ;
					switch(shotFlags>>3){
					case 0:text = text + v.getText(36);break;
					case 1:text = text + v.getText(37);break;
					case 2:text = text + v.getText(38);break;
					}
				}
				if ((shotFlags & 1) != 0) {
					text = text + " ";
						
					if ((shotFlags & 2) == 0)
						text = text + v.getText(39);
					else
						text = text + v.getText(40);
				}
				g.setColor(panelColor);
				k = (v.screenHeight >> 1) - ((v.fontHeight + 10));
				g.fillRect(2, k, (v.screenWidth - 4), (v.fontHeight + 10) << 1);
				k += 5;
				v.drawText(g, text, 0, k, 0, 12, 1,
				 (v.screenWidth - v.getTextWidth(text,0,false)));
				v.drawText(g, v.getText(34), 0, k + (v.fontHeight + 10),
				 0, 12, 1,
				 (v.screenWidth - v.getTextWidth(v.getText(34), 0, false)));
			}
			
			g.setClip(0, 0, v.screenWidth, v.screenHeight);
			drawHud(g);
		}

		if (mode == MODE_SLOTS) {
			g.setColor(lineColor);
			int vx;
			// Each hole is drawn as 1-pixel lines on every other row, inset at the top and bottom
			// fifths to round it. Example: cellH 30 gives an inset of 12 pixels on each side of
			// the first line.
			for (k = 0; k < cellH; k += 2) {
				int hx=0;
				if (k < cellH / 5)
					hx = ((cellH / 5) - k) << 1;
				else if (k > cellH - (cellH / 5))
					hx = (-(cellH - (cellH / 5))+k) << 1;
				
				for (vx = 0; vx < 9; vx++)
					g.fillRect(cellX[vx] + hx, cellY[vx] + k, cellW - (hx << 1), 1);
			}

			int st;
			for (vx = 0; vx < 9; vx++) {
				int hx=0;
				if (cellActive[vx]) {
					st = 1;
					// Hit animations are counted here, one frame per paint, and a stone is freed
					// when its count reaches -1.
					if ((v.gameState == 50) && (cellFlash[vx] != -1)) {
						cellFlash[vx]--;
						if (cellFlash[vx] == -1) {
							cellActive[vx] = false;
							st = 0;
						}
						if (cellFlash[vx] > 38) {
							if ((cellFlash[vx] & 7) < 4)
								hx = -2;
							else
								hx = 2;
						} else if (cellFlash[vx] > 10) {
							if ((cellFlash[vx] & 3) < 2)
								hx = -5;
							else
								hx = 5;
						} else {
							if ((cellFlash[vx] & 3) < 2)
								st = 0;
						}
					}
					
					// The clip lets a stone rise up to one cell height above the hole, and maxY
					// hides it below the hole's lower fifth.
					g.setClip(cellX[vx], cellY[vx] - cellH,
					cellW, (cellH << 1) - (cellH / 5));
	
					if (st != 0)
					{
						int xad;
						xad=(cellW - stoneW)>>1;
						k=cellY[vx]+cellH;
						k-=cellOffset[vx];
						
						drawSprite(g,cellX[vx] + xad,k, hx,(cellFlash[vx]!=-1)?0:(wave==0)?1:2,true,0,-(cellVelocity[vx]/3),cellY[vx]+cellH-(cellH/5));
					}
				}
			}
			
			g.setClip(0, 0, v.screenWidth, v.screenHeight);
			drawHud(g);
		}

		if (mode == MODE_EAT) {
			k = topMargin + (topMargin >> 1);
			
			int st = barX + barWidth + 2;
			int h = digitHeight;
			// Bars are stacked with the last index at the top, so play, which starts at bar 0,
			// moves upward from the bottom.
			for (int vx = barCount - 1; vx >= 0; vx--) {
				int up=k + (barHeights[vx] >> 1) - (h >> 1);
				if ((barStates[vx] == 3) || (barStates[vx] == 4)) {
										
					// The pointer slides in during the first quarter digit height of strokes,
					// holds, then slides out over the bar's last strokes.
					if (strokeCount < (h >> 2))
						t = -digitWidth + (digitWidth + st) * strokeCount / (h >> 2);
					else if (strokeCount > barHeights[vx] - (h >> 2))
						t = -digitWidth + (digitWidth + st) * (barHeights[vx] - strokeCount) / (h >> 2);
					else
						t = st+6;
					
					t+=digitWidth;
					i = up + ((h-10) >> 1);
					g.setColor(outlineColor);
					g.drawRect(-4, i, t + 3, 4);
					g.drawRect(-7, i + 5, t + 3, 4);
					g.setColor(0x000000);
					i++;
					g.drawRect(-3, i, t + 1, 2);
					g.drawRect(-6, i + 5, t + 1, 2);
					g.setColor(0xF8F800);
					g.fillRect(-2, i+1, t, 1);
					g.fillRect(-5, i + 6, t, 1);
					g.setColor(bellColor);
					// The unused part stays grey, and the used part fills from the bottom in green
					// once answered or red while waiting.
					g.fillRect(barX, k, barWidth, barHeights[vx] - strokeCount);
					if (barStates[vx] == 3) {
						g.setColor(redColor);
					} else {
						g.setColor(greenColor);
					}
					g.fillRect(barX, k + barHeights[vx] - strokeCount, barWidth, strokeCount);
				} else {
					if (barStates[vx] == 0) {
						g.setColor(bellColor);
					} else if (barStates[vx] == 1) {
						g.setColor(greenColor);
					} else if (barStates[vx] == 2) {
						g.setColor(redColor);
					}
					
					g.fillRect(barX, k, barWidth, barHeights[vx]);
				}

				g.setColor(grayColor);
				g.drawRect(barX, k, barWidth - 1, barHeights[vx] - 1);
				
				drawDigit(g,targetDigits[vx],st,up);
				g.setClip(0, 0, v.screenWidth, v.screenHeight);
				k += barHeights[vx] + 2;
			}
			if(barImage!=null)
			{
				st=v.screenWidth-barImage.getWidth()-1+((barImage.getWidth()-bodyImage.getWidth())>>1);
				int yoff=v.screenHeight-barImage.getHeight()-((bodyImage.getHeight() >> 5) * 13)-4;
				int mo;
				int yd;
				if (messageTimer > 0) {
					mo = 5;
					yd = 36;
				} else {
					mo = 6;
					yd = 4;
				}

				if (v.gameState == 50) {
					if (state == STATE_PLAYING)
						animPhase += yd;
					
					swayOffset = GameEngine.sin(animPhase) >> mo;
					yoff += swayOffset;
				}
			
				int blf=1;
				// The speech box shows while the active bar waits for its digit or before the
				// first bar is answered; it is cut from bellImage in square pieces, with tt middle
				// columns wide enough for the text.
				if ((activeBar < barCount)&&((barStates[activeBar] == 3)||(barStates[0] == 0))) {
					blf=0;	
					
					int cell = bellImage.getHeight() >> 2;
					int textW = v.getTextWidth("DING-DING!", 0, false);
					int tt = textW / cell;
					tt++;
					int left = v.screenWidth - (tt + 2) * cell - 1;
					int top = yoff - bellImage.getHeight();
					g.setClip(left, top, cell, cell << 1);
					g.drawImage(bellImage, left, top,Graphics.TOP|Graphics.LEFT);
					g.setClip(left, top + (cell << 1), cell, cell << 1);
					g.drawImage(bellImage, left, top + cell,Graphics.TOP|Graphics.LEFT);
					int right = left + (tt + 1) * cell;
					g.setClip(right, top, cell, cell << 1);
					g.drawImage(bellImage, right - (cell << 1), top,Graphics.TOP|Graphics.LEFT);
					g.setClip(right, top + (cell << 1), cell, cell << 1);
					g.drawImage(bellImage, right - (cell << 1), top + cell,Graphics.TOP|Graphics.LEFT);
					int textX = right - tt * cell;
					for (i = 0; i < tt; i++) {
						g.setClip(textX + i * cell, top, cell, cell << 1);
						g.drawImage(bellImage, textX + i * cell - cell, top,Graphics.TOP|Graphics.LEFT);
						g.setClip(textX + i * cell, top + (cell << 1), cell, cell << 1);
						g.drawImage(bellImage, textX + i * cell - cell, top + cell,Graphics.TOP|Graphics.LEFT);
					}
					g.setClip(st - cell, top + (cell << 2), cell, cell);
					g.drawImage(bellImage, st - (cell << 1), top + cell,Graphics.TOP|Graphics.LEFT);
					int textY = top + cell;
					
					v.drawText(g, "DING-DING!", textX, textY + ((cell - v.fontHeight) >> 1),
					 0, 12, 1, tt * cell - textW);
					v.drawText(g, String.valueOf(targetDigits[activeBar]) + "!", textX, textY + cell + ((cell - v.fontHeight) >> 1), 0,
					 12, 1, tt * cell - v.getTextWidth(String.valueOf(targetDigits[activeBar]) + "!", 0, false));
				}
				g.setClip(0, 0, v.screenWidth, v.screenHeight);
				// While messageTimer runs, the sprite sways up to 6 pixels either way with
				// animPhase.
				drawSprite(g,st,yoff,(messageTimer > 0)?((animPhase % 360 < 180)?-6 + animPhase % 180 / 15:6 - animPhase % 180 / 15):0,blf,true,0,-(swayOffset >> 1) + 3,-1);
			}
			g.setClip(0, 0, v.screenWidth, v.screenHeight);
			drawHud(g);
		}
		if (mode == MODE_DOSH) {
			for (k = 0; k < letterCount; k++) {
				if (letterDone[k]) {
					// The newest line is revealed left to right over ten frames while it
					// brightens: spawnCooldown 10 gives grey 51, 4 gives 127, and 2 gives 255; at
					// 1 and 0 it takes the pair's colour.
					if (hoveredLetter == k) {
						g.setClip(letterX1[k] + blockW, 0,
							((letterX2[k] - (letterX1[k] + blockW)) * (10 - spawnCooldown)) / 10, v.screenHeight);
						if (spawnCooldown > 1) {
							int h = 255 / (spawnCooldown >> 1);
							g.setColor((h << 16) + (h << 8) + h);
						} else
							g.setColor(palette[k]);
					} else
						g.setColor(palette[k]);
					
					g.drawLine(letterX1[k] + blockW, letterY1[k] + (blockH >> 1),
					letterX2[k], letterY2[k] + (blockH >> 1));
					if (hoveredLetter == k) {
						// The animation advances only in painted frames, and at 0 keys are
						// accepted again.
						if (v.gameState == 50)
							spawnCooldown--;
						if (spawnCooldown == 0)
							hoveredLetter = -1;
						
						g.setClip(0, 0, v.screenWidth, v.screenHeight);
					}
				}
			}
			
			for (k = 0; k < letterCount; k++) {
				g.setColor(palette[k]);
				g.fillRect(letterX1[k], letterY1[k], blockW, blockH);
				g.fillRect(letterX2[k], letterY2[k], blockW, blockH);
				g.setColor(0);
				g.drawRect(letterX1[k], letterY1[k], blockW - 1, blockH - 1);
				g.drawRect(letterX2[k], letterY2[k], blockW - 1, blockH - 1);
				drawDigit(g,k,letterX2[k] + blockW + 1,letterY2[k] + ((blockH - digitHeight) >> 1));
				g.setClip(0, 0, v.screenWidth, v.screenHeight);
				if ((k == targetLetter) && (hoveredLetter == -1)) {
					// The highlight blinks on an 8-tick cycle: the dark frame shows in 6 ticks and
					// the white outer frame in 3.
					t = timeLimit % 8;
					if (t < 6) {
						g.setColor(0x404040);
						g.drawRect(letterX1[k] - 1, letterY1[k] - 1, blockW + 1, blockH + 1);
					}
					if (t < 3) {
						g.setColor(0xFFFFFF);
						g.drawRect(letterX1[k] - 2, letterY1[k] - 2, blockW + 3, blockH + 3);
					}
				}
			}
			
			drawHud(g);
		}
		if (mode == MODE_PINBALL) {
			drawSprite(g,craneX >> 8,craneY >> 8,0,1,false,0,0,-1);
			g.setClip(0, 0, v.screenWidth, v.screenHeight);
			
			// Free hooks sit at -1000000, far off screen, so drawing every slot shows only the
			// active ones.
			for (k = 0; k < hookCount; k++)
				if (hookImage != null)
					g.drawImage(hookImage, hookXs[k] >> 8, hookYs[k] >> 8,Graphics.TOP|Graphics.LEFT);
			drawHud(g);
		}
	}
}
