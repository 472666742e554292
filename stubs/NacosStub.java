/*
 * Stand-in for a Nacos naming server: a plain in-memory service registry, JDK only, serving just
 * the HTTP calls that nacos-client 1.4.2 makes for MessageHub's discovery registration (register,
 * heartbeat, deregister and instance list under /nacos/v1/ns). Not Nacos itself: no consistency,
 * persistence, config service or console.
 *
 * Run: java stubs/NacosStub.java 8848
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Keeps registered instances in memory per namespace and service, keyed by ip:port, and answers
 * register, beat, list and deregister calls through one handler; an instance whose last beat is
 * over 30 seconds old is dropped only when a request for its service arrives.
 */
public class NacosStub {

    private static final long BEAT_INTERVAL_MILLIS = 5000;
    private static final long EXPIRE_MILLIS = 30000;

    /** namespace##groupedServiceName -> ip:port -> instance parameters. */
    private static final Map<String, Map<String, Instance>> SERVICES = new ConcurrentHashMap<>();

    record Instance(Map<String, String> params, long lastBeat) {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8848;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/nacos/v1/ns/instance", NacosStub::handle);
        server.start();
        System.out.println("Nacos stand-in listening on localhost:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange);
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String key = params.getOrDefault("namespaceId", "public") + "##" + params.get("serviceName");
        String address = params.get("ip") + ":" + params.get("port");
        Map<String, Instance> instances = SERVICES.computeIfAbsent(key, ignored -> new ConcurrentHashMap<>());
        // Nacos by default marks an instance unhealthy after 15 seconds without a beat and deletes
        // it after 30; this stub has no unhealthy state and only deletes.
        instances.values().removeIf(instance -> System.currentTimeMillis() - instance.lastBeat() > EXPIRE_MILLIS);

        if (path.endsWith("/instance/beat") && "PUT".equals(method)) {
            Instance known = instances.get(address);
            if (known != null) {
                instances.put(address, new Instance(known.params(), System.currentTimeMillis()));
            }
            reply(exchange, 200, "{\"clientBeatInterval\":" + BEAT_INTERVAL_MILLIS + ",\"code\":"
                    + (known != null ? 10200 : 20404) + ",\"lightBeatEnabled\":true}");
        } else if (path.endsWith("/instance/list") && "GET".equals(method)) {
            reply(exchange, 200, serviceInfo(params, instances.values()));
        } else if (path.endsWith("/instance") && "POST".equals(method)) {
            instances.put(address, new Instance(params, System.currentTimeMillis()));
            System.out.println("registered " + key + " " + address);
            reply(exchange, 200, "ok");
        } else if (path.endsWith("/instance") && "DELETE".equals(method)) {
            instances.remove(address);
            System.out.println("deregistered " + key + " " + address);
            reply(exchange, 200, "ok");
        } else {
            reply(exchange, 404, "not found: " + method + " " + path);
        }
    }

    private static String serviceInfo(Map<String, String> params, java.util.Collection<Instance> instances) {
        String serviceName = params.getOrDefault("serviceName", "");
        String clusters = params.getOrDefault("clusters", "");
        List<String> clusterList = clusters.isBlank() ? List.of() : List.of(clusters.split(","));
        String groupName = serviceName.contains("@@") ? serviceName.substring(0, serviceName.indexOf("@@"))
                : params.getOrDefault("groupName", "DEFAULT_GROUP");
        // Every host is reported as healthy, whatever its beats, unlike Nacos, which reports each
        // instance's health status.
        String hosts = instances.stream()
                .map(Instance::params)
                .filter(p -> clusterList.isEmpty() || clusterList.contains(p.getOrDefault("clusterName", "DEFAULT")))
                .map(p -> "{\"instanceId\":" + quote(p.get("ip") + "#" + p.get("port") + "#"
                        + p.getOrDefault("clusterName", "DEFAULT") + "#" + serviceName)
                        + ",\"ip\":" + quote(p.get("ip"))
                        + ",\"port\":" + p.get("port")
                        + ",\"weight\":" + p.getOrDefault("weight", "1.0")
                        + ",\"healthy\":true"
                        + ",\"enabled\":" + p.getOrDefault("enable", "true")
                        + ",\"ephemeral\":" + p.getOrDefault("ephemeral", "true")
                        + ",\"clusterName\":" + quote(p.getOrDefault("clusterName", "DEFAULT"))
                        + ",\"serviceName\":" + quote(serviceName)
                        + ",\"metadata\":" + (p.getOrDefault("metadata", "").isBlank() ? "{}" : p.get("metadata"))
                        + "}")
                .collect(Collectors.joining(",", "[", "]"));
        return "{\"name\":" + quote(serviceName) + ",\"groupName\":" + quote(groupName)
                + ",\"clusters\":" + quote(clusters) + ",\"cacheMillis\":10000,\"hosts\":" + hosts
                + ",\"lastRefTime\":" + System.currentTimeMillis()
                + ",\"checksum\":\"\",\"allIPs\":false,\"reachProtectionThreshold\":false,\"valid\":true}";
    }

    /** Query string and form body together; the client sends its parameters in either. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        return params;
    }

    private static void parseForm(String form, Map<String, String> target) {
        if (form == null || form.isBlank()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            target.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                body.startsWith("{") ? "application/json;charset=UTF-8" : "text/plain;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
