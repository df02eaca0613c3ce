/*
 * Stand-in for the servers this MIDlet talks to, on loopback: one HTTP server that the JVM's proxy
 * setting (http.proxyHost/http.proxyPort) reaches with the code's own URLs, answering by host:
 * - wap.vendor.example: the vendor server's account, messenger and game requests (VendorStub, GameStub);
 * - www.game-studio.example: the ad server (fp_ads.php, a few fixed sponsors) and the activation-key
 *   server (buy/get_key.php), which as a licence server's stand-in always refuses.
 * main() starts it, points the proxy setting at it and opens MicroEmulator's window with the MIDlet;
 * the server ends with the window.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class StubServer {

    private static final String[][] SPONSORS = {
        {"Island Outfitters", "http://www.island-outfitters.example/"},
        {"Campfire Radio", "http://www.campfire-radio.example/"},
        {"Tribe Snacks", "http://www.tribe-snacks.example/"}
    };

    public final VendorStub vendor = new VendorStub();
    private HttpServer server;

    /** Starts on a free loopback port and sends this JVM's http requests to it. */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        int port = server.getAddress().getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        return port;
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
        String path = uri.getPath();
        Map<String, String> params = new HashMap<>();
        parseForm(uri.getRawQuery(), params);
        parseForm(new String(readAll(exchange.getRequestBody()), "ISO-8859-1"), params);
        String reply = null;
        if ("wap.vendor.example".equals(host) && path.endsWith(".kff")) {
            reply = vendor.handle(path.substring(1, path.length() - 4), params);
        } else if ("www.game-studio.example".equals(host) && path.equals("/fp_ads.php")) {
            StringBuilder sb = new StringBuilder();
            for (String[] sponsor : SPONSORS) {
                sb.append(sponsor[0]).append('\n').append(sponsor[1]).append('\n');
            }
            reply = sb.toString();
        } else if ("www.game-studio.example".equals(host) && path.equals("/buy/get_key.php")) {
            // no payment is ever received here, and a key is never negative
            reply = "-1";
        }
        byte[] body = reply == null ? new byte[0] : reply.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }

    private static void parseForm(String form, Map<String, String> params) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq == -1 ? pair : pair.substring(0, eq);
            // RequestTask encodes the UTF-8 form, one byte a %XX
            params.put(name, eq == -1 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        int port = new StubServer().start();
        System.out.println("stand-in servers on 127.0.0.1:" + port);
        org.microemu.app.Main.main(args);
    }
}
