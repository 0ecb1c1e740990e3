/*
 * Stand-in for the app's backend (not the real service): a small HTTP server on 127.0.0.1 for the tests and
 * the start command. Its data is stubs/server/seed.json; every answer is computed from that data.
 */
package com.norravia.thd.stub;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Executors;

public class StubServer {

    /** Gets a request and returns the envelope's data (a JsonElement or any object Gson writes), or a Raw. */
    public interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** Thrown by a handler: answered as {"code":code,"msg":msg}. */
    public static class Fail extends RuntimeException {
        final int code;

        public Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** Bytes answered as they are (files, PDFs, PNGs). */
    public static class Raw {
        final String type;
        final byte[] bytes;

        public Raw(String type, byte[] bytes) {
            this.type = type;
            this.bytes = bytes;
        }
    }

    public static class Req {
        public String method, path, suffix = "", type;
        public final Map<String, String> query = new HashMap<>(), form = new HashMap<>();
        public Headers headers;
        public JsonElement body;
        public byte[] bytes;

        /** Query or form parameter, "" when absent. */
        public String p(String name) {
            String v = query.containsKey(name) ? query.get(name) : form.get(name);
            return v == null ? "" : v;
        }

        public int i(String name, int def) {
            try {
                return Integer.parseInt(p(name).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        public String header(String name) {
            return headers.getFirst(name);
        }
    }

    /** Paths (prefixes) answered without a live token: the login, the update and the recipient's calls. */
    static final String[] NO_LOGIN = {"app/login", "app/getAppUpdate", "app/driver/", "app/RD/", "app/phoneVerification/",
            "app/printOrderSuccess", "app/tempReportDownloadPdf", "app/orderReportDownloadPdf", "app/printTempEchartsImg"};
    static final Gson GSON = new Gson();
    static final Map<String, Handler> routes = new HashMap<>();
    static final Map<String, Integer> tokens = new HashMap<>();
    static JsonObject state;
    static long loaded;
    static HttpServer server;

    /** Each area's endpoints. */
    static void registerAll() {
        CoreApi.register();
        LockApi.register();
        OrderApi.register();
        VehicleApi.register();
        PrintApi.register();
        DeviceApi.register();
    }

    /** A path ending in "/" takes any suffix (Req.suffix), e.g. "app/getAppPrintCommonInfoUserByInfoId/". */
    public static void route(String path, Handler h) {
        routes.put(path, h);
    }

    /**
     * Starts once per JVM; calling it again keeps the state. A copy of this class in another Robolectric
     * sandbox takes the running server over, so the copy that called start() last serves with its own state.
     */
    public static synchronized void start() {
        if (routes.isEmpty()) {
            registerAll();
            reset();
        }
        Properties sys = System.getProperties();
        synchronized (sys) {
            sys.put("stub.handler", (HttpHandler) StubServer::handle);
            if (sys.get("stub.server") == null) {
                try {
                    HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stub.port", 18080)), 0);
                    s.createContext("/", ex -> ((HttpHandler) System.getProperties().get("stub.handler")).handle(ex));
                    s.setExecutor(Executors.newCachedThreadPool(r -> {
                        Thread t = new Thread(r, "stub-server");
                        t.setDaemon(true);
                        return t;
                    }));
                    Thread t = new Thread(s::start);
                    t.setDaemon(true);
                    t.start();
                    t.join();
                    sys.put("stub.server", s);
                } catch (IOException | InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            server = (HttpServer) sys.get("stub.server");
        }
    }

    /** A fresh state from the seed; all tokens end. */
    public static synchronized void reset() {
        try (Reader in = new InputStreamReader(new FileInputStream(System.getProperty("stub.seed", "stubs/server/seed.json")), StandardCharsets.UTF_8)) {
            loaded = Data.now();
            tokens.clear();
            state = Data.load(JsonParser.parseReader(in).getAsJsonObject());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            System.getProperties().remove("stub.server");
            server = null;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stub server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
        Thread.currentThread().join();
    }

    public static JsonObject state() {
        return state;
    }

    public static synchronized void expireTokens() {
        tokens.clear();
    }

    static String issueToken(int userId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, userId);
        return token;
    }

    static void dropTokens(int userId) {
        tokens.values().removeIf(id -> id == userId);
    }

    /** The user id of the request's live token, or null. */
    static Integer userId(Req r) {
        String token = r.header("ventour-token");
        return token == null ? null : tokens.get(token);
    }

    static void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json;charset=UTF-8";
        byte[] out;
        try {
            Req r = new Req();
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            r.headers = ex.getRequestHeaders();
            r.bytes = ex.getRequestBody().readAllBytes();
            r.type = r.headers.getFirst("Content-Type") == null ? "" : r.headers.getFirst("Content-Type");
            params(ex.getRequestURI().getRawQuery(), r.query);
            if (r.type.startsWith("application/x-www-form-urlencoded")) {
                params(new String(r.bytes, StandardCharsets.UTF_8), r.form);
            } else if (r.type.contains("json") && r.bytes.length > 0) {
                r.body = JsonParser.parseString(new String(r.bytes, StandardCharsets.UTF_8));
            }
            Object data;
            synchronized (StubServer.class) {
                data = dispatch(r);
            }
            if (data instanceof Raw) {
                type = ((Raw) data).type;
                out = ((Raw) data).bytes;
            } else {
                out = envelope(200, "操作成功", data);
            }
        } catch (Fail f) {
            status = f.code == 404 ? 404 : 200;
            out = envelope(f.code, f.getMessage(), null);
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = envelope(500, String.valueOf(e), null);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    static Object dispatch(Req r) throws Exception {
        Handler h = routes.get(r.path);
        for (Map.Entry<String, Handler> e : routes.entrySet()) {
            if (h == null && e.getKey().endsWith("/") && r.path.startsWith(e.getKey())) {
                h = e.getValue();
                r.suffix = r.path.substring(e.getKey().length());
            }
        }
        if (h == null) {
            throw new Fail(404, "接口不存在");
        }
        boolean open = false;
        for (String p : NO_LOGIN) {
            open |= r.path.startsWith(p);
        }
        if (!open && userId(r) == null) {
            throw new Fail(1002, "用户token已超时");
        }
        return h.handle(r);
    }

    static byte[] envelope(int code, String msg, Object data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        if (data != null) {
            o.add("data", data instanceof JsonElement ? (JsonElement) data : GSON.toJsonTree(data));
        }
        return GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
    }

    static void params(String s, Map<String, String> into) throws IOException {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            into.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
    }
}
