// Stand-in for the app's server: serves RetrofitService's api/v1 paths, WeChat's access_token, the Qiniu upload and the update download on 127.0.0.1.
package com.brivatra.stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * One server for both addresses the app calls: the shop's api (api/v1/..., token in the header
 * "token") and WeChat's (sns/oauth2/access_token). Besides those it takes Qiniu form uploads
 * (POST / with file, key and token), serves the uploaded files under {base}qiniu/{key}, the
 * pictures under {base}img/..., the APK of a newer version under {base}download/..., the
 * banner pages under {base}page/... and the agreement pages under {base}Agreement....
 *
 * <p>Tests start it with {@link #start(int)}; {@link #lastSmsCode(String)} reads the code that
 * sms/send issued, {@link #lastQuery(String)} what an api request carried in its address, and
 * shipOrder, auditRefund, delist and completePayment do what the seller, WeChat or Alipay would.
 */
public final class StubServer {

    private static volatile StubServer current;

    /** The site's agreement pages that the app opens in its web page screen, with their titles. */
    private static final Map<String, String> AGREEMENTS = Map.of("/Agreementuser", "用户协议",
            "/Agreementprivacy", "隐私政策", "/Agreementsupplier", "升级供应商", "/Agreementwithdrawal", "用户提现规则计算");

    private final HttpServer http;
    private final ExecutorService executor;
    private final String baseUrl;
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> fileTypes = new HashMap<>();
    private final Map<String, String> queries = new HashMap<>();
    private Api api;

    private StubServer(HttpServer http, ExecutorService executor) {
        this.http = http;
        this.executor = executor;
        this.baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        this.api = new Api(Data.load(), baseUrl);
    }

    /** Starts a server with the seed data on 127.0.0.1 and the given port (0: a free one). */
    public static StubServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "server-stand-in");
            t.setDaemon(true);
            return t;
        });
        StubServer server = new StubServer(http, executor);
        http.createContext("/", server::handle);
        http.setExecutor(executor);
        http.start();
        current = server;
        return server;
    }

    /** The address to hand the app, "http://127.0.0.1:{port}/". */
    public String baseUrl() {
        return baseUrl;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        if (current == this) {
            current = null;
        }
    }

    /** Forgets every change: the seed data again, no sessions, codes, uploads or payments. */
    public synchronized void reset() {
        api = new Api(Data.load(), baseUrl);
        files.clear();
        fileTypes.clear();
        queries.clear();
    }

    /** The server started last. */
    public static StubServer current() {
        return current;
    }

    /** The last SMS code sms/send issued for the phone and login has not used yet, or null. */
    public static String lastSmsCode(String phone) {
        StubServer s = running();
        synchronized (s) {
            return s.api.lastSmsCode(phone);
        }
    }

    /** The query (the part after "?") of the last request to this api path, or null. */
    public static String lastQuery(String apiPath) {
        StubServer s = running();
        synchronized (s) {
            return s.queries.get(apiPath);
        }
    }

    /** The seller ships a paid order: it waits for receipt, with this company's tracking number. */
    public static void shipOrder(int orderId, String logisticsCode, String logisticsNum) {
        StubServer s = running();
        synchronized (s) {
            s.api.ship(orderId, logisticsCode, logisticsNum);
        }
    }

    /** The seller settles a refund application: agreed pays it back, refused ends it. */
    public static void auditRefund(int refundId, boolean agree) {
        StubServer s = running();
        synchronized (s) {
            s.api.auditRefund(refundId, agree);
        }
    }

    /** The seller takes a product off the shelf. */
    public static void delist(int productId) {
        StubServer s = running();
        synchronized (s) {
            s.api.delist(productId);
        }
    }

    /** WeChat or Alipay reports a payment done, by trade number or WeChat prepayid. */
    public static boolean completePayment(String tradeNoOrPrepayId) {
        StubServer s = running();
        synchronized (s) {
            return s.api.completePayment(tradeNoOrPrepayId);
        }
    }

    /** The trade number of the last WeChat or Alipay payment started. */
    public static String lastPaymentNo() {
        StubServer s = running();
        synchronized (s) {
            return s.api.lastPaymentNo();
        }
    }

    private static StubServer running() {
        StubServer s = current;
        if (s == null) {
            throw new IllegalStateException("the server stand-in is not running");
        }
        return s;
    }

    /** Runs the server alone: java ... StubServer [port], 8010 if none is given. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8010;
        StubServer server = start(port);
        System.out.println("Server stand-in at " + server.baseUrl() + " (seed user 13800138000, password abc123)");
    }

    // ------------------------------------------------------------------ requests

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = new HashMap<>();
            form(ex.getRequestURI().getRawQuery(), params);
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] body = ex.getRequestBody().readAllBytes();
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                if (path.equals("/") && method.equals("POST")) {
                    upload(ex, Multipart.parse(body, contentType));
                } else {
                    send(ex, 404, "text/plain", bytes("not found"));
                }
                return;
            }
            if (body.length > 0) {
                form(new String(body, StandardCharsets.UTF_8), params);
            }
            if (path.startsWith("/api/v1/")) {
                synchronized (this) {
                    queries.put(path.substring("/api/v1/".length()), ex.getRequestURI().getRawQuery());
                }
                String token = ex.getRequestHeaders().getFirst("token");
                if (token == null) {
                    token = params.get("token");
                }
                answer(ex, path.substring("/api/v1/".length()), params, token);
            } else if (path.equals("/sns/oauth2/access_token")) {
                Map<String, Object> reply;
                synchronized (this) {
                    reply = api.wxAccessToken(params);
                }
                send(ex, 200, "application/json; charset=UTF-8", bytes(gson.toJson(reply)));
            } else if (path.startsWith("/img/")) {
                send(ex, 200, "image/png", Png.forPath(path));
            } else if (path.startsWith("/qiniu/")) {
                String key = path.substring("/qiniu/".length());
                byte[] file;
                String type;
                synchronized (this) {
                    file = files.get(key);
                    type = fileTypes.get(key);
                }
                if (file == null) {
                    send(ex, 404, "text/plain", bytes("no such file"));
                } else {
                    send(ex, 200, type, file);
                }
            } else if (path.startsWith("/download/")) {
                Data.Version version;
                synchronized (this) {
                    version = api.versionWithApk(path.substring(1));
                }
                if (version == null) {
                    send(ex, 404, "text/plain", bytes("no such file"));
                } else {
                    // a download manager asks for a byte range (bytes=from-[to]) first, to learn the length
                    byte[] apk = apk(version);
                    String range = ex.getRequestHeaders().getFirst("Range");
                    if (range != null && range.matches("bytes=\\d+-\\d*")) {
                        String[] ends = range.substring("bytes=".length()).split("-", 2);
                        int from = Integer.parseInt(ends[0]);
                        int to = ends[1].isEmpty() ? apk.length - 1 : Math.min(Integer.parseInt(ends[1]), apk.length - 1);
                        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + apk.length);
                        send(ex, 206, "application/vnd.android.package-archive", java.util.Arrays.copyOfRange(apk, from, to + 1));
                    } else {
                        send(ex, 200, "application/vnd.android.package-archive", apk);
                    }
                }
            } else if (path.startsWith("/page/")) {
                Data.Banner banner;
                synchronized (this) {
                    banner = api.bannerWithPage(path.substring(1));
                }
                if (banner == null) {
                    send(ex, 404, "text/plain", bytes("no such page"));
                } else {
                    send(ex, 200, "text/html; charset=UTF-8", bytes("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                            + banner.title + "</title></head><body><h3>" + banner.title + "</h3><img src=\""
                            + api.url(banner.picUrl) + "\" style=\"width:100%\"></body></html>"));
                }
            } else if (AGREEMENTS.containsKey(path)) {
                String title = AGREEMENTS.get(path);
                send(ex, 200, "text/html; charset=UTF-8", bytes("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                        + title + "</title></head><body><h3>" + title + "</h3><p>" + title + "的条款以本页为准。</p></body></html>"));
            } else {
                send(ex, 404, "text/plain", bytes("not found"));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", bytes("server error"));
        } finally {
            ex.close();
        }
    }

    private void answer(HttpExchange ex, String apiPath, Map<String, String> params, String token) throws IOException {
        Map<String, Object> reply = new java.util.LinkedHashMap<>();
        try {
            Object data;
            synchronized (this) {
                data = api.call(apiPath, params, token);
            }
            reply.put("code", Api.SUCCESS);
            reply.put("msg", "成功");
            reply.put("data", data);
        } catch (Api.NotFound e) {
            send(ex, 404, "application/json; charset=UTF-8",
                    bytes("{\"code\":404,\"msg\":\"no such api: " + apiPath + "\",\"data\":null}"));
            return;
        } catch (Api.Fail e) {
            reply.put("code", e.code);
            reply.put("msg", e.getMessage());
            reply.put("data", null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply.put("code", Api.SERVER_ERROR);
            reply.put("msg", "服务器繁忙，请稍后再试");
            reply.put("data", null);
        }
        send(ex, 200, "application/json; charset=UTF-8", bytes(gson.toJson(reply)));
    }

    /** Qiniu's form upload: the file is kept under its key, and the reply carries key and hash. */
    private void upload(HttpExchange ex, Map<String, Multipart.Part> parts) throws IOException {
        Multipart.Part token = parts.get("token");
        Multipart.Part file = parts.get("file");
        ex.getResponseHeaders().set("X-Reqid", Long.toHexString(System.nanoTime()));
        boolean valid;
        synchronized (this) {
            valid = token != null && api.validUploadToken(token.text());
        }
        if (!valid) {
            send(ex, 401, "application/json", bytes("{\"error\":\"bad token\"}"));
            return;
        }
        if (file == null || file.content.length == 0) {
            send(ex, 400, "application/json", bytes("{\"error\":\"file is empty\"}"));
            return;
        }
        String hash = Api.etag(file.content);
        String key = parts.containsKey("key") ? parts.get("key").text() : hash;
        synchronized (this) {
            files.put(key, file.content);
            fileTypes.put(key, file.contentType != null ? file.contentType
                    : key.endsWith(".png") ? "image/png" : "image/jpeg");
        }
        send(ex, 200, "application/json", bytes(gson.toJson(Api.o("key", key, "hash", hash))));
    }

    private static byte[] apk(Data.Version version) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("version.txt"));
            zip.write(bytes(version.versionNum + "\n" + version.instructions + "\n"));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    private static void form(String encoded, Map<String, String> into) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
