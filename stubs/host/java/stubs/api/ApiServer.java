// Stand-in for the app's web API (every call in IJaaarService, and the issue images and PDF files the app
// downloads), which cannot be had here: a small HTTP server on loopback that answers from its own
// in-memory state, the request and the catalogue in catalogue.json beside it. Independent of the app.
package stubs.api;

import com.google.gson.Gson;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class ApiServer {
    /** The secret the app signs its key request with (ServiceHelper.APP_KEY). */
    private static final String APP_KEY = "YOUR_APP_KEY";
    private static final String[] DEVICE_FIELDS = {"uuid", "manufacturer", "model", "platform_type",
            "platform_version", "screen_size", "locale", "app_version", "r_time", "r_token", "r_key"};
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final Gson gson = new Gson();
    private final Catalogue catalogue;
    private final HttpServer server;
    private final Map<String, Map<String, String>> devices = new HashMap<>(); // api key -> what the device sent
    private final Map<String, Account> accounts = new HashMap<>(); // by email
    private final Map<String, Account> sessions = new HashMap<>(); // by identifier token
    private int lastInvoiceId;
    private float required = 1.0f, last = 1.0f;
    private String versionsDate = LocalDate.now().toString();
    private boolean failApiKey;
    private volatile boolean dropCalls;

    static class Catalogue { List<Category> categories; List<Source> sources; }
    static class Category { int id; String title, slug; List<Leaf> leaves; }
    static class Leaf { int id; String title, slug; }
    static class Source {
        int id, category_id, digital_price, digital_discount, print_price, print_discount;
        String title, slug, color;
        boolean purchasable = true;
    }
    static class Account {
        String email, password;
        long credit;
        Set<Integer> favorites = new LinkedHashSet<>();
        Set<String> bought = new HashSet<>(); // issue keys "sourceId|yyyy-MM-dd"
        Map<String, Integer> downloads = new HashMap<>();
        List<Invoice> invoices = new ArrayList<>(); // newest first
    }
    static class Invoice { String id, time; Source source; LocalDate day; }
    static class Reply {
        final int status; final String type; final byte[] body;
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    private ApiServer() throws IOException {
        catalogue = gson.fromJson(new InputStreamReader(ApiServer.class.getResourceAsStream("catalogue.json"),
                StandardCharsets.UTF_8), Catalogue.class);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static ApiServer start() {
        try {
            return new ApiServer();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The only way an account gets credit. */
    public synchronized void setCredit(String email, long credit) {
        Account a = accounts.get(email);
        if (a == null) throw new IllegalArgumentException("No account " + email);
        a.credit = credit;
    }

    /** Required and last app versions for GET /mobile (both 1.0 at start). */
    public synchronized void setVersions(float required, float last) {
        this.required = required;
        this.last = last;
        versionsDate = LocalDate.now().toString();
    }

    /** Makes POST /mobile answer 500 while set. */
    public synchronized void failApiKey(boolean fail) {
        failApiKey = fail;
    }

    /** Makes every call end with no answer while set, as a lost connection does. */
    public void dropCalls(boolean drop) {
        dropCalls = drop;
    }

    private void handle(HttpExchange ex) throws IOException {
        if (dropCalls) {
            ex.close();
            return;
        }
        Reply r;
        try {
            r = route(ex);
        } catch (RuntimeException e) {
            r = error(500, "Server error: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.status, r.body.length);
        ex.getResponseBody().write(r.body);
        ex.close();
    }

    private synchronized Reply route(HttpExchange ex) {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        Headers h = ex.getRequestHeaders();
        if (method.equals("GET") && path.startsWith("/image/")) return image(path);
        if (method.equals("POST") && path.equals("/mobile")) return issueKey(q);
        String key = h.getFirst("X-Elnonor-API-Key");
        if (key == null || !devices.containsKey(key)) return error(403, "Unknown API key");
        String token = String.valueOf(h.getFirst("X-Elnonor-Identifier-Token"));
        Account user = sessions.get(token);
        switch (method + " " + path) {
            case "GET /mobile": return json(200, versionInfo(devices.get(key), user));
            case "GET /issueCategory": return json(200, map("categories", categories()));
            case "GET /pishkhan": return pishkhan(q.get("date"), user);
            case "GET /download": return pdf(q, user);
            case "POST /user": return createUser(q);
            case "POST /session": return login(h.getFirst("X-Elnonor-Authorization"));
            case "POST /link": return link(q);
            default:
        }
        if (path.equals("/favorite")) return favorite(method, q, user);
        if (user == null) return error(401, "Not signed in");
        if (method.equals("GET") && path.equals("/user")) return json(200, map("user_data", userData(user)));
        if (method.equals("DELETE") && path.equals("/session")) {
            sessions.remove(token);
            return json(200, map("message", "Signed out"));
        }
        if (method.equals("PUT") && path.startsWith("/user/")) return changePassword(path.substring(6), q, user);
        if (method.equals("POST") && path.equals("/purchase")) return purchase(q, user);
        if (method.equals("GET") && path.equals("/purchase")) return invoices(h.getFirst("Range"), user);
        if (method.equals("GET") && path.startsWith("/purchase/")) {
            for (Invoice i : user.invoices) {
                if (i.id.equals(path.substring(10))) return json(200, map("invoice", invoice(i, user)));
            }
        }
        return error(404, "Not found");
    }

    private Reply issueKey(Map<String, String> q) {
        if (failApiKey) return error(500, "Key service unavailable");
        for (String f : DEVICE_FIELDS) {
            if (q.get(f) == null || q.get(f).isEmpty()) return error(400, "Missing " + f);
        }
        String sign = sha1(sha1(q.get("r_token") + APP_KEY + q.get("r_time")) + q.get("uuid"));
        StringBuilder expected = new StringBuilder();
        for (int i = 0; i < 28; i++) {
            if (i % 4 == 0 && i != 0) expected.append('-');
            expected.append(sign.charAt(i));
        }
        if (!expected.toString().equals(q.get("r_key"))) return error(400, "Bad r_key");
        String key = UUID.randomUUID().toString();
        q.put("registered_at", LocalDateTime.now().format(TIME));
        devices.put(key, q);
        return json(200, map("api_key", key, "uuid", q.get("uuid")));
    }

    private Map<String, Object> versionInfo(Map<String, String> d, Account user) {
        Map<String, Object> device = new LinkedHashMap<>();
        for (String f : new String[]{"manufacturer", "model", "locale", "platform_type", "platform_version",
                "screen_size", "app_version", "registered_at"}) {
            device.put(f, d.get(f));
        }
        Map<String, Object> info = map("general_info", map(
                "server", map("date_time", LocalDateTime.now().format(TIME)),
                "device", device,
                "application", map("require", version(required), "last", version(last))));
        if (user != null) info.put("user_data", userData(user));
        return info;
    }

    private Map<String, Object> version(float v) {
        return map("platform_version", "4.0", "app_version", v, "platform_type", "Android",
                "created_date", versionsDate, "change_log", "تغییرات نسخه " + v + ": بهبود نمایش نشریه‌ها",
                "download_links", Arrays.asList(
                        map("title", "دانلود مستقیم", "url", "http://download.example/pishkhan-" + v + ".apk"),
                        map("title", "دانلود از سرور دوم", "url", "http://mirror.example/pishkhan-" + v + ".apk")));
    }

    private List<Object> categories() {
        List<Object> list = new ArrayList<>();
        for (Category c : catalogue.categories) {
            List<Object> leaves = new ArrayList<>();
            for (Leaf l : c.leaves) leaves.add(map("id", l.id, "categoryId", c.id, "title", l.title, "slug", l.slug));
            list.add(map("id", c.id, "title", c.title, "slug", c.slug, "leaves", leaves));
        }
        return list;
    }

    private Reply pishkhan(String date, Account user) {
        LocalDate day = date == null || date.isEmpty() ? LocalDate.now() : parseDay(date);
        if (day == null) return error(400, "Unreadable date " + date);
        if (day.isAfter(LocalDate.now())) return error(404, "No issues after today");
        List<Object> issues = new ArrayList<>();
        for (Source s : catalogue.sources) issues.add(issue(s, day, user));
        return json(200, map("issues", issues));
    }

    private Map<String, Object> issue(Source s, LocalDate day, Account user) {
        String img = endpoint() + "/image/" + s.id + "/";
        Map<String, Object> source = map("category_id", s.category_id, "id", s.id, "logo", img + "logo.png",
                "title", s.title, "slug", s.slug, "price", map(
                        "print_fee", String.valueOf(s.print_price - s.print_discount), "digital_fee", String.valueOf(fee(s)),
                        "print_price", String.valueOf(s.print_price), "print_discount", String.valueOf(s.print_discount),
                        "digital_price", String.valueOf(s.digital_price), "digital_discount", String.valueOf(s.digital_discount)),
                "website", "http://" + s.slug + ".example");
        Map<String, Object> issue = map("pdf", endpoint() + "/download?source_id=" + s.id + "&date=" + day,
                "purchasable", s.purchasable, "date", day.toString(), "jalali_date", jalali(day),
                "id", (int) day.toEpochDay() * 100 + s.id, "image", images(s),
                "meta", map("width", 600, "height", 414), "source", source);
        if (user != null) {
            source.put("user_data", map("favorite", user.favorites.contains(s.id) ? 1 : 0));
            issue.put("user_data", map("download_count", downloads(user, s, day)));
        }
        return issue;
    }

    private Map<String, Object> images(Source s) {
        String img = endpoint() + "/image/" + s.id + "/";
        return map("full", img + "full.png", "thumb", img + "thumb.png", "mobile", img + "mobile.png");
    }

    private Reply createUser(Map<String, String> q) {
        String email = q.get("email"), password = q.get("password");
        if (email == null || !email.contains("@") || !email.contains(".") || password == null
                || password.length() < 6 || !password.equals(q.get("confirm_password")) || !"1".equals(q.get("p_privacy"))) {
            return error(400, "Bad email, password or terms");
        }
        if (accounts.containsKey(email)) return error(409, "Email already registered");
        Account a = new Account();
        a.email = email;
        a.password = password;
        accounts.put(email, a);
        return json(201, map("message", "Account created", "email", email));
    }

    private Reply login(String authorization) {
        String[] p;
        try {
            p = new String(Base64.getDecoder().decode(authorization), StandardCharsets.UTF_8).split(":", 2);
        } catch (RuntimeException e) {
            return error(400, "Unreadable authorization");
        }
        Account a = accounts.get(p[0]);
        if (p.length < 2 || a == null || !a.password.equals(p[1])) return error(401, "Wrong email or password");
        String token = UUID.randomUUID().toString();
        sessions.put(token, a);
        return json(200, map("identifier_token", token, "time", LocalDateTime.now().format(TIME), "user_data", userData(a)));
    }

    private Map<String, Object> userData(Account a) {
        return map("first_name", "", "surname", "", "gender", "", "dob_day", "", "dob_month", "", "dob_year", "",
                "email", a.email, "credit", String.valueOf(a.credit));
    }

    private Reply link(Map<String, String> q) {
        if (!"password_recovery".equals(q.get("type"))) {
            return error(400, "Unknown link type");
        }
        if (!accounts.containsKey(q.get("email"))) return error(404, "No such account");
        LocalDateTime now = LocalDateTime.now();
        return json(201, map("create_time", now.format(TIME), "expiry_time", now.plusDays(1).format(TIME)));
    }

    private Reply changePassword(String email, Map<String, String> q, Account user) {
        if (!user.email.equals(email)) return error(403, "Not this session's account");
        if (!user.password.equals(q.get("old_password"))) return error(401, "Wrong old password");
        String password = q.get("password");
        if (password == null || password.length() < 6 || !password.equals(q.get("confirm_password"))) {
            return error(400, "Bad new password");
        }
        user.password = password;
        return json(200, map("message", "Password changed"));
    }

    private Reply favorite(String method, Map<String, String> q, Account user) {
        if (user == null) return error(403, "Not signed in");
        Source s = source(q.get("source"));
        if (s == null) return error(400, "No such source");
        if (method.equals("POST")) {
            user.favorites.add(s.id);
            return json(201, map("message", "Added to favorites"));
        }
        if (method.equals("DELETE")) {
            user.favorites.remove(s.id);
            return json(200, map("message", "Removed from favorites"));
        }
        return error(404, "Not found");
    }

    private Reply purchase(Map<String, String> q, Account user) {
        Source s = source(q.get("source_id"));
        LocalDate day = parseDay(q.get("date"));
        if (day == null) return error(400, "Unreadable date");
        if (s == null || !s.purchasable || day.isAfter(LocalDate.now())) return error(404, "No such issue for sale");
        String message = "Already bought";
        if (!user.bought.contains(s.id + "|" + day)) {
            if (fee(s) > user.credit) return error(402, "Payment Required");
            user.credit -= fee(s);
            user.bought.add(s.id + "|" + day);
            Invoice i = new Invoice();
            i.id = String.valueOf(++lastInvoiceId);
            i.time = LocalDateTime.now().format(TIME);
            i.source = s;
            i.day = day;
            user.invoices.add(0, i);
            message = "Bought";
        }
        return json(200, map("message", message, "user_date", map("credit", String.valueOf(user.credit))));
    }

    private Reply invoices(String range, Account user) {
        int from = 0, to = user.invoices.size() - 1;
        Matcher m = Pattern.compile("(\\d+)-(\\d+)").matcher(String.valueOf(range));
        if (m.find()) {
            from = Integer.parseInt(m.group(1));
            to = Math.min(to, Integer.parseInt(m.group(2)));
        }
        List<Object> list = new ArrayList<>();
        for (int i = from; i <= to; i++) list.add(invoice(user.invoices.get(i), user));
        return json(200, map("invoices", list));
    }

    private Map<String, Object> invoice(Invoice i, Account user) {
        Source s = i.source;
        Map<String, Object> item = map("price", String.valueOf(s.digital_price), "date", i.day + " 00:00:00",
                "jalaliDate", jalali(i.day), "discount", s.digital_discount, "fee", String.valueOf(fee(s)),
                "downloadCount", String.valueOf(downloads(user, s, i.day)),
                "source", map("id", String.valueOf(s.id), "name", s.title), "image", images(s));
        return map("id", i.id, "name", s.title + " " + i.day, "fee", String.valueOf(fee(s)), "date", i.time,
                "jalali_date", jalali(LocalDate.parse(i.time.substring(0, 10))), "items", Arrays.asList(item));
    }

    private Reply pdf(Map<String, String> q, Account user) {
        Source s = source(q.get("source_id"));
        LocalDate day = parseDay(q.get("date"));
        if (day == null) return error(400, "Unreadable date");
        if (s == null || day.isAfter(LocalDate.now())) return error(404, "No such issue");
        String issueKey = s.id + "|" + day;
        boolean free = s.purchasable && fee(s) == 0;
        if (!free && (user == null || !user.bought.contains(issueKey))) return error(403, "Issue not bought");
        if (user != null) user.downloads.merge(issueKey, 1, Integer::sum);
        return new Reply(200, "application/pdf", pdf(s.slug + ", source " + s.id + ", " + day));
    }

    /** A one-page PDF showing the ASCII text. */
    static byte[] pdf(String text) {
        String content = "BT /F1 16 Tf 30 100 Td (" + text + ") Tj ET";
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 420 200] /Contents 4 0 R"
                        + " /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder b = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", b.length()));
            b.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = b.length();
        b.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        return b.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** GET /image/{sourceId}/{full|mobile|thumb|logo}.png: a solid PNG in the source's colour. */
    private Reply image(String path) {
        String[] p = path.split("/");
        Source s = p.length == 4 ? source(p[2]) : null;
        int[] size = p.length != 4 ? null : p[3].equals("full.png") ? new int[]{600, 414}
                : p[3].equals("mobile.png") ? new int[]{300, 207} : p[3].equals("thumb.png") ? new int[]{150, 104}
                : p[3].equals("logo.png") ? new int[]{64, 64} : null;
        if (s == null || size == null) return error(404, "No such image");
        BufferedImage img = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
        Arrays.fill(((DataBufferInt) img.getRaster().getDataBuffer()).getData(), Integer.decode(s.color));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new Reply(200, "image/png", out.toByteArray());
    }

    private Source source(String id) {
        for (Source s : catalogue.sources) {
            if (String.valueOf(s.id).equals(id)) return s;
        }
        return null;
    }

    private static int fee(Source s) {
        return s.digital_price - s.digital_discount;
    }

    private static int downloads(Account user, Source s, LocalDate day) {
        Integer n = user.downloads.get(s.id + "|" + day);
        return n == null ? 0 : n;
    }

    /** The day of "2015-3-7", "2015-03-07" or "2015-03-07 10:00:00"; null when it cannot be read. */
    static LocalDate parseDay(String date) {
        try {
            String[] p = date.trim().split(" ")[0].split("-");
            return p.length != 3 ? null : LocalDate.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Gregorian to Jalali (Iranian) date, as "1393-05-12". */
    static String jalali(LocalDate d) {
        int[] monthStart = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        int gy = d.getYear(), gy2 = d.getMonthValue() > 2 ? gy + 1 : gy;
        long days = 355666 + 365L * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400
                + d.getDayOfMonth() + monthStart[d.getMonthValue() - 1];
        long jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        long jm = days < 186 ? 1 + days / 31 : 7 + (days - 186) / 30;
        long jd = days < 186 ? 1 + days % 31 : 1 + (days - 186) % 30;
        return String.format("%d-%02d-%02d", jy, jm, jd);
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            try {
                if (i > 0) q.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return q;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    private Reply json(int status, Object body) {
        return new Reply(status, "application/json; charset=UTF-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private Reply error(int status, String message) {
        return json(status, map("error", message));
    }
}
