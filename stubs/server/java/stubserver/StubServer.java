// Stand-in for the app's backend (no real server can be had here): see the class comment below.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import ir.huri.jcal.JalaliCalendar;

/**
 * Small in-memory stand-in for the app's backend, on this machine only. It loads seed.json at
 * start() (settings, categories, provinces/districts, users, ads, stories, sliders, top-nav links,
 * pages, seed images) and keeps what it is sent: registered users, new ads and uploaded files.
 * POST /api takes the form field "action"; GET /files/NAME serves stored files. Actions it does not
 * know go to ChatStore.handle.
 */
public class StubServer {

    /** Guards all stored state (the same monitor as the static synchronized methods). */
    public static final Object LOCK = StubServer.class;

    private static final int PAGE_SIZE = 10;

    private static HttpServer server;
    private static ExecutorService executor;
    private static int port;

    private static JsonObject settings;
    private static JsonArray categories, districts, stories, sliders, topNav, pages;
    private static final List<JsonObject> users = new ArrayList<>();
    private static final List<JsonObject> ads = new ArrayList<>();
    private static final Map<String, byte[]> files = new HashMap<>();
    private static final Map<Integer, String> districtNames = new HashMap<>();
    private static final Map<Integer, Integer> districtProvince = new HashMap<>();
    private static int fileCount;

    public static void main(String[] args) throws InterruptedException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("stub server on http://localhost:" + port + "/api");
        Thread.currentThread().join();
    }

    /** Starts on localhost:port with a fresh store: the seed only, no chats. */
    public static synchronized void start(int p) {
        stop();
        port = p;
        try {
            load();
            server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ChatStore.reset();
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", StubServer::serve);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** {"id","name","phone","email","avatar"} of a user, or null. */
    public static synchronized JsonObject user(int id) {
        JsonObject u = findUser(id);
        if (u == null) {
            return null;
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(id));
        o.addProperty("name", u.get("name").getAsString());
        o.addProperty("phone", u.get("phone").getAsString());
        o.addProperty("email", u.get("email").getAsString());
        o.addProperty("avatar", url(u.get("avatar").getAsString()));
        return o;
    }

    /** The ad as getPost answers it (list fields plus description and images), or null. */
    public static synchronized JsonObject post(int id) {
        for (JsonObject ad : ads) {
            if (ad.get("id").getAsInt() == id) {
                JsonObject o = adJson(ad);
                o.addProperty("description", ad.get("description").getAsString());
                JsonArray images = new JsonArray();
                for (JsonElement e : ad.getAsJsonArray("images")) {
                    images.add(url(e.getAsString()));
                }
                o.add("images", images);
                return o;
            }
        }
        return null;
    }

    /** Stores an upload under a new name and returns the URL it is served at. */
    public static synchronized String saveFile(String fileName, byte[] data) {
        String name = (++fileCount) + "_" + String.valueOf(fileName).replaceAll("[^A-Za-z0-9._-]", "_");
        files.put(name, data);
        return url(name);
    }

    private static void load() throws IOException {
        File file = new File(System.getProperty("stubserver.seed", "stubs/server/seed.json"));
        InputStream in = file.exists() ? new FileInputStream(file) : StubServer.class.getResourceAsStream("/seed.json");
        JsonObject seed;
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(reader).getAsJsonObject();
        }
        settings = seed.getAsJsonObject("settings");
        categories = seed.getAsJsonArray("categories");
        districts = seed.getAsJsonArray("districts");
        stories = seed.getAsJsonArray("stories");
        sliders = seed.getAsJsonArray("sliders");
        topNav = seed.getAsJsonArray("top_nav");
        pages = seed.getAsJsonArray("pages");

        districtNames.clear();
        districtProvince.clear();
        for (JsonElement p : districts) {
            for (JsonElement d : p.getAsJsonObject().getAsJsonArray("children")) {
                int id = d.getAsJsonObject().get("id").getAsInt();
                districtNames.put(id, d.getAsJsonObject().get("title").getAsString());
                districtProvince.put(id, p.getAsJsonObject().get("id").getAsInt());
            }
        }

        users.clear();
        for (JsonElement u : seed.getAsJsonArray("users")) {
            users.add(u.getAsJsonObject());
        }

        // Seed ads are dated relative to the start, so their relative dates stay readable.
        ads.clear();
        long now = System.currentTimeMillis();
        for (JsonElement e : seed.getAsJsonArray("ads")) {
            JsonObject ad = e.getAsJsonObject();
            ad.addProperty("time", now - ad.get("minutes_ago").getAsLong() * 60000L);
            ads.add(ad);
        }

        files.clear();
        fileCount = 0;
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("images").entrySet()) {
            files.put(e.getKey(), png(e.getValue().getAsString()));
        }
    }

    private static void serve(HttpExchange ex) throws IOException {
        int code = 404;
        byte[] body = new byte[0];
        String type = "application/json; charset=utf-8";
        try {
            String path = ex.getRequestURI().getPath();
            if (ex.getRequestMethod().equals("POST") && path.equals("/api")) {
                Map<String, String> fields = new HashMap<>();
                Map<String, byte[]> uploads = new HashMap<>();
                Map<String, String> names = new HashMap<>();
                parseBody(ex, fields, uploads, names);
                String reply;
                synchronized (LOCK) {
                    reply = handle(fields.get("action"), fields, uploads, names);
                }
                if (reply != null) {
                    code = 200;
                    body = reply.getBytes(StandardCharsets.UTF_8);
                }
            } else if (ex.getRequestMethod().equals("GET") && path.startsWith("/files/")) {
                String name = path.substring("/files/".length());
                byte[] data;
                synchronized (LOCK) {
                    data = files.get(name);
                }
                if (data != null) {
                    code = 200;
                    body = data;
                    type = contentType(name);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            body = new byte[0];
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
    }

    private static String handle(String action, Map<String, String> f, Map<String, byte[]> uploads, Map<String, String> names) {
        switch (action == null ? "" : action) {
            case "getIndex":
                return index().toString();
            case "getPosts":
                return list(f, false);
            case "getPremiumPosts":
                return list(f, true);
            case "getPost": {
                JsonObject o = post(num(f.get("post_id")));
                return o == null ? null : o.toString();
            }
            case "newPost":
                return newPost(f).toString();
            case "getPage":
                for (JsonElement e : pages) {
                    JsonObject page = e.getAsJsonObject();
                    if (page.get("id").getAsString().equals(f.get("page_id"))) {
                        JsonObject o = new JsonObject();
                        o.addProperty("title", page.get("title").getAsString());
                        o.addProperty("content", page.get("content").getAsString());
                        return o.toString();
                    }
                }
                return null;
            case "registerWithEmail":
                return register(f).toString();
            default:
                return ChatStore.handle(action, f, uploads, names);
        }
    }

    private static JsonObject index() {
        JsonObject o = new JsonObject();
        JsonObject s = settings.deepCopy();
        s.addProperty("default_image", url(settings.get("default_image").getAsString()));
        s.addProperty("logo", url(settings.get("logo").getAsString()));
        o.add("settings", s);
        JsonArray cats = new JsonArray();
        for (JsonElement c : categories) {
            cats.add(categoryJson(c.getAsJsonObject()));
        }
        o.add("categories", cats);
        o.add("stories", withUrls(stories));
        o.add("sliders", withUrls(sliders));
        o.add("top_nav", topNav.deepCopy());
        o.add("districts", districts.deepCopy());
        return o;
    }

    private static JsonObject categoryJson(JsonObject cat) {
        Set<Integer> ids = new HashSet<>();
        collect(cat, ids);
        int count = 0;
        for (JsonObject ad : ads) {
            if (ids.contains(ad.get("cat_id").getAsInt())) {
                count++;
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", cat.get("id").getAsString());
        o.addProperty("title", cat.get("title").getAsString());
        o.addProperty("image", url(cat.get("image").getAsString()));
        o.addProperty("count", String.valueOf(count));
        JsonArray children = new JsonArray();
        for (JsonElement c : cat.getAsJsonArray("children")) {
            children.add(categoryJson(c.getAsJsonObject()));
        }
        o.add("children", children);
        return o;
    }

    /** Copies of the items with the id as text and the image as a full URL. */
    private static JsonArray withUrls(JsonArray items) {
        JsonArray out = new JsonArray();
        for (JsonElement e : items) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            o.addProperty("id", o.get("id").getAsString());
            o.addProperty("image", url(o.get("image").getAsString()));
            out.add(o);
        }
        return out;
    }

    /** One page of ads, newest first, filtered by city, category (with descendants) and title term. */
    private static String list(Map<String, String> f, boolean featuredOnly) {
        int page = Math.max(num(f.get("page")), 1);
        Set<Integer> cities = null;
        String city = f.get("city");
        if (city != null && !city.isEmpty() && !city.equals("-1")) {
            cities = new HashSet<>();
            for (String id : city.split("zZ")) {
                cities.add(num(id));
            }
        }
        Set<Integer> cats = null;
        String catId = f.get("cat_id");
        if (catId != null && !catId.isEmpty() && !catId.equals("-1")) {
            cats = new HashSet<>();
            JsonObject cat = findCategory(categories, num(catId));
            if (cat != null) {
                collect(cat, cats);
            }
        }
        String term = f.get("term") == null ? "" : f.get("term").trim();

        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject ad : ads) {
            int district = ad.get("city").getAsInt();
            if (featuredOnly && !ad.get("featured").getAsBoolean()) {
                continue;
            }
            if (cities != null && !cities.contains(district) && !cities.contains(districtProvince.get(district))) {
                continue;
            }
            if (cats != null && !cats.contains(ad.get("cat_id").getAsInt())) {
                continue;
            }
            if (!term.isEmpty() && !ad.get("title").getAsString().contains(term)) {
                continue;
            }
            hits.add(ad);
        }
        hits.sort((a, b) -> {
            int byTime = Long.compare(b.get("time").getAsLong(), a.get("time").getAsLong());
            return byTime != 0 ? byTime : Integer.compare(b.get("id").getAsInt(), a.get("id").getAsInt());
        });
        JsonArray out = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(hits.size(), page * PAGE_SIZE); i++) {
            out.add(adJson(hits.get(i)));
        }
        return out.toString();
    }

    private static JsonObject adJson(JsonObject ad) {
        JsonObject o = new JsonObject();
        long time = ad.get("time").getAsLong();
        JsonArray images = ad.getAsJsonArray("images");
        int district = ad.get("city").getAsInt();
        o.addProperty("id", ad.get("id").getAsString());
        o.addProperty("title", ad.get("title").getAsString());
        o.addProperty("image", images.size() > 0 ? url(images.get(0).getAsString()) : "");
        o.addProperty("featured", String.valueOf(ad.get("featured").getAsBoolean()));
        o.addProperty("cat", findCategory(categories, ad.get("cat_id").getAsInt()).get("title").getAsString());
        o.addProperty("cat_id", ad.get("cat_id").getAsString());
        o.addProperty("date", jalali(time));
        o.addProperty("human_diff", humanDiff(time));
        o.addProperty("price", ad.get("price").getAsString());
        o.addProperty("user_id", ad.get("user_id").getAsString());
        JsonArray cities = new JsonArray();
        JsonObject c = new JsonObject();
        c.addProperty("id", String.valueOf(district));
        c.addProperty("name", districtNames.get(district));
        cities.add(c);
        o.add("city_categories", cities);
        return o;
    }

    private static JsonObject newPost(Map<String, String> f) {
        JsonObject cat = findCategory(categories, num(f.get("cat_id")));
        int city = num(f.get("city"));
        String title = f.get("title") == null ? "" : f.get("title").trim();
        String error = null;
        if (findUser(num(f.get("user_id"))) == null) {
            error = "ابتدا وارد حساب کاربری شوید";
        } else if (cat == null || cat.getAsJsonArray("children").size() > 0) {
            error = "دسته‌بندی آگهی را انتخاب کنید";
        } else if (!districtNames.containsKey(city)) {
            error = "شهر آگهی را انتخاب کنید";
        } else if (title.isEmpty()) {
            error = "عنوان آگهی را وارد کنید";
        }
        JsonObject o = new JsonObject();
        if (error != null) {
            o.addProperty("state", "false");
            o.addProperty("msg", error);
            o.addProperty("id", "");
            return o;
        }
        int id = 1;
        for (JsonObject ad : ads) {
            id = Math.max(id, ad.get("id").getAsInt() + 1);
        }
        JsonObject ad = new JsonObject();
        ad.addProperty("id", id);
        ad.addProperty("user_id", num(f.get("user_id")));
        ad.addProperty("cat_id", cat.get("id").getAsInt());
        ad.addProperty("city", city);
        ad.addProperty("featured", false);
        ad.addProperty("time", System.currentTimeMillis());
        ad.addProperty("price", f.get("price") == null ? "" : f.get("price").trim());
        ad.addProperty("title", title);
        ad.addProperty("description", f.get("description") == null ? "" : f.get("description"));
        ad.add("images", new JsonArray());
        ads.add(ad);
        o.addProperty("state", "true");
        o.addProperty("msg", "آگهی شما ثبت شد");
        o.addProperty("id", String.valueOf(id));
        return o;
    }

    private static JsonObject register(Map<String, String> f) {
        String phone = f.get("phone") == null ? "" : f.get("phone").trim();
        String email = f.get("email") == null ? "" : f.get("email").trim();
        String error = null;
        int id = 1;
        for (JsonObject u : users) {
            if (u.get("phone").getAsString().equals(phone)) {
                error = "این شماره تلفن قبلا ثبت شده است";
            } else if (error == null && u.get("email").getAsString().equalsIgnoreCase(email)) {
                error = "این ایمیل قبلا ثبت شده است";
            }
            id = Math.max(id, u.get("id").getAsInt() + 1);
        }
        JsonObject o = new JsonObject();
        if (error != null) {
            o.addProperty("state", "false");
            o.addProperty("msg", error);
            o.addProperty("userId", "");
            return o;
        }
        // A registered user's name is its phone.
        JsonObject u = new JsonObject();
        u.addProperty("id", id);
        u.addProperty("name", phone);
        u.addProperty("phone", phone);
        u.addProperty("email", email);
        u.addProperty("password", f.get("password") == null ? "" : f.get("password"));
        u.addProperty("avatar", "");
        users.add(u);
        o.addProperty("state", "true");
        o.addProperty("msg", "ثبت نام با موفقیت انجام شد");
        o.addProperty("userId", String.valueOf(id));
        return o;
    }

    private static JsonObject findUser(int id) {
        for (JsonObject u : users) {
            if (u.get("id").getAsInt() == id) {
                return u;
            }
        }
        return null;
    }

    private static JsonObject findCategory(JsonArray list, int id) {
        for (JsonElement e : list) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("id").getAsInt() == id) {
                return c;
            }
            JsonObject found = findCategory(c.getAsJsonArray("children"), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Adds the id of the category and of all its descendants. */
    private static void collect(JsonObject cat, Set<Integer> ids) {
        ids.add(cat.get("id").getAsInt());
        for (JsonElement c : cat.getAsJsonArray("children")) {
            collect(c.getAsJsonObject(), ids);
        }
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    private static String url(String name) {
        return name.isEmpty() ? "" : "http://localhost:" + port + "/files/" + name;
    }

    private static String jalali(long time) {
        JalaliCalendar j = new JalaliCalendar(new Date(time));
        return String.format(Locale.ROOT, "%04d/%02d/%02d", j.getYear(), j.getMonth(), j.getDay());
    }

    private static String humanDiff(long time) {
        long minutes = (System.currentTimeMillis() - time) / 60000L;
        if (minutes < 1) {
            return "لحظاتی پیش";
        }
        if (minutes < 60) {
            return minutes + " دقیقه پیش";
        }
        long hours = minutes / 60;
        if (hours < 24) {
            return hours + " ساعت پیش";
        }
        long days = hours / 24;
        if (days < 30) {
            return days + " روز پیش";
        }
        if (days < 365) {
            return (days / 30) + " ماه پیش";
        }
        return (days / 365) + " سال پیش";
    }

    /** A small solid PNG of the colour RRGGBB. */
    private static byte[] png(String rgb) throws IOException {
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        int colour = Integer.parseInt(rgb, 16);
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                img.setRGB(x, y, colour);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".webp")) return "image/webp";
        if (n.endsWith(".aac")) return "audio/aac";
        if (n.endsWith(".m4a") || n.endsWith(".mp4")) return "audio/mp4";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        return "application/octet-stream";
    }

    /** Fills fields (and, for multipart parts with a filename, files and their names) from the body. */
    private static void parseBody(HttpExchange ex, Map<String, String> fields, Map<String, byte[]> uploads, Map<String, String> names) throws IOException {
        byte[] raw = ex.getRequestBody().readAllBytes();
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].trim().replace("\"", "");
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(raw, delimiter, 0);
            while (pos >= 0) {
                int start = pos + delimiter.length;
                if (start + 1 < raw.length && raw[start] == '-' && raw[start + 1] == '-') {
                    break;
                }
                start += 2;
                int next = indexOf(raw, delimiter, start);
                int dataStart = indexOf(raw, headEnd, start);
                if (next < 0 || dataStart < 0) {
                    break;
                }
                String head = new String(raw, start, dataStart - start, StandardCharsets.UTF_8);
                byte[] data = Arrays.copyOfRange(raw, dataStart + headEnd.length, next - 2);
                String name = attribute(head, "name");
                String fileName = attribute(head, "filename");
                if (fileName != null) {
                    uploads.put(name, data);
                    names.put(name, fileName);
                } else {
                    fields.put(name, new String(data, StandardCharsets.UTF_8));
                }
                pos = next;
            }
        } else {
            for (String pair : new String(raw, StandardCharsets.UTF_8).split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
    }

    private static String attribute(String head, String key) {
        Matcher m = Pattern.compile("(?:^|[;\\s])" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
