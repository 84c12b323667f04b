/*
 * Stand-in for the Google Drive service: a small HTTP server on loopback that answers the Drive v3
 * calls the backup makes (list by name in appDataFolder, media download, resumable upload,
 * delete), keeping each account's files in memory. The real Drive client reaches it when the
 * app's "drive" preference "root_url" holds this server's root URL.
 */
package localdrive;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class LocalDriveServer {

    private static final class DriveFile {
        String id;
        String name;
        List<String> parents = new ArrayList<>();
        Date modifiedTime;
        byte[] content;
        ByteArrayOutputStream received;
    }

    /** Each account's files, by the bearer token that names the account. */
    private final Map<String, Map<String, DriveFile>> accounts = new LinkedHashMap<>();
    /** Uploads under way, by upload id. */
    private final Map<String, DriveFile> uploads = new LinkedHashMap<>();
    private HttpServer server;

    /** Starts on a free loopback port and returns the root URL for the Drive client. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ")) {
                send(exchange, 401, error(401, "Login Required"));
                return;
            }
            // Any bearer token is accepted, and the token text itself keys the account, so each
            // new token starts an empty file store, unlike Drive, which answers 401 for a token it
            // cannot verify.
            Map<String, DriveFile> files = accounts.computeIfAbsent(auth.substring(7), k -> new LinkedHashMap<>());
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            Matcher one = Pattern.compile("(?:/download)?/drive/v3/files/([^/]+)").matcher(path);
            if (method.equals("GET") && path.equals("/drive/v3/files")) {
                list(exchange, files, query);
            } else if (method.equals("GET") && one.matches() && "media".equals(query.get("alt"))) {
                DriveFile file = files.get(one.group(1));
                if (file == null) send(exchange, 404, error(404, "File not found"));
                else send(exchange, 200, file.content);
            } else if (method.equals("DELETE") && one.matches()) {
                if (files.remove(one.group(1)) == null) send(exchange, 404, error(404, "File not found"));
                else send(exchange, 204, null);
            } else if (method.equals("POST") && path.equals("/upload/drive/v3/files") && "resumable".equals(query.get("uploadType"))) {
                startUpload(exchange);
            } else if (method.equals("PUT") && path.equals("/upload/drive/v3/files") && uploads.containsKey(query.get("upload_id"))) {
                receive(exchange, files, query.get("upload_id"));
            } else {
                send(exchange, 400, error(400, "Not supported here: " + method + " " + path));
            }
        } catch (RuntimeException e) {
            send(exchange, 500, error(500, String.valueOf(e.getMessage())));
        }
    }

    private void list(HttpExchange exchange, Map<String, DriveFile> files, Map<String, String> query) throws IOException {
        String space = query.get("spaces");
        // Only a name = '...' term in q is honoured and any other terms are ignored, whereas Drive
        // applies the whole query.
        Matcher byName = Pattern.compile("name\\s*=\\s*'([^']*)'").matcher(String.valueOf(query.get("q")));
        String name = byName.find() ? byName.group(1) : null;
        int pageSize = query.containsKey("pageSize") ? Integer.parseInt(query.get("pageSize")) : 100;
        JsonArray list = new JsonArray();
        for (DriveFile file : files.values()) {
            // Results stop at pageSize with no nextPageToken, so later pages cannot be fetched,
            // whereas Drive returns a nextPageToken when more files match.
            if (list.size() >= pageSize) break;
            if (space != null && !file.parents.contains(space)) continue;
            if (name != null && !name.equals(file.name)) continue;
            JsonObject item = new JsonObject();
            item.addProperty("id", file.id);
            item.addProperty("name", file.name);
            item.addProperty("modifiedTime", rfc3339(file.modifiedTime));
            list.add(item);
        }
        JsonObject result = new JsonObject();
        result.add("files", list);
        send(exchange, 200, result.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A resumable upload starts with the metadata; the content follows at the returned location. */
    private void startUpload(HttpExchange exchange) throws IOException {
        JsonObject metadata = new Gson().fromJson(new String(body(exchange), StandardCharsets.UTF_8), JsonObject.class);
        DriveFile file = new DriveFile();
        file.id = UUID.randomUUID().toString();
        file.name = metadata != null && metadata.has("name") ? metadata.get("name").getAsString() : "Untitled";
        if (metadata != null && metadata.has("parents")) {
            metadata.getAsJsonArray("parents").forEach(p -> file.parents.add(p.getAsString()));
        }
        file.received = new ByteArrayOutputStream();
        String uploadId = UUID.randomUUID().toString();
        uploads.put(uploadId, file);
        exchange.getResponseHeaders().set("Location", "http://127.0.0.1:" + server.getAddress().getPort()
                + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
        send(exchange, 200, null);
    }

    /** One chunk ("Content-Range: bytes first-last/total"); the last one stores the file. */
    private void receive(HttpExchange exchange, Map<String, DriveFile> files, String uploadId) throws IOException {
        DriveFile file = uploads.get(uploadId);
        // Each chunk is appended in arrival order, and the starting offset in its Content-Range is
        // not checked against the bytes already held, as Drive does.
        file.received.write(body(exchange));
        Matcher range = Pattern.compile("/(\\d+)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Range")));
        long total = range.find() ? Long.parseLong(range.group(1)) : file.received.size();
        if (file.received.size() < total) {
            exchange.getResponseHeaders().set("Range", "bytes=0-" + (file.received.size() - 1));
            send(exchange, 308, null);
            return;
        }
        uploads.remove(uploadId);
        file.content = file.received.toByteArray();
        file.received = null;
        file.modifiedTime = new Date();
        files.put(file.id, file);
        // Drive returns more of the new file's metadata here, such as its name, whereas this stub
        // returns only the id.
        JsonObject result = new JsonObject();
        result.addProperty("id", file.id);
        send(exchange, 200, result.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return readAll(in);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static String rfc3339(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static byte[] error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        // Drive's error bodies also carry an errors array, while this one has only code and
        // message.
        error.addProperty("message", message);
        JsonObject result = new JsonObject();
        result.add("error", error);
        return result.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
