// Stand-in for the app's backend: registers purchases. Run: java stubs/Backend.java [port]
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.regex.*;

/**
 * Serves /purchase on localhost, answering valid true only for this package, a user_id other than
 * "0" and a token it has not seen before.
 */
public class Backend {
    public static void main(String[] args) throws Exception {
        Set<String> registered = Collections.synchronizedSet(new HashSet<>());
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/purchase", exchange -> {
            Map<String, String> fields = new HashMap<>();
            Matcher m = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"([^\"]*)\"").matcher(new String(exchange.getRequestBody().readAllBytes()));
            while (m.find()) fields.put(m.group(1), m.group(2));
            boolean complete = fields.keySet().containsAll(List.of("package_name", "sku", "purchase_token", "user_id"));
            byte[] answer = (complete ? "{\"valid\":" + (fields.get("package_name").equals("ai.galverex.android")
                    && !fields.get("user_id").equals("0") && registered.add(fields.get("purchase_token"))) + "}" : "missing field").getBytes();
            exchange.sendResponseHeaders(complete ? 200 : 400, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }
}
