package stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * STAND-IN, not the real store: a local licence server for tests and runs (pim.license.url).
 * It answers every activate / validate / deactivate with a refusal in the store's error shape
 * (404 + "detail"), so no key ever passes here.
 */
public final class LicenseStandIn {
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            // Refuses every key on every path, whereas a real licence store accepts a valid key.
            byte[] body = "{\"type\":\"ResourceNotFound\",\"detail\":\"License key not found (stand-in refuses every key).\"}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(404, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        return server;
    }

    /** java stubs.LicenseStandIn [port]; then run the app with -Dpim.license.url=http://127.0.0.1:port */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        start(port);
        System.out.println("License stand-in (always refuses) on http://127.0.0.1:" + port);
    }
}
