// Stand-in for the update service behind NetworkUtils.UPDATE_URL (a remote host outside this
// program): answers the update query with <version>X</version>, X given at start. JDK only. The
// program reaches it through the JVM's own HTTP proxy setting, so no code names another host:
// it takes the proxy's role and answers every GET, whose request line carries the absolute URL.
//
// Usage: java -cp afelo.jar gateway.UpdateServer PORT VERSION
// then start the program with -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT
package gateway;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class UpdateServer implements HttpHandler {

    private final String version;

    UpdateServer(String version) {
        this.version = version;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java gateway.UpdateServer PORT VERSION");
            System.exit(2);
        }
        start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Update service stand-in on port " + args[0] + ", version " + args[1]);
    }

    /** Serves until the returned server is stopped. */
    public static HttpServer start(int port, String version) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", new UpdateServer(version));
        server.start();
        return server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            System.out.println(exchange.getRemoteAddress() + " " + method + " " + exchange.getRequestURI());
            boolean read = method.equals("GET") || method.equals("HEAD");
            byte[] body;
            if (read) {
                // getUpdateValue reads line by line and wants <version> and </version> on one line
                body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<update>\n<version>" + version
                        + "</version>\n</update>\n").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            } else {
                body = "method not allowed\n".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
                exchange.getResponseHeaders().set("Allow", "GET, HEAD");
            }
            int status = read ? 200 : 405;
            if (method.equals("HEAD")) {
                exchange.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
                exchange.sendResponseHeaders(status, -1);
            } else {
                exchange.sendResponseHeaders(status, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        } finally {
            exchange.close();
        }
    }
}
