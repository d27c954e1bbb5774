/*
 * Stand-in for the accounts server and the update server, which can't be had here: one small
 * working server on the JDK's com.sun.net.httpserver, bound to 127.0.0.1, serving only what the
 * app calls.
 *   GET /userInfo?username=NAME  the record of NAME from the accounts file, 404 when it has none
 *   GET /NAME                    the file NAME of the update folder, 404 when there is none
 * The accounts file holds one JSON record a line, with the fields that VPNActivity's accInfo reads:
 *   {"Username": "NAME", "Reseller": "1", "Tokens": "25",
 *    "PremiumExpiration": "Y-M-D h:m:s", "VIPExpiration": "Y-M-D h:m:s"}
 * By hand: java stubs/server/stubserver/StubServer.java ACCOUNTS_FILE UPDATE_FOLDER PORT
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    private static final Pattern USERNAME = Pattern.compile("\"Username\"\\s*:\\s*\"([^\"]*)\"");

    /** Starts the server on 127.0.0.1 at the port (0 picks a free one). */
    public static HttpServer start(final File accounts, final File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                byte[] body = path.equals("/userInfo")
                        ? record(accounts, username(exchange.getRequestURI().getRawQuery()))
                        : file(new File(folder, path.substring(1)));
                if (body == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static String username(String query) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("username=")) {
                return URLDecoder.decode(pair.substring("username=".length()), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static byte[] record(File accounts, String name) throws IOException {
        for (String line : Files.readAllLines(accounts.toPath(), StandardCharsets.UTF_8)) {
            Matcher matcher = USERNAME.matcher(line);
            if (matcher.find() && matcher.group(1).equals(name)) {
                return line.getBytes(StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static byte[] file(File file) throws IOException {
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), new File(args[1]), Integer.parseInt(args[2]));
        System.out.println("Serving on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
