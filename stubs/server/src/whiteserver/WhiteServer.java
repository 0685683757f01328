package whiteserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's servers (the *.example hosts), LeanCloud, the Qiniu upload host and the
 * share platforms, all on one port. It routes by path alone, since the app's white.server setting
 * keeps each URL's path and query. State lives in memory and starts from the seed file.
 *
 * Usage: java -cp classes whiteserver.WhiteServer port seed.json
 */
public final class WhiteServer {

    private final HttpServer http;
    private final ExecutorService pool;
    private final AppApi app;
    private final ServiceApi services;

    private WhiteServer(HttpServer http, Map<String, Object> seed) {
        this.http = http;
        this.app = new AppApi(seed);
        this.services = new ServiceApi(seed, app);
        this.pool = Executors.newCachedThreadPool();
        http.createContext("/", this::handle);
        http.setExecutor(pool);
    }

    /** Starts a server on the port (0 picks a free one) with the state of the seed file. */
    public static WhiteServer start(int port, Path seed) throws IOException {
        Map<String, Object> data = Json.parseObject(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8));
        WhiteServer server = new WhiteServer(HttpServer.create(new InetSocketAddress(port), 0), data);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: whiteserver.WhiteServer <port> <seed.json>");
            System.exit(2);
        }
        WhiteServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Stand-in server for the photo cards app listening on http://127.0.0.1:" + server.port());
    }

    private void handle(HttpExchange ex) throws IOException {
        Answer answer;
        Req req = null;
        try {
            req = Req.read(ex);
            // One request at a time: the state is plain collections.
            synchronized (this) {
                answer = route(req);
            }
        } catch (Fail f) {
            answer = fail(f.code, f.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            answer = fail(500, String.valueOf(e));
        }
        answer.send(ex, req == null ? "" : req.base);
    }

    private Answer route(Req r) {
        if (r.path.equals("/") && r.method.equals("POST")) return app.qiniuUpload(r);
        if (r.path.startsWith("/files/")) return app.file(r.path.substring("/files/".length()));
        if (r.path.startsWith("/1.1/") || r.path.startsWith("/sns/") || r.path.startsWith("/umeng/")
                || r.path.startsWith("/weibo/")) {
            return services.route(r);
        }
        return app.route(r);
    }

    // ---- plumbing shared by the two APIs ----

    /** A refusal: answered as {"code": code, "message": message}. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static Answer ok(Object data) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("code", 1);
        body.put("message", "ok");
        body.put("data", data);
        return Answer.json(200, body);
    }

    static Answer fail(int code, String message) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("code", code);
        body.put("message", message);
        body.put("data", null);
        return Answer.json(code == 404 ? 404 : 200, body);
    }

    /** A request: path, merged query and form fields, a JSON body or multipart parts. */
    static final class Req {
        String method;
        String path;
        /** "http://host:port" as the client reached this server; used to make file URLs absolute. */
        String base;
        final Map<String, String> params = new HashMap<>();
        final Map<String, Part> parts = new HashMap<>();
        Object json;

        String param(String key) {
            String v = params.get(key);
            return v == null || v.isEmpty() ? null : v;
        }

        /** The field, or a 1001 refusal when it is missing or empty. */
        String need(String key) {
            String v = param(key);
            if (v == null) throw new Fail(1001, "missing " + key);
            return v;
        }

        int number(String key, int fallback) {
            try {
                return param(key) == null ? fallback : Integer.parseInt(param(key));
            } catch (NumberFormatException e) {
                throw new Fail(1001, "bad " + key);
            }
        }

        static Req read(HttpExchange ex) throws IOException {
            Req r = new Req();
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            r.base = "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
            decodeForm(ex.getRequestURI().getRawQuery(), r.params);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("application/x-www-form-urlencoded")) {
                decodeForm(new String(body, StandardCharsets.UTF_8), r.params);
            } else if (type.startsWith("application/json") && body.length > 0) {
                r.json = Json.parse(new String(body, StandardCharsets.UTF_8));
            } else if (type.startsWith("multipart/form-data")) {
                readMultipart(type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), body, r);
            }
            return r;
        }

        private static void decodeForm(String raw, Map<String, String> into) {
            if (raw == null || raw.isEmpty()) return;
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }

        /** Splits a multipart body; text parts go to params, parts with a filename to parts. */
        private static void readMultipart(String boundary, byte[] body, Req r) {
            // ISO-8859-1 maps bytes to chars one to one, so binary parts survive the split.
            String all = new String(body, StandardCharsets.ISO_8859_1);
            for (String chunk : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
                int headEnd = chunk.indexOf("\r\n\r\n");
                if (headEnd < 0) continue;
                String head = chunk.substring(0, headEnd);
                String content = chunk.substring(headEnd + 4);
                if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
                String name = headerParam(head, "name");
                if (name == null) continue;
                String filename = headerParam(head, "filename");
                byte[] data = content.getBytes(StandardCharsets.ISO_8859_1);
                if (filename == null) {
                    r.params.put(name, new String(data, StandardCharsets.UTF_8));
                } else {
                    Part p = new Part();
                    p.filename = filename;
                    p.data = data;
                    for (String line : head.split("\r\n")) {
                        if (line.toLowerCase().startsWith("content-type:")) p.type = line.substring(13).trim();
                    }
                    r.parts.put(name, p);
                }
            }
        }

        private static String headerParam(String head, String key) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
            return m.find() ? m.group(1) : null;
        }
    }

    /** An uploaded multipart file. */
    static final class Part {
        String filename;
        String type;
        byte[] data;
    }

    /** A response: JSON (file paths made absolute when sent) or raw bytes. */
    static final class Answer {
        int status = 200;
        String type = "application/json";
        byte[] bytes;
        Object json;
        final Map<String, String> headers = new HashMap<>();

        static Answer json(int status, Object json) {
            Answer a = new Answer();
            a.status = status;
            a.json = json;
            return a;
        }

        static Answer bytes(String type, byte[] bytes) {
            Answer a = new Answer();
            a.type = type;
            a.bytes = bytes;
            return a;
        }

        void send(HttpExchange ex, String base) throws IOException {
            byte[] out = bytes != null ? bytes : Json.write(absolute(json, base)).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", type);
            headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
            ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
    }

    /**
     * Files this server holds are kept as "/files/..." paths; every such string value goes out
     * as an absolute URL of this server, as the client reached it.
     */
    @SuppressWarnings("unchecked")
    static Object absolute(Object v, String base) {
        if (v instanceof String && ((String) v).startsWith("/files/")) return base + v;
        if (v instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            ((Map<String, Object>) v).forEach((k, x) -> copy.put(k, absolute(x, base)));
            return copy;
        }
        if (v instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object x : (List<Object>) v) copy.add(absolute(x, base));
            return copy;
        }
        return v;
    }
}
