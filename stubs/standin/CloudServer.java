/*
 * A replacement of the maker's cloud server (the backend that com.beldetia.api.PureCamPost posts to
 * at PureCamURL), not that server: a small program of its own on loopback. It speaks the same wire
 * form: HTTP POST with one form field "Params" holding AES-encrypted JSON, the reply encrypted the
 * same way. The work per endpoint is in CloudData.
 *
 * It listens on two loopback ports, the API (getURL) and the second API (getURL2, /5201-/5204).
 * The app reaches it through the JVM's http.proxyHost / http.proxyPort pointing at the first port:
 * it then receives absolute-form requests ("POST http://host:port/CamService/api/1001"), and one
 * that names a port other than 80 is taken as the second API. A request in origin form belongs to
 * the API of the port it arrived on. Cloud clips and their thumbnails (CloudData says where they
 * lie) are served by GET, whatever the host.
 *
 * Run alone: java standin.CloudServer [dataDir] [port] [port2]
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CloudServer {
    /** The key and IV text the app's PureCamPost uses; the IV is the MD5 of its text. */
    static final String AES_KEY = "AES_KEY_PLACEHOLDER_32_CHARS_XXX";
    static final String AES_IV = "AES_IV_PLACEHOLDER_32_CHARS_XXXX";

    private final CloudData data;
    private final HttpServer api;
    private final HttpServer api2;

    private CloudServer(File dataDir, int port, int port2) throws IOException {
        data = new CloudData(dataDir);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        api = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        api2 = HttpServer.create(new InetSocketAddress(loopback, port2), 0);
        api.createContext("/", handler(false));
        api2.createContext("/", handler(true));
    }

    /** Starts both APIs on loopback; a port of 0 takes a free one. State lives in dataDir. */
    public static CloudServer start(File dataDir, int port, int port2) throws IOException {
        CloudServer server = new CloudServer(dataDir, port, port2);
        server.api.start();
        server.api2.start();
        return server;
    }

    public int getPort() {
        return api.getAddress().getPort();
    }

    public int getPort2() {
        return api2.getAddress().getPort();
    }

    public void stop() {
        api.stop(0);
        api2.stop(0);
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "cloud-data");
        CloudServer server = start(dir, args.length > 1 ? Integer.parseInt(args[1]) : 8180,
                args.length > 2 ? Integer.parseInt(args[2]) : 8187);
        System.out.println("Cloud server on 127.0.0.1:" + server.getPort() + " and :" + server.getPort2()
                + ", data in " + dir.getAbsolutePath() + "; start the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="
                + server.getPort());
    }

    private HttpHandler handler(final boolean secondPort) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange, secondPort);
                } finally {
                    exchange.close();
                }
            }
        };
    }

    private void serve(HttpExchange exchange, boolean secondPort) throws IOException {
        URI uri = exchange.getRequestURI();
        boolean second = uri.isAbsolute() ? uri.getPort() != -1 && uri.getPort() != 80 : secondPort;
        String path = uri.getPath();
        int api = path.indexOf("/api/");
        String endpoint = api < 0 ? path.substring(1) : path.substring(api + 5);

        if (endpoint.startsWith("2004/") || path.contains("/DVRUpload/")) {
            // GET /2004/<DID>/mp4/<VideoUID>: a cloud clip; GET .../DVRUpload/<DID>/<name>.jpg: its thumbnail.
            String[] parts = endpoint.split("/");
            File file = !"GET".equals(exchange.getRequestMethod()) ? null
                    : parts[0].equals("2004") ? (parts.length == 4 ? data.clip(parts[1], parts[3]) : null)
                    : data.thumbnail(path);
            if (file == null) {
                send(exchange, 404, new byte[0]);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".jpg") ? "image/jpeg" : "video/mp4");
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod()) || !data.serves(endpoint, second)) {
            send(exchange, 404, new byte[0]);
            return;
        }
        String params = formField(readAll(exchange.getRequestBody()), "Params");
        JsonObject reply;
        JsonObject request = null;
        try {
            request = JsonParser.parseString(decrypt(params)).getAsJsonObject();
        } catch (Exception e) {
            // an empty, undecryptable or non-JSON Params
        }
        reply = request == null ? CloudData.reply(CloudData.DATA_DECRYPT_ERROR, "Params cannot be decrypted", null)
                : data.call(endpoint, request);
        send(exchange, 200, encrypt(reply.toString()).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The value of one field of an application/x-www-form-urlencoded body, "" when absent. */
    static String formField(String body, String name) throws IOException {
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals(name))
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
        }
        return "";
    }

    /** AES/CBC/PKCS5Padding, the key text's bytes, the MD5 of the IV text, URL-safe Base64. */
    static String encrypt(String text) {
        try {
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().encodeToString(encrypted);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String decrypt(String code) throws Exception {
        byte[] encrypted = Base64.getUrlDecoder().decode(code.trim());
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(encrypted), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] iv = MessageDigest.getInstance("MD5").digest(AES_IV.getBytes(StandardCharsets.UTF_8));
        cipher.init(mode, new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
