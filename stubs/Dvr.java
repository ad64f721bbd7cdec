// Stand-in DVR, written from dvrtest's own requests alone: an HTTP server on port 81 of the
// address it is given, answering the cgi-bin calls that dvrtest makes from a settings file.
// Start: java stubs/Dvr.java [address] [settings file]  (defaults 127.0.0.1, stubs/dvr.properties)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import javax.imageio.ImageIO;

public class Dvr {

    static final Properties settings = new Properties();
    static final Map<String, Deque<String>> finds = new HashMap<>(); // find handle -> records selected
    static final DateTimeFormatter REQUEST_TIME = DateTimeFormatter.ofPattern("y-M-d H:m:s");
    static final DateTimeFormatter RECORD_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static int lastHandle = 0;
    static String clock = "";

    public static void main(String[] args) throws Exception {
        String address = args.length > 0 ? args[0] : "127.0.0.1";
        try (FileReader reader = new FileReader(args.length > 1 ? args[1] : "stubs/dvr.properties")) {
            settings.load(reader);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(address, 81), 0);
        server.createContext("/cgi-bin/", Dvr::serve);
        server.start();
        System.out.println("stand-in DVR on http://" + address + ":81/");
    }

    static void serve(HttpExchange ex) throws java.io.IOException {
        int code = 200;
        String body;
        byte[] bytes = null;
        String auth = "Basic " + Base64.getEncoder().encodeToString(
                (settings.getProperty("user") + ":" + settings.getProperty("password")).getBytes());
        Map<String, String> q = query(ex.getRequestURI().getQuery());
        String path = ex.getRequestURI().getPath();
        if (!auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"DVR\"");
            code = 401;
            body = "Unauthorized";
        } else if (path.equals("/cgi-bin/storageDevice.cgi") && "factory.getPortInfo".equals(q.get("action"))) {
            body = "disk[0].Plug=" + settings.getProperty("disk.plug") + "\r\ndisk[0].Bad=" + settings.getProperty("disk.bad") + "\r\n";
        } else if (path.equals("/cgi-bin/global.cgi") && "setCurrentTime".equals(q.get("action")) && q.containsKey("time")) {
            clock = q.get("time");
            System.out.println("clock set to " + clock);
            body = "OK\r\n";
        } else if (path.equals("/cgi-bin/snapshot.cgi")) {
            String[] channels = settings.getProperty("channels", "").split(",");
            int channel = Integer.parseInt(q.getOrDefault("channel", "0"));
            if (channel < 0 || channel >= channels.length) {
                code = 404;
                body = "No such channel";
            } else {
                bytes = snapshot(channels[channel].trim().equals("on"));
                body = "";
            }
        } else if (path.equals("/cgi-bin/mediaFileFind.cgi")) {
            body = find(q);
        } else {
            body = null;
        }
        if (body == null) {
            code = 400;
            body = "Bad Request";
        }
        if (bytes == null) {
            bytes = body.getBytes();
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    // The mediaFileFind actions; null for an unknown one.
    static String find(Map<String, String> q) {
        String action = q.getOrDefault("action", "");
        if (action.equals("factory.create")) {
            finds.put(String.valueOf(++lastHandle), new ArrayDeque<>());
            // create.linebreak=true ends the reply with a line break, as a device may
            return "result=" + lastHandle + (Boolean.parseBoolean(settings.getProperty("create.linebreak")) ? "\r\n" : "");
        }
        Deque<String> found = finds.get(q.get("object"));
        if (found == null) {
            return action.matches("findFile|findNextFile|close|destroy") ? "Error\r\n" : null;
        }
        switch (action) {
            case "findFile":
                LocalDateTime start = LocalDateTime.parse(q.get("condition.StartTime"), REQUEST_TIME);
                LocalDateTime end = LocalDateTime.parse(q.get("condition.EndTime"), REQUEST_TIME);
                found.clear();
                for (String record : settings.getProperty("records." + q.get("condition.Channel"), "").split(",")) {
                    if (!record.isBlank()) {
                        LocalDateTime time = LocalDateTime.parse(record.trim(), REQUEST_TIME);
                        if (!time.isBefore(start) && !time.isAfter(end)) {
                            found.add(RECORD_TIME.format(time));
                        }
                    }
                }
                return "OK\r\n";
            case "findNextFile":
                int count = Math.min(Integer.parseInt(q.get("count")), found.size());
                StringBuilder sb = new StringBuilder("found=" + count + "\r\n");
                for (int i = 0; i < count; i++) {
                    sb.append("items[" + i + "].StartTime=" + found.poll() + "\r\n");
                }
                return sb.toString();
            case "close":
                return "OK\r\n";
            case "destroy":
                finds.remove(q.get("object"));
                return "OK\r\n";
            default:
                return null;
        }
    }

    // A 160x120 JPEG: a colour ramp for a camera with a picture, all black for one with no video.
    static byte[] snapshot(boolean picture) throws java.io.IOException {
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; picture && y < 120; y++) {
            for (int x = 0; x < 160; x++) {
                image.setRGB(x, y, (x * 255 / 159) << 16 | (y * 255 / 119) << 8 | 128);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    static Map<String, String> query(String query) {
        Map<String, String> q = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            q.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
        }
        return q;
    }
}
