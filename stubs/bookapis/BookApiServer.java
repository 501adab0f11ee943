// Stand-in for the Google Books, ISBNdb and Open Library web services, which can't be reached
// from here: a small HTTP server on 127.0.0.1 that answers the calls of the app's retrofit
// services in their JSON shapes by searching catalogue.tsv (beside this file).
package bookapis;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Paths: google/volumes?q=isbn:|intitle:|inauthor:..., isbndb/book/{isbn},
 * isbndb/books/{title}, isbndb/author/{author}, openlibrary/books?bibkeys=ISBN:...
 * Start it with {@link #start()}; point the app's settings googleBooksUrl, isbnDbUrl and
 * openLibraryUrl at base + "google/", "isbndb/" and "openlibrary/".
 */
public final class BookApiServer {
    private static final Path CATALOGUE = Paths.get("stubs/bookapis/catalogue.tsv");
    private static HttpServer server;
    private static String baseUrl;

    private final List<Map<String, String>> books = new ArrayList<>();
    private final Gson gson = new Gson();

    private BookApiServer(Path catalogue) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(catalogue, StandardCharsets.UTF_8)) if (!line.startsWith("#")) lines.add(line);
        String[] header = lines.get(0).split("\t");
        for (String line : lines.subList(1, lines.size())) {
            if (line.trim().isEmpty()) continue;
            String[] cells = line.split("\t", -1);
            Map<String, String> book = new HashMap<>();
            for (int i = 0; i < header.length; i++) book.put(header[i], i < cells.length ? cells[i] : "");
            books.add(book);
        }
    }

    /** Starts the server once, on a free port, and returns its base URL (ending in "/"). */
    public static synchronized String start() throws IOException {
        if (server == null) {
            BookApiServer api = new BookApiServer(CATALOGUE);
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // Every request is answered whatever its headers, unlike ISBNdb, which wants an API
            // key in the Authorization header.
            server.createContext("/", api::handle);
            server.start();
            baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }
        return baseUrl;
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Book lookup services at " + start());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        Object answer = null;
        if (path.equals("/google/volumes")) {
            // Matches are case-insensitive substrings of the catalogue, and all of them are
            // returned, with totalItems equal to their count. Google Books pages its results (ten
            // by default, through maxResults and startIndex) and searches full text for a bare q.
            answer = google(query.getOrDefault("q", ""));
        } else if (path.startsWith("/isbndb/book/")) {
            List<Map<String, String>> found = find(isbn(path.substring("/isbndb/book/".length())));
            if (!found.isEmpty()) answer = Map.of("book", isbnDb(found.get(0)));
        } else if (path.startsWith("/isbndb/books/") || path.startsWith("/isbndb/author/")) {
            boolean byTitle = path.startsWith("/isbndb/books/");
            String text = path.substring(byTitle ? "/isbndb/books/".length() : "/isbndb/author/".length());
            List<Map<String, String>> found = find(byTitle ? title(text) : author(text));
            if (!found.isEmpty()) {
                List<Object> list = new ArrayList<>();
                for (Map<String, String> book : found) list.add(isbnDb(book));
                answer = Map.of("total", found.size(), "books", list);
            }
        } else if (path.equals("/openlibrary/books")) {
            // Only bibkeys is read, and the answer is always JSON in the details shape. Open
            // Library answers with a JavaScript assignment unless format=json is given, and
            // returns details only for jscmd=details.
            answer = openLibrary(query.getOrDefault("bibkeys", ""));
        }
        // ISBNdb answers 404 when it has nothing; so does any path not served here.
        byte[] body = gson.toJson(answer != null ? answer : Map.of("errorMessage", "Not Found"))
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer != null ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object google(String q) {
        List<Map<String, String>> found;
        if (q.startsWith("isbn:")) found = find(isbn(q.substring(5)));
        else if (q.startsWith("intitle:")) found = find(title(q.substring(8)));
        else if (q.startsWith("inauthor:")) found = find(author(q.substring(9)));
        else found = find(title(q).or(author(q)));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("totalItems", found.size());
        // Google leaves "items" out when nothing matches.
        if (found.isEmpty()) return result;
        List<Object> items = new ArrayList<>();
        for (Map<String, String> book : found) {
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("title", book.get("title"));
            if (!book.get("subtitle").isEmpty()) info.put("subtitle", book.get("subtitle"));
            info.put("authors", authors(book));
            info.put("publisher", book.get("publisher"));
            info.put("publishedDate", book.get("year"));
            info.put("description", book.get("description"));
            info.put("industryIdentifiers", List.of(
                    Map.of("type", "ISBN_10", "identifier", book.get("isbn10")),
                    Map.of("type", "ISBN_13", "identifier", book.get("isbn13"))));
            info.put("pageCount", Integer.parseInt(book.get("pages")));
            info.put("categories", List.of(book.get("genre")));
            info.put("language", book.get("language"));
            items.add(Map.of("volumeInfo", info, "saleInfo", Map.of("saleability", "NOT_FOR_SALE")));
        }
        result.put("items", items);
        return result;
    }

    private Map<String, Object> isbnDb(Map<String, String> book) {
        Map<String, Object> result = new LinkedHashMap<>();
        String title = book.get("title");
        result.put("title", title);
        result.put("title_long", book.get("subtitle").isEmpty() ? title : title + ": " + book.get("subtitle"));
        result.put("isbn", book.get("isbn10"));
        result.put("isbn13", book.get("isbn13"));
        result.put("authors", authors(book));
        result.put("publisher", book.get("publisher"));
        result.put("date_published", book.get("year"));
        result.put("pages", Integer.parseInt(book.get("pages")));
        result.put("language", book.get("language"));
        result.put("synopsys", book.get("description"));
        result.put("subjects", List.of(book.get("genre")));
        return result;
    }

    private Object openLibrary(String bibkeys) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (String key : bibkeys.split(",")) {
            if (!key.startsWith("ISBN:")) continue;
            List<Map<String, String>> found = find(isbn(key.substring(5)));
            if (found.isEmpty()) continue;
            Map<String, String> book = found.get(0);
            Map<String, Object> details = new LinkedHashMap<>();
            details.put("title", book.get("title"));
            List<Object> authors = new ArrayList<>();
            // Author keys are built from the name's hashCode rather than being Open Library's own
            // author IDs.
            for (String name : authors(book)) authors.add(Map.of("name", name, "key", "/authors/" + name.hashCode()));
            details.put("authors", authors);
            details.put("publishers", List.of(book.get("publisher")));
            details.put("publish_date", book.get("year"));
            details.put("number_of_pages", Integer.parseInt(book.get("pages")));
            details.put("subjects", List.of(book.get("genre")));
            details.put("languages", List.of(Map.of("key", "/languages/" + new Locale(book.get("language")).getISO3Language())));
            details.put("isbn_10", List.of(book.get("isbn10")));
            details.put("isbn_13", List.of(book.get("isbn13")));
            result.put(key, Map.of("bib_key", key, "details", details));
        }
        return result;
    }

    private List<Map<String, String>> find(Predicate<Map<String, String>> test) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> book : books) if (test.test(book)) found.add(book);
        return found;
    }

    private static Predicate<Map<String, String>> isbn(String isbn) {
        String wanted = isbn.replace("-", "").trim().toUpperCase(Locale.ROOT);
        return book -> !wanted.isEmpty() && (wanted.equals(book.get("isbn13")) || wanted.equals(book.get("isbn10")));
    }

    private static Predicate<Map<String, String>> title(String text) {
        String wanted = text.trim().toLowerCase(Locale.ROOT);
        return book -> !wanted.isEmpty() && (book.get("title") + " " + book.get("subtitle")).toLowerCase(Locale.ROOT).contains(wanted);
    }

    private static Predicate<Map<String, String>> author(String text) {
        String wanted = text.trim().toLowerCase(Locale.ROOT);
        return book -> !wanted.isEmpty() && book.get("authors").toLowerCase(Locale.ROOT).contains(wanted);
    }

    private static List<String> authors(Map<String, String> book) {
        return Arrays.asList(book.get("authors").split(";"));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw == null) return result;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) result.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return result;
    }
}
