/*
 * Unlike the real services, the Twitter and Facebook calls are answered by this same local server:
 * Twitter's friends/ids keeps its real path, while Graph's friends call, which graph.facebook.com
 * serves at its root as "/{id}/friends", sits here under a "graph/" prefix.
 */
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's web API server (api_base_url), plus the two third-party calls the app
 * makes: Twitter REST "GET /1.1/friends/ids.json" and Facebook Graph "GET /graph/{id}/friends".
 * It is a small HTTP server on 127.0.0.1 (port 8089 by default) over an in-memory store seeded
 * from a JSON data file (see {@link Store}); every answer is computed from that store and every
 * write changes it. It also serves the images and audio that the replies' URIs name.
 *
 * Run: java -cp classes:gson.jar standin.ApiServer stubs/data/seed.json [port]
 */
public class ApiServer {

    private static final int PAGE_SIZE = 10;

    private final HttpServer http;
    private final ExecutorService executor;
    private final Store store;
    private final List<Route> routes = new ArrayList<>();

    private ApiServer(HttpServer http, Store store) {
        this.http = http;
        this.store = store;
        this.executor = Executors.newFixedThreadPool(4);
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        addRoutes();
    }

    /** Starts a server on 127.0.0.1:{@code port} (0 = any free port) seeded from {@code seedFile}. */
    public static ApiServer start(int port, File seedFile) throws IOException {
        System.setProperty("java.awt.headless", "true");
        Store store = Store.load(seedFile);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ApiServer server = new ApiServer(http, store);
        http.start();
        return server;
    }

    /** The base URL, ending with "/", e.g. "http://localhost:8089/". */
    public String baseUrl() {
        return "http://localhost:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: standin.ApiServer <seed.json> [port]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
        ApiServer server = start(port, new File(args[0]));
        System.out.println("Stand-in web API listening on " + server.baseUrl());
    }

    private void addRoutes() {
        Store s = store;
        route("POST", "tokens", s::login);
        route("GET", "tokens", s::checkToken);
        route("DELETE", "tokens", s::logout);
        route("GET", "me", s::me);
        route("POST", "me", s::editMe);
        route("POST", "forgot_username", s::forgotUsername);
        route("POST", "users", s::register);
        route("GET", "usernames", s::searchUsers);
        route("GET", "users/([^/]+)", s::profile);
        route("GET", "users/([^/]+)/counts", s::counts);
        route("POST", "users/([^/]+)/linksocialaccount", s::linkSocialAccount);
        route("GET", "users/([^/]+)/followers", s::followers);
        route("GET", "users/([^/]+)/following", s::following);
        route("POST|GET", "users/([^/]+)/socialaccount/checkexist", s::checkSocialAccounts);
        route("POST", "users/([^/]+)/follow", s::follow);
        route("DELETE", "users/([^/]+)/follow/([^/]+)", s::unfollow);
        route("GET", "users/([^/]+)/following/mixes", s::followingMixes);
        route("GET", "users/([^/]+)/favorites", s::favorites);
        route("POST", "users/([^/]+)/favorites", s::like);
        route("DELETE", "users/([^/]+)/favorites/([^/]+)", s::unlike);
        route("GET", "users/([^/]+)/rerocks", s::rerocks);
        route("POST", "users/([^/]+)/rerocks", s::rerock);
        route("DELETE", "users/([^/]+)/rerocks/([^/]+)", s::unrerock);
        route("GET", "users/([^/]+)/mixes", s::userMixes);
        route("GET", "stats/trending", s::trending);
        route("GET", "stats/mostpopular", s::mostPopular);
        route("GET", "stats/featured", s::featured);
        route("GET", "mixes", s::recentMixes);
        route("GET", "mixes/([^/]+)", s::mix);
        route("POST", "mixes/([^/]+)", s::editMix);
        route("DELETE", "mixes/([^/]+)", s::deleteMix);
        route("GET", "mixes/([^/]+)/comments", s::comments);
        route("POST", "comments", s::addComment);
        route("DELETE", "comments/([^/]+)", s::deleteComment);
        route("POST", "comments/([^/]+)/flag", s::flagComment);
        route("GET", "notifications/([^/]+)/count", s::notificationCounts);
        route("GET", "notifications/([^/]+)", s::notifications);
        route("GET", "1.1/friends/ids.json", s::twitterFriendIds);
        route("GET", "graph/([^/]+)/friends", s::facebookFriends);
    }

    private void route(String methods, String path, Function<Call, JsonObject> action) {
        routes.add(new Route(methods, Pattern.compile(path), action));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            // Every path is relative to the base; "//users/..." (a leading slash in the app's template) is the
            // same path. The raw request target is split by hand, as URI would read "//users" as a host.
            String target = ex.getRequestURI().toString();
            int q = target.indexOf('?');
            String rawQuery = q < 0 ? null : target.substring(q + 1);
            String path = (q < 0 ? target : target.substring(0, q)).replaceAll("/{2,}", "/").replaceAll("^/|/$", "");
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "localhost:" + http.getAddress().getPort()) + "/";
            if (path.startsWith("files/") && "GET".equals(ex.getRequestMethod())) {
                Store.Blob file = store.file(path.substring("files/".length()));
                if (file == null) {
                    sendJson(ex, 404, error("No such file"));
                } else {
                    send(ex, 200, file.type, file.bytes);
                }
                return;
            }
            for (Route r : routes) {
                Matcher m = r.path.matcher(path);
                if (m.matches() && ex.getRequestMethod().matches(r.methods)) {
                    Call call = new Call(ex.getRequestMethod(), base, path, rawQuery);
                    for (int i = 1; i <= m.groupCount(); i++) {
                        call.args.add(decode(m.group(i)));
                    }
                    readBody(ex, call);
                    JsonObject reply;
                    synchronized (store) {
                        reply = r.action.apply(call);
                    }
                    sendJson(ex, 200, reply);
                    return;
                }
            }
            sendJson(ex, 404, error("Not found: " + ex.getRequestMethod() + " /" + path));
        } catch (ApiError e) {
            if (e.status == 401) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Token realm=\"api\"");
            }
            // Every failure, the Twitter and Graph routes included, comes back as a flat
            // {"message": ...} object, unlike Twitter, whose error bodies hold an "errors" array,
            // and the Graph API, whose error bodies hold an "error" object.
            sendJson(ex, e.status, error(e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendJson(ex, 500, error("Server error: " + e));
        } finally {
            ex.close();
        }
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        return o;
    }

    private static void sendJson(HttpExchange ex, int status, JsonObject body) throws IOException {
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        send(ex, status, "application/json; charset=utf-8", Store.GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Reads a urlencoded or multipart/form-data body into the call's form fields and files. */
    private static void readBody(HttpExchange ex, Call call) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        if (body.length == 0) {
            return;
        }
        String boundary = null;
        List<String> types = ex.getRequestHeaders().get("Content-Type");
        for (String type : types != null ? types : new ArrayList<String>()) {
            Matcher m = Pattern.compile("multipart/form-data;.*boundary=\"?([^\";]+)\"?").matcher(type);
            if (m.find()) {
                boundary = m.group(1);
            }
        }
        if (boundary == null) {
            parseForm(new String(body, StandardCharsets.UTF_8), call.form);
        } else {
            parseMultipart(body, boundary, call);
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Call call) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;          // skip CRLF (or "--" after the last one)
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd > 0 && headersEnd < next) {
                String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);   // drop CRLF before delimiter
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                if (name.find()) {
                    if (headers.contains("filename=")) {
                        call.files.put(name.group(1), content);
                    } else {
                        call.form.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                    }
                }
            }
            start = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Parses "k=v&k=v" (a trailing "&" allowed); the first value of a repeated key wins. */
    static void parseForm(String text, Map<String, String> into) {
        if (text == null) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            into.putIfAbsent(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static final class Route {
        final String methods;
        final Pattern path;
        final Function<Call, JsonObject> action;

        Route(String methods, Pattern path, Function<Call, JsonObject> action) {
            this.methods = methods;
            this.path = path;
            this.action = action;
        }
    }

    /** One API request: method, path captures, query and form fields, uploaded files. */
    static final class Call {
        final String method;
        final String base;
        final String path;
        final List<String> args = new ArrayList<>();
        final Map<String, String> query = new HashMap<>();
        final Map<String, String> form = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();

        Call(String method, String base, String path, String rawQuery) {
            this.method = method;
            this.base = base;
            this.path = path;
            parseForm(rawQuery, query);
        }

        String arg(int i) {
            return args.get(i);
        }

        /** A form field, or else a query parameter. */
        String param(String name) {
            return form.containsKey(name) ? form.get(name) : query.get(name);
        }

        int intQuery(String name, int def, int min, int max) {
            try {
                return Math.max(min, Math.min(max, Integer.parseInt(query.get(name))));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        int offset() {
            return intQuery("offset", 0, 0, Integer.MAX_VALUE);
        }

        int limit() {
            return intQuery("limit", PAGE_SIZE, 1, 50);
        }
    }

    /** A failure answered with {@code {"message": ...}} and the given status. */
    static final class ApiError extends RuntimeException {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
