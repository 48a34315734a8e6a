// Stand-in for the app's backend (http/Api.kt), for tests and the start command: an in-memory HTTP
// server on 127.0.0.1 that answers every endpoint the app calls and serves the images it names,
// starting from the seed data in stubs/server/seed (system property "backend.seed").
package backend;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import java.util.stream.*;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class BackendServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final JsonPrimitive OK = new JsonPrimitive("");
    private static final Set<String> PUBLIC = Set.of("phone/send", "user/phoneRegistered", "user/login", "user/wx",
            "user/resetPasswordByPhone", "carousel/get", "dish/get", "goods_place/list", "systemSet/get");
    private static final Pattern PART_NAME = Pattern.compile("[; ]name=\"([^\"]*)\""), PART_FILE = Pattern.compile("filename=\"([^\"]*)\"");
    private static BackendServer instance;

    private final HttpServer http;
    private final Random random = new Random();
    private int seq;
    private List<JsonObject> products, banners, places, coupons, settings;
    private final List<User> users = new ArrayList<>();
    private final List<JsonObject> accountCoupons = new ArrayList<>(), orders = new ArrayList<>();
    private final List<String> feedback = new ArrayList<>();
    private final Map<String, Integer> sessions = new HashMap<>(), remembered = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String[]> wxCodes = new HashMap<>();
    private final Map<Integer, String> uploads = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();

    private static final class User {
        int id;
        String phone, password, nick, wx;
        Integer photo;
        boolean banned, notified;
        final Map<Integer, Integer> cart = new LinkedHashMap<>();
    }

    private static final class Refused extends RuntimeException {
        final String state;

        Refused(String state, String msg) {
            super(msg);
            this.state = state;
        }
    }

    private static final class Call {
        final Map<String, String> p = new HashMap<>(), cookies = new HashMap<>();
        final List<String> setCookies = new ArrayList<>();
        String fileName;
        byte[] file;
        User user;

        String get(String key) {
            return p.getOrDefault(key, "").trim();
        }

        int num(String key) {
            return get(key).isEmpty() ? 0 : Integer.parseInt(get(key));
        }
    }

    private BackendServer() throws IOException, InterruptedException {
        load();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        }));
        // The dispatcher thread takes its daemon flag from the thread that starts it, so the server never keeps the JVM alive.
        Thread starter = new Thread(http::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
        System.setProperty("api.host", host());
    }

    public static synchronized BackendServer start() {
        if (instance == null) {
            try {
                instance = new BackendServer();
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    public static void main(String[] args) throws InterruptedException {
        System.out.println(start().host());
        Thread.currentThread().join();
    }

    public String host() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public synchronized void reset() {
        Stream.of(users, accountCoupons, orders, feedback).forEach(List::clear);
        Stream.of(sessions, remembered, codes, wxCodes, uploads, files).forEach(Map::clear);
        load();
    }

    private void load() {
        JsonObject seed;
        try {
            Path dir = Path.of(System.getProperty("backend.seed", "stubs/server/seed"));
            seed = JsonParser.parseString(Files.readString(dir.resolve("seed.json"))).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        seq = 1000;
        products = list(seed, "products");
        for (JsonObject p : products) {
            JsonArray photos = new JsonArray();
            p.getAsJsonArray("photo").forEach(url -> photos.add(obj("id", seq++, "url", url.getAsString())));
            p.add("photo", photos);
        }
        banners = list(seed, "banners");
        for (JsonObject b : banners) {
            b.add("photo", obj("id", seq++, "url", str(b, "photo")));
            if (b.has("dish")) b.add("dish", find(products, b.get("dish").getAsInt()).deepCopy());
        }
        coupons = list(seed, "coupons");
        coupons.forEach(k -> k.add("cover", obj("id", seq++, "url", str(k, "cover"))));
        places = list(seed, "places");
        settings = list(seed, "settings");
        for (JsonObject s : list(seed, "users")) newUser(str(s, "phone"), str(s, "password"), str(s, "nick")).id = s.get("id").getAsInt();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/uploadFiles/")) {
                byte[] image = image(path);
                if (image == null) reply(ex, 404, "text/plain", "not found".getBytes(UTF_8));
                else reply(ex, 200, Objects.requireNonNullElse(URLConnection.guessContentTypeFromName(path), "application/octet-stream"), image);
                return;
            }
            Call c = new Call();
            form(ex.getRequestURI().getRawQuery(), c.p);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Content-Type"), "");
            if (type.startsWith("multipart/form-data")) multipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), c);
            else form(new String(body, UTF_8), c.p);
            for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
                for (String pair : header.split(";")) {
                    int i = pair.indexOf('=');
                    if (i > 0) c.cookies.put(pair.substring(0, i).trim(), pair.substring(i + 1).trim());
                }
            }
            byte[] out = answer(path, c).getBytes(UTF_8);
            c.setCookies.forEach(v -> ex.getResponseHeaders().add("Set-Cookie", v));
            reply(ex, 200, "application/json;charset=utf-8", out);
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    private static void form(String s, Map<String, String> p) {
        for (String pair : s == null ? new String[0] : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) p.put(URLDecoder.decode(pair.substring(0, i), UTF_8), URLDecoder.decode(pair.substring(i + 1), UTF_8));
        }
    }

    // Parts are cut from the body read as ISO-8859-1, so the file bytes come through unchanged.
    private static void multipart(byte[] body, String boundary, Call c) {
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            int i = part.indexOf("\r\n\r\n");
            if (i < 0) continue;
            String head = part.substring(0, i), value = part.substring(i + 4, Math.max(i + 4, part.length() - 2));
            Matcher name = PART_NAME.matcher(head), file = PART_FILE.matcher(head);
            if (!name.find()) continue;
            if (file.find()) {
                if (!name.group(1).equals("file")) continue;
                c.fileName = new String(file.group(1).getBytes(ISO_8859_1), UTF_8);
                c.file = value.getBytes(ISO_8859_1);
            } else {
                c.p.put(name.group(1), new String(value.getBytes(ISO_8859_1), UTF_8));
            }
        }
    }

    private synchronized byte[] image(String path) {
        return path.startsWith("/uploadFiles/seed/") ? files.computeIfAbsent(path, BackendServer::png) : files.get(path);
    }

    private static byte[] png(String path) {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[48 * 48];
        Arrays.fill(pixels, 0x808080 | (path.hashCode() & 0x7f7f7f));
        image.setRGB(0, 0, 48, 48, pixels, 0, 48);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private synchronized String answer(String path, Call c) {
        JsonObject r;
        try {
            String name = path.replaceFirst("^/api/", "");
            if (!PUBLIC.contains(name)) c.user = current(c);
            r = obj("state", "0", "msg", "成功", "data", route(name, c));
        } catch (Refused e) {
            r = obj("state", e.state, "msg", e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            r = obj("state", "500", "msg", "请求有误：" + e);
        }
        return GSON.toJson(r);
    }

    private JsonElement route(String name, Call c) {
        User u = c.user;
        long now = System.currentTimeMillis();
        return switch (name) {
            case "phone/send" -> {
                String phone = c.get("phone"), url = c.get("url");
                if (!phone.matches("1\\d{10}")) throw fail("手机号格式不对");
                String code = String.format("%06d", random.nextInt(1_000_000));
                codes.put(codeKey(phone, url), code);
                // No text message is sent, unlike a real SMS service: the code is only printed and
                // kept for check() and code(phone, url).
                System.out.println("SMS " + phone + " " + url + " " + code);
                yield OK;
            }
            case "user/phoneRegistered" -> {
                String phone = c.get("phone");
                if (byPhone(phone) != null) throw fail("该手机号已注册");
                String key = check(phone, "/api/user/phoneRegistered", c.get("code"));
                User a = newUser(phone, c.get("password"), null);
                codes.remove(key);
                yield logIn(c, a);
            }
            case "user/login" -> {
                User a = byPhone(c.get("username"));
                if (a == null || a.password == null || !a.password.equals(c.get("password"))) throw fail("手机号或密码错误");
                yield logIn(c, a);
            }
            case "user/wx" -> {
                String[] wx = wx(c);
                User a = users.stream().filter(x -> wx[0].equals(x.wx)).findFirst().orElse(null);
                if (a == null) {
                    a = newUser(null, null, wx[1]);
                    a.wx = wx[0];
                }
                yield logIn(c, a);
            }
            case "user/resetPasswordByPhone" -> {
                User a = byPhone(c.get("phone"));
                if (a == null) throw fail("该手机号未注册");
                String key = check(a.phone, "/api/user/resetPasswordByPhone", c.get("code"));
                a.password = c.get("password");
                codes.remove(key);
                yield OK;
            }
            case "user/my" -> userJson(u);
            case "user/save" -> {
                if (c.p.containsKey("nick") && c.get("nick").isEmpty()) throw fail("昵称不能为空");
                if (c.p.containsKey("photo") && !uploads.containsKey(c.num("photo"))) throw fail("头像不存在");
                if (c.p.containsKey("nick")) u.nick = c.p.get("nick");
                if (c.p.containsKey("photo")) u.photo = c.num("photo");
                yield userJson(u);
            }
            case "user/bindPhone" -> {
                if (byPhone(c.get("phone")) != null) throw fail("该手机号已注册");
                codes.remove(check(c.get("phone"), "/api/user/bindPhone", c.get("code")));
                u.phone = c.get("phone");
                yield userJson(u);
            }
            case "user/changePhone" -> {
                String old = check(u.phone, "/api/user/changePhone", c.get("old_code"));
                if (byPhone(c.get("phone")) != null) throw fail("该手机号已注册");
                codes.remove(check(c.get("phone"), "/api/user/changePhone", c.get("new_code")));
                codes.remove(old);
                u.phone = c.get("phone");
                yield userJson(u);
            }
            case "user/bindWx" -> {
                String[] wx = wx(c);
                if (users.stream().anyMatch(x -> wx[0].equals(x.wx) && x != u)) throw fail("该微信已绑定其他账号");
                u.wx = wx[0];
                yield userJson(u);
            }
            case "user/unbindWx" -> {
                if (u.phone == null) throw fail("请先绑定手机号");
                u.wx = null;
                yield userJson(u);
            }
            case "user/logout" -> {
                sessions.remove(c.cookies.get("SESSION"));
                remembered.remove(c.cookies.get("remember-me"));
                c.setCookies.addAll(List.of("SESSION=; Max-Age=0; Path=/", "remember-me=; Max-Age=0; Path=/"));
                yield OK;
            }
            case "uploadFile" -> {
                if (c.file == null) throw fail("请选择文件");
                String ext = c.fileName.replaceAll("^.*\\.", "").toLowerCase();
                String url = "/uploadFiles/" + token() + "." + (ext.matches("[a-z0-9]{1,5}") ? ext : "png");
                int id = seq++;
                uploads.put(id, url);
                files.put(url, c.file);
                yield array(obj("id", id, "url", url));
            }
            case "carousel/get" -> query(banners, c, "enable");
            case "dish/get" -> query(products, c, "id", "type", "status");
            case "systemSet/get" -> query(settings, c, "type");
            case "goods_place/list" -> {
                double lat = Double.parseDouble(c.p.getOrDefault("lat", "0")), lng = Double.parseDouble(c.p.getOrDefault("lng", "0"));
                JsonArray a = new JsonArray();
                places.stream().map(p -> {
                    JsonObject o = p.deepCopy();
                    o.addProperty("distance", metres(lat, lng, p.get("lat").getAsDouble(), p.get("lng").getAsDouble()));
                    return o;
                }).sorted(Comparator.comparingInt(o -> o.get("distance").getAsInt())).forEach(a::add);
                yield a;
            }
            case "cart/get" -> cartJson(u);
            case "cart/sync_dish" -> {
                int id = c.num("id");
                if (onSale(id) == null) throw fail("商品已下架");
                if (u.cart.merge(id, c.num("num"), Integer::sum) <= 0) u.cart.remove(id);
                yield cartJson(u);
            }
            case "cart/sync" -> {
                Map<Integer, Integer> lines = dishes(c.get("dish"));
                u.cart.clear();
                lines.forEach((id, num) -> {
                    if (num > 0 && find(products, id) != null) u.cart.put(id, num);
                });
                yield cartJson(u);
            }
            case "x_order/createOrder" -> createOrder(c, u, now);
            case "x_order/get" -> {
                List<JsonObject> mine = orders.stream().filter(o -> mine(o, u) && !o.get("del_flag").getAsBoolean()).collect(Collectors.toList());
                Collections.reverse(mine);
                yield query(mine, c, "id");
            }
            case "x_order/cancel" -> {
                JsonObject o = order(c.num("order_id"), u);
                if (!Set.of("notpay", "wait").contains(str(o, "status"))) throw fail("订单已不能取消");
                set(o, "status", "cancel", "cancel_time", now, "cancel_reason", c.get("reason"));
                yield OK;
            }
            case "x_order/delete" -> {
                JsonObject o = order(c.num("order_id"), u);
                if (Set.of("notpay", "wait", "accept", "send").contains(str(o, "status"))) throw fail("订单进行中，不能删除");
                o.addProperty("del_flag", true);
                yield OK;
            }
            case "x_score/save" -> {
                JsonObject o = order(c.num("orders"), u);
                if (!str(o, "status").equals("complete") || o.get("has_score").getAsBoolean()) throw fail("该订单不能评价");
                if (c.get("content").isEmpty()) throw fail("评价内容不能为空");
                JsonElement photo = JsonParser.parseString(c.get("photo").isEmpty() ? "[]" : c.get("photo"));
                set(o, "has_score", true, "score", obj("content", c.get("content"), "photo", photo, "in_time", now));
                yield OK;
            }
            case "x_billing/payPriceZero" -> {
                JsonObject o = unpaid(c, u), billing = o.getAsJsonObject("billing");
                if (billing.get("price").getAsInt() != 0) throw fail("该订单需要支付");
                set(billing, "status", "paid", "payWay", "free", "pay_time", now);
                set(o, "status", "wait", "pay_time", now);
                yield OK;
            }
            case "x_billing/pay" -> {
                JsonObject o = unpaid(c, u), billing = o.getAsJsonObject("billing");
                int price = billing.get("price").getAsInt();
                if (!Set.of("aliapp", "wxapp").contains(c.get("payWay"))) throw fail("不支持的支付方式");
                billing.addProperty("payWay", c.get("payWay"));
                if (c.get("payWay").equals("aliapp")) {
                    // The fixed "sign=stub" here and in the WeChat fields is not a real signature,
                    // so the Alipay and WeChat Pay SDKs would refuse these orders.
                    yield new JsonPrimitive("app_id=2021000000000000&method=alipay.trade.app.pay&out_trade_no=" + str(o, "order_num")
                            + "&total_amount=" + String.format("%d.%02d", price / 100, price % 100) + "&sign=stub");
                }
                yield obj("appid", "wx0000000000000000", "partnerid", "1900000000", "prepayid", "wx" + token(), "package", "Sign=WXPay",
                        "noncestr", token(), "timestamp", (int) (now / 1000), "sign", "stub");
            }
            case "x_coupon/getNotification" -> {
                if (u.notified) yield obj("newCount", 0);
                u.notified = true;
                yield obj("newCount", 1, "newEntity", grant(u, coupons.stream().filter(k -> str(k, "type").equals("new")).findFirst().orElseThrow()));
            }
            case "x_coupon/get" -> {
                JsonArray a = new JsonArray();
                accountCoupons.stream().filter(k -> mine(k, u) && !k.get("used").getAsBoolean()).forEach(a::add);
                yield a;
            }
            case "feedback/save" -> {
                if (c.get("text").isEmpty()) throw fail("请输入您的反馈意见");
                feedback.add(c.get("text"));
                yield OK;
            }
            default -> throw new Refused("404", "接口不存在");
        };
    }

    private User current(Call c) {
        Integer id = sessions.getOrDefault(c.cookies.get("SESSION"), remembered.get(c.cookies.get("remember-me")));
        User u = users.stream().filter(x -> id != null && x.id == id).findFirst().orElse(null);
        if (u == null) throw new Refused("10001", "请先登录");
        if (u.banned) throw new Refused("20003", "账号已被封禁");
        return u;
    }

    private JsonElement logIn(Call c, User u) {
        if (u.banned) throw new Refused("20003", "账号已被封禁");
        String session = token(), remember = token();
        sessions.put(session, u.id);
        c.setCookies.add("SESSION=" + session + "; Path=/; HttpOnly");
        if (c.get("remember-me").equals("on")) {
            remembered.put(remember, u.id);
            c.setCookies.add("remember-me=" + remember + "; Max-Age=1209600; Path=/; HttpOnly");
        }
        return userJson(u);
    }

    // The app tells an unfinished account by the keys it lacks, so unset nick, phone and photo are left out.
    private JsonArray userJson(User u) {
        JsonObject o = obj("id", u.id, "has_wx", u.wx != null);
        if (u.nick != null) o.addProperty("nick", u.nick);
        if (u.phone != null) o.addProperty("phone", u.phone);
        if (u.photo != null) o.add("photo", obj("id", u.photo, "url", uploads.get(u.photo)));
        return array(o);
    }

    private String check(String phone, String url, String code) {
        String key = codeKey(phone, url);
        if (code.isEmpty() || !code.equals(codes.get(key))) throw fail("验证码错误");
        return key;
    }

    private static String codeKey(String phone, String url) {
        return phone + " " + url;
    }

    private String[] wx(Call c) {
        // Codes are never exchanged with WeChat's servers: only codes handed out by wxCode() are
        // known, and each works once.
        String[] wx = wxCodes.remove(c.get("code"));
        if (wx == null) throw fail("微信授权失败");
        return wx;
    }

    private User newUser(String phone, String password, String nick) {
        User u = new User();
        u.id = seq++;
        u.phone = phone;
        u.password = password;
        u.nick = nick;
        users.add(u);
        return u;
    }

    private User byPhone(String phone) {
        return users.stream().filter(u -> phone != null && phone.equals(u.phone)).findFirst().orElse(null);
    }

    private JsonObject grant(User u, JsonObject seedCoupon) {
        JsonObject k = set(seedCoupon.deepCopy(), "id", seq++, "user_id", u.id, "used", false);
        accountCoupons.add(k);
        return k;
    }

    private JsonObject onSale(int id) {
        JsonObject p = find(products, id);
        return p != null && p.get("status").getAsInt() == 1 ? p : null;
    }

    private JsonArray cartJson(User u) {
        JsonArray a = new JsonArray();
        u.cart.forEach((id, num) -> a.add(line(find(products, id), num)));
        return a;
    }

    private static JsonObject line(JsonObject p, int num) {
        return obj("id", p.get("id"), "name", p.get("name"), "num", num, "price", p.get("sale_price"), "weight", p.get("weight"), "ref", p);
    }

    // "dish" is a JSON array of JSON strings, each {"id":..,"num":..}; plain objects are taken too.
    private static Map<Integer, Integer> dishes(String json) {
        Map<Integer, Integer> lines = new LinkedHashMap<>();
        for (JsonElement e : JsonParser.parseString(json.isEmpty() ? "[]" : json).getAsJsonArray()) {
            JsonObject d = e.isJsonPrimitive() ? JsonParser.parseString(e.getAsString()).getAsJsonObject() : e.getAsJsonObject();
            lines.merge(d.get("id").getAsInt(), d.get("num").getAsInt(), Integer::sum);
        }
        return lines;
    }

    private JsonElement createOrder(Call c, User u, long now) {
        Map<Integer, Integer> lines = dishes(c.get("dish"));
        JsonObject place = find(places, c.num("goods_place"));
        if (lines.isEmpty() || lines.values().stream().anyMatch(n -> n <= 0)) throw fail("请选择商品");
        if (place == null) throw fail("请选择取货点");
        JsonArray dish = new JsonArray();
        int price = 0;
        for (Map.Entry<Integer, Integer> e : lines.entrySet()) {
            JsonObject p = onSale(e.getKey());
            if (p == null) throw fail("商品已下架");
            dish.add(line(p, e.getValue()));
            price += p.get("sale_price").getAsInt() * e.getValue();
        }
        int fee = place.get("delivery_fee").getAsInt(), pay = price + fee;
        JsonObject coupon = c.num("coupon") == 0 ? null : accountCoupons.stream()
                .filter(k -> k.get("id").getAsInt() == c.num("coupon") && mine(k, u) && !k.get("used").getAsBoolean())
                .findFirst().orElseThrow(() -> fail("优惠券不可用"));
        if (coupon != null) {
            if (coupon.get("conditions").getAsInt() > pay) throw fail("未达到优惠券使用条件");
            pay = Math.max(0, pay - coupon.get("price").getAsInt());
            coupon.addProperty("used", true);
        }
        int id = seq++;
        JsonObject o = obj("id", id, "order_num", String.format("%tY%<tm%<td%d", now, id), "user_id", u.id, "status", "notpay",
                "in_time", now, "pay_time", 0, "accept_time", 0, "send_time", 0, "pickup_last_time", 0, "complete_time", 0,
                "cancel_time", 0, "reject_time", 0, "reject_reason", "", "del_flag", false, "has_score", false,
                "price", price, "delivery_fee", fee, "pay_amount", pay, "note", c.get("note"), "address", place.get("address"),
                "phone", Objects.requireNonNullElse(u.phone, ""), "name", Objects.requireNonNullElse(u.nick, ""), "place", place, "dish", dish,
                "billing", obj("id", seq++, "in_time", now, "price", pay, "status", "notpay", "payWay", "", "pay_time", 0, "version", 0));
        if (coupon != null) o.add("coupon", coupon.deepCopy());
        lines.keySet().forEach(u.cart::remove);
        orders.add(o);
        return array(o);
    }

    private JsonObject order(int id, User u) {
        JsonObject o = find(orders, id);
        if (o == null || !mine(o, u) || o.get("del_flag").getAsBoolean()) throw fail("订单不存在");
        return o;
    }

    private JsonObject unpaid(Call c, User u) {
        JsonObject o = orders.stream().filter(x -> mine(x, u) && x.getAsJsonObject("billing").get("id").getAsInt() == c.num("billing_id"))
                .findFirst().orElseThrow(() -> fail("账单不存在"));
        if (!str(o, "status").equals("notpay")) throw fail("该订单已支付或已关闭");
        return o;
    }

    private static boolean mine(JsonObject o, User u) {
        return o.get("user_id").getAsInt() == u.id;
    }

    // Filters on the given fields and name_ (contains), sorts by order_ ("field asc|desc"), then
    // answers the count (count_=true) or the page start_/rows_.
    private static JsonElement query(List<JsonObject> list, Call c, String... fields) {
        Stream<JsonObject> s = list.stream().filter(o -> Arrays.stream(fields)
                .allMatch(f -> !c.p.containsKey(f) || o.has(f) && str(o, f).equals(c.get(f))));
        if (c.p.containsKey("name_")) s = s.filter(o -> str(o, "name").contains(c.get("name_")));
        String[] order = c.get("order_").split("\\s+");
        if (!order[0].isEmpty()) {
            Comparator<JsonObject> cmp = Comparator.<JsonObject>comparingDouble(o -> o.has(order[0]) ? o.get(order[0]).getAsDouble() : 0)
                    .thenComparingInt(o -> o.get("id").getAsInt());
            s = s.sorted(order.length > 1 && order[1].equalsIgnoreCase("desc") ? cmp.reversed() : cmp);
        }
        List<JsonObject> r = s.collect(Collectors.toList());
        if (c.get("count_").equals("true")) return new JsonPrimitive(r.size());
        JsonArray a = new JsonArray();
        r.stream().skip(c.num("start_")).limit(c.p.containsKey("rows_") ? c.num("rows_") : r.size()).forEach(a::add);
        return a;
    }

    private static int metres(double lat1, double lng1, double lat2, double lng2) {
        double h = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return (int) Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)));
    }

    private static JsonObject obj(Object... keysAndValues) {
        return set(new JsonObject(), keysAndValues);
    }

    // Values are copied into the tree, so stored objects can be nested without being shared.
    private static JsonObject set(JsonObject o, Object... keysAndValues) {
        for (int i = 0; i < keysAndValues.length; i += 2) o.add((String) keysAndValues[i], GSON.toJsonTree(keysAndValues[i + 1]));
        return o;
    }

    private static List<JsonObject> list(JsonObject seed, String key) {
        List<JsonObject> r = new ArrayList<>();
        seed.getAsJsonArray(key).forEach(e -> r.add(e.getAsJsonObject()));
        return r;
    }

    private static JsonObject find(List<JsonObject> list, int id) {
        return list.stream().filter(o -> o.get("id").getAsInt() == id).findFirst().orElse(null);
    }

    private static JsonArray array(JsonElement e) {
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }

    private static String str(JsonObject o, String field) {
        return o.get(field).getAsString();
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static Refused fail(String msg) {
        return new Refused("1", msg);
    }

    // ---- set-up and read access for tests ----

    public synchronized String code(String phone, String url) {
        return codes.get(codeKey(phone, url));
    }

    public synchronized String wxCode(String openid, String nick) {
        String code = token();
        wxCodes.put(code, new String[]{openid, nick});
        return code;
    }

    public synchronized int addUser(String phone, String password, String nick) {
        if (byPhone(phone) != null) throw new IllegalArgumentException("phone taken: " + phone);
        return newUser(phone, password, nick).id;
    }

    public synchronized void ban(String phone) {
        account(phone).banned = true;
    }

    public synchronized int giveCoupon(String phone, int seedCouponId) {
        return grant(account(phone), Objects.requireNonNull(find(coupons, seedCouponId), "seed coupon")).get("id").getAsInt();
    }

    public void accept(int orderId) {
        step(orderId, "accept", "accept_time");
    }

    public void send(int orderId) {
        step(orderId, "send", "send_time");
    }

    public void complete(int orderId) {
        step(orderId, "complete", "complete_time");
    }

    private synchronized void step(int orderId, String status, String time) {
        long now = System.currentTimeMillis();
        JsonObject o = set(Objects.requireNonNull(find(orders, orderId), "order"), "status", status, time, now);
        if (status.equals("send")) o.addProperty("pickup_last_time", now + 24 * 3600_000L);
    }

    public synchronized Map<String, Object> user(String phone) {
        User u = byPhone(phone);
        return u == null ? null : map("id", u.id, "phone", u.phone, "password", u.password, "nick", u.nick, "photo", u.photo, "wx", u.wx, "banned", u.banned);
    }

    public synchronized Map<Integer, Integer> cart(String phone) {
        return new LinkedHashMap<>(account(phone).cart);
    }

    public synchronized List<Map<String, Object>> orders(String phone) {
        User u = account(phone);
        return orders.stream().filter(o -> mine(o, u)).map(o -> map("id", o.get("id").getAsInt(), "status", str(o, "status"),
                "has_score", o.get("has_score").getAsBoolean(), "deleted", o.get("del_flag").getAsBoolean(), "price", o.get("price").getAsInt(),
                "delivery_fee", o.get("delivery_fee").getAsInt(), "pay_amount", o.get("pay_amount").getAsInt(),
                "coupon", o.has("coupon") ? o.getAsJsonObject("coupon").get("id").getAsInt() : null, "note", str(o, "note"),
                "billing_id", o.getAsJsonObject("billing").get("id").getAsInt(),
                "score", o.has("score") ? str(o.getAsJsonObject("score"), "content") : null)).collect(Collectors.toList());
    }

    public synchronized List<String> feedback() {
        return new ArrayList<>(feedback);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    private User account(String phone) {
        return Objects.requireNonNull(byPhone(phone), "no account");
    }
}
