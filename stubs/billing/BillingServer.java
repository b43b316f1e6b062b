// Stand-in for the carrier's billing service (not rebuilt): a plain HTTP server that reads the
// activation request's parameters and always answers unpaid, with a message.
// Run: java stubs/billing/BillingServer.java [port]   (default 8081)

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class BillingServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            System.out.println("activation request: " + query);
            String sender = "";
            for (String pair : (query == null ? "" : query).split("&")) {
                if (pair.startsWith("sender=")) {
                    sender = pair.substring(7);
                }
            }
            byte[] body = ("unpaid\n用户 " + sender + " 未能完成付费，请稍后再试。").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("billing stand-in on http://localhost:" + port + "/");
    }
}
