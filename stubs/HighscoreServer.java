// A plain stand-in for the game's high-score server, which is not rebuilt here. It answers the
// two requests that HttpRequester sends, on this machine only, and keeps rows in memory:
//   /online/add.php?g=..&d=..   d undone with the game key gives b (a build's name) and d, which
//                               undone with that build's key gives p (score), n (name) and t (time)
//   /online/get.php?game_id=..&limit=N   up to N rows, highest score first: name TAB score TAB time
// The emulator reaches it as its HTTP proxy, so the game's URL stays as written.
// Run with Java's source launcher: java stubs/HighscoreServer.java PORT GAME_KEY BUILD_NAME=BUILD_KEY...
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HighscoreServer
{
  private static final String ALPHABET = "12aCfE4LmNo75Aw3";
  private static final String KEY_QUERY = "qWFa*_1247iIkDcE";

  public static void main(String[] args) throws IOException
  {
    String gameKey = args[1];
    Map<String, String> buildKeys = new HashMap<>();
    for (int i = 2; i < args.length; i++)
      buildKeys.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
    List<String[]> rows = new ArrayList<>();

    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
    server.createContext("/online/add.php", exchange -> {
      Map<String, String> request = fields(exchange.getRequestURI().getRawQuery());
      Map<String, String> outer = fields(decode(request.get("d"), gameKey));
      String buildKey = buildKeys.get(outer.get("b"));
      if (buildKey == null)
      {
        answer(exchange, 400, "UNKNOWN BUILD");
        return;
      }
      Map<String, String> score = fields(decode(outer.get("d"), buildKey));
      try
      {
        Integer.parseInt(score.get("p"));
      }
      catch (NumberFormatException e)
      {
        answer(exchange, 400, "BAD SCORE");
        return;
      }
      synchronized (rows)
      {
        rows.add(new String[] {score.get("n"), score.get("p"), score.get("t")});
      }
      answer(exchange, 200, "OK");
    });
    server.createContext("/online/get.php", exchange -> {
      int limit = Integer.parseInt(fields(exchange.getRequestURI().getRawQuery()).getOrDefault("limit", "10"));
      StringBuilder table = new StringBuilder();
      synchronized (rows)
      {
        List<String[]> best = new ArrayList<>(rows);
        best.sort((a, b) -> Integer.parseInt(b[1]) - Integer.parseInt(a[1]));
        for (String[] row : best.subList(0, Math.min(limit, best.size())))
          table.append(row[0]).append('\t').append(row[1]).append('\t').append(row[2]).append('\n');
      }
      answer(exchange, 200, table.toString());
    });
    server.start();
    System.out.println("high-score stand-in on 127.0.0.1:" + args[0]);
  }

  /**
   * Undoes HttpRequester's encoding: two characters a byte, its low and high four bits, each
   * XORed with a character of the key.
   */
  static String decode(String text, String key)
  {
    StringBuilder message = new StringBuilder();
    for (int i = 0; i < text.length() / 2; i++)
    {
      int x = i % key.length();
      int y = (key.charAt(x) + (x + i)) % key.length();
      int z = ALPHABET.indexOf(text.charAt(2 * i)) | KEY_QUERY.indexOf(text.charAt(2 * i + 1)) << 4;
      message.append((char)(z ^ key.charAt(y)));
    }
    return message.toString();
  }

  /**
   * name=value pairs joined by '&'.
   */
  static Map<String, String> fields(String text)
  {
    Map<String, String> fields = new HashMap<>();
    if (text != null)
      for (String pair : text.split("&"))
        if (pair.indexOf('=') > 0)
          fields.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
    return fields;
  }

  static void answer(HttpExchange exchange, int status, String body) throws IOException
  {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody())
    {
      out.write(bytes);
    }
  }
}
