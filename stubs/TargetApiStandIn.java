/*
 * Stand-in for the target-lookup API behind R.string.api_url: an outside server, not part of this
 * app, replaced here by this small one on this machine. It answers a GET with
 * {"ok":true,"url":"<target>"} for the target it is given when started.
 *
 * Run: java stubs/TargetApiStandIn.java <target-url> [port, default 18080 as in api_url]
 */
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class TargetApiStandIn {
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubs/TargetApiStandIn.java <target-url> [port]");
            System.exit(2);
        }
        String target = args[0].replace("\\", "\\\\").replace("\"", "\\\"");
        byte[] body = ("{\"ok\":true,\"url\":\"" + target + "\"}").getBytes(StandardCharsets.UTF_8);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 18080;
        HttpServer server =
                HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Target API stand-in on http://127.0.0.1:" + port + "/ gives " + args[0]);
    }
}
