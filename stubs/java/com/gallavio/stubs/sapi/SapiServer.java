/*
 * Replacement for the SAPI server that the client backs up to, which can't be had here: a small
 * in-memory HTTP server (JDK com.sun.net.httpserver) on a loopback port. It keeps the users given on
 * its command line and their data for real while it runs: items (metadata, then resumable content),
 * their changes, downloads, labels, quota, profile, properties, subscription plans (nothing is billed),
 * external-service exports (recorded only; nothing is sent anywhere) and activity reports, and it
 * signs up new users: a captcha (random text drawn into a PNG), then a pending account that becomes
 * active on its first status check (no SMS is sent).
 * The protocol it speaks is written down in stubs/SAPI-PROTOCOL.md.
 *
 * Start: java -cp target/classes com.gallavio.stubs.sapi.SapiServer <port> <user:password>...
 * A user given as user:password:unpaid gets 402 on every call but the subscription ones,
 * user:password:disabled gets 403.
 */
package com.gallavio.stubs.sapi;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SapiServer {

    public static final String SAPI_VERSION = "4.6.0";

    private static final String[] GENERIC_FIELDS = { "firstname", "lastname", "useremail", "timezone", "l10n" };

    /** Subscription plans: name, display name, quota in bytes, price. The first is the default. */
    private static final Object[][] PLANS = {
        { "free", "Free", 2L << 30, "0.00" },
        { "plus", "Plus", 50L << 30, "2.99" },
    };

    private static final long DAY = 24L * 3600 * 1000;

    /** Captcha texts are drawn from these characters (none that look alike) */
    private static final String CAPTCHA_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final int CAPTCHA_LENGTH = 5;

    private static class User {
        String name, password;
        int httpStatus;  // 0, or the HTTP status every call of this user gets (402, 403)
        boolean pending; // signed up, not confirmed yet: cannot log in
        final Map<String, String> generic = new HashMap<>();
        final Map<String, String> devices = new LinkedHashMap<>();     // deviceid -> user agent
        final Map<String, String> properties = new LinkedHashMap<>();
        final Map<String, Long> lastSync = new LinkedHashMap<>();      // deviceid + "\n" + source -> end
        final List<String> activities = new ArrayList<>();
        final List<String> exports = new ArrayList<>();
        final Map<String, String> serviceTokens = new HashMap<>();
        String plan = (String) PLANS[0][0], subscriptionStatus = "active";
        long activated, lastStatusChange, nextRenewal;
    }

    private static class Item {
        int id;
        User owner;
        String type, key;
        JSONObject meta;
        byte[] content = new byte[0];
        long created, changed, deleted;
    }

    private static class Label {
        int id;
        User owner;
        String name, type;
        final Set<Integer> items = new LinkedHashSet<>();
    }

    /** An HTTP-level failure: the status and the error code of the body. */
    private static class Fail extends Exception {
        final int status;
        final String code;
        Fail(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private final HttpServer http;
    private final Map<String, User> users = new HashMap<>();
    private final Map<Integer, Item> items = new LinkedHashMap<>();
    private final Map<Integer, Label> labels = new LinkedHashMap<>();
    private final Map<String, String> captchas = new HashMap<>();  // captcha id -> text
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1;
    private long lastChange;

    /** @param port the loopback port (0 picks a free one); users as user:password[:unpaid|:disabled] */
    public SapiServer(int port, String... userSpecs) throws IOException {
        for (String spec : userSpecs) {
            User u = new User();
            int colon = spec.indexOf(':');
            if (colon <= 0) {
                throw new IllegalArgumentException("user:password expected: " + spec);
            }
            u.name = spec.substring(0, colon);
            u.password = spec.substring(colon + 1);
            if (u.password.endsWith(":unpaid")) {
                u.httpStatus = 402;
            } else if (u.password.endsWith(":disabled")) {
                u.httpStatus = 403;
            }
            if (u.httpStatus != 0) {
                u.password = u.password.substring(0, u.password.lastIndexOf(':'));
            }
            u.activated = u.lastStatusChange = System.currentTimeMillis();
            users.put(u.name, u);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: SapiServer <port> <user:password>...");
            System.exit(2);
        }
        SapiServer server = new SapiServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        server.start();
        System.out.println("SAPI server on http://127.0.0.1:" + server.getPort() + "/sapi/");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            int sapi = path.indexOf("/sapi/");
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                if (sapi >= 0) {
                    String reply;
                    int status = 200;
                    try {
                        reply = call(ex, path.substring(sapi + 6), params(ex), body).toString();
                    } catch (Fail f) {
                        status = f.status;
                        reply = error(f.code, f.getMessage()).toString();
                    }
                    send(ex, status, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8), null);
                } else if (path.startsWith("/captcha/")) {
                    captchaImage(ex, path.substring(9));
                } else {
                    download(ex, path);
                }
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
        } finally {
            ex.close();
        }
    }

    private JSONObject call(HttpExchange ex, String name, Map<String, String> p, byte[] body) throws Exception {
        String action = p.get("action");
        if ("system/information".equals(name) && "get".equals(action)) {
            JSONObject info = new JSONObject();
            info.put("sapiversion", SAPI_VERSION);
            JSONObject login = new JSONObject();
            login.put("supportedtypes", "basic");
            info.put("logininfo", login);
            JSONObject data = new JSONObject();
            data.put("sapiversion", SAPI_VERSION);
            info.put("data", data);
            return info;
        }
        if (name.equals("captcha") || name.equals("user")) {
            return signUp(ex, name + " " + action, p, body);
        }
        User u = authenticate(ex, name);
        String type = null;
        String key = name + " " + action;
        if (name.startsWith("media/")) {
            type = name.substring(6);
            key = "media/* " + action;
        }
        JSONObject data = new JSONObject();
        switch (key) {
        case "login login":
            data.put("userid", u.name);
            data.put("servertime", Long.valueOf(System.currentTimeMillis()));
            break;
        case "media/* save":
            return saveItem(ex, u, type, reqData(body));
        case "media/* upload":
            return upload(ex, u, type, p, body);
        case "media/* get": {
            JSONArray list = new JSONArray();
            String ids = p.get("id");
            for (Item it : items.values()) {
                if (it.owner == u && it.type.equals(type) && it.deleted == 0
                        && (ids == null || Arrays.asList(ids.split(",")).contains(String.valueOf(it.id)))) {
                    JSONObject o = itemJson(ex, it);
                    if (type.equals("video")) {
                        // Nothing is transcoded: a video plays as stored, streamed once its content is complete
                        JSONObject xcoded = new JSONObject();
                        xcoded.put("status", o.getBoolean("uploaded") ? "ready" : "inprogress");
                        if (o.getBoolean("uploaded")) {
                            xcoded.put("url", base(ex) + "stream/" + it.id + "?k=" + it.key);
                            xcoded.put("mimetype", it.meta.optString("mimetype", "application/octet-stream"));
                        }
                        o.put("transcoded", xcoded);
                    }
                    list.put(o);
                }
            }
            data.put(type + "s", list);
            break;
        }
        case "media/* delete": {
            JSONArray ids = reqData(body).optJSONArray(type + "s");
            JSONArray done = new JSONArray();
            for (int i = 0; ids != null && i < ids.length(); i++) {
                Item it = item(u, type, String.valueOf(ids.get(i)));
                if (it != null) {
                    it.deleted = stamp();
                    it.content = new byte[0];
                    for (Label l : labels.values()) {
                        l.items.remove(Integer.valueOf(it.id));
                    }
                    done.put(String.valueOf(it.id));
                }
            }
            data.put(type + "s", done);
            break;
        }
        case "media/* export":
            return export(u, type, reqData(body));
        case "media get-storage-space":
            data.put("quota", Long.valueOf(quota(u)));
            data.put("free", Long.valueOf(Math.max(0, quota(u) - used(u))));
            break;
        case "profile/changes get": {
            long from = Long.parseLong(p.getOrDefault("from", "0"));
            long to = p.containsKey("to") ? Long.parseLong(p.get("to")) : Math.max(System.currentTimeMillis(), lastChange);
            for (String t : p.getOrDefault("type", "").split(",")) {
                if (t.isEmpty()) {
                    continue;
                }
                JSONArray n = new JSONArray(), upd = new JSONArray(), del = new JSONArray();
                for (Item it : items.values()) {
                    if (it.owner != u || !it.type.equals(t)) {
                        continue;
                    }
                    String id = String.valueOf(it.id);
                    if (it.deleted != 0) {
                        if (it.created <= from && it.deleted > from && it.deleted <= to) {
                            del.put(id);
                        }
                    } else if (it.created > from && it.created <= to) {
                        n.put(id);
                    } else if (it.created <= from && it.changed > from && it.changed <= to) {
                        upd.put(id);
                    }
                }
                JSONObject changes = new JSONObject();
                changes.put("N", n);
                changes.put("U", upd);
                changes.put("D", del);
                data.put(t, changes);
            }
            JSONObject reply = ok(data);
            reply.put("to", Long.valueOf(to));
            return reply;
        }
        case "label save": {
            JSONObject req = reqData(body);
            Label l = new Label();
            l.id = nextId++;
            l.owner = u;
            l.name = req.getString("name");
            l.type = req.optString("type");
            addLabelItems(u, l, req.optJSONArray("items"));
            labels.put(Integer.valueOf(l.id), l);
            data.put("labelid", String.valueOf(l.id));
            break;
        }
        case "label add-item":
        case "label remove-item": {
            JSONObject req = reqData(body);
            Label l = labels.get(parseId(req.optString("labelid")));
            if (l == null || l.owner != u) {
                return error("LAB-1001", "Unknown label " + req.optString("labelid"));
            }
            if (action.equals("add-item")) {
                addLabelItems(u, l, req.optJSONArray("items"));
            } else {
                JSONArray ids = req.optJSONArray("items");
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    l.items.remove(parseId(String.valueOf(ids.get(i))));
                }
            }
            break;
        }
        case "label get": {
            JSONArray list = new JSONArray();
            for (Label l : labels.values()) {
                if (l.owner == u && (!p.containsKey("type") || p.get("type").equals(l.type))) {
                    JSONObject o = new JSONObject();
                    o.put("labelid", Integer.valueOf(l.id));
                    o.put("name", l.name);
                    o.put("type", l.type);
                    JSONArray ids = new JSONArray();
                    for (Integer id : l.items) {
                        ids.put(id);
                    }
                    o.put("items", ids);
                    list.put(o);
                }
            }
            data.put("labels", list);
            break;
        }
        case "profile get": {
            JSONObject generic = new JSONObject();
            generic.put("userid", u.name);
            for (String f : GENERIC_FIELDS) {
                generic.put(f, u.generic.getOrDefault(f, ""));
            }
            JSONArray phones = new JSONArray();
            for (Map.Entry<String, String> d : u.devices.entrySet()) {
                JSONObject phone = new JSONObject();
                phone.put("deviceid", d.getKey());
                phone.put("modelid", d.getValue());
                phone.put("active", "true");
                phones.put(phone);
            }
            JSONObject user = new JSONObject();
            user.put("generic", generic);
            user.put("phones", phones);
            data.put("user", user);
            break;
        }
        case "profile/generic update": {
            JSONObject generic = reqData(body).getJSONObject("user").getJSONObject("generic");
            if (generic.has("useremail")
                    && !generic.getString("useremail").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return error("PRO-1122", "Invalid e-mail address");
            }
            for (String f : GENERIC_FIELDS) {
                if (generic.has(f)) {
                    u.generic.put(f, generic.getString(f));
                }
            }
            break;
        }
        case "profile get-last-sync": {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, Long> s : u.lastSync.entrySet()) {
                String[] deviceAndSource = s.getKey().split("\n", 2);
                JSONObject o = new JSONObject();
                o.put("deviceid", deviceAndSource[0]);
                o.put("syncsource", deviceAndSource[1]);
                o.put("endsync", s.getValue());
                list.put(o);
            }
            data.put("lastsynchronizations", list);
            break;
        }
        case "profile/role get":
            data.put("roles", new JSONArray());
            break;
        case "profile/properties get": {
            JSONArray names = body.length == 0 ? null : reqData(body).optJSONArray("properties");
            JSONArray list = new JSONArray();
            for (Map.Entry<String, String> e : u.properties.entrySet()) {
                if (names == null || contains(names, e.getKey())) {
                    JSONObject o = new JSONObject();
                    o.put("name", e.getKey());
                    o.put("value", e.getValue());
                    list.put(o);
                }
            }
            data.put("properties", list);
            break;
        }
        case "profile/properties set": {
            JSONArray list = reqData(body).getJSONArray("properties");
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                u.properties.put(o.getString("name"), o.optString("value"));
            }
            break;
        }
        case "profile/properties remove":
        case "profile/properties removeall": {
            JSONArray names = body.length == 0 ? null : reqData(body).optJSONArray("properties");
            if (names == null || action.equals("removeall")) {
                u.properties.clear();
            }
            for (int i = 0; names != null && i < names.length(); i++) {
                u.properties.remove(String.valueOf(names.get(i)));
            }
            break;
        }
        case "activity save": {
            JSONObject req = reqData(body);
            u.activities.add(req.toString());
            String device = req.optString("deviceid", deviceId(ex));
            JSONArray acts = req.optJSONArray("activities");
            for (int i = 0; acts != null && i < acts.length(); i++) {
                u.lastSync.put(device + "\n" + acts.getJSONObject(i).optString("source"),
                        Long.valueOf(req.optLong("endtime", System.currentTimeMillis())));
            }
            break;
        }
        case "subscription/plan get": {
            JSONArray list = new JSONArray();
            for (Object[] plan : PLANS) {
                if (!p.containsKey("name") || p.get("name").equals(plan[0])) {
                    JSONObject o = new JSONObject();
                    o.put("name", plan[0]);
                    o.put("displayname", plan[1]);
                    o.put("description", plan[1] + " plan, " + ((Long) plan[2] >> 30) + " GB");
                    o.put("activateable", Boolean.TRUE);
                    o.put("price", plan[3]);
                    o.put("currency", "EUR");
                    o.put("quota", ((Long) plan[2] >> 30) + " GB");
                    o.put("period", "month");
                    o.put("default", Boolean.valueOf(plan == PLANS[0]));
                    list.put(o);
                }
            }
            data.put("plans", list);
            break;
        }
        case "subscription get":
            data.put("subscription", subscription(u, false));
            break;
        case "subscription save": {
            String plan = reqData(body).getJSONObject("subscription").getString("plan");
            if (plan(plan) == null) {
                return error("SUB-1001", "Unknown plan " + plan);
            }
            u.plan = plan;
            u.subscriptionStatus = "active";
            u.activated = u.lastStatusChange = System.currentTimeMillis();
            u.nextRenewal = u.activated + 30 * DAY;
            data.put("subscription", subscription(u, true));
            break;
        }
        case "subscription cancel":
            u.plan = (String) PLANS[0][0];
            u.subscriptionStatus = "canceled";
            u.lastStatusChange = System.currentTimeMillis();
            u.nextRenewal = 0;
            break;
        case "externalservice get": {
            JSONArray list = new JSONArray();
            list.put(service("mail", "E-mail", true, "description"));
            list.put(service("mms", "MMS", true, "description"));
            JSONObject album = service("facebook", "Facebook", u.serviceTokens.containsKey("facebook"),
                    "title", "description", "tags");
            album.put("apikey", "gallavio-test-app");
            album.put("hasalbums", Boolean.TRUE);
            album.put("hasprivacy", Boolean.TRUE);
            album.put("itemprivacy", array("public", "private"));
            album.put("sources", array("pictures", "videos"));
            if (u.serviceTokens.containsKey("facebook")) {
                album.put("accountname", new JSONObject(u.serviceTokens.get("facebook")).optString("accountname"));
            }
            list.put(album);
            data.put("services", list);
            break;
        }
        case "externalservice/album get-albums": {
            JSONArray list = new JSONArray();
            if ("facebook".equals(p.get("servicename"))) {
                JSONObject o = new JSONObject();
                o.put("albumid", "1");
                o.put("name", "My album");
                o.put("privacy", "private");
                list.put(o);
            }
            data.put("albums", list);
            break;
        }
        case "externalservice/authorization save": {
            JSONObject req = reqData(body);
            String service = req.optString("servicename");
            if (!service.equals("mail") && !service.equals("facebook")) {
                return error("EXT-SRV-1003", "Unknown service " + service);
            }
            u.serviceTokens.put(service, req.toString());
            break;
        }
        default:
            throw new Fail(404, "HTTP-404", "Unknown call " + name + "/" + action);
        }
        return ok(data);
    }

    /** An unpaid user may still reach the subscription calls, to choose a plan; nothing is billed, so it stays unpaid. */
    private User authenticate(HttpExchange ex, String name) throws Fail {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        User u = null;
        if (auth != null && auth.startsWith("Basic ")) {
            String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            u = colon < 0 ? null : users.get(pair.substring(0, colon));
            if (u != null && (u.pending || !u.password.equals(pair.substring(colon + 1)))) {
                u = null;
            }
        }
        if (u == null) {
            throw new Fail(401, "HTTP-401", "Invalid username or password");
        }
        if (u.httpStatus != 0 && !(u.httpStatus == 402 && name.startsWith("subscription"))) {
            throw new Fail(u.httpStatus, "HTTP-" + u.httpStatus, u.httpStatus == 402 ? "Payment required" : "User disabled");
        }
        String device = deviceId(ex);
        if (device != null) {
            String agent = ex.getRequestHeaders().getFirst("User-Agent");
            u.devices.put(device, agent == null ? "" : agent);
        }
        return u;
    }

    /**
     * The mobile sign-up calls, all without credentials. A captcha is good until it is answered
     * wrong or a user is created with it. No SMS is sent: a pending user counts as confirmed once
     * its status is asked for (the client asks while it waits for the SMS).
     */
    private JSONObject signUp(HttpExchange ex, String key, Map<String, String> p, byte[] body) throws Exception {
        JSONObject data = new JSONObject();
        switch (key) {
        case "captcha get": {
            String id = token();
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < CAPTCHA_LENGTH; i++) {
                text.append(CAPTCHA_CHARS.charAt(random.nextInt(CAPTCHA_CHARS.length())));
            }
            captchas.put(id, text.toString());
            data.put("captchaid", id);
            data.put("url", base(ex) + "captcha/" + id);
            break;
        }
        case "user signup": {
            JSONObject req = reqData(body);
            String captchaId = req.optString("captchaid");
            String text = captchas.get(captchaId);
            if (text == null || !text.equalsIgnoreCase(req.optString("captchatoken").trim())) {
                captchas.remove(captchaId);
                return error("SIGN-1001", "Wrong captcha");
            }
            String userid = req.optString("userid"), password = req.optString("password");
            if (users.containsKey(userid)) {
                return error("SIGN-1002", "User " + userid + " exists");
            }
            if (!userid.matches("[A-Za-z0-9._@+-]{3,64}") || !password.matches("\\S{4,64}")) {
                return error("SIGN-1003", "Invalid user id or password");
            }
            captchas.remove(captchaId);
            User u = new User();
            u.name = userid;
            u.password = password;
            u.pending = true;
            u.activated = u.lastStatusChange = System.currentTimeMillis();
            users.put(userid, u);
            break;
        }
        case "user get-status": {
            User u = users.get(p.get("userid"));
            if (u == null) {
                return error("SIGN-1004", "Unknown user " + p.get("userid"));
            }
            u.pending = false;
            data.put("status", "active");
            break;
        }
        default:
            throw new Fail(404, "HTTP-404", "Unknown call " + key);
        }
        return ok(data);
    }

    /** Serves /captcha/<id>: the captcha text in dark letters on white, crossed by lines, as a PNG. */
    private void captchaImage(HttpExchange ex, String id) throws IOException {
        String text = captchas.get(id);
        if (text == null) {
            send(ex, 404, "text/plain", null, null);
            return;
        }
        BufferedImage image = new BufferedImage(24 * CAPTCHA_LENGTH + 10, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 26));
        for (int i = 0; i < text.length(); i++) {
            g.setColor(new Color(random.nextInt(100), random.nextInt(100), random.nextInt(100)));
            g.drawString(text.substring(i, i + 1), 6 + 24 * i, 28 + random.nextInt(8));
        }
        for (int i = 0; i < 4; i++) {
            g.drawLine(0, random.nextInt(40), image.getWidth(), random.nextInt(40));
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(ex, 200, "image/png", png.toByteArray(), null);
    }

    /** The text of a captcha, for tests (they cannot read the image). */
    public String captchaText(String id) {
        return captchas.get(id);
    }

    /** Creates an item, or replaces the client fields of the item named by "id". */
    private JSONObject saveItem(HttpExchange ex, User u, String type, JSONObject meta) throws Exception {
        Item it;
        if (meta.has("id")) {
            it = item(u, type, meta.getString("id"));
            if (it == null) {
                return error("MED-1004", "Unknown item " + meta.getString("id"));
            }
            it.changed = stamp();
        } else {
            if (meta.optLong("size", 0) > quota(u) - used(u)) {
                return error("MED-1007", "Storage quota reached");
            }
            it = new Item();
            it.id = nextId++;
            it.owner = u;
            it.type = type;
            it.key = token();
            it.created = it.changed = stamp();
            items.put(Integer.valueOf(it.id), it);
        }
        it.meta = meta;
        return ok(itemJson(ex, it));
    }

    /** Stores content bytes, from 0 or from the first byte of a Content-Range. */
    private JSONObject upload(HttpExchange ex, User u, String type, Map<String, String> p, byte[] body) throws Exception {
        Item it = item(u, type, p.get("id"));
        if (it == null) {
            return error("MED-1004", "Unknown item " + p.get("id"));
        }
        int first = 0;
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        if (range != null) {
            try {
                first = Integer.parseInt(range.replaceFirst("^bytes\\s+(\\d+)-.*$", "$1"));
            } catch (NumberFormatException e) {
                throw new Fail(400, "HTTP-400", "Bad Content-Range " + range);
            }
            if (first > it.content.length) {
                throw new Fail(416, "HTTP-416", "Content-Range starts after the " + it.content.length + " bytes stored");
            }
        }
        if (used(u) - it.content.length + first + body.length > quota(u)) {
            return error("MED-1007", "Storage quota reached");
        }
        byte[] content = Arrays.copyOf(it.content, first + body.length);
        System.arraycopy(body, 0, content, first, body.length);
        it.content = content;
        it.changed = stamp();
        return ok(itemJson(ex, it));
    }

    private JSONObject export(User u, String type, JSONObject req) throws Exception {
        String service = req.optString("servicename");
        if (!service.equals("mail") && !service.equals("mms") && !service.equals("facebook")) {
            return error("EXT-SRV-1003", "Unknown service " + service);
        }
        if (service.equals("facebook") && !u.serviceTokens.containsKey(service)) {
            return error("EXT-SRV-1004", "Service not authorised");
        }
        JSONArray ids = req.optJSONArray("items");
        int n = ids == null ? 0 : ids.length();
        for (int i = 0; i < n; i++) {
            if (item(u, type, String.valueOf(ids.get(i))) == null) {
                return error("MED-1004", "Unknown item " + ids.get(i));
            }
        }
        u.exports.add(System.currentTimeMillis() + " " + req.toString());
        JSONObject data = new JSONObject();
        data.put("exported", Integer.valueOf(n));
        JSONObject reply = ok(data);
        reply.put("success", n + " items exported to " + service);
        return reply;
    }

    /** Serves /download/<id>, /thumbnail/<id>, /preview/<id> and /stream/<id> with the stored bytes. */
    private void download(HttpExchange ex, String path) throws IOException {
        String[] parts = path.split("/");
        Item it = parts.length == 3 && parts[1].matches("download|thumbnail|preview|stream") ? items.get(parseId(parts[2])) : null;
        if (it == null || it.deleted != 0 || it.content.length < it.meta.optLong("size", 0)) {
            send(ex, 404, "text/plain", null, null);
            return;
        }
        if (!("k=" + it.key).equals(ex.getRequestURI().getRawQuery())) {
            send(ex, 403, "text/plain", null, null);
            return;
        }
        int len = it.content.length;
        String range = ex.getRequestHeaders().getFirst("Range");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String mime = it.meta.optString("mimetype", "application/octet-stream");
        if (range == null || !range.matches("bytes=\\d*-\\d*")) {
            send(ex, 200, mime, it.content, null);
            return;
        }
        String[] fl = range.substring(6).split("-", -1);
        long first, last;
        if (fl[0].isEmpty()) {
            first = Math.max(0, len - Long.parseLong(fl[1]));
            last = len - 1;
        } else {
            first = Long.parseLong(fl[0]);
            last = fl[1].isEmpty() ? len - 1 : Math.min(len - 1, Long.parseLong(fl[1]));
        }
        if (first >= len || first > last) {
            send(ex, 416, "text/plain", null, "bytes */" + len);
            return;
        }
        send(ex, 206, mime, Arrays.copyOfRange(it.content, (int) first, (int) last + 1),
                "bytes " + first + "-" + last + "/" + len);
    }

    private void send(HttpExchange ex, int status, String type, byte[] body, String contentRange) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("X-Server-Time", String.valueOf(System.currentTimeMillis()));
        if (contentRange != null) {
            ex.getResponseHeaders().set("Content-Range", contentRange);
        }
        boolean empty = body == null || body.length == 0;
        ex.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    private JSONObject itemJson(HttpExchange ex, Item it) throws Exception {
        JSONObject o = new JSONObject(it.meta.toString());
        o.put("id", String.valueOf(it.id));
        o.put("date", Long.valueOf(it.changed));
        o.put("uploadedsize", Long.valueOf(it.content.length));
        o.put("uploaded", Boolean.valueOf(it.content.length == it.meta.optLong("size", 0)));
        String base = base(ex);
        String tail = "/" + it.id + "?k=" + it.key;
        o.put("url", base + "download" + tail);
        o.put("thumbnailurl", base + "thumbnail" + tail);
        o.put("previewurl", base + "preview" + tail);
        return o;
    }

    /** http://<the request's Host>/ */
    private String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + getPort()) + "/";
    }

    /** A random key, safe in a URL */
    private String token() {
        byte[] key = new byte[12];
        random.nextBytes(key);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(key);
    }

    private JSONObject subscription(User u, boolean saved) throws Exception {
        JSONObject s = new JSONObject();
        s.put("plan", u.plan);
        s.put("status", u.subscriptionStatus);
        if (u.nextRenewal != 0) {
            s.put("nextrenewal", date(u.nextRenewal));
        }
        if (saved) {
            s.put("laststatuschange", date(u.lastStatusChange));
            s.put("activated", date(u.activated));
        }
        return s;
    }

    private JSONObject service(String name, String displayName, boolean authorized, String... attributes) throws Exception {
        JSONObject s = new JSONObject();
        s.put("servicename", name);
        s.put("displayname", displayName);
        s.put("authorized", Boolean.valueOf(authorized));
        s.put("itemattributes", array(attributes));
        if (name.equals("mail") || name.equals("mms")) {
            s.put("supportrecipients", Boolean.TRUE);
            s.put("exportmultiple", Boolean.TRUE);
            s.put("sources", array("pictures", "videos", "files", "music"));
        }
        return s;
    }

    private void addLabelItems(User u, Label l, JSONArray ids) throws Exception {
        for (int i = 0; ids != null && i < ids.length(); i++) {
            Item it = items.get(parseId(String.valueOf(ids.get(i))));
            if (it != null && it.owner == u && it.deleted == 0) {
                l.items.add(Integer.valueOf(it.id));
            }
        }
    }

    /** The live item of this user and type with that id, or null. */
    private Item item(User u, String type, String id) {
        Item it = items.get(parseId(id));
        return it != null && it.owner == u && it.type.equals(type) && it.deleted == 0 ? it : null;
    }

    private long used(User u) {
        long used = 0;
        for (Item it : items.values()) {
            if (it.owner == u) {
                used += it.content.length;
            }
        }
        return used;
    }

    private long quota(User u) {
        return (Long) plan(u.plan)[2];
    }

    private static Object[] plan(String name) {
        for (Object[] plan : PLANS) {
            if (plan[0].equals(name)) {
                return plan;
            }
        }
        return null;
    }

    /** A strictly increasing change time, so that no two changes share a timestamp. */
    private long stamp() {
        lastChange = Math.max(System.currentTimeMillis(), lastChange + 1);
        return lastChange;
    }

    private static Integer parseId(String id) {
        try {
            return Integer.valueOf(id);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String deviceId(HttpExchange ex) {
        return ex.getRequestHeaders().getFirst("X-deviceid");
    }

    private static boolean contains(JSONArray array, String value) throws Exception {
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(String.valueOf(array.get(i)))) {
                return true;
            }
        }
        return false;
    }

    private static JSONArray array(String... values) {
        JSONArray a = new JSONArray();
        for (String v : values) {
            a.put(v);
        }
        return a;
    }

    private static String date(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    private static JSONObject reqData(byte[] body) throws Fail {
        try {
            return new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONObject("data");
        } catch (Exception e) {
            throw new Fail(400, "HTTP-400", "A JSON body with a \"data\" object is expected");
        }
    }

    private static JSONObject ok(JSONObject data) throws Exception {
        JSONObject reply = new JSONObject();
        reply.put("data", data);
        return reply;
    }

    private static JSONObject error(String code, String message) throws Exception {
        JSONObject error = new JSONObject();
        error.put("code", code);
        error.put("message", message);
        error.put("cause", "");
        JSONObject reply = new JSONObject();
        reply.put("error", error);
        return reply;
    }

    private static Map<String, String> params(HttpExchange ex) {
        Map<String, String> p = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String kv : query == null ? new String[0] : query.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }
}
