/* Backend stand-in for the app: a small local HTTP server (JDK com.sun.net.httpserver) on 127.0.0.1 that answers
   POST <base>API/<Name>.php from in-memory state seeded from seed.json, plus GET <base>outbox and placeholder images. */
package com.beltelio.hbs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;

public class ServerMain {
    private static final Charset L1 = Charset.forName("ISO-8859-1"), U8 = Charset.forName("UTF-8");
    private final HttpServer http;
    private final Backend backend;
    private final byte[] png = png();

    public ServerMain(int port) throws IOException {
        backend = new Backend((Obj) Json.parse(seed()));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    public ServerMain start() { http.start(); return this; }

    public static ServerMain start(int port) throws IOException { return new ServerMain(port).start(); }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        ServerMain s = start(Integer.getInteger("hbs.port", 8080));
        System.out.println("hbs backend stand-in on http://127.0.0.1:" + s.port() + "/");
    }

    private static String seed() throws IOException {
        try (InputStream in = ServerMain.class.getResourceAsStream("/seed.json")) {
            if (in != null) return new String(in.readAllBytes(), U8);
        }
        return Files.readString(Path.of("stubs/server/seed.json"));
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath(), host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host == null ? "127.0.0.1:" + port() : host) + "/";
            Obj p = new Obj();
            form(p, null, ex.getRequestURI().getRawQuery(), null);
            Map<String, byte[]> files = new HashMap<>();
            byte[] body = ex.getRequestBody().readAllBytes();
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (body.length > 0) form(p, files, new String(body, L1), ct);
            String type = "application/json; charset=utf-8";
            byte[] out;
            int code = 200;
            synchronized (backend) {
                backend.base = base;
                if (path.startsWith("/images/")) {
                    byte[] img = backend.images.get(path.substring(path.lastIndexOf('/') + 1));
                    out = img != null ? img : png;
                    type = "image/png";
                } else if (path.startsWith("/API/") && path.endsWith(".php")) {
                    out = Json.write(backend.call(path.substring(5, path.length() - 4), p, files)).getBytes(U8);
                } else if (path.equals("/outbox")) {
                    out = Json.write(backend.outbox(p.s("User_Id"))).getBytes(U8);
                } else {
                    out = "{\"Status\":\"0\",\"Message\":\"Not found\"}".getBytes(U8);
                    code = 404;
                }
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, out.length);
            ex.getResponseBody().write(out);
        }
    }

    /** Fills p from a query string, an urlencoded body or a multipart body (text in ISO-8859-1 to keep bytes). */
    private static void form(Obj p, Map<String, byte[]> files, String text, String ct) {
        if (text == null) return;
        if (ct != null && ct.startsWith("multipart/")) {
            String b = ct.substring(ct.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
            for (String part : text.split("--" + Pattern.quote(b))) {
                int h = part.indexOf("\r\n\r\n");
                if (h < 0) continue;
                String head = part.substring(0, h), val = part.substring(h + 4);
                if (val.endsWith("\r\n")) val = val.substring(0, val.length() - 2);
                String name = attr(head, "name"), file = attr(head, "filename");
                if (name == null) continue;
                if (file != null) files.put(name, val.getBytes(L1));
                else p.put(name, new String(val.getBytes(L1), U8));
            }
            return;
        }
        for (String kv : text.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), U8), URLDecoder.decode(new String(kv.substring(i + 1).getBytes(L1), U8), U8));
        }
    }

    private static String attr(String head, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    /** A 16x16 solid grey PNG. */
    private static byte[] png() throws IOException {
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 256; i++) img.setRGB(i % 16, i / 16, 0x9E9E9E);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(img, "png", o);
        return o.toByteArray();
    }

    /** Minimal JSON: objects are Obj, arrays List, every scalar a String. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String s) { return new Json(s).value(); }

        private char next() {
            while (Character.isWhitespace(s.charAt(i))) i++;
            return s.charAt(i);
        }

        private Object value() {
            char c = next();
            if (c == '{' || c == '[') {
                Obj o = new Obj();
                List<Object> l = new ArrayList<>();
                for (i++; next() != (c == '{' ? '}' : ']'); ) {
                    if (c == '[') l.add(value());
                    else o.put((String) value(), next() == ':' && ++i > 0 ? value() : null);
                    if (next() == ',') i++;
                }
                i++;
                return c == '{' ? o : l;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; (c = s.charAt(i++)) != '"'; ) {
                    if (c == '\\') {
                        c = s.charAt(i++);
                        if (c == 'u') { c = (char) Integer.parseInt(s.substring(i, i + 4), 16); i += 4; }
                        else if (c == 'n') c = '\n';
                        else if (c == 't') c = '\t';
                    }
                    b.append(c);
                }
                return b.toString();
            }
            // Numbers, true, false and null are returned as their raw text, so a JSON null becomes
            // the four-letter string null instead of an absent value, and the writer later sends
            // every such scalar back quoted as a string.
            int st = i;
            while (i < s.length() && ",}] \n\r\t".indexOf(s.charAt(i)) < 0) i++;
            return s.substring(st, i);
        }

        static String write(Object o) {
            StringBuilder b = new StringBuilder();
            write(b, o);
            return b.toString();
        }

        private static void write(StringBuilder b, Object o) {
            if (o instanceof Map<?, ?> m) {
                b.append('{');
                m.forEach((k, v) -> { if (b.charAt(b.length() - 1) != '{') b.append(','); write(b, k); b.append(':'); write(b, v); });
                b.append('}');
            } else if (o instanceof List<?> l) {
                b.append('[');
                for (Object v : l) { if (b.charAt(b.length() - 1) != '[') b.append(','); write(b, v); }
                b.append(']');
            } else {
                b.append('"');
                for (char c : String.valueOf(o == null ? "" : o).toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            }
        }
    }
}
