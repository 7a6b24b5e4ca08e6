// Stand-in for the SDK maker's back end (GMC2 constants, auth, OTP, profiles, logs, attribution, own-ID web login,
// profile and community), which can't be had. A plain JDK server on 127.0.0.1 with its state in memory.
// Each front port answers plain HTTP and, when a connection opens with a TLS handshake, HTTPS with a key pair made
// here (BackendTls), since the SDK asks for the GMC2 "security" constants over https at the same host and port:
// a front port hands each connection to an internal HTTP or HTTPS server on 127.0.0.1 by its first byte.
// Endpoints are a map of path -> Handler (route); later endpoints register the same way.
package net.zalvovan.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

public final class Backend {
    public static final int DEFAULT_PORT = 18080;
    public static final String GMC2_PATH = "/v2/commonCs/getKey";
    /** Constants keys the SDK requires for serviceCode=netmarbles (SessionImpl.NETMARBLES_URLS). */
    static final String[] NETMARBLES_URLS = {"achievementViewUrl", "attributionUrl", "achievementUrl",
        "applicationSignUrl", "authUrl", "consultUrl", "couponUrl", "gameInfoUrl", "imageUploadServerUrl", "loginUrl",
        "logUrl", "marblePopUrl", "noticeUrl", "pushUrl", "reviewInfoUrl", "reviewUrl", "taskStatementUrl",
        "webviewUrl", "freeChargeUrl", "cafeUrl", "latencyUrl", "columbusPushUrl"};
    /** Optional URL keys other parts of the SDK read. */
    static final String[] OTHER_URLS = {"profileUrl", "communityUrl", "naverProfileUrl", "termsOfServiceURL",
        "privacyPolicyURL"};

    public interface Handler {
        Reply handle(Call call) throws Exception;
    }

    private static final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private static final Map<String, String> settings = new ConcurrentHashMap<>();
    private static final List<Call> journal = Collections.synchronizedList(new ArrayList<>());
    private static final SecureRandom random = new SecureRandom();
    /** AES key, IV and salt of the "security" constants: made once per JVM, so a client's cached copy stays valid. */
    static final String SECURITY_KEY = randomHex(16), SECURITY_IV = randomHex(16), SECURITY_SALT = randomHex(16);
    private static final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "backend");
        t.setDaemon(true);
        return t;
    });
    private static volatile String country = "KR";
    private static volatile HttpServer server;
    private static volatile HttpsServer secureServer;
    private static ServerSocket[] fronts;
    private static Future<?>[] acceptors;

    static {
        route(GMC2_PATH, Backend::constants);
        route("/latency", call -> Reply.json(obj("serverIp", "127.0.0.1")));
        Tracking.register();
        AuthEndpoints.register();
        OwnIdEndpoints.register();
        ProfileEndpoints.register();
        PushEndpoints.register();
        TermsEndpoints.register();
        GoogleEndpoints.register();
        UiViewEndpoints.register();
    }

    private Backend() {
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Back-end stand-in on 127.0.0.1:" + port() + " (logs :" + port(1)
            + ", latency :" + port(2) + "); gmc2Url " + gmc2Url() + "; TLS trust store "
            + BackendTls.trustStorePath() + " (JKS, password " + new String(BackendTls.PASSWORD) + ")");
        Thread.currentThread().join();
    }

    /**
     * Listens on 127.0.0.1: port (auth, GMC2, own-ID, attribution), port+1 (logs) and port+2 (latency probe), each
     * for HTTP and HTTPS; port+2 also answers UDP pings (ProfileEndpoints). The SDK treats every URL whose host:port
     * occurs in logUrl as a log request and swallows every response from latencyUrl's host:port, so those two get
     * ports of their own. Port 0 picks free ports.
     * It also makes this JVM trust the server's certificate (BackendTls.trustInJvm), so start it before any TLS use.
     */
    public static synchronized void start(int port) throws IOException {
        if (server != null) {
            return;
        }
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        secureServer = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        fronts = new ServerSocket[3];
        acceptors = new Future<?>[3];
        try {
            secureServer.setHttpsConfigurator(new HttpsConfigurator(BackendTls.serverContext()));
            BackendTls.trustInJvm();
            for (HttpServer internal : new HttpServer[] {server, secureServer}) {
                internal.createContext("/", Backend::dispatch);
                internal.setExecutor(pool);
                internal.start();
            }
            for (int i = 0; i < fronts.length; i++) {
                ServerSocket socket = new ServerSocket();
                fronts[i] = socket;
                socket.setReuseAddress(true);
                socket.bind(new InetSocketAddress(loopback, port == 0 ? 0 : port + i), 50);
                acceptors[i] = pool.submit(() -> accept(socket));
            }
            ProfileEndpoints.startPing(loopback, fronts[2].getLocalPort());
        } catch (Exception e) {
            stop();
            throw e instanceof IOException ? (IOException) e : new IOException("The stand-in could not start", e);
        }
    }

    /** Stops listening. The state (players, accounts, logs) stays until reset(). */
    public static synchronized void stop() {
        ProfileEndpoints.stopPing();
        if (fronts != null) {
            for (int i = 0; i < fronts.length; i++) {
                close(fronts[i]);
                // The port is free again once the thread blocked in accept has left it.
                try {
                    if (acceptors[i] != null) {
                        acceptors[i].get(5, TimeUnit.SECONDS);
                    }
                } catch (Exception e) {
                    // it ended with an error, or is still stuck: start reports the port if so
                }
            }
            fronts = null;
        }
        for (HttpServer internal : new HttpServer[] {server, secureServer}) {
            if (internal != null) {
                internal.stop(0);
            }
        }
        server = null;
        secureServer = null;
    }

    /** Forgets every player, account, code, log and recorded call, and undoes setConstant and setCountry. */
    public static void reset() {
        journal.clear();
        settings.clear();
        country = "KR";
        AuthEndpoints.reset();
        OwnIdEndpoints.reset();
        Tracking.reset();
        ProfileEndpoints.reset();
        PushEndpoints.reset();
        TermsEndpoints.reset();
        GoogleEndpoints.reset();
        UiViewEndpoints.reset();
    }

    /** The main port (-1 when stopped); the log port is the next one and the latency port the one after. */
    public static int port() {
        return port(0);
    }

    private static synchronized int port(int front) {
        return fronts == null ? -1 : fronts[front].getLocalPort();
    }

    /** The value for nmconfiguration.xml's gmc2Url (or Configuration.setGMC2Url). */
    public static String gmc2Url() {
        return baseUrl() + GMC2_PATH;
    }

    public static String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** The value the constants reply gives for a key: a setConstant override, or this server's own URL for it. */
    public static String constant(String key) {
        String value = settings.get(key);
        if (value == null) {
            value = TermsEndpoints.constant(key);
        }
        if (value != null) {
            return value;
        }
        switch (key) {
            case "logUrl":
                return "http://127.0.0.1:" + port(1) + "/log";
            case "latencyUrl":
                return "http://127.0.0.1:" + port(2) + "/latency";
            case "localizedLevel":
                return "1";
            case "gatewayUrlAuth":
                return constant("authUrl");
            case "profile_api_url":
                return baseUrl() + ProfileEndpoints.PROFILE_API_PATH;
            case "logLatencyPingDomain":
                return "127.0.0.1";
            case "logLatencyPingPort":
                return String.valueOf(port(2));
            case "latencyUrlChance":
            case "latencyChance":
                return "0";
            case "freeChargeUrlChance":
                return "100";
            default:
                return baseUrl() + "/" + key.replaceAll("(Url|URL)$", "");
        }
    }

    /** Overrides a constants value (for example latencyChance); null removes the override. */
    public static void setConstant(String key, String value) {
        if (value == null) {
            settings.remove(key);
        } else {
            settings.put(key, value);
        }
    }

    /** The country the GMC2 reply reports as geoLocation (the real server locates the client's address). */
    public static void setCountry(String code) {
        country = code;
    }

    static String country() {
        return country;
    }

    /** Every request received since the last reset, oldest first (log bodies gunzipped). */
    public static List<Call> calls() {
        synchronized (journal) {
            return new ArrayList<>(journal);
        }
    }

    /** The JSON of every log batch accepted (the text after "body="), oldest first. */
    public static List<String> logs() {
        return Tracking.logs();
    }

    /** Adds an endpoint. A path ending in "*" matches every path that starts with what precedes the star. */
    public static void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    static String date(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
    }

    static String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        return hex(data);
    }

    static String randomCode(int length) {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < length; i++) {
            code.append(letters.charAt(random.nextInt(letters.length())));
        }
        return code.toString();
    }

    static String hex(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            text.append(String.format("%02x", b & 0xff));
        }
        return text.toString();
    }

    static byte[] unhex(String text) {
        byte[] data = new byte[text.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    /** An ordered JSON object from alternating keys and values. */
    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** The auth server's reply shape: resultCode (200 = ok), resultMessage, resultData. */
    static Reply result(int code, String message, Object data) {
        Map<String, Object> reply = obj("resultCode", code, "resultMessage", message);
        if (data != null) {
            reply.put("resultData", data);
        }
        return Reply.json(reply);
    }

    /** The profile, push and own-ID servers' reply shape: errorCode (0 = ok), errorMessage, resultData. */
    static Reply reply(int errorCode, String message, Object data) {
        Map<String, Object> reply = obj("errorCode", errorCode, "errorMessage", message);
        if (data != null) {
            reply.put("resultData", data);
        }
        return Reply.json(reply);
    }

    /** A small HTML page with its title as heading. */
    static Reply page(String title, String body) {
        return Reply.text("text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
            + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>");
    }

    /** A PNG of the given size in one colour. */
    static Reply png(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(rgb));
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return Reply.bytes("image/png", png.toByteArray());
    }

    static String json(Object value) {
        StringBuilder text = new StringBuilder();
        writeJson(text, value);
        return text.toString();
    }

    private static void writeJson(StringBuilder text, Object value) {
        if (value == null || value instanceof Number || value instanceof Boolean) {
            text.append(value);
        } else if (value instanceof Map) {
            String separator = "{";
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                text.append(separator);
                writeJson(text, String.valueOf(entry.getKey()));
                text.append(':');
                writeJson(text, entry.getValue());
                separator = ",";
            }
            text.append(separator.equals("{") ? "{}" : "}");
        } else if (value instanceof Collection) {
            String separator = "[";
            for (Object item : (Collection<?>) value) {
                text.append(separator);
                writeJson(text, item);
                separator = ",";
            }
            text.append(separator.equals("[") ? "[]" : "]");
        } else {
            text.append('"');
            for (char c : value.toString().toCharArray()) {
                if (c == '"' || c == '\\') {
                    text.append('\\').append(c);
                } else if (c < 0x20) {
                    text.append(String.format("\\u%04x", (int) c));
                } else {
                    text.append(c);
                }
            }
            text.append('"');
        }
    }

    static String text(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    static Map<?, ?> map(Object value) {
        return value instanceof Map ? (Map<?, ?>) value : null;
    }

    /** Reads JSON text into maps, lists, strings, Long/Double numbers, booleans and null; null when it is not JSON. */
    static Object parse(String text) {
        try {
            int[] at = {0};
            Object value = value(text, at);
            return skip(text, at) == text.length() ? value : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static int skip(String text, int[] at) {
        while (at[0] < text.length() && Character.isWhitespace(text.charAt(at[0]))) {
            at[0]++;
        }
        return at[0];
    }

    private static Object value(String text, int[] at) {
        char c = text.charAt(skip(text, at));
        if (c == '{') {
            Map<String, Object> map = new LinkedHashMap<>();
            at[0]++;
            while (text.charAt(skip(text, at)) != '}') {
                String key = (String) value(text, at);
                expect(text, at, ':');
                map.put(key, value(text, at));
                if (text.charAt(skip(text, at)) == ',') {
                    at[0]++;
                }
            }
            at[0]++;
            return map;
        }
        if (c == '[') {
            List<Object> list = new ArrayList<>();
            at[0]++;
            while (text.charAt(skip(text, at)) != ']') {
                list.add(value(text, at));
                if (text.charAt(skip(text, at)) == ',') {
                    at[0]++;
                }
            }
            at[0]++;
            return list;
        }
        if (c == '"') {
            StringBuilder string = new StringBuilder();
            for (at[0]++; text.charAt(at[0]) != '"'; at[0]++) {
                char d = text.charAt(at[0]);
                if (d == '\\') {
                    d = text.charAt(++at[0]);
                    if (d == 'u') {
                        d = (char) Integer.parseInt(text.substring(at[0] + 1, at[0] + 5), 16);
                        at[0] += 4;
                    } else {
                        d = "\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(d));
                    }
                }
                string.append(d);
            }
            at[0]++;
            return string.toString();
        }
        Matcher literal = Pattern.compile("-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?|true|false|null").matcher(text);
        if (!literal.find(at[0]) || literal.start() != at[0]) {
            throw new IllegalArgumentException("Not JSON at " + at[0]);
        }
        at[0] = literal.end();
        String token = literal.group();
        if (token.equals("null")) {
            return null;
        }
        if (token.equals("true") || token.equals("false")) {
            return Boolean.valueOf(token);
        }
        return token.matches("-?\\d+") ? (Object) Long.parseLong(token) : (Object) Double.parseDouble(token);
    }

    private static void expect(String text, int[] at, char c) {
        if (text.charAt(skip(text, at)) != c) {
            throw new IllegalArgumentException("Expected " + c + " at " + at[0]);
        }
        at[0]++;
    }

    /** Reads a flat JSON object of strings, such as the NMChannelUserID header ({"1":"id",...}). */
    static Map<String, String> flatJson(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text != null) {
            java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(text);
            while (m.find()) {
                map.put(m.group(1), m.group(2).replaceAll("\\\\(.)", "$1"));
            }
        }
        return map;
    }

    /**
     * GMC2: GET ?serviceCode=netmarbles|security&localeCode&version&zone&gameCode&checksum&timeZoneID. Answers
     * resCode 0 with the key/value list ("result" written last and without a space, as the SDK caches the text after
     * it), resCode 2 when the checksum shows the client holds this very list, resCode 1 for an unknown service.
     */
    private static Reply constants(Call call) throws Exception {
        List<Object> result = new ArrayList<>();
        if (call.param("serviceCode").equals("netmarbles")) {
            for (String[] keys : new String[][] {NETMARBLES_URLS, OTHER_URLS, ProfileEndpoints.CONSTANTS, TermsEndpoints.CONSTANTS,
                GoogleEndpoints.CONSTANTS,
                {"localizedLevel", "latencyUrlChance", "latencyChance", "freeChargeUrlChance"}}) {
                for (String key : keys) {
                    result.add(obj("key", key, "value", constant(key)));
                }
            }
        } else if (call.param("serviceCode").equals("security")) {
            result.add(obj("key", "key", "value", SECURITY_KEY));
            result.add(obj("key", "iv", "value", SECURITY_IV));
            result.add(obj("key", "salt", "value", SECURITY_SALT));
        }
        Map<String, Object> reply = obj("geoLocation", country, "clientIp", call.remoteAddress);
        if (result.isEmpty()) {
            reply.put("resCode", 1);
            return Reply.json(reply);
        }
        String list = json(result);
        byte[] digest = MessageDigest.getInstance("SHA-256")
            .digest((list + "CheckSumGenerate").getBytes(StandardCharsets.UTF_8));
        boolean unchanged = hex(digest).equalsIgnoreCase(call.param("checksum"));
        reply.put("resCode", unchanged ? 2 : 0);
        if (!unchanged) {
            reply.put("result", result);
        }
        return Reply.json(reply);
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Call call = new Call(exchange);
            journal.add(call);
            Handler handler = routes.get(call.path);
            for (Map.Entry<String, Handler> entry : routes.entrySet()) {
                String key = entry.getKey();
                if (handler == null && key.endsWith("*") && call.path.startsWith(key.substring(0, key.length() - 1))) {
                    handler = entry.getValue();
                }
            }
            reply = handler == null ? result(404, "No endpoint " + call.method + " " + call.path, null).status(404)
                : handler.handle(call);
        } catch (Exception e) {
            reply = result(500, String.valueOf(e), null).status(500);
        }
        for (Map.Entry<String, List<String>> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().put(header.getKey(), header.getValue());
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        exchange.getResponseBody().write(reply.body);
        exchange.close();
    }

    /** One front port: passes each connection on to the TLS server when it opens with a handshake (0x16), else to HTTP. */
    private static void accept(ServerSocket front) {
        while (!front.isClosed()) {
            try {
                Socket socket = front.accept();
                pool.execute(() -> bridge(socket));
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private static void bridge(Socket socket) {
        try {
            int first = socket.getInputStream().read();
            HttpServer target = first == 0x16 ? secureServer : server;
            if (first < 0 || target == null) {
                close(socket);
                return;
            }
            Socket back = new Socket(target.getAddress().getAddress(), target.getAddress().getPort());
            back.getOutputStream().write(first);
            pool.execute(() -> pipe(back, socket));
            pipe(socket, back);
        } catch (IOException e) {
            close(socket);
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException e) {
            // the other side closed
        } finally {
            close(from);
            close(to);
        }
    }

    private static void close(java.io.Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    /** A request as a handler sees it: query and form parameters, headers, cookies and the (gunzipped) body. */
    public static final class Call {
        public final String method;
        public final String path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, String> headers = new LinkedHashMap<>();
        public final String body;
        /** The body's bytes as received (gunzipped), for uploads. */
        public final byte[] raw;
        public final String remoteAddress;

        Call(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getRawPath();
            remoteAddress = exchange.getRemoteAddress().getAddress().getHostAddress();
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                headers.put(header.getKey().toLowerCase(), String.join(",", header.getValue()));
            }
            InputStream in = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(header("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            raw = in.readAllBytes();
            body = new String(raw, StandardCharsets.UTF_8);
            parse(exchange.getRequestURI().getRawQuery());
            if (header("Content-Type").startsWith("application/x-www-form-urlencoded")) {
                parse(body);
            }
        }

        private void parse(String text) {
            if (text == null || text.isEmpty()) {
                return;
            }
            for (String pair : text.split("&")) {
                int equals = pair.indexOf('=');
                String key = equals < 0 ? pair : pair.substring(0, equals);
                params.put(decode(key), equals < 0 ? "" : decode(pair.substring(equals + 1)));
            }
        }

        private static String decode(String text) {
            try {
                return URLDecoder.decode(text, "UTF-8");
            } catch (IllegalArgumentException | IOException e) {
                return text; // the SDK appends GET values without encoding them
            }
        }

        /** A parameter, or "" when absent; the SDK sends a null value as the text "null", read as absent too. */
        public String param(String name) {
            String value = params.get(name);
            return value == null || value.equals("null") ? "" : value;
        }

        public String header(String name) {
            String value = headers.get(name.toLowerCase());
            return value == null ? "" : value;
        }

        public String cookie(String name) {
            for (String part : header("Cookie").split(";")) {
                int equals = part.indexOf('=');
                if (equals > 0 && part.substring(0, equals).trim().equals(name)) {
                    return part.substring(equals + 1).trim();
                }
            }
            return "";
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params;
        }
    }

    public static final class Reply {
        int status = 200;
        final String type;
        final byte[] body;
        final Map<String, List<String>> headers = new LinkedHashMap<>();

        Reply(String type, String body) {
            this(type, body.getBytes(StandardCharsets.UTF_8));
        }

        Reply(String type, byte[] body) {
            this.type = type;
            this.body = body;
        }

        public static Reply json(Object value) {
            return new Reply("application/json; charset=utf-8", Backend.json(value));
        }

        public static Reply text(String type, String text) {
            return new Reply(type, text);
        }

        public static Reply bytes(String type, byte[] body) {
            return new Reply(type, body);
        }

        public Reply status(int code) {
            status = code;
            return this;
        }

        public Reply header(String name, String value) {
            headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            return this;
        }
    }
}
