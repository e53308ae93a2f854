// Stand-in for the app's backend, its version server and the ComproPago payment service; used by tests and the launcher only.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One small HTTP server on 127.0.0.1 (ephemeral port), in-memory state. Backend under /app,
 * version server under /app/version, ComproPago under /v1/charges. Errors of the backend are
 * HTTP 200 with {"error_code":"NNN"}; unknown paths and ids are a plain HTTP 404.
 */
public final class StandInServer {
    public static final File CATALOG = new File("stubs/server/data/catalog.json");
    private static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private final HttpServer server;
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();
    private final List<Map<String, Object>> catalog;
    private final Map<String, Map<String, String>> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new LinkedHashMap<>();
    private final List<Map<String, Object>> pays = new ArrayList<>(), invites = new ArrayList<>(), gameMoves = new ArrayList<>();
    private final Map<String, Map<String, Object>> charges = new LinkedHashMap<>();
    private final List<String> requests = new ArrayList<>();
    private int versionCode = 12, packCount = 3, gameLimit = Integer.MAX_VALUE, failing = 0;

    private record Reply(int status, String type, byte[] body) {}

    private StandInServer() throws IOException, JSONException {
        catalog = loadCatalog();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "standin-http"); t.setDaemon(true); return t; });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts a fresh server with empty state on 127.0.0.1 and an ephemeral port. */
    public static StandInServer start() {
        try {
            StandInServer s = new StandInServer();
            s.server.start();
            return s;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("stand-in server could not start", e);
        }
    }

    public int port() { return server.getAddress().getPort(); }
    private String base() { return "http://127.0.0.1:" + port(); }
    public String backendUrl() { return base() + "/app"; }
    public String versionUrl() { return base() + "/app/version/CURRENT?authToken="; }
    public String chargesUrl() { return base() + "/v1/charges"; }

    // ---- test hooks ----
    /** Sets the user's membershipExpiration to now + days (a negative value gives an expired one). */
    public synchronized void giveMembership(String email, int days) {
        Map<String, String> u = users.get(email);
        if (u == null) throw new IllegalArgumentException("no user " + email);
        u.put("membershipExpiration", date(System.currentTimeMillis() + days * 86_400_000L));
    }
    public synchronized void setVersionCode(int code) { versionCode = code; }
    public synchronized void setPackCount(int count) {
        if (count < 0 || count > 3) throw new IllegalArgumentException("0..3 packs");
        packCount = count;
    }
    /** GET_GAMES and SEARCH answer at most this many games. */
    public synchronized void setGameLimit(int limit) { gameLimit = limit; }
    /** The next count requests are answered with HTTP 503, as a backend that is down. */
    public synchronized void failNext(int count) { failing = count; }
    /** email → email, firstname, lastname, password, creationDateTime, referralCode, referredBy ("" if none), membershipExpiration ("" if none). */
    public synchronized Map<String, Map<String, String>> users() {
        Map<String, Map<String, String>> copy = new LinkedHashMap<>();
        users.forEach((k, v) -> copy.put(k, new LinkedHashMap<>(v)));
        return copy;
    }
    /** Live tokens → the email they belong to. */
    public synchronized Map<String, String> tokens() { return new LinkedHashMap<>(tokens); }
    /** Each recorded body, plus "_user": the email of the token that sent it. */
    public synchronized List<Map<String, Object>> pays() { return new ArrayList<>(pays); }
    public synchronized List<Map<String, Object>> invites() { return new ArrayList<>(invites); }
    public synchronized List<Map<String, Object>> gameMoves() { return new ArrayList<>(gameMoves); }
    /** payment_id → the charge as answered. */
    public synchronized Map<String, Map<String, Object>> charges() { return new LinkedHashMap<>(charges); }
    /** "METHOD /path" of every request, in order (no query, so no tokens). */
    public synchronized List<String> requests() { return new ArrayList<>(requests); }

    // ---- HTTP ----
    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getRawPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                requests.add(method + " " + path);
                if (failing > 0) {
                    failing--;
                    r = new Reply(503, "text/plain", new byte[0]);
                } else {
                    r = route(method, path, q, body);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            r = error("500"); // HTTP 200 with error_code, as ServerWrapper reads errors; another status is resent
        }
        ex.getResponseHeaders().set("Content-Type", r.type());
        ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
        try (OutputStream os = ex.getResponseBody()) { os.write(r.body()); }
    }

    private Reply route(String m, String path, Map<String, String> q, String body) {
        boolean get = m.equals("GET"), post = m.equals("POST");
        if (path.equals("/v1/charges") && post) return createCharge(body);
        if (path.startsWith("/v1/charges/") && get) {
            Map<String, Object> c = charges.get(decode(path.substring(12)));
            return c == null ? notFound() : json(200, c);
        }
        if (!path.startsWith("/app/")) return notFound();
        String p = path.substring(5);
        // No token needed: version server, images, APKs, sign up, login, logout.
        if (get && p.equals("version/CURRENT")) return ok(obj("versionCode", versionCode, "versionName", "1." + versionCode));
        if (get && p.matches("version/\\d+\\.apk"))
            return p.equals("version/" + versionCode + ".apk") ? apk("gamebership-" + versionCode) : notFound();
        if (get && p.startsWith("images/") && p.length() > 7) return new Reply(200, "image/png", png(decode(p.substring(7))));
        if (get && p.startsWith("apk/") && p.endsWith(".apk")) {
            String id = decode(p.substring(4, p.length() - 4));
            return game(id) == null ? notFound() : apk(id);
        }
        if (post && p.equals("user")) return addUser(body);
        if (post && p.equals("auth")) return login(body);
        if (m.equals("DELETE") && p.equals("auth")) {
            tokens.remove(q.get("authToken"));
            return ok(obj("result", "ok"));
        }
        boolean known = get && (p.equals("me") || p.equals("games") || p.equals("config") || p.equals("memberships") || p.startsWith("game/"))
                || post && (p.equals("pay") || p.equals("invite") || p.equals("gameMove"))
                || (get || post) && p.equals("referralCode");
        if (!known) return notFound();
        String email = tokens.get(q.get("authToken"));
        if (email == null) return error("408");
        Map<String, String> u = users.get(email);
        switch (p) {
            case "me": return ok(profile(u));
            case "config": return ok(obj("systemDateTime", date(System.currentTimeMillis()), "baseImageURL", backendUrl() + "/images/"));
            case "games": {
                String word = q.getOrDefault("q", "").toLowerCase(Locale.ROOT);
                List<Object> data = new ArrayList<>();
                for (Map<String, Object> g : catalog)
                    if (data.size() < gameLimit && g.get("name").toString().toLowerCase(Locale.ROOT).contains(word))
                        data.add(obj("name", g.get("name"), "iconId", g.get("iconId"), "identifier", g.get("identifier"), "stores", "gamebership"));
                return ok(obj("data", data));
            }
            case "memberships": {
                List<Object> packs = List.of(
                        obj("identifier", "GBS_1M", "price", "49.00", "promotionalPrice", "", "period", 1, "currency", "MXN", "description", "Membresía de 1 mes"),
                        obj("identifier", "GBS_6M", "price", "249.00", "promotionalPrice", "199.00", "period", 6, "currency", "MXN", "description", "Membresía de 6 meses"),
                        obj("identifier", "GBS_12M", "price", "449.00", "promotionalPrice", "349.00", "period", 12, "currency", "MXN", "description", "Membresía de 12 meses"));
                return ok(obj("data", new ArrayList<>(packs.subList(0, packCount))));
            }
            case "referralCode": {
                if (get) return ok(obj("referralCode", u.get("referralCode")));
                Map<String, Object> b = parseObject(body);
                if (b == null) return error("400");
                Object code = b.get("referralCode");
                for (Map<String, String> other : users.values())
                    if (code != null && other.get("referralCode").equalsIgnoreCase(code.toString().trim())) {
                        u.put("referredBy", other.get("referralCode"));
                        return ok(obj("result", "ok"));
                    }
                return error("404");
            }
            case "pay": case "invite": case "gameMove": {
                Map<String, Object> b = parseObject(body);
                if (b == null) return error("400");
                b.put("_user", email);
                (p.equals("pay") ? pays : p.equals("invite") ? invites : gameMoves).add(b);
                return ok(obj("result", "ok"));
            }
            default: { // game/<identifier>
                Map<String, Object> g = game(decode(p.substring(5)));
                if (g == null) return notFound();
                String id = g.get("identifier").toString();
                return ok(obj("name", g.get("name"), "intentRunner", id + "/" + g.get("activity"),
                        "downloadURL", backendUrl() + "/apk/" + id + ".apk", "iconId", g.get("iconId"), "stores", "gamebership",
                        "version", g.get("version"), "identifier", id, "developerName", g.get("developerName"),
                        "description", g.get("description"), "banners", g.get("banners")));
            }
        }
    }

    private Reply addUser(String body) {
        Map<String, Object> b = parseObject(body);
        if (b == null) return error("400");
        String email = str(b.get("email")).trim();
        Map<?, ?> sec = b.get("securitySettings") instanceof Map ? (Map<?, ?>) b.get("securitySettings") : Map.of();
        String pw = str(sec.get("password"));
        if (email.isEmpty() || pw.isEmpty() || !pw.equals(str(sec.get("password2")))) return error("400");
        if (users.containsKey(email)) return error("405");
        String code = "GB" + randomText(4);
        while (codeTaken(code)) code = "GB" + randomText(4);
        Map<String, String> u = new LinkedHashMap<>();
        u.put("email", email);
        u.put("firstname", str(b.get("firstname")).trim());
        u.put("lastname", str(b.get("lastname")).trim());
        u.put("password", pw);
        u.put("creationDateTime", date(System.currentTimeMillis()));
        u.put("referralCode", code);
        u.put("referredBy", "");
        u.put("membershipExpiration", "");
        users.put(email, u);
        Map<String, Object> answer = profile(u);
        answer.put("referralCode", code);
        return ok(answer);
    }

    private boolean codeTaken(String code) {
        for (Map<String, String> u : users.values()) if (u.get("referralCode").equals(code)) return true;
        return false;
    }

    private Reply login(String body) {
        Map<String, Object> b = parseObject(body);
        Map<String, String> u = b == null ? null : users.get(str(b.get("identifier")).trim());
        if (u == null || !u.get("password").equals(str(b.get("password")))) return error("403");
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.get("email"));
        return ok(obj("token", token));
    }

    private Map<String, Object> profile(Map<String, String> u) {
        return obj("fullname", (u.get("firstname") + " " + u.get("lastname")).trim(), "firstname", u.get("firstname"),
                "lastname", u.get("lastname"), "email", u.get("email"), "contactInfo.mobile", "", "identifier", u.get("email"),
                "membershipExpiration", u.get("membershipExpiration"), "systemDateTime", date(System.currentTimeMillis()),
                "creationDateTime", u.get("creationDateTime"));
    }

    private Reply createCharge(String body) {
        Map<String, Object> b = parseObject(body);
        if (b == null) return chargeError("Cuerpo JSON inválido");
        double price;
        try { price = Double.parseDouble(str(b.get("product_price")).trim()); } catch (NumberFormatException e) { price = 0; }
        if (!(price > 0)) return chargeError("product_price debe ser mayor que 0");
        if (str(b.get("product_id")).isEmpty()) return chargeError("product_id es obligatorio");
        String store = str(b.get("payment_type"));
        if (store.isEmpty()) return chargeError("payment_type es obligatorio");
        String id = UUID.randomUUID().toString(), shortId = randomText(6);
        Map<String, Object> charge = obj("payment_id", id, "short_payment_id", shortId, "payment_status", "PENDING",
                "creation_date", date(System.currentTimeMillis()),
                "product_information", obj("product_id", b.get("product_id"), "product_name", b.get("product_name"),
                        "product_price", b.get("product_price"), "image_url", b.get("image_url")),
                "customer_information", obj("customer_name", b.get("customer_name"), "customer_email", b.get("customer_email")),
                "payment_instructions", obj("description", "Paga en " + store + " con la referencia " + shortId, "store", store));
        charges.put(id, charge);
        return json(200, charge);
    }

    private Reply chargeError(String message) { return json(400, obj("type", "error", "message", message)); }

    // ---- small helpers ----
    private Map<String, Object> game(String id) {
        for (Map<String, Object> g : catalog) if (g.get("identifier").equals(id)) return g;
        return null;
    }
    private static Reply ok(Map<String, Object> o) { return json(200, o); }
    private static Reply error(String code) { return json(200, obj("error_code", code)); }
    private static Reply json(int status, Object o) { return new Reply(status, "application/json", write(o).getBytes(StandardCharsets.UTF_8)); }
    private static Reply notFound() { return new Reply(404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8)); }
    private static String str(Object o) {
        if (o instanceof Double d && d == Math.rint(d) && !d.isInfinite()) return String.valueOf(d.longValue());
        return o == null ? "" : o.toString();
    }
    private static String decode(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }
    private static String date(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }
    private String randomText(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        return sb.toString();
    }
    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq < 0) q.put(decode(part), "");
            else q.put(decode(part.substring(0, eq)), decode(part.substring(eq + 1)));
        }
        return q;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> loadCatalog() throws IOException, JSONException {
        StringBuilder text = new StringBuilder();
        for (String line : Files.readAllLines(CATALOG.toPath(), StandardCharsets.UTF_8))
            if (!line.trim().startsWith("//")) text.append(line).append('\n'); // the file's leading comment
        List<Map<String, Object>> games = new ArrayList<>();
        for (Object o : (List<Object>) plain(new JSONArray(text.toString()))) {
            Map<String, Object> g = (Map<String, Object>) o;
            g.putIfAbsent("iconId", g.get("identifier") + "_icon");
            games.add(g);
        }
        return games;
    }

    /** A tiny real zip standing in for an APK. */
    private static Reply apk(String name) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("stand-in.txt"));
            zip.write(("Stand-in APK for " + name + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Reply(200, "application/vnd.android.package-archive", bytes.toByteArray());
    }

    /** A 64x64 solid RGB PNG whose colour comes from the id's hash. */
    static byte[] png(String id) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Arrays.fill(((DataBufferInt) image.getRaster().getDataBuffer()).getData(), id.hashCode() | 0x404040);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ---- JSON through org.json: objects → LinkedHashMap, arrays → ArrayList ----
    @SuppressWarnings("unchecked")
    private static Map<String, Object> parseObject(String text) {
        try {
            return (Map<String, Object>) plain(new JSONObject(text));
        } catch (JSONException e) {
            return null;
        }
    }

    private static Object plain(Object o) throws JSONException {
        if (o instanceof JSONObject j) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Iterator<String> keys = j.keys(); keys.hasNext(); ) { String k = keys.next(); m.put(k, plain(j.get(k))); }
            return m;
        }
        if (o instanceof JSONArray a) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) l.add(plain(a.get(i)));
            return l;
        }
        return o == JSONObject.NULL ? null : o;
    }

    static String write(Object o) { return JSONObject.wrap(o).toString(); }
}
