// Stands in for the app's admin panel server (speed_api.php, api.php?action=get_servers, privacy_policy.php).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Usage: java AdminPanel.java PORT [DATA_DIR]. DATA_DIR (default stubs/admin-panel) holds
 * settings.properties, servers.json, privacy_policy.html and user.png, read on every request.
 * Users live in memory. Requests are handled one at a time on the server's own thread.
 */
public class AdminPanel {

    private static final List<String> UPDATE_KEYS = Arrays.asList("version", "version_name", "description", "url");
    private static final Pattern PAIR = Pattern.compile(
            "\"((?:\\\\.|[^\"\\\\])*)\"\\s*:\\s*(?:\"((?:\\\\.|[^\"\\\\])*)\"|([^,}\\s]+))");
    private static final Map<String, Map<String, String>> users = new LinkedHashMap<>();
    private static final SecureRandom random = new SecureRandom();
    private static Path dir;
    private static int nextUserId = 1;

    public static void main(String[] args) throws IOException {
        dir = Paths.get(args.length > 1 ? args[1] : "stubs/admin-panel");
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", AdminPanel::handle);
        server.start();
        System.out.println("Admin panel listening on http://127.0.0.1:" + port + "/ with data from " + dir);
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        boolean post = ex.getRequestMethod().equals("POST"), get = ex.getRequestMethod().equals("GET");
        try {
            if (post && path.equals("/speed_api.php")) {
                byte[] data = Base64.getMimeDecoder().decode(multipartField(ex, "data"));
                Map<String, String> request = parseJson(new String(data, StandardCharsets.UTF_8));
                String entry = speedApi(request, "http://" + ex.getRequestHeaders().getFirst("Host"));
                send(ex, 200, "application/json", "{\"BUY_AND_SELL\":[" + entry + "]}", request.getOrDefault("method_name", ""));
            } else if (post && path.equals("/api.php") && "action=get_servers".equals(ex.getRequestURI().getQuery())) {
                send(ex, 200, "application/json", Files.readAllBytes(dir.resolve("servers.json")), "get_servers");
            } else if (get && path.equals("/privacy_policy.php")) {
                send(ex, 200, "text/html; charset=utf-8", Files.readAllBytes(dir.resolve("privacy_policy.html")), "privacy_policy");
            } else if (get && path.equals("/images/user.png")) {
                send(ex, 200, "image/png", Files.readAllBytes(dir.resolve("user.png")), "user image");
            } else {
                send(ex, 404, "text/plain", "Not found", "not found");
            }
        } catch (Exception e) {
            send(ex, 400, "text/plain", "Bad request", "bad request (" + e + ")");
        }
    }

    /** Answers one speed_api.php method; the reply is one entry of BUY_AND_SELL. */
    private static String speedApi(Map<String, String> q, String baseUrl) throws IOException {
        String method = q.getOrDefault("method_name", "");
        Map<String, String> user = method.startsWith("otp_") ? userByEmail(q.get("user_email")) : users.get(q.get("user_id"));
        switch (method) {
            case "app_details": {
                Properties settings = settings();
                Map<String, String> entry = new LinkedHashMap<>();
                for (String key : settings.stringPropertyNames()) {
                    if (!UPDATE_KEYS.contains(key)) {
                        entry.put(key, settings.getProperty(key));
                    }
                }
                return json(entry);
            }
            case "app_update": {
                Properties settings = settings();
                Map<String, String> entry = status("1", "Version " + settings.getProperty("version_name", "") + " is available");
                for (String key : UPDATE_KEYS) {
                    entry.put(key, settings.getProperty(key, ""));
                }
                return json(entry);
            }
            case "user_register": {
                if (userByEmail(q.get("email")) != null) {
                    return json(status("0", "Email address already registered"));
                }
                user = new LinkedHashMap<>();
                user.put("user_id", String.valueOf(nextUserId++));
                user.put("verified", "0");
                fill(user, q);
                users.put(user.get("user_id"), user);
                Map<String, String> entry = status("1", "Registered successfully, please log in");
                entry.put("user_id", user.get("user_id"));
                return json(entry);
            }
            case "user_login": {
                user = userByEmail(q.get("email"));
                if (user == null) {
                    return json(status("0", "Email address not found"));
                } else if (!user.get("password").equals(q.get("password"))) {
                    return json(status("0", "Incorrect password"));
                }
                return userEntry(user, "Login successful", baseUrl);
            }
            case "user_profile":
                return user == null ? json(status("0", "User not found")) : userEntry(user, "Profile loaded", baseUrl);
            case "user_profile_update": {
                Map<String, String> other = userByEmail(q.get("email"));
                if (user == null) {
                    return json(status("0", "User not found"));
                } else if (other != null && other != user) {
                    return json(status("0", "Email address already registered"));
                }
                fill(user, q);
                return userEntry(user, "Profile updated", baseUrl);
            }
            case "otp_pass": {
                if (user == null) {
                    return json(status("0", "email_not_found"));
                }
                user.put("otp", String.valueOf(1000 + random.nextInt(9000)));
                System.out.println("  mail to " + user.get("email") + ": your verification code is " + user.get("otp"));
                return json(status("1", "OTP sent"));
            }
            case "otp_verified": {
                if (user == null || !q.getOrDefault("user_otp", "").equals(user.get("otp"))) {
                    return json(status("0", "Incorrect OTP"));
                }
                user.remove("otp");
                user.put("verified", "1");
                return json(status("1", "Email verified"));
            }
            case "account_delete": {
                if (user == null) {
                    return json(status("0", "User not found"));
                }
                users.remove(user.get("user_id"));
                return json(status("1", "Account deleted"));
            }
            default:
                return json(status("0", "Unknown method: " + method));
        }
    }

    private static Properties settings() throws IOException {
        Properties settings = new Properties();
        try (Reader reader = Files.newBufferedReader(dir.resolve("settings.properties"), StandardCharsets.UTF_8)) {
            settings.load(reader);
        }
        return settings;
    }

    private static Map<String, String> userByEmail(String email) {
        for (Map<String, String> user : users.values()) {
            if (user.get("email").equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    /** Copies name, email and phone from the request; an empty password keeps the old one. */
    private static void fill(Map<String, String> user, Map<String, String> q) {
        for (String key : new String[]{"name", "email", "phone"}) {
            user.put(key, q.getOrDefault(key, ""));
        }
        String password = q.getOrDefault("password", "");
        if (!password.isEmpty() || !user.containsKey("password")) {
            user.put("password", password);
        }
    }

    private static String userEntry(Map<String, String> user, String message, String baseUrl) {
        Map<String, String> entry = status("1", message);
        for (String key : new String[]{"user_id", "name", "email", "phone", "verified"}) {
            entry.put(key, user.get(key));
        }
        entry.put("user_image", baseUrl + "/images/user.png");
        return json(entry);
    }

    private static Map<String, String> status(String success, String message) {
        Map<String, String> entry = new LinkedHashMap<>();
        entry.put("success", success);
        entry.put("MSG", message);
        return entry;
    }

    private static String json(Map<String, String> entry) {
        StringBuilder b = new StringBuilder("{");
        for (Map.Entry<String, String> e : entry.entrySet()) {
            b.append(b.length() > 1 ? "," : "").append(quote(e.getKey())).append(':').append(quote(e.getValue()));
        }
        return b.append('}').toString();
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
                .replace("\r", "\\r").replace("\t", "\\t") + "\"";
    }

    /** Reads a flat JSON object; string values are unescaped, other values kept as written. */
    private static Map<String, String> parseJson(String s) {
        Map<String, String> map = new HashMap<>();
        Matcher m = PAIR.matcher(s);
        while (m.find()) {
            map.put(unescape(m.group(1)), m.group(2) != null ? unescape(m.group(2)) : m.group(3));
        }
        return map;
    }

    private static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                c = s.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                    i += 4;
                } else {
                    c = c == 'n' ? '\n' : c == 'r' ? '\r' : c == 't' ? '\t' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
                }
            }
            b.append(c);
        }
        return b.toString();
    }

    /** Returns the value of the named part of a multipart/form-data body, or null. */
    private static String multipartField(HttpExchange ex, String name) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote("--" + boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd > 0 && part.substring(0, headersEnd).contains("name=\"" + name + "\"")) {
                return part.substring(headersEnd + 4).trim();
            }
        }
        return null;
    }

    private static void send(HttpExchange ex, int code, String type, String body, String what) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8), what);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body, String what) throws IOException {
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + what + " -> " + code);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
