// Stand-in for the app's sync server (synchro.php of SqliteSynchro), on loopback only:
//   java stubs/server/SyncServer.java PORT FOLDER
// Tables are kept in memory (seeded from FOLDER/tables.json, {"table":[{"id":1,...}],...}), with
// a version stamp per change; pictures are the files of FOLDER. POST /synchro.php takes the
// client's forms: member_synchro (json = base64 JSON with '=' written as '-') stores uploaded
// rows (new negative ids get server ids) and answers each table's rows newer than the client's
// stamp; member_upload (multipart) stores a picture; member_donwload answers one in base64.
// Answers are base64 JSON {success, errcode, result}; a request without member gets errcode 3.
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class SyncServer {
    static final Map<String, TreeMap<Long, Map<String, Object>>> tables = new LinkedHashMap<>();
    static long version = 0, nextId = 1000;
    static File folder;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        folder = new File(args.length > 1 ? args[1] : ".").getCanonicalFile();
        File seed = new File(folder, "tables.json");
        if (seed.isFile()) {
            Map<String, Object> all = cast(new Json(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8)).value());
            for (Map.Entry<String, Object> t : all.entrySet())
                for (Object row : (List<?>) t.getValue())
                    store(t.getKey(), cast(row), ++version);
        }
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.createContext("/synchro.php", ex -> {
            try {
                handle(ex);
            } catch (Exception e) {
                e.printStackTrace();
                ex.sendResponseHeaders(500, -1);
            } finally {
                ex.close();
            }
        });
        server.start();
        System.out.println("SyncServer on 127.0.0.1:" + port + " with " + folder);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> cast(Object o) {
        return (Map<String, Object>) o;
    }

    static void store(String table, Map<String, Object> row, long stamp) {
        row.put("updated", stamp);
        tables.computeIfAbsent(table, k -> new TreeMap<>()).put(((Number) row.get("id")).longValue(), row);
    }

    static synchronized void handle(HttpExchange ex) throws Exception {
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> form = new LinkedHashMap<>();
        byte[] upload = null;
        if (type.startsWith("multipart/form-data")) {
            String all = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : all.split("--" + type.substring(type.indexOf("boundary=") + 9))) {
                int head = part.indexOf("\r\n\r\n"), name = part.indexOf("name=\"");
                if (head < 0 || name < 0 || name > head)
                    continue;
                String field = part.substring(name + 6, part.indexOf('"', name + 6));
                String value = part.substring(head + 4, part.lastIndexOf("\r\n"));
                int file = part.indexOf("filename=\"");
                if (file >= 0 && file < head) {
                    form.put(field, part.substring(file + 10, part.indexOf('"', file + 10)));
                    upload = value.getBytes(StandardCharsets.ISO_8859_1);
                } else
                    form.put(field, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        } else {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int n = pair.indexOf('=');
                if (n < 1)
                    continue;
                String key = pair.substring(0, n), value = pair.substring(n + 1);
                // the json field comes as raw base64 with '=' written as '-'
                form.put(key, key.equals("json") ? value.replace('-', '=').replace(' ', '+') : URLDecoder.decode(value, "UTF-8"));
            }
        }
        String action = form.getOrDefault("action", "");
        System.out.println(action + " member=" + form.get("member") + " version=" + form.get("version"));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", false);
        if (form.getOrDefault("member", "").isEmpty())
            answer.put("errcode", 3);
        else if (action.equals("member_synchro")) {
            String json = new String(Base64.getDecoder().decode(form.get("json")), StandardCharsets.UTF_8);
            System.out.println("  << " + json);
            answer.put("result", synchro((List<?>) new Json(json).value()));
        } else if (action.equals("member_upload") && upload != null) {
            Files.write(new File(folder, lastPath(form.get("upload"))).toPath(), upload);
            System.out.println("  stored " + form.get("upload") + " " + upload.length + " bytes");
        } else if (action.equals("member_donwload") && new File(folder, lastPath(form.get("donwload"))).isFile()) {
            answer.put("result", Base64.getEncoder().encodeToString(
                    Files.readAllBytes(new File(folder, lastPath(form.get("donwload"))).toPath())));
        } else
            answer.put("errcode", action.startsWith("member_") ? 2 : 4);
        if (!answer.containsKey("errcode")) {
            answer.put("success", true);
            answer.put("errcode", 0);
        }
        String text = Json.write(answer);
        System.out.println("  >> " + (text.length() > 300 ? text.substring(0, 300) + "..." : text));
        byte[] data = Base64.getEncoder().encode(text.getBytes(StandardCharsets.UTF_8));
        ex.sendResponseHeaders(200, data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    static List<Object> synchro(List<?> request) {
        List<Object> result = new ArrayList<>();
        for (Object o : request) {
            Map<String, Object> item = cast(o);
            String table = (String) item.get("table");
            long since = ((Number) item.getOrDefault("updated", 0)).longValue();
            List<Object> rows = new ArrayList<>();
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("table", table);
            if (table.equals("_image_table_")) {
                for (File f : folder.listFiles())
                    if (f.isFile() && !f.getName().equals("tables.json") && f.lastModified() / 1000 > since)
                        rows.add(f.getName());
                out.put("updated", System.currentTimeMillis() / 1000);
            } else {
                Set<Long> answered = new HashSet<>();
                if (item.get("rows") instanceof List && !((List<?>) item.get("rows")).isEmpty()) {
                    long stamp = ++version;
                    for (Object r : (List<?>) item.get("rows")) {
                        Map<String, Object> row = cast(r);
                        long id = ((Number) row.get("id")).longValue();
                        Map<String, Object> ack = new LinkedHashMap<>();
                        ack.put("id", id);
                        if (id < 0) {
                            row.put("id", ++nextId);
                            ack.put("identity", nextId);
                        } else
                            ack.put("updated", stamp);
                        store(table, row, stamp);
                        answered.add(((Number) row.get("id")).longValue());
                        rows.add(ack);
                    }
                }
                long newest = since;
                for (Map<String, Object> row : tables.getOrDefault(table, new TreeMap<>()).values()) {
                    long stamp = ((Number) row.get("updated")).longValue();
                    newest = Math.max(newest, stamp);
                    if (stamp > since && !answered.contains(((Number) row.get("id")).longValue()))
                        rows.add(row);
                }
                out.put("updated", newest);
            }
            out.put("rows", rows);
            result.add(out);
        }
        return result;
    }

    static String lastPath(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** A small JSON reader and writer: objects, arrays, strings, numbers, true, false, null. */
    static class Json {
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                while (skip() != '}') {
                    String key = (String) value();
                    skip();
                    i++; // ':'
                    m.put(key, value());
                    if (skip() == ',')
                        i++;
                }
                i++;
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                while (skip() != ']') {
                    l.add(value());
                    if (skip() == ',')
                        i++;
                }
                i++;
                return l;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char d = s.charAt(i);
                    if (d == '\\') {
                        d = s.charAt(++i);
                        if (d == 'u') {
                            d = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                            i += 4;
                        } else
                            d = d == 'n' ? '\n' : d == 't' ? '\t' : d == 'r' ? '\r' : d == 'b' ? '\b' : d == 'f' ? '\f' : d;
                    }
                    b.append(d);
                }
                i++;
                return b.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \n\r\t".indexOf(s.charAt(i)) < 0)
                i++;
            String word = s.substring(start, i);
            if (word.equals("true") || word.equals("false"))
                return Boolean.valueOf(word);
            if (word.equals("null"))
                return null;
            return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
        }

        char skip() {
            while (Character.isWhitespace(s.charAt(i)))
                i++;
            return s.charAt(i);
        }

        static String write(Object o) {
            if (o == null)
                return "null";
            if (o instanceof Map) {
                StringBuilder b = new StringBuilder("{");
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
                    b.append(b.length() > 1 ? "," : "").append(write(e.getKey())).append(':').append(write(e.getValue()));
                return b.append('}').toString();
            }
            if (o instanceof List) {
                StringBuilder b = new StringBuilder("[");
                for (Object e : (List<?>) o)
                    b.append(b.length() > 1 ? "," : "").append(write(e));
                return b.append(']').toString();
            }
            if (o instanceof String)
                return '"' + ((String) o).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + '"';
            return o.toString();
        }
    }
}
