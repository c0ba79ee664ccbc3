// Stand-in for the wallpaper web API, which can't be had here: a small working server over a
// folder of pictures. It is not part of the app. Start: java stubs/WallpaperServer.java FOLDER [PORT]
// GET /wallpapers answers a JSON array with one {wallpaperName, wallpaperUrl} per picture in
// FOLDER, read anew on each request; GET /<file> answers that picture's bytes; anything else 404.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class WallpaperServer {
    static final String PICTURE = "(?i).+\\.(jpe?g|png|gif|webp|bmp)";

    public static void main(String[] args) throws IOException {
        File folder = new File(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/wallpapers")) {
                send(exchange, "application/json", list(folder, "http://" + exchange.getRequestHeaders().getFirst("Host") + "/"));
                return;
            }
            File file = new File(folder, path.substring(1));
            if (path.indexOf('/', 1) < 0 && file.getName().matches(PICTURE) && file.isFile()) {
                send(exchange, "image/" + file.getName().replaceAll(".*\\.", "").toLowerCase(), Files.readAllBytes(file.toPath()));
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        System.out.println("Serving " + folder + " on http://localhost:" + port + "/wallpapers");
    }

    static byte[] list(File folder, String base) {
        File[] files = folder.listFiles(f -> f.isFile() && f.getName().matches(PICTURE));
        if (files == null) files = new File[0];
        Arrays.sort(files);
        StringBuilder json = new StringBuilder("[");
        for (File file : files) {
            String name = file.getName();
            if (json.length() > 1) json.append(',');
            json.append("{\"wallpaperName\":").append(quote(name.substring(0, name.lastIndexOf('.'))))
                .append(",\"wallpaperUrl\":").append(quote(base + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20")))
                .append('}');
        }
        return json.append(']').toString().getBytes(StandardCharsets.UTF_8);
    }

    static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') quoted.append('\\').append(c);
            else if (c < ' ') quoted.append(String.format("\\u%04x", (int) c));
            else quoted.append(c);
        }
        return quoted.append('"').toString();
    }

    static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
