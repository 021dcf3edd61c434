/*
 * Builds relative request paths for a score server and fetches them on a background thread,
 * reporting the body or a failure to the GameEngine listener. startRequest prefixes a fixed base
 * address and resets response, stopped and succeeded before starting a new thread; restart reuses
 * the last url the same way. run calls fetchResponse, then calls either onResponse or onFailure
 * unless stop was called first. These fields are shared between the caller and the worker thread.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpRequester implements Runnable{

	private GameEngine listener;
	private Thread thread; 
	private String url;
	private String response; 
	private boolean stopped;
	private boolean succeeded;
	
	// nie modyfikowac!
	public HttpRequester(GameEngine listener) {
		this.listener = listener;
	}
			
	// weź nick (name), stan punktow (score), czas (time) rundy i zbuduj wiadomosc, które zakoduje i dopasuje do wzorca stringa url
	// wiadomosc kodowana kluczem buildu, potem calosc kluczem gry
	public String buildSubmitUrl(int gameId, int score, String name, String build,String time) {

		 String message = "p=" + score + "&n=" + name + "&pn=" + build + "&t=" + time;
		 		 
		 System.out.println("build name: " + listener.buildName);
		 System.out.println("hs link: " + message);
		 
		 String encodeMessage = "b="+ listener.buildName + "&d="
				 	+ encode(message, listener.buildKey);
		 
		 // The message is encoded with the build key, prefixed with the build name, then encoded
		 // again with the game key. Each encoding turns one character into two, so the final
		 // payload is four times as long as the message plus prefix.
		 return "add.php?g=" + 90 + "&d=" + encode(encodeMessage, listener.gameKey);
	}
	
	public String buildGetUrl(int gameId, int quantity) {
		// nie modyfikowac!
		return "get.php?game_id="+90+"&limit="+quantity;
	}
	
	// HAJC ZAKO-_-DUJ
	private static String encode(String message, String key) {
		
		String encodedMessage = "";
		String alphabet = "12aCfE4LmNo75Aw3";
		char[] keyQuery = "qWFa*_1247iIkDcE".toCharArray();
		
		System.out.println("Koduje string = " + message);
		System.out.println("Dlugosc tekstu = " + message.length());
		System.out.println("Dlugosc key'a = " + key.length());
	
		// kazdy znak XOR ze znakiem klucza, potem dolne i gorne 4 bity jako dwa znaki
		for (int i = 0; i < message.length(); i++) {
			int x = 0, y = 0;
			x = i % key.length();
			// x cycles through key positions and y mixes that key character's code with x+i. For
			// example, with key "abc" and i=4, x=1 and y=(98+5)%3=1, so 'b' is used.
			y = (key.charAt(x) + (x + i)) % key.length();
			char z = (char) (message.charAt(i) ^ key.charAt(y));
			// The low four bits index alphabet and bits 4 to 7 index keyQuery, so only the low
			// eight bits of z survive.
			encodedMessage = encodedMessage + alphabet.charAt(z & 0xF)
					+ keyQuery[(z >> 4) & 0xF];
		}

		System.out.println("Zakodowany string = " + encodedMessage);

		return encodedMessage;
	}
	
	public void startRequest(String url) {
		// nie modyfikowac!
		thread = new Thread(this);
		this.url = "http://www.gamehost.example/online/"+url;
		System.out.println("http start connection: " + this.url);
		response = "";
		stopped = false;
		// succeeded only turns false when run catches an exception.
		succeeded = true;
		thread.start();
	}
	
	public void restart() {
		// nie modyfikowac!
		thread = new Thread(this);
		System.out.println("http start connection: " + this.url);
		response = "";
		stopped = false;
		succeeded = true;
		thread.start();	
	}
	
	public void stop() {
		// nie modyfikowac!
		System.out.println("http stop connection");
		stopped = true;
		releaseThread();
		notifyError();
	}
	
	private void releaseThread() {
		// nie modyfikowac!
		System.out.println("http destroy connection - thread");
		Thread release = thread; 
		Thread.yield();
		thread = null; 
	}
	
	public void run() {
		// nie modyfikowac!
		try {
			fetchResponse();				
		} catch(Exception e) {
			succeeded = false;
			response = e.toString().toUpperCase();
		}
		finally {
			// stop has already called onFailure, so the stopped flag keeps run from notifying a
			// second time.
			if (!stopped) {
				if (succeeded)
					notifySuccess();
				else
					notifyError();
			}
			releaseThread();
		}
	}
	
	private void fetchResponse() throws Exception { 
		response = "";
		System.out.println("http page: "+ url);
		HttpConnection c = (HttpConnection) Connector.open(url);	
		InputStream inputStream = null;
		try {
			inputStream = c.openInputStream();

			// A length of zero or less, as when the server sends none, falls back to reading
			// single bytes until end of stream.
			int len = (int)c.getLength();	
			if (len > 0) {
				byte[] data = new byte[len];
				// read moze zwrocic mniej bajtow niz len
				int off = 0;
				int n;
				while (off < len && (n = inputStream.read(data, off, len - off)) != -1)
					off += n;
				// off can be smaller than len if the stream ends early, so only the bytes actually
				// read are kept.
				response = new String(data, 0, off);
			} else {
				int ch;
				while ((ch = inputStream.read()) != -1)
					response = response + (char)ch;
			}
		} finally {
			if (inputStream != null)
				inputStream.close();
			c.close();
		}
	}
		
	private void notifySuccess() {
		// nie modyfikowac!
		System.out.println("http result: " + response);
		listener.onResponse(response);
	}
	private void notifyError() {
		// nie modyfikowac!
		System.out.println("http error");
		listener.onFailure();
	}

}
