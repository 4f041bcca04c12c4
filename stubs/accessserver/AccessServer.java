package accessserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in (stubs/) for the door access server, which commands the doors and can't be had here.
 * It listens on this machine's loopback at the given port and serves the given door ids: an unlock
 * (a form POST to /unlock: credential, device, door) of a served door with a non-empty credential
 * answers 200; any other answers 403 with its error text.
 * By hand: java -cp target/classes accessserver.AccessServer PORT DOOR_ID...
 */
public class AccessServer {

    public static HttpServer start(int port, Collection<String> doorIds) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/unlock", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] field = pair.split("=", 2);
                form.put(field[0], (field.length > 1) ? URLDecoder.decode(field[1], "UTF-8") : "");
            }
            String door = form.getOrDefault("door", "");
            boolean isUnlocked = !form.getOrDefault("credential", "").isEmpty() && doorIds.contains(door);
            byte[] answer = (isUnlocked ? "" : "Door " + door + " refused this credential").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(isUnlocked ? 200 : 403, (answer.length == 0) ? -1 : answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Arrays.asList(args).subList(1, args.length));
        System.out.println("access server on " + server.getAddress());
    }
}
