/*
 * Local stand-in for the app's backend (not part of the app): one HTTP server on 127.0.0.1 that answers
 * for every host the app talks to: the API and H5 calls of edu.service.example, courseware downloads of
 * edu-api.example, uploads of upload.example, media of media-bucket.example / static-assets.example and
 * the pages of edu.example. With System property lorvelix.server set to url(), RESTUtility sends every
 * request here and names the original host in X-Forwarded-Host.
 */
package localserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class LocalServer {

    public static final String DEFAULT_DATA = "stubs/server/data.json";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String DOWNLOADS = "/api/storage/downloads/";
    private static final String UPLOADS = "/api/storage/uploads/";
    private static final String COURSEWARE = "courseware/";

    private final Store store;
    private final HttpServer http;
    private final ExecutorService pool;
    // upload name -> {token, Content-MD5, Content-Type} announced by the first upload step
    private final Map<String, String[]> pending = new HashMap<>();
    /**
     * Uploaded files live only in these in-memory maps, so they are gone once the process ends,
     * unlike an object storage bucket, which keeps what was stored.
     */
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<String, String> uploadTypes = new HashMap<>();

    private LocalServer(Store store, int port) throws IOException {
        this.store = store;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "local-server");
                t.setDaemon(true);
                return t;
            }
        });
        http.setExecutor(pool);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
        http.start();
    }

    /** Starts on port (0 = a free port) with dataFile, e.g. DEFAULT_DATA: stubs/server/data.json (relative to the working directory). */
    public static LocalServer start(int port, String dataFile) throws IOException {
        return new LocalServer(new Store(dataFile), port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** java localserver.LocalServer [port (default 8080)] [data file]: starts and blocks. */
    public static void main(String[] args) throws Exception {
        LocalServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : DEFAULT_DATA);
        System.out.println("Local stand-in server on " + server.url());
        Thread.currentThread().join();
    }

    /** The auth code last issued for a phone number, or null. */
    public String authCode(String mobile) {
        return store.authCode(mobile);
    }

    /** The user as the server keeps it (star total, profile, class_id, ...), or null. */
    public JsonObject user(String jid) {
        return store.user(jid);
    }

    public int stars(String jid) {
        JsonObject u = store.user(jid);
        return u == null ? 0 : u.get("star").getAsInt();
    }

    /** The device id holding jid's session, or null when nobody is logged in. */
    public String sessionDevice(String jid) {
        return store.sessionDevice(jid);
    }

    /** Whether jid attended the room (room_id or final_room_id). */
    public boolean attended(String jid, String roomId) {
        return store.attended(jid, roomId);
    }

    /** The last online_time (seconds) jid reported for the room, or null. */
    public Long onlineTime(String jid, String roomId) {
        return store.onlineTime(jid, roomId);
    }

    /** Bodies of the interactionVideo reports, in arrival order. */
    public List<JsonObject> interactionVideos() {
        return store.interactionVideos();
    }

    /** Bodies {jid, data, type} of the uploaded reports, in arrival order. */
    public List<JsonObject> reports() {
        return store.reports();
    }

    /** The content of an uploaded file by name, or null. */
    public synchronized byte[] upload(String name) {
        return uploads.get(name);
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            route(ex);
        } catch (Store.Fail f) {
            sendJson(ex, f.status, f.body());
        } catch (Exception e) {
            e.printStackTrace();
            sendJson(ex, 500, new Store.Fail(500, 50001, "系统错误，请重试", null).body());
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String method = ex.getRequestMethod();
        String path = uri.getPath();
        Map<String, String> query = query(uri.getRawQuery());
        String host = ex.getRequestHeaders().getFirst("X-Forwarded-Host");
        if (host == null) {
            host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        }
        byte[] body = readAll(ex.getRequestBody());
        String name = path.substring(1);
        if (path.startsWith(DOWNLOADS)) {
            if (store.download(path.substring(DOWNLOADS.length())) == null) {
                throw new Store.Fail(404, 40401, "指定的资源不存在", null);
            }
            ex.getResponseHeaders().set("Location", Store.MEDIA + COURSEWARE + path.substring(DOWNLOADS.length()));
            ex.sendResponseHeaders(302, -1);
        } else if (path.startsWith(UPLOADS) && method.equals("GET")) {
            uploadTarget(ex, path.substring(UPLOADS.length()), query);
        } else if (method.equals("PUT") && query.containsKey("upload_token")) {
            putUpload(ex, name, query.get("upload_token"), body);
        } else if (method.equals("GET") && (host.equals("media-bucket.example") || host.equals("static-assets.example")
                || name.startsWith(COURSEWARE) || upload(name) != null)) {
            file(ex, name);
        } else if (method.equals("GET") && path.startsWith("/web/")) {
            page(ex, path, query);
        } else {
            Store.Req q = new Store.Req();
            q.path = path;
            q.query = query;
            String text = new String(body, StandardCharsets.UTF_8).trim();
            q.json = text.startsWith("{") ? JsonParser.parseString(text).getAsJsonObject() : new JsonObject();
            q.jid = ex.getRequestHeaders().getFirst("X-Qudian-Jid");
            q.deviceId = ex.getRequestHeaders().getFirst("X-Qudian-Deviceid");
            q.appVer = ex.getRequestHeaders().getFirst("X-Qudian-Appver");
            JsonObject reply = store.handle(q);
            if (reply == null) {
                // an H5 call nothing here serves: echo what was asked
                reply = new JsonObject();
                reply.addProperty("ret", "ok");
                reply.addProperty("method", method);
                reply.addProperty("host", host);
                reply.addProperty("path", path);
                reply.add("query", GSON.toJsonTree(query));
                reply.addProperty("body", new String(body, StandardCharsets.UTF_8));
            }
            sendJson(ex, 200, reply);
        }
    }

    /** Upload step 1: announces where to PUT the file and which headers to send with it. */
    private synchronized void uploadTarget(HttpExchange ex, String name, Map<String, String> query) throws IOException {
        String checksum = ex.getRequestHeaders().getFirst("X-Qudian-Checksum");
        if (checksum == null || checksum.isEmpty() || name.isEmpty() || name.contains("/")) {
            throw new Store.Fail(400, 40001, "参数无效", null);
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String token = Store.hex(Store.digest("SHA-256", (name + System.nanoTime()).getBytes(StandardCharsets.UTF_8)));
        pending.put(name, new String[]{token, checksum, type == null ? mime(name) : type});
        JsonObject headers = new JsonObject();
        headers.addProperty("Content-Type", pending.get(name)[2]);
        headers.addProperty("Content-MD5", checksum);
        headers.addProperty("X-OSS-Meta-Owner", String.valueOf(ex.getRequestHeaders().getFirst("X-Qudian-Jid")));
        headers.addProperty("X-OSS-Meta-Type", String.valueOf(query.get("file_type")));
        headers.addProperty("X-OSS-Meta-Acl", String.valueOf(ex.getRequestHeaders().getFirst("X-Qudian-Acl")));
        JsonObject reply = new JsonObject();
        reply.addProperty("ret", "ok");
        reply.addProperty("upload_url", Store.MEDIA + name + "?upload_token=" + token);
        reply.addProperty("down_url", Store.MEDIA + name);
        reply.add("headers", headers);
        sendJson(ex, 200, reply);
    }

    /** Upload step 2: the PUT of the file to the announced upload_url; its MD5 must match the checksum. */
    private synchronized void putUpload(HttpExchange ex, String name, String token, byte[] body) throws IOException {
        String[] announced = pending.get(name);
        if (announced == null || !announced[0].equals(token)) {
            throw new Store.Fail(403, 40302, "没有访问权限", null);
        }
        if (!announced[1].equals(Base64.getEncoder().encodeToString(Store.digest("MD5", body)))) {
            throw new Store.Fail(400, 40001, "Content-MD5 不一致", null);
        }
        pending.remove(name);
        uploads.put(name, body);
        uploadTypes.put(name, announced[2]);
        ex.getResponseHeaders().set("ETag", "\"" + Store.hex(Store.digest("MD5", body)) + "\"");
        ex.sendResponseHeaders(200, -1);
    }

    /** A media file by name: an upload, a courseware zip or, for other names, a small generated file; Range honoured. */
    private void file(HttpExchange ex, String name) throws IOException {
        byte[] data;
        String type;
        synchronized (this) {
            data = uploads.get(name);
            type = uploadTypes.get(name);
        }
        if (data == null && name.startsWith(COURSEWARE)) {
            data = store.download(name.substring(COURSEWARE.length()));
            type = "application/zip";
        } else if (data == null && name.matches(".*[^/]\\.\\w+")) {
            type = mime(name).startsWith("image/") ? "image/png" : mime(name);
            data = type.equals("image/png") ? png(name) : ("Local stand-in file " + name + "\n").getBytes(StandardCharsets.UTF_8);
        }
        if (data == null) {
            throw new Store.Fail(404, 40401, "指定的资源不存在", null);
        }
        long start = 0;
        long end = data.length - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] parts = range.substring(6).split("-", -1);
            if (parts[0].trim().isEmpty()) {
                start = Math.max(0, data.length - Long.parseLong(parts[1].trim()));
            } else {
                start = Long.parseLong(parts[0].trim());
                if (parts.length > 1 && !parts[1].trim().isEmpty()) {
                    end = Math.min(end, Long.parseLong(parts[1].trim()));
                }
            }
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (start > end && data.length > 0) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            ex.sendResponseHeaders(416, -1);
            return;
        }
        boolean partial = start > 0 || end < data.length - 1;
        if (partial) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(partial ? 206 : 200, data.length == 0 ? -1 : end - start + 1);
        ex.getResponseBody().write(data, (int) start, (int) (end - start + 1));
    }

    /** Pages of edu.example: the exchange page shows the user's stars; other paths a plain page naming the request. */
    private void page(HttpExchange ex, String path, Map<String, String> query) throws IOException {
        String html;
        JsonObject u = store.user(String.valueOf(query.get("jid")));
        if (path.equals("/web/app/frameList") && u != null) {
            html = "<h1>兑换</h1><p>" + escape(Store.str(u, "nickname")) + ": " + Store.str(u, "star") + " ★</p>";
        } else {
            html = "<h1>" + escape(path) + "</h1><p>" + escape(query.toString()) + "</p>";
        }
        byte[] bytes = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + html + "</body></html>")
                .getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static void sendJson(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.getResponseHeaders().set("X-Qudian-Timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String mime(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "png":
                return "image/png";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "gif":
            case "webp":
                return "image/" + ext;
            case "mp4":
                return "video/mp4";
            case "mp3":
                return "audio/mpeg";
            case "apk":
                return "application/vnd.android.package-archive";
            default:
                return "application/octet-stream";
        }
    }

    /** A 64x64 PNG of one colour taken from the name. */
    private static byte[] png(String name) throws IOException {
        int size = 64;
        int rgb = name.hashCode();
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            pixels.write(0);
            for (int x = 0; x < size; x++) {
                pixels.write(rgb >> 16);
                pixels.write(rgb >> 8);
                pixels.write(rgb);
            }
        }
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(deflated);
        z.write(pixels.toByteArray());
        z.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).array());
        chunk(out, "IDAT", deflated.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
