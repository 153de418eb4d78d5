/*
 * Serves Frankfurter-shaped /latest replies from a fixed five-currency table, so rates never
 * change between runs, unlike the live service.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * STAND-IN, not the real Frankfurter service: a local rates server for tests and runs (pim.rates.url).
 * GET /latest?from=XXX&to=A,B answers in Frankfurter's shape from its own small table (per 1 EUR),
 * each pair computed from the base asked for.
 */
public final class RatesStandIn {
    static final Map<String, Double> PER_EUR = Map.of("EUR", 1.0, "CHF", 0.93, "BRL", 6.35, "USD", 1.10, "GBP", 0.84);

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/latest", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) query.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            String from = query.getOrDefault("from", "EUR").toUpperCase(Locale.ROOT);
            Double base = PER_EUR.get(from);
            String json;
            int code = 200;
            if (base == null) {
                code = 404;
                json = "{\"message\":\"not found\"}";
            } else {
                StringBuilder rates = new StringBuilder();
                String to = query.getOrDefault("to", String.join(",", PER_EUR.keySet()));
                for (String currency : to.toUpperCase(Locale.ROOT).split(",")) {
                    Double rate = PER_EUR.get(currency);
                    if (rate == null || currency.equals(from)) continue;
                    if (rates.length() > 0) rates.append(',');
                    rates.append('"').append(currency).append("\":").append(Math.round(rate / base * 100000) / 100000.0);
                }
                // An amount parameter is ignored and the date is always today's, whereas
                // Frankfurter scales rates by amount and dates them by publication day.
                json = "{\"amount\":1.0,\"base\":\"" + from + "\",\"date\":\"" + LocalDate.now() + "\",\"rates\":{" + rates + "}}";
            }
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        return server;
    }

    /** java stubs.RatesStandIn [port]; then run the app with -Dpim.rates.url=http://127.0.0.1:port */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8082;
        start(port);
        System.out.println("Rates stand-in on http://127.0.0.1:" + port + "/latest?from=EUR&to=USD");
    }
}
