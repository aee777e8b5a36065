// Stand-in for the app's online server (app_url), on loopback only:
//   java stubs/server/HttpServer.java PORT FOLDER
// GET serves files from FOLDER; POST /upgrade.php answers the app's update protocol with
// FOLDER/<update>.zip when it is newer than the posted lastime (else 304); any other POST is
// echoed back with its content type.
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class HttpServer {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        File folder = new File(args.length > 1 ? args[1] : ".").getCanonicalFile();
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.createContext("/", ex -> {
            try {
                handle(ex, folder);
            } catch (Exception e) {
                e.printStackTrace();
                ex.sendResponseHeaders(500, -1);
            } finally {
                ex.close();
            }
        });
        server.start();
        System.out.println("HttpServer on 127.0.0.1:" + port + " serving " + folder);
    }

    static void handle(HttpExchange ex, File folder) throws Exception {
        String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), "UTF-8");
        byte[] body = ex.getRequestBody().readAllBytes();
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body.length + " bytes");
        if (ex.getRequestMethod().equals("POST") && path.equals("/upgrade.php")) {
            Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
            File zip = new File(folder, form.getOrDefault("update", "") + ".zip");
            long updated = zip.lastModified() / 1000;
            long lastime = Long.parseLong(form.getOrDefault("lastime", "0"));
            if (!zip.isFile() || !zip.getParentFile().equals(folder) || updated <= lastime) {
                ex.sendResponseHeaders(304, -1);
                return;
            }
            ex.getResponseHeaders().set("Last-Updated", String.valueOf(updated));
            ex.getResponseHeaders().set("Project-Name", form.getOrDefault("project", ""));
            ex.getResponseHeaders().set("Project-Update", form.get("update"));
            send(ex, "application/zip", Files.readAllBytes(zip.toPath()));
        } else if (ex.getRequestMethod().equals("POST")) {
            send(ex, ex.getRequestHeaders().getFirst("Content-Type"), body);
        } else {
            File file = new File(folder, path).getCanonicalFile();
            if (!file.isFile() || !file.getPath().startsWith(folder.getPath() + File.separator)) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            String type = Files.probeContentType(file.toPath());
            send(ex, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
        }
    }

    static Map<String, String> form(String body) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int n = pair.indexOf('=');
            if (n > 0)
                form.put(URLDecoder.decode(pair.substring(0, n), "UTF-8"), URLDecoder.decode(pair.substring(n + 1), "UTF-8"));
        }
        return form;
    }

    static void send(HttpExchange ex, String type, byte[] data) throws Exception {
        if (type != null)
            ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }
}
