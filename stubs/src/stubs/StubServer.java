// Local stand-in for the app's remote servers (configuration, uploads, reports, speed test, public IP,
// video, coverage data, UDP echo), for runs and tests on this machine only. Not a real service.
// Start: java stubs/src/stubs/StubServer.java <httpPort> <udpPort>; data from system property stubs.data (default stubs/data).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public final class StubServer {
  private static final int TILE = 256;
  private static final int DOT_RADIUS = 6;

  private final HttpServer http;
  private final DatagramSocket udp;
  private final ExecutorService pool = Executors.newCachedThreadPool();
  private final Map<String, List<String>> received = new HashMap<>();
  private final byte[] noise = new byte[65536];
  private volatile String config;

  private StubServer(int httpPort, int udpPort) throws IOException {
    System.setProperty("java.awt.headless", "true");
    new Random().nextBytes(noise);
    InetAddress loopback = InetAddress.getLoopbackAddress();
    udp = new DatagramSocket(new InetSocketAddress(loopback, udpPort));
    Thread echo = new Thread(this::echo, "stub-udp-echo");
    echo.setDaemon(true);
    echo.start();
    http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
    http.createContext("/", this::handle);
    http.setExecutor(pool);
    http.start();
  }

  public static StubServer start(int httpPort, int udpPort) throws IOException {
    return new StubServer(httpPort, udpPort);
  }

  public String baseUrl() {
    return "http://localhost:" + http.getAddress().getPort() + "/";
  }

  public int udpPort() {
    return udp.getLocalPort();
  }

  /** Bodies POSTed to the endpoint ("upload", "report" or "speed/upload"), in order. */
  public synchronized List<String> received(String endpoint) {
    return new ArrayList<>(received.getOrDefault(endpoint, List.of()));
  }

  /** Replaces the configuration served at /config (null serves config.json again). */
  public void setConfig(String json) {
    config = json;
  }

  public void stop() {
    http.stop(0);
    udp.close();
    pool.shutdownNow();
  }

  public static void main(String[] args) throws IOException {
    StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
        args.length > 1 ? Integer.parseInt(args[1]) : 9000);
    System.out.println("Stub server at " + server.baseUrl() + ", UDP echo on port " + server.udpPort()
        + ", data in " + dataDir().toAbsolutePath());
  }

  private void echo() {
    byte[] buf = new byte[65535];
    try {
      while (true) {
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        udp.receive(packet);
        udp.send(packet);
      }
    } catch (IOException closed) {
      // stop() closed the socket
    }
  }

  private static Path dataDir() {
    return Paths.get(System.getProperty("stubs.data", "stubs/data"));
  }

  private synchronized void store(String endpoint, String body) {
    received.computeIfAbsent(endpoint, k -> new ArrayList<>()).add(body);
  }

  private void handle(HttpExchange ex) throws IOException {
    try {
      String path = ex.getRequestURI().getRawPath().substring(1);
      String[] parts = path.split("/");
      Map<String, String> query = query(ex.getRequestURI().getRawQuery());
      if (ex.getRequestMethod().equals("POST")
          && (path.equals("upload") || path.equals("report") || path.equals("speed/upload"))) {
        Charset cs = path.equals("speed/upload") ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8;
        store(path, new String(ex.getRequestBody().readAllBytes(), cs));
        send(ex, 200, null, null);
      } else if (!ex.getRequestMethod().equals("GET")) {
        send(ex, 405, null, null);
      } else if (path.equals("config")) {
        String json = config;
        send(ex, 200, "application/json", json != null ? utf8(json) : Files.readAllBytes(dataDir().resolve("config.json")));
      } else if (path.equals("speed/ping")) {
        send(ex, 200, null, null);
      } else if (path.equals("speed/download")) {
        download(ex, Long.parseLong(query.get("bytes")));
      } else if (path.equals("ip")) {
        send(ex, 200, "text/plain; charset=utf-8", utf8(ex.getRemoteAddress().getAddress().getHostAddress()));
      } else if (parts.length == 2 && parts[0].equals("video") && parts[1].matches("[A-Za-z0-9_-]+")) {
        Path clip = dataDir().resolve("video").resolve(parts[1] + ".mp4");
        if (Files.isRegularFile(clip)) {
          send(ex, 200, "video/mp4", Files.readAllBytes(clip));
        } else {
          send(ex, 404, null, null);
        }
      } else if (parts.length == 5 && path.startsWith("coverage/tile/")) {
        byte[] png = tile(Integer.parseInt(parts[2]), Integer.parseInt(parts[3]), Integer.parseInt(parts[4]),
            Integer.parseInt(query.getOrDefault("operator", "0")), types(query));
        send(ex, png != null ? 200 : 204, "image/png", png);
      } else if (path.equals("coverage/cities")) {
        send(ex, 200, "application/json", utf8(cities(query)));
      } else if (path.equals("network-types")) {
        send(ex, 200, "application/json", utf8(operators()));
      } else {
        send(ex, 404, null, null);
      }
    } catch (RuntimeException bad) {
      send(ex, 400, "text/plain; charset=utf-8", utf8(String.valueOf(bad)));
    } finally {
      ex.close();
    }
  }

  private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
    if (type != null && body != null) {
      ex.getResponseHeaders().set("Content-Type", type);
    }
    boolean empty = body == null || body.length == 0;
    ex.sendResponseHeaders(status, empty ? -1 : body.length);
    if (!empty) {
      try (OutputStream out = ex.getResponseBody()) {
        out.write(body);
      }
    }
  }

  private void download(HttpExchange ex, long bytes) throws IOException {
    ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
    ex.sendResponseHeaders(200, bytes > 0 ? bytes : -1);
    try (OutputStream out = ex.getResponseBody()) {
      for (long left = bytes; left > 0; left -= noise.length) {
        out.write(noise, 0, (int) Math.min(left, noise.length));
      }
    }
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> map = new HashMap<>();
    if (raw == null) {
      return map;
    }
    for (String pair : raw.split("&")) {
      int eq = pair.indexOf('=');
      String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
      String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
      map.merge(key, value, (a, b) -> a + "," + b);
    }
    return map;
  }

  /** The network types asked for: "types" as a comma-separated list (or repeated parameter). */
  private static List<String> types(Map<String, String> query) {
    List<String> list = new ArrayList<>();
    for (String t : query.getOrDefault("types", "").split(",")) {
      if (!t.isBlank()) {
        list.add(t.trim());
      }
    }
    return list;
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> coverage() throws IOException {
    return (Map<String, Object>) read("coverage.json");
  }

  /** A 256x256 PNG of the matching points that fall in Web Mercator tile z/x/y; null if none does. */
  @SuppressWarnings("unchecked")
  private static byte[] tile(int z, int x, int y, int operator, List<String> types) {
    try {
      Map<String, Object> data = coverage();
      Map<String, Object> colors = (Map<String, Object>) data.get("colors");
      double world = TILE * Math.pow(2, z);
      BufferedImage img = new BufferedImage(TILE, TILE, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = img.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      int drawn = 0;
      for (Object o : (List<Object>) data.get("points")) {
        Map<String, Object> p = (Map<String, Object>) o;
        String type = (String) p.get("type");
        if ((operator != 0 && num(p.get("operator")) != operator) || !types.contains(type)) {
          continue;
        }
        double sin = Math.sin(Math.toRadians(num(p.get("lat"))));
        double px = (num(p.get("lng")) + 180) / 360 * world - x * TILE;
        double py = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world - y * TILE;
        if (px < 0 || px >= TILE || py < 0 || py >= TILE) {
          continue;
        }
        Object hex = colors.get(type);
        Color c = hex != null ? Color.decode((String) hex) : Color.GRAY;
        g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 176));
        g.fillOval((int) Math.round(px) - DOT_RADIUS, (int) Math.round(py) - DOT_RADIUS, 2 * DOT_RADIUS, 2 * DOT_RADIUS);
        drawn++;
      }
      g.dispose();
      if (drawn == 0) {
        return null;
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(img, "png", out);
      return out.toByteArray();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Cities of cities.json inside north/east/south/west, as [{"name","country","lat","lng"}]. */
  @SuppressWarnings("unchecked")
  private static String cities(Map<String, String> q) throws IOException {
    double north = Double.parseDouble(q.get("north")), south = Double.parseDouble(q.get("south"));
    double east = Double.parseDouble(q.get("east")), west = Double.parseDouble(q.get("west"));
    StringBuilder out = new StringBuilder("[");
    for (Object o : (List<Object>) read("cities.json")) {
      Map<String, Object> c = (Map<String, Object>) o;
      double lat = num(c.get("lat")), lng = num(c.get("lng"));
      if (lat <= north && lat >= south && lng <= east && lng >= west) {
        out.append(out.length() > 1 ? "," : "").append("{\"name\":").append(quote(c.get("name")))
            .append(",\"country\":").append(quote(c.get("country")))
            .append(",\"lat\":").append(lat).append(",\"lng\":").append(lng).append('}');
      }
    }
    return out.append(']').toString();
  }

  /** Operators of coverage.json that have at least one point, as [{"id","name"}]. */
  @SuppressWarnings("unchecked")
  private static String operators() throws IOException {
    Map<String, Object> data = coverage();
    List<Double> present = new ArrayList<>();
    for (Object p : (List<Object>) data.get("points")) {
      present.add(num(((Map<String, Object>) p).get("operator")));
    }
    StringBuilder out = new StringBuilder("[");
    for (Object o : (List<Object>) data.get("operators")) {
      Map<String, Object> op = (Map<String, Object>) o;
      if (present.contains(num(op.get("id")))) {
        out.append(out.length() > 1 ? "," : "").append("{\"id\":").append((long) num(op.get("id")))
            .append(",\"name\":").append(quote(op.get("name"))).append('}');
      }
    }
    return out.append(']').toString();
  }

  private static double num(Object o) {
    return ((Number) o).doubleValue();
  }

  private static byte[] utf8(String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  private static String quote(Object value) {
    StringBuilder b = new StringBuilder("\"");
    for (char ch : String.valueOf(value).toCharArray()) {
      if (ch == '"' || ch == '\\') {
        b.append('\\').append(ch);
      } else if (ch < 0x20) {
        b.append(String.format("\\u%04x", (int) ch));
      } else {
        b.append(ch);
      }
    }
    return b.append('"').toString();
  }

  private static Object read(String file) throws IOException {
    return new Json(Files.readString(dataDir().resolve(file))).value();
  }

  /** Minimal JSON reader for the data files: objects, arrays, strings, numbers, true/false/null. */
  private static final class Json {
    private final String s;
    private int i;

    Json(String s) {
      this.s = s;
    }

    Object value() {
      skip();
      char c = s.charAt(i);
      if (c == '{') {
        Map<String, Object> map = new LinkedHashMap<>();
        if (close('}')) {
          return map;
        }
        do {
          skip();
          String key = string();
          skip();
          i++; // ':'
          map.put(key, value());
          skip();
        } while (s.charAt(i++) == ',');
        return map;
      }
      if (c == '[') {
        List<Object> list = new ArrayList<>();
        if (close(']')) {
          return list;
        }
        do {
          list.add(value());
          skip();
        } while (s.charAt(i++) == ',');
        return list;
      }
      if (c == '"') {
        return string();
      }
      int start = i;
      while (i < s.length() && ",]} \t\r\n".indexOf(s.charAt(i)) < 0) {
        i++;
      }
      String word = s.substring(start, i);
      return word.equals("null") ? null : word.equals("true") || word.equals("false")
          ? Boolean.valueOf(word) : Double.valueOf(word);
    }

    private boolean close(char end) {
      i++;
      skip();
      if (s.charAt(i) == end) {
        i++;
        return true;
      }
      return false;
    }

    private String string() {
      StringBuilder b = new StringBuilder();
      i++;
      for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
        if (c == '\\') {
          c = s.charAt(i++);
          int at = "bfnrt".indexOf(c);
          if (c == 'u') {
            c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
            i += 4;
          } else if (at >= 0) {
            c = "\b\f\n\r\t".charAt(at);
          }
        }
        b.append(c);
      }
      return b.toString();
    }

    private void skip() {
      while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
        i++;
      }
    }
  }
}
