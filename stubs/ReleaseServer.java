/*
 * Stand-in for the release server that the app talks to; not part of the app. A small HTTP server
 * on 127.0.0.1 serving the three calls the app makes:
 *   POST /auth/api-login                 {"password":"..."}: 200 when right, 401 when wrong
 *   GET  /api/releases?limit=N[&q=][&platform=]   with X-View-Password: {"releases":[...]}
 *   GET  /get/{id}/app.apk (or app.ipa)  the release's file
 * The data folder holds releases.tsv (one release a line: id, packageName, appName, versionName,
 * versionCode, platform, uploadedBy, createdAt, notes, downloadCount; tab-separated, an empty
 * field is null) and each release's file, named {id}.apk or {id}.ipa, whose length is its fileSize.
 * Run: java stubs/ReleaseServer.java PORT DATA_FOLDER PASSWORD
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One handler on "/" routes each request by path and method, and every request is appended to
 * `requests` before routing, so tests can see what the app asked for even when it got 401 or 404.
 * Each listing rereads releases.tsv, keeps lines whose packageName or appName contains `q`
 * (case-insensitive) and whose platform equals `platform` when given, stops adding after `limit`
 * matches (default 100), and reports fileSize 0 when the release's file is absent. Login checks
 * the JSON password after unescaping quotes and backslashes, while listing compares the header
 * value verbatim.
 */
public final class ReleaseServer {
    private static final String[] COLUMNS = {"id", "packageName", "appName", "versionName", "versionCode",
            "platform", "uploadedBy", "createdAt", "notes", "downloadCount"};
    private static final Pattern PASSWORD = Pattern.compile("\"password\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final HttpServer server;
    private final Path data;
    private final String password;
    /** Each request as "METHOD path?query", oldest first. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public ReleaseServer(int port, Path data, String password) throws IOException {
        this.data = data;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        try (exchange) {
            if (path.equals("/auth/api-login") && exchange.getRequestMethod().equals("POST")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Matcher m = PASSWORD.matcher(body);
                boolean right = m.find() && m.group(1).replace("\\\"", "\"").replace("\\\\", "\\").equals(password);
                send(exchange, right ? 200 : 401, right ? "{\"ok\":true}" : "{\"error\":\"invalid password\"}");
            } else if (path.equals("/api/releases")) {
                if (!password.equals(exchange.getRequestHeaders().getFirst("X-View-Password"))) {
                    send(exchange, 401, "{\"error\":\"unauthorized\"}");
                } else {
                    send(exchange, 200, releases(params(query)));
                }
            } else if (path.matches("/get/[^/]+/app\\.(apk|ipa)")) {
                String[] parts = path.split("/");
                Path file = data.resolve(parts[2] + parts[3].substring(3));
                if (parts[2].contains("..") || !Files.isRegularFile(file)) {
                    send(exchange, 404, "not found");
                } else {
                    exchange.sendResponseHeaders(200, Files.size(file));
                    Files.copy(file, exchange.getResponseBody());
                }
            } else {
                send(exchange, 404, "not found");
            }
        }
    }

    private String releases(Map<String, String> params) throws IOException {
        String q = params.getOrDefault("q", "").toLowerCase(Locale.ROOT);
        String platform = params.get("platform");
        int limit = Integer.parseInt(params.getOrDefault("limit", "100"));
        StringBuilder json = new StringBuilder("{\"releases\":[");
        int count = 0;
        for (String line : Files.readAllLines(data.resolve("releases.tsv"), StandardCharsets.UTF_8)) {
            if (line.isBlank() || count == limit) continue;
            String[] f = line.split("\t", -1);
            boolean matches = f[1].toLowerCase(Locale.ROOT).contains(q) || f[2].toLowerCase(Locale.ROOT).contains(q);
            if (!matches || (platform != null && !platform.equals(f[5]))) continue;
            Path file = data.resolve(f[0] + (f[5].equals("android") ? ".apk" : ".ipa"));
            json.append(count++ == 0 ? "{" : ",{").append("\"fileSize\":").append(Files.isRegularFile(file) ? Files.size(file) : 0);
            for (int i = 0; i < COLUMNS.length; i++) {
                boolean number = i == 4 || i == 9;
                String value = f[i].isEmpty() ? "null" : number ? f[i] : "\"" + f[i].replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
                json.append(",\"").append(COLUMNS[i]).append("\":").append(value);
            }
            json.append('}');
        }
        return json.append("]}").toString();
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    public static void main(String[] args) throws IOException {
        ReleaseServer server = new ReleaseServer(Integer.parseInt(args[0]), Path.of(args[1]), args[2]);
        server.start();
        System.out.println("Release server stand-in on " + server.url() + ", data " + args[1]);
    }
}
