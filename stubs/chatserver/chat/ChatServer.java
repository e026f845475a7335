// Stand-in for the chat server (not the real one), JDK only, listening on 127.0.0.1:
//   java stubs/chatserver/chat/ChatServer.java <port>
// A POST with `to` and `msg` queues a message for that user; a POST with `user_id` answers that user's
// queued messages (one a line) and removes them, or an empty body. Any other POST (the background
// report's `woogi`, the crash report's multipart `bug` and `fileField`) is printed with its fields and
// answered with what was received: each field's name and size.
package chat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatServer {
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    /** The fields of each report received (any POST that is neither a message nor a poll). */
    public final BlockingQueue<Map<String, String>> received = new LinkedBlockingQueue<>();
    private final Map<String, List<String>> queued = new HashMap<>();
    private final HttpServer server;

    public ChatServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ChatServer chat = new ChatServer(Integer.parseInt(args[0]));
        System.out.println("chat server on http://127.0.0.1:" + chat.port() + "/");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> fields = type.startsWith("multipart/form-data")
                ? multipart(new String(body, StandardCharsets.ISO_8859_1), type.replaceAll(".*boundary=([^;]*).*", "$1"))
                : form(new String(body, StandardCharsets.UTF_8));
        String answer;
        if (fields.containsKey("to") && fields.containsKey("msg")) {
            queued.computeIfAbsent(fields.get("to"), user -> new ArrayList<>()).add(fields.get("msg"));
            answer = "queued";
        } else if (fields.containsKey("user_id")) {
            List<String> messages = queued.remove(fields.get("user_id"));
            answer = messages == null ? "" : String.join("\n", messages);
        } else {
            StringBuilder sizes = new StringBuilder();
            for (Map.Entry<String, String> field : fields.entrySet()) {
                sizes.append(field.getKey()).append('=').append(field.getValue().length()).append(' ');
                boolean text = field.getValue().length() < 1000 && field.getValue().chars().allMatch(c -> c >= ' ' && c < 127);
                System.out.println(exchange.getRequestURI() + " " + field.getKey() + ": "
                        + (text ? field.getValue() : field.getValue().length() + " bytes"));
            }
            answer = sizes.toString().trim();
            received.add(fields);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    // Each part's value is kept byte for byte (ISO-8859-1), so its length is its size in bytes.
    private static Map<String, String> multipart(String body, String boundary) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String part : body.split(Pattern.quote("--" + boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(part);
            if (headerEnd > 0 && name.find() && name.start() < headerEnd) {
                fields.put(name.group(1), part.substring(headerEnd + 4, part.length() - 2));
            }
        }
        return fields;
    }
}
