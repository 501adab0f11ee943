// Stand-in for the Google Drive v3 REST service: an HTTP server on 127.0.0.1 for the calls that
// DriveServiceHelper makes (files.list with its q, files.create of a folder, resumable upload,
// files.get with alt=media). Each file is kept in a folder of its own: ID (content), ID.json.
package drive;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class DriveServer {
    private static final Pattern CLAUSE = Pattern.compile("\\s*(\\w+)\\s*=\\s*'?([^']*?)'?\\s*");
    private final HttpServer server;
    private final File dir;
    /** Resumable uploads begun and not yet complete: upload id to the file's metadata. */
    private final Map<String, JsonObject> uploads = new HashMap<>();

    private DriveServer(File dir) throws IOException {
        this.dir = dir;
        dir.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                reply(exchange, 400, "{\"error\":{\"message\":\"" + e.getMessage() + "\"}}");
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    /** Listens on a free port of 127.0.0.1 and keeps the files in dir. */
    public static DriveServer start(File dir) throws IOException {
        return new DriveServer(dir);
    }

    /** "http://127.0.0.1:port/", the form of the setting driveRootUrl. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (path.equals("/drive/v3/files") && method.equals("GET")) {
            reply(exchange, 200, list(query.get("q")).toString());
        } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
            JsonObject meta = newFile(new JsonParser().parse(body(exchange)).getAsJsonObject());
            save(meta, new byte[0]);
            reply(exchange, 200, meta.toString());
        } else if (path.equals("/upload/drive/v3/files") && "resumable".equals(query.get("uploadType"))) {
            upload(exchange, method, query.get("upload_id"));
        } else if (path.startsWith("/drive/v3/files/") && method.equals("GET") && "media".equals(query.get("alt"))) {
            download(exchange, path.substring("/drive/v3/files/".length()));
        } else {
            reply(exchange, 404, "{\"error\":{\"message\":\"Not found\"}}");
        }
    }

    /**
     * The files whose fields equal every "field = 'value'" or "field = value" clause of q (joined
     * by "and").
     */
    private JsonObject list(String q) throws IOException {
        Map<String, String> wanted = new HashMap<>();
        if (q != null && !q.trim().isEmpty()) {
            // Only equality clauses joined by " and " are understood; Drive operators such as
            // contains, in and != fail the match and give a 400 here, while Drive accepts them.
            for (String clause : q.split(" and ")) {
                Matcher m = CLAUSE.matcher(clause);
                if (!m.matches()) throw new IllegalArgumentException("Unsupported query: " + clause);
                wanted.put(m.group(1), m.group(2));
            }
        }
        // Every match is sent in one answer with all its stored fields and no nextPageToken; Drive
        // pages the list and by default returns only a few fields per file unless fields is given.
        JsonArray files = new JsonArray();
        File[] all = dir.listFiles((d, name) -> name.endsWith(".json"));
        for (File f : all == null ? new File[0] : all) {
            JsonObject meta = new JsonParser().parse(read(f)).getAsJsonObject();
            boolean match = true;
            for (Map.Entry<String, String> w : wanted.entrySet()) {
                JsonElement value = meta.get(w.getKey());
                match &= value != null && value.getAsString().equals(w.getValue());
            }
            if (match) files.add(meta);
        }
        JsonObject result = new JsonObject();
        result.addProperty("kind", "drive#fileList");
        result.add("files", files);
        return result;
    }

    /**
     * POST starts an upload with the metadata and answers with its address; PUT sends the content,
     * whole or in pieces (Content-Range "bytes first-last/total"), to that address.
     */
    private void upload(HttpExchange exchange, String method, String uploadId) throws IOException {
        if (method.equals("POST")) {
            String id = UUID.randomUUID().toString();
            uploads.put(id, newFile(new JsonParser().parse(body(exchange)).getAsJsonObject()));
            exchange.getResponseHeaders().set("Location",
                    getUrl() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + id);
            reply(exchange, 200, "");
            return;
        }
        JsonObject meta = uploads.get(uploadId);
        if (meta == null) throw new IllegalArgumentException("No such upload");
        byte[] bytes = readAll(exchange);
        File part = new File(dir, uploadId + ".part");
        long first = 0, total = bytes.length;
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        Matcher m = range == null ? null : Pattern.compile("bytes (\\d+)-\\d+/(\\d+)").matcher(range);
        if (m != null && m.matches()) {
            first = Long.parseLong(m.group(1));
            total = Long.parseLong(m.group(2));
        }
        try (RandomAccessFile out = new RandomAccessFile(part, "rw")) {
            out.seek(first);
            out.write(bytes);
        }
        if (first + bytes.length < total) {
            exchange.getResponseHeaders().set("Range", "bytes=0-" + (first + bytes.length - 1));
            reply(exchange, 308, "");
            return;
        }
        uploads.remove(uploadId);
        save(meta, Files.readAllBytes(part.toPath()));
        part.delete();
        reply(exchange, 200, meta.toString());
    }

    /** The content, or the part of it that a "Range: bytes=first-last" header asks for. */
    private void download(HttpExchange exchange, String id) throws IOException {
        File content = new File(dir, id);
        if (!new File(dir, id + ".json").exists()) {
            reply(exchange, 404, "{\"error\":{\"message\":\"File not found: " + id + "\"}}");
            return;
        }
        byte[] bytes = Files.readAllBytes(content.toPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        if (m == null || !m.matches() || bytes.length == 0) {
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        } else {
            int first = (int) Math.min(Long.parseLong(m.group(1)), bytes.length - 1);
            int last = m.group(2).isEmpty() ? bytes.length - 1
                    : (int) Math.min(Long.parseLong(m.group(2)), bytes.length - 1);
            exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + bytes.length);
            byte[] part = java.util.Arrays.copyOfRange(bytes, first, last + 1);
            exchange.sendResponseHeaders(206, part.length);
            bytes = part;
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The metadata sent, with a new id and the creation time. */
    private static JsonObject newFile(JsonObject meta) {
        SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        rfc3339.setTimeZone(TimeZone.getTimeZone("UTC"));
        meta.addProperty("id", UUID.randomUUID().toString().replace("-", ""));
        meta.addProperty("kind", "drive#file");
        meta.addProperty("createdTime", rfc3339.format(new Date()));
        meta.addProperty("trashed", false);
        return meta;
    }

    private void save(JsonObject meta, byte[] content) throws IOException {
        String id = meta.get("id").getAsString();
        Files.write(new File(dir, id).toPath(), content);
        Files.write(new File(dir, id + ".json").toPath(), meta.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> result = new HashMap<>();
        if (raw == null) return result;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                result.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return result;
    }

    /** The request body; the client may send it gzip-encoded. */
    private static byte[] readAll(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return in.readAllBytes();
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(readAll(exchange), StandardCharsets.UTF_8);
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
