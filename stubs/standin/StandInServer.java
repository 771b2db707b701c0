// Stand-in for the SDK server (sdk.example) and the CDN (cdn.example), which can't be had here:
// a small working replacement, not the real server. Run: java stubs/standin/StandInServer.java PORT FOLDER
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StandInServer {
    public static final String KEY = "mfsdk-shared-key";
    // a "key":"value" pair, or "key":null for a value the app left out (as Retrofit leaves out the field)
    private static final Pattern PAIR = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|null)");

    public final List<Map<String, String>> events = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final Map<String, String[]> accounts = new HashMap<>(); // account -> {password, email}
    private final Map<String, String> tokens = new HashMap<>();     // token -> account
    private final Map<String, String> linked = new HashMap<>();     // "device:"/"facebook:"/"google:" id -> account
    private int guests;
    private final HttpServer server;
    private final File folder;

    private StandInServer(HttpServer server, File folder) { this.server = server; this.folder = folder; }

    public static StandInServer start(int port, File folder) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
        final StandInServer s = new StandInServer(http, folder.getCanonicalFile());
        http.createContext("/", ex -> {
            try { s.handle(ex); } catch (Exception e) { send(ex, 500, "text/plain", bytes("error")); } finally { ex.close(); }
        });
        http.start();
        return s;
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    public synchronized String accountOf(String token) { return tokens.get(token); }

    public static void main(String[] args) throws IOException {
        StandInServer s = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("StandInServer at http://127.0.0.1:" + s.port() + "/ serving " + s.folder);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if ("GET".equals(ex.getRequestMethod())) {
            File f = new File(folder, path).getCanonicalFile();
            if (!f.getPath().startsWith(folder.getPath() + File.separator) || !f.isFile()) {
                send(ex, 404, "text/plain", bytes("not found"));
            } else {
                send(ex, 200, f.getName().endsWith(".json") ? "application/json" : "application/octet-stream", Files.readAllBytes(f.toPath()));
            }
            return;
        }
        if (!"POST".equals(ex.getRequestMethod()) || !path.matches("/mobile/v1/(user/(register|login|visitor|facebook|google|forgot_password)|event)")) {
            send(ex, 404, "text/plain", bytes("not found"));
            return;
        }
        Map<String, String> f = form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
        String json = f.remove("json");
        Map<String, String> dec = json == null ? null : decrypt(json);
        String reply;
        synchronized (this) {
            reply = dec == null || !dec.equals(f) ? refuse(400, "fields differ from json") : answer(path.substring(11), f);
        }
        send(ex, 200, "application/json", bytes(reply));
    }

    private String answer(String what, Map<String, String> f) {
        String account = null;
        switch (what) {
            case "user/register":
                account = get(f, "account");
                if (account.isEmpty() || get(f, "password").isEmpty()) return refuse(1005, "account and password are required");
                if (!get(f, "password").equals(get(f, "confirm_password"))) return refuse(1002, "passwords differ");
                if (accounts.containsKey(account)) return refuse(1001, "account already exists");
                accounts.put(account, new String[] {get(f, "password"), get(f, "email")});
                break;
            case "user/login":
                account = get(f, "account");
                String[] a = accounts.get(account);
                if (a == null || !a[0].equals(get(f, "password"))) return refuse(1003, "wrong account or password");
                break;
            case "user/visitor":
                if (get(f, "device_id").isEmpty()) return refuse(1005, "device_id is required");
                account = linked.get("device:" + get(f, "device_id"));
                if (account == null) {
                    do { account = "guest-" + (++guests); } while (accounts.containsKey(account));
                    link("device:" + get(f, "device_id"), account, "");
                }
                break;
            case "user/facebook":
            case "user/google":
                String id = get(f, "id");
                if (id.isEmpty()) return refuse(1005, "id is required");
                account = what.substring(5) + ":" + id;
                if (!linked.containsKey(account)) link(account, account, get(f, "email"));
                break;
            case "user/forgot_password":
                String email = get(f, "email");
                for (String[] v : accounts.values()) {
                    if (!email.isEmpty() && email.equals(v[1])) return "{\"code\":200,\"message\":" + quote("a reset mail was sent to " + email) + "}";
                }
                return refuse(1004, "unknown email");
            default: // event
                events.add(Collections.unmodifiableMap(new LinkedHashMap<>(f)));
                return "{\"code\":200,\"message\":\"ok\"}";
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, account);
        return "{\"code\":200,\"message\":\"ok\",\"data\":{\"token\":" + quote(token) + "}}";
    }

    private void link(String key, String account, String email) {
        linked.put(key, account);
        accounts.put(account, new String[] {UUID.randomUUID().toString(), email}); // password nobody knows
    }

    private static String get(Map<String, String> f, String k) { String v = f.get(k); return v == null ? "" : v; }

    private static String refuse(int code, String message) { return "{\"code\":" + code + ",\"message\":" + quote(message) + "}"; }

    static Map<String, String> decrypt(String b64) {
        try {
            byte[] all = Base64.getDecoder().decode(b64.trim());
            if (all.length < 32) return null;
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.US_ASCII), "AES"), new IvParameterSpec(all, 0, 16));
            return parse(new String(c.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    /** Parses a flat JSON object whose values are all strings or null; null if it is not one. */
    static Map<String, String> parse(String s) {
        s = s.trim();
        if (!s.startsWith("{") || !s.endsWith("}")) return null;
        Map<String, String> m = new HashMap<>();
        Matcher x = PAIR.matcher(s);
        int at = 0, n = 0;
        StringBuilder rest = new StringBuilder();
        for (; x.find(); n++, at = x.end()) {
            rest.append(s, at, x.start());
            if (x.group(2) != null) m.put(unescape(x.group(1)), unescape(x.group(2)));
        }
        String left = rest.append(s.substring(at)).toString().replaceAll("\\s", "");
        return left.equals(n < 2 ? "{}" : "{" + new String(new char[n - 1]).replace('\0', ',') + "}") ? m : null;
    }

    private static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch != '\\') { b.append(ch); continue; }
            char e = s.charAt(++i);
            switch (e) {
                case 'b': b.append('\b'); break;
                case 'f': b.append('\f'); break;
                case 'n': b.append('\n'); break;
                case 'r': b.append('\r'); break;
                case 't': b.append('\t'); break;
                case 'u': b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
                default: b.append(e); // \" \\ \/
            }
        }
        return b.toString();
    }

    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        }
        return b.append('"').toString();
    }

    private static Map<String, String> form(String body) throws UnsupportedEncodingException {
        Map<String, String> m = new HashMap<>();
        for (String part : body.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
            m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static byte[] bytes(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type + ("application/json".equals(type) ? "; charset=utf-8" : ""));
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }
}
