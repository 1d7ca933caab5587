// Stand-in for the video API (https://api.norsazo.se/video/<id>) and the servers its answers point
// at (DASH/HLS manifests, WebVTT subtitles, thumbnail sprite sheets, posters, the resolve/CDN-switch
// address): a small HTTP server on 127.0.0.1 serving the data files under stubs/videoapi/data.
package videoapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

/**
 * GET /video/{id} gives data/video/{id}.json (404 for an unknown id); GET /resolve/{path} gives
 * {"location": base + "/cdn2/{path}"}; any other path gives that data file, with a leading
 * "/cdn2" (the CDN the resolve address switches to) serving the same files. In text files the token
 * {{BASE}} is replaced by the server's own base address.
 */
public class VideoApiServer {

    private static final String BASE_TOKEN = "{{BASE}}";
    private static final String CDN2 = "/cdn2";

    private final HttpServer server;
    private final Path dataDir;
    private final String baseUrl;

    private VideoApiServer(HttpServer server, Path dataDir) {
        this.server = server;
        this.dataDir = dataDir;
        this.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Port 0 takes any free port. The data folder is the system property videoapi.data, by default
     * stubs/videoapi/data.
     */
    public static VideoApiServer start(int port) throws IOException {
        Path dataDir = Paths.get(System.getProperty("videoapi.data", "stubs/videoapi/data")).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        VideoApiServer api = new VideoApiServer(server, dataDir);
        server.createContext("/", api::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "videoapi");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return api;
    }

    /** For example "http://127.0.0.1:8080"; the video API address is this plus "/video/". */
    public String getBaseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", "method not allowed".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/video/")) {
                serveFile(exchange, "video/" + path.substring("/video/".length()) + ".json");
            } else if (path.startsWith("/resolve/")) {
                String filePath = path.substring("/resolve/".length());
                if (dataFile(filePath) == null) {
                    sendNotFound(exchange);
                } else {
                    String json = "{\"location\": \"" + baseUrl + CDN2 + "/" + filePath + "\"}";
                    send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.startsWith(CDN2 + "/")) {
                serveFile(exchange, path.substring(CDN2.length() + 1));
            } else {
                serveFile(exchange, path.substring(1));
            }
        } finally {
            exchange.close();
        }
    }

    private void serveFile(HttpExchange exchange, String filePath) throws IOException {
        Path file = dataFile(filePath);
        if (file == null) {
            sendNotFound(exchange);
            return;
        }
        String name = file.getFileName().toString();
        String type = contentType(name.substring(name.lastIndexOf('.') + 1));
        byte[] body = Files.readAllBytes(file);
        if (type.contains("charset")) {
            body = new String(body, StandardCharsets.UTF_8).replace(BASE_TOKEN, baseUrl).getBytes(StandardCharsets.UTF_8);
        }
        send(exchange, 200, type, body);
    }

    /** Returns null unless the path names a regular file inside the data folder. */
    private Path dataFile(String filePath) {
        Path file = dataDir.resolve(filePath).normalize();
        return file.startsWith(dataDir) && Files.isRegularFile(file) ? file : null;
    }

    /** Text types carry a charset; their {{BASE}} tokens are filled in. */
    private static String contentType(String extension) {
        switch (extension) {
            case "json":
                return "application/json; charset=utf-8";
            case "mpd":
                return "application/dash+xml; charset=utf-8";
            case "m3u8":
                return "application/vnd.apple.mpegurl; charset=utf-8";
            case "vtt":
                return "text/vtt; charset=utf-8";
            case "png":
                return "image/png";
            case "aac":
                return "audio/aac";
            default:
                return "application/octet-stream";
        }
    }

    private static void sendNotFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Usage: VideoApiServer [port]; 0 or no port takes any free port. */
    public static void main(String[] args) throws IOException {
        VideoApiServer api = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Video API stand-in: " + api.getBaseUrl() + "/video/<id> (data: " + api.dataDir + ")");
    }
}
