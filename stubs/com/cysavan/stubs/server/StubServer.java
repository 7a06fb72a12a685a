/*
 * Stand-in for the servers that the app's code names under "*.example" hosts and that can't be had:
 * the sticker shop (lists, versions, my stickers, buy), the token server, the sticker/effect/filter
 * image CDNs and the filter-store list. One local HTTP server answers for all of them: each URL's
 * "scheme://host" is replaced by getBaseUrl() and the path stays. Plain JDK (com.sun.net.httpserver),
 * no Android; runs in the app's process or alone through main().
 *
 * Catalogue data: free-stickers.json, store-stickers.json, effects.json and filter-store.json beside
 * this class (on the class path). Purchases: "token TAB stickerID" lines in purchases.tsv in the data
 * directory given at start. Images: small solid-shape PNGs made on the fly, whatever the extension.
 */
package com.cysavan.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class StubServer implements HttpHandler {

    private static final int FILL = 0, DISC = 1, FRAME = 2;
    private static final int[] PALETTE = {0xE53935, 0xFB8C00, 0xFDD835, 0x43A047, 0x00ACC1, 0x1E88E5,
            0x5E35B1, 0xD81B60, 0x6D4C41, 0x00897B, 0x7CB342, 0x3949AB};

    private final HttpServer server;
    private final ExecutorService executor;
    private final File purchaseFile;
    private final Map<String, Object> freeList, storeList, effects, filterStore;
    /** Sticker id to its catalogue entry (free and store lists). */
    private final Map<String, Map<String, Object>> stickers = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> storeStickers = new LinkedHashMap<>();
    private final List<String> filterKeys = new ArrayList<>();
    /** Token to the sticker ids bought with it, oldest first. */
    private final Map<String, List<String>> purchases = new HashMap<>();

    /** Binds 127.0.0.1:port (0 = any free port); purchases are kept in dataDir/purchases.tsv. */
    @SuppressWarnings("unchecked")
    public StubServer(int port, File dataDir) throws IOException {
        freeList = (Map<String, Object>) Json.parse(readResource("free-stickers.json"));
        storeList = (Map<String, Object>) Json.parse(readResource("store-stickers.json"));
        effects = (Map<String, Object>) Json.parse(readResource("effects.json"));
        filterStore = (Map<String, Object>) Json.parse(readResource("filter-store.json"));
        for (Object o : (List<Object>) freeList.get("stickers")) {
            Map<String, Object> item = (Map<String, Object>) o;
            stickers.put((String) item.get("id"), item);
        }
        for (String key : new String[]{"popular", "latest", "premium"}) {
            for (Object o : (List<Object>) storeList.get(key)) {
                Map<String, Object> item = (Map<String, Object>) o;
                stickers.put((String) item.get("id"), item);
                storeStickers.put((String) item.get("id"), item);
            }
        }
        for (String key : new String[]{"premium", "best"}) {
            for (Object o : (List<Object>) filterStore.get(key)) {
                filterKeys.add(fileKey((Map<String, Object>) o));
            }
        }

        dataDir.mkdirs();
        purchaseFile = new File(dataDir, "purchases.tsv");
        if (purchaseFile.exists()) {
            for (String line : Files.readAllLines(purchaseFile.toPath(), StandardCharsets.UTF_8)) {
                String[] parts = line.split("\t");
                if (parts.length == 2) {
                    bought(parts[0]).add(parts[1]);
                }
            }
        }

        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this);
        executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
    }

    public StubServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT": stands in for every "scheme://host" of the code's URLs. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** Usage: StubServer [port (0 = any free port)] [data directory (default target/stub-server)] */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File dataDir = new File(args.length > 1 ? args[1] : "target/stub-server");
        StubServer stub = new StubServer(port, dataDir).start();
        System.out.println("Stub server at " + stub.getBaseUrl() + " (data in " + dataDir.getAbsolutePath() + ")");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String[] p = path.substring(1).split("/", -1);
        int code = 404;
        try {
            if (path.equals("/shop/my-token")) {
                code = "POST".equals(method) ? sendJson(exchange, token(readForm(exchange))) : 405;
            } else if (p.length == 4 && p[0].equals("shop") && !p[3].isEmpty()) {
                String route = p[1] + "/" + p[2];
                if (route.equals("my-stickers/buy")) {
                    code = "POST".equals(method) ? sendJson(exchange, buy(p[3], readForm(exchange).get("stickerID"))) : 405;
                } else if (!"GET".equals(method)) {
                    code = 405;
                } else if (route.equals("stickers/version") && isToken(p[3])) {
                    code = sendJson(exchange, version(p[3]));
                } else if (route.equals("free-stickers/list")) {
                    code = sendJson(exchange, withServer(freeList));
                } else if (route.equals("store-stickers/list")) {
                    code = sendJson(exchange, withServer(storeList));
                } else if (route.equals("my-stickers/list") && isToken(p[3])) {
                    code = sendJson(exchange, myStickers(p[3]));
                } else if (route.equals("store-filters/list")) {
                    code = sendJson(exchange, filterStore);
                }
            } else if (p.length == 3 && "GET".equals(method)) {
                byte[] image = image(p[0], p[2]);
                if (image != null) {
                    exchange.getResponseHeaders().set("Content-Type", "image/png");
                    code = send(exchange, image);
                }
            }
            if (code != 200) {
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                send(exchange, code, "{\"success\":false}".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
        System.out.println("StubServer: " + method + " " + path + " -> " + code);
    }

    // ----------- SHOP

    private Map<String, Object> token(Map<String, String> form) throws IOException {
        Map<String, Object> res = new LinkedHashMap<>();
        String emails = form.get("emails");
        res.put("success", emails != null && !emails.isEmpty());
        if (emails != null && !emails.isEmpty()) {
            String device = form.containsKey("device_id") ? form.get("device_id") : "";
            res.put("token", sha256(emails + "\n" + device).substring(0, 32));
        }
        return res;
    }

    private synchronized Map<String, Object> version(String token) {
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("success", true);
        res.put("stickerStoreVer", storeList.get("version"));
        res.put("stickerFreeVer", freeList.get("version"));
        res.put("stickerMyVer", 1 + bought(token).size());
        return res;
    }

    /** The token's purchases, newest first, as free-list entries; version = 1 + their count. */
    private synchronized Map<String, Object> myStickers(String token) {
        List<Object> list = new ArrayList<>();
        for (String id : bought(token)) {
            Map<String, Object> item = stickers.get(id), mine = new LinkedHashMap<>();
            if (item == null) {
                continue;
            }
            for (String key : new String[]{"id", "ref", "length", "primary"}) {
                mine.put(key, item.get(key));
            }
            list.add(0, mine);
        }
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("version", 1 + bought(token).size());
        res.put("stickers", list);
        return res;
    }

    /** Records a store pack for the token once; a malformed token or a pack not in the store fails. */
    private synchronized Map<String, Object> buy(String token, String id) throws IOException {
        boolean ok = isToken(token) && id != null && storeStickers.containsKey(id);
        if (ok && !bought(token).contains(id)) {
            bought(token).add(id);
            Files.write(purchaseFile.toPath(), (token + "\t" + id + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        return Collections.<String, Object>singletonMap("success", ok);
    }

    private List<String> bought(String token) {
        List<String> list = purchases.get(token);
        if (list == null) {
            list = new ArrayList<>();
            purchases.put(token, list);
        }
        return list;
    }

    private static boolean isToken(String token) {
        return token.matches("[A-Za-z0-9_-]+");
    }

    /** A sticker list whose "server" (the legacy png/jpg base) points at this server. */
    private Map<String, Object> withServer(Map<String, Object> list) {
        Map<String, Object> res = new LinkedHashMap<>(list);
        res.put("server", getBaseUrl() + "/stickers/pngs/");
        return res;
    }

    /** FilterVo.getFileKey(): prefix by category, id lower-cased, spaces to "_", dots dropped. */
    private static String fileKey(Map<String, Object> filter) {
        long category = (Long) filter.get("category");
        String prefix = category == 0 ? "c_" : category == -1 ? "p_" : category == 2 ? "u_" : "";
        return prefix + ((String) filter.get("id")).toLowerCase().replace(" ", "_").replace(".", "");
    }

    // ----------- IMAGES

    /**
     * stickers/DIR/{id}-{n|ref|ref-p}.EXT, effects/DIR/[thumb_]{family}[_NN].EXT and
     * filters/DIR/{fileKey}{_square|_rect|_fill}.EXT for names in the catalogue; null otherwise.
     */
    private byte[] image(String kind, String name) {
        int dot = name.lastIndexOf('.');
        if (dot < 0 || !name.substring(dot).matches("\\.(webp|png|jpg)")) {
            return null;
        }
        String base = name.substring(0, dot);
        int color = PALETTE[(base.hashCode() & 0x7fffffff) % PALETTE.length];
        if (kind.equals("stickers")) {
            if (base.endsWith("-ref-p")) {
                return stickers.containsKey(base.substring(0, base.length() - 6)) ? png(320, 160, color, FILL) : null;
            } else if (base.endsWith("-ref")) {
                return stickers.containsKey(base.substring(0, base.length() - 4)) ? png(256, 128, color, FILL) : null;
            }
            int dash = base.lastIndexOf('-');
            Map<String, Object> item = dash > 0 ? stickers.get(base.substring(0, dash)) : null;
            return item != null && inRange(base.substring(dash + 1), (Long) item.get("length")) ? png(128, 128, color, DISC) : null;
        } else if (kind.equals("effects")) {
            boolean thumb = base.startsWith("thumb_");
            String family = thumb ? base.substring(6) : base;
            if (thumb && effects.containsKey(family)) {
                return png(96, 96, color, DISC);
            }
            int under = family.lastIndexOf('_');
            Object count = under > 0 ? effects.get(family.substring(0, under)) : null;
            if (count == null || !inRange(family.substring(under + 1), (Long) count)) {
                return null;
            }
            return thumb ? png(96, 96, color, DISC) : png(256, 256, color, family.startsWith("frame_") ? FRAME : DISC);
        } else if (kind.equals("filters")) {
            for (String ratio : new String[]{"_square", "_rect", "_fill"}) {
                if (base.endsWith(ratio) && filterKeys.contains(base.substring(0, base.length() - ratio.length()))) {
                    return ratio.equals("_square") ? png(128, 128, color, FILL) : png(256, 128, color, FILL);
                }
            }
        }
        return null;
    }

    private static boolean inRange(String index, long count) {
        return index.matches("\\d{1,4}") && Integer.parseInt(index) < count;
    }

    /** An RGBA PNG: a filled rectangle, a disc, or a frame (border with a clear middle). */
    static byte[] png(int w, int h, int rgb, int shape) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            DeflaterOutputStream deflater = new DeflaterOutputStream(raw);
            int border = Math.min(w, h) / 10;
            for (int y = 0; y < h; y++) {
                deflater.write(0);
                for (int x = 0; x < w; x++) {
                    double dx = (x + 0.5) / w - 0.5, dy = (y + 0.5) / h - 0.5;
                    boolean in = shape == FILL
                            || (shape == DISC && dx * dx + dy * dy <= 0.25)
                            || (shape == FRAME && (x < border || y < border || x >= w - border || y >= h - border));
                    deflater.write(in ? rgb >> 16 : 0);
                    deflater.write(in ? rgb >> 8 : 0);
                    deflater.write(in ? rgb : 0);
                    deflater.write(in ? 255 : 0);
                }
            }
            deflater.close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", new byte[]{(byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
                    (byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 6, 0, 0, 0});
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] head = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(head);
        crc.update(data);
        int n = data.length;
        long c = crc.getValue();
        out.write(new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
        out.write(head);
        out.write(data);
        out.write(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }

    // ----------- HTTP AND FILES

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) {
                form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static int sendJson(HttpExchange exchange, Object json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        return send(exchange, Json.write(json).getBytes(StandardCharsets.UTF_8));
    }

    private static int send(HttpExchange exchange, byte[] body) throws IOException {
        return send(exchange, 200, body);
    }

    private static int send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
        return code;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }

    private static String readResource(String name) throws IOException {
        InputStream in = StubServer.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("missing data file " + name);
        }
        return new String(readAll(in), StandardCharsets.UTF_8);
    }

    private static String sha256(String text) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /** The JSON that the data files and the answers need: objects, arrays, strings, numbers, booleans, null. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.skipSpace();
            if (json.i != text.length()) {
                throw json.error();
            }
            return value;
        }

        private Object value() {
            skipSpace();
            char c = i < s.length() ? s.charAt(i) : 0;
            if (c == '{' || c == '[') {
                boolean object = c == '{';
                Map<String, Object> map = new LinkedHashMap<>();
                List<Object> list = new ArrayList<>();
                i++;
                skipSpace();
                if (i < s.length() && s.charAt(i) == (object ? '}' : ']')) {
                    i++;
                } else {
                    do {
                        if (object) {
                            skipSpace();
                            String key = string();
                            skipSpace();
                            expect(':');
                            map.put(key, value());
                        } else {
                            list.add(value());
                        }
                        skipSpace();
                    } while (i < s.length() && s.charAt(i++) == ',');
                    if (s.charAt(i - 1) != (object ? '}' : ']')) {
                        throw error();
                    }
                }
                return object ? map : list;
            } else if (c == '"') {
                return string();
            } else if (s.startsWith("true", i) || s.startsWith("false", i) || s.startsWith("null", i)) {
                i += c == 'f' ? 5 : 4;
                return c == 'n' ? null : c == 't';
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String number = s.substring(start, i);
            try {
                return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
            } catch (NumberFormatException e) {
                throw error();
            }
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (i < s.length() && s.charAt(i) != '"') {
                char c = s.charAt(i++);
                if (c == '\\') {
                    c = s.charAt(i++);
                    int at = "\"\\/bfnrt".indexOf(c);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                        i += 4;
                    } else if (at >= 0) {
                        c = "\"\\/\b\f\n\r\t".charAt(at);
                    } else {
                        throw error();
                    }
                }
                sb.append(c);
            }
            expect('"');
            return sb.toString();
        }

        private void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) {
                throw error();
            }
            i++;
        }

        private void skipSpace() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private IllegalArgumentException error() {
            return new IllegalArgumentException("bad JSON at " + i);
        }

        static String write(Object value) {
            StringBuilder sb = new StringBuilder();
            write(value, sb);
            return sb.toString();
        }

        @SuppressWarnings("unchecked")
        private static void write(Object value, StringBuilder sb) {
            if (value instanceof Map) {
                String comma = "{";
                for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                    sb.append(comma);
                    comma = ",";
                    write(e.getKey(), sb);
                    sb.append(':');
                    write(e.getValue(), sb);
                }
                sb.append(comma.equals("{") ? "{}" : "}");
            } else if (value instanceof List) {
                String comma = "[";
                for (Object o : (List<Object>) value) {
                    sb.append(comma);
                    comma = ",";
                    write(o, sb);
                }
                sb.append(comma.equals("[") ? "[]" : "]");
            } else if (value instanceof String) {
                sb.append('"');
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') {
                        sb.append('\\').append(c);
                    } else if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                }
                sb.append('"');
            } else {
                sb.append(value);
            }
        }
    }
}
