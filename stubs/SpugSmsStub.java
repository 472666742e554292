/*
 * Stand-in for the Spug push service's SMS endpoint, written from MessageHub's
 * SpugSmsChannelProvider calls alone, JDK only. POST {base}/sms/{templateId} takes a flat JSON
 * object (template params plus "to"); a missing or non-mobile "to" is refused with a failing
 * code, otherwise the SMS is recorded (printed, and kept in RECEIVED) instead of being sent and
 * the answer carries code 200 and a new request_id. Any GET answers the health probe.
 *
 * Run: java stubs/SpugSmsStub.java 9090   (then use http://localhost:9090 as the channel's baseUrl)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpugSmsStub {

    /** Each SMS accepted: "templateId" plus the fields of the request body. */
    public static final List<Map<String, String>> RECEIVED = new CopyOnWriteArrayList<>();

    private static final Pattern SEND_PATH = Pattern.compile(".*/sms/([^/]+)/?");
    private static final Pattern MOBILE = Pattern.compile("1[3-9]\\d{9}");
    private static final Pattern JSON_FIELD = Pattern.compile(
            "\\s*\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[-+.\\w]+)\\s*(,|$)");

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 9090);
        System.out.println("Spug SMS stand-in listening on localhost:" + server.getAddress().getPort());
    }

    /** Starts the stand-in on localhost; port 0 picks a free port. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", SpugSmsStub::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        Matcher path = SEND_PATH.matcher(exchange.getRequestURI().getPath());
        if ("GET".equals(method)) {
            reply(exchange, 200, "{\"code\":200,\"msg\":\"Spug SMS stand-in\"}");
            return;
        }
        if (!"POST".equals(method) || !path.matches()) {
            reply(exchange, 404, "{\"code\":404,\"msg\":\"not found\"}");
            return;
        }
        Map<String, String> body = parseFlatJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (body == null) {
            reply(exchange, 400, "{\"code\":400,\"msg\":\"请求体必须是 JSON 对象\"}");
            return;
        }
        String to = body.get("to");
        if (to == null || !MOBILE.matcher(to).matches()) {
            reply(exchange, 200, "{\"code\":400,\"msg\":\"接收手机号无效: " + escape(String.valueOf(to)) + "\"}");
            return;
        }
        Map<String, String> sms = new LinkedHashMap<>();
        sms.put("templateId", path.group(1));
        sms.putAll(body);
        RECEIVED.add(sms);
        System.out.println("SMS accepted: " + sms);
        reply(exchange, 200, "{\"code\":200,\"msg\":\"请求成功\",\"request_id\":\"" + UUID.randomUUID() + "\"}");
    }

    /** A flat JSON object of strings, numbers, booleans and nulls, or null for anything else. */
    static Map<String, String> parseFlatJson(String json) {
        String text = json.trim();
        if (!text.startsWith("{") || !text.endsWith("}")) {
            return null;
        }
        String inner = text.substring(1, text.length() - 1).trim();
        Map<String, String> fields = new LinkedHashMap<>();
        Matcher matcher = JSON_FIELD.matcher(inner);
        int position = 0;
        while (position < inner.length()) {
            if (!matcher.find(position) || matcher.start() != position) {
                return null;
            }
            String value = matcher.group(2);
            fields.put(unescape(matcher.group(1)),
                    value.startsWith("\"") ? unescape(value.substring(1, value.length() - 1)) : "null".equals(value) ? null : value);
            position = matcher.end();
        }
        return fields;
    }

    private static String unescape(String text) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '\\') {
                builder.append(c);
                continue;
            }
            char next = text.charAt(++i);
            switch (next) {
                case 'n' -> builder.append('\n');
                case 't' -> builder.append('\t');
                case 'r' -> builder.append('\r');
                case 'b' -> builder.append('\b');
                case 'f' -> builder.append('\f');
                case 'u' -> {
                    builder.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
                    i += 4;
                }
                default -> builder.append(next);
            }
        }
        return builder.toString();
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
