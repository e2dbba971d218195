// Stands in for the controller: an HTTP server on a localhost port that prints each request's
// method, path and body and answers 200.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ControllerStub {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            synchronized (System.out) {
                System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
                if (!body.isEmpty()) {
                    System.out.println(body.endsWith("\n") ? body.substring(0, body.length() - 1) : body);
                }
                System.out.flush();
            }
            byte[] answer = "OK".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("Controller stub listening on localhost:" + port);
    }
}
