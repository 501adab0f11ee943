// Stand-in for the LibraryThing web services: an HTTP server on 127.0.0.1 that answers
// librarything.ck.getwork with the work asked for, for a developer key held in its data file
// (works.properties beside this file), and with an <err> reply for any other key.
package librarything;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class LibraryThingServer {
    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
    private final HttpServer server;
    private final Properties data = new Properties();

    private LibraryThingServer(File dataFile) throws IOException {
        try (InputStream in = new FileInputStream(dataFile)) {
            data.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/services/rest/1.1/", exchange -> {
            try {
                reply(exchange, answer(query(exchange.getRequestURI().getRawQuery())));
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    /** Listens on a free port of 127.0.0.1; keys and works come from dataFile. */
    public static LibraryThingServer start(File dataFile) throws IOException {
        return new LibraryThingServer(dataFile);
    }

    /** "http://127.0.0.1:port/services/rest/1.1/", the form of the setting libraryThingUrl. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/services/rest/1.1/";
    }

    public void stop() {
        server.stop(0);
    }

    private String answer(Map<String, String> query) {
        String key = query.get("apikey");
        if (key == null || !Arrays.asList(data.getProperty("keys", "").split(",")).contains(key.trim())) {
            return error(101, "Invalid or missing API key");
        }
        if (!"librarything.ck.getwork".equals(query.get("method"))) {
            return error(102, "Unknown method");
        }
        String work = data.getProperty("work." + query.get("id"));
        if (work == null) {
            return error(103, "Work not found");
        }
        // Each work carries only a title and an author, whereas the real getwork reply holds the
        // work's other Common Knowledge fields as well.
        String[] fields = work.split("\\|", 2);
        return XML + "<response stat=\"ok\"><ltml version=\"1.1\"><item id=\"" + escape(query.get("id"))
                + "\" type=\"work\"><title>" + escape(fields[0]) + "</title><author>"
                + escape(fields.length > 1 ? fields[1] : "") + "</author></item></ltml></response>\n";
    }

    private static String error(int code, String message) {
        return XML + "<response stat=\"fail\"><err code=\"" + code + "\">" + message + "</err></response>\n";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> result = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return result;
    }

    private static void reply(HttpExchange exchange, String xml) throws IOException {
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
