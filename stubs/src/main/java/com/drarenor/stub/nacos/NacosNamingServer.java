/*
 * handle dispatches each request under /nacos/v1/ns by path and method. Each branch reads or
 * changes the ServiceRecord stored under the namespace##group@@name key, created on first write by
 * service(). params merges query and form values, and reply sends the answer with its status.
 */
package com.drarenor.stub.nacos;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for a Nacos naming server, for trying and testing the library without one. It serves
 * on 127.0.0.1 the plain HTTP calls that nacos-client 1.4 makes for what the library uses:
 * register, deregister and heartbeat an instance, list a service's instances, query a service and
 * update its metadata, and the server-status probe. It keeps what it is told in memory, per
 * namespace and grouped service name, and answers from it; an unknown service answers as an empty
 * one. Start it with the port as its one argument.
 */
public class NacosNamingServer {

    private static final String PREFIX = "/nacos/v1/ns";

    private final HttpServer server;

    /** Services by namespace and grouped service name ("group@@name"). */
    private final Map<String, ServiceRecord> services = new ConcurrentHashMap<>();

    private static class ServiceRecord {
        final Map<String, JSONObject> instances = new ConcurrentHashMap<>();
        volatile JSONObject metadata = new JSONObject();
        volatile float protectThreshold;
    }

    public NacosNamingServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PREFIX, this::handle);
    }

    public static void main(String[] args) throws IOException {
        NacosNamingServer namingServer = new NacosNamingServer(Integer.parseInt(args[0]));
        namingServer.start();
        System.out.println("Nacos naming stand-in listening on 127.0.0.1:" + namingServer.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = params(exchange);
            String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
            String method = exchange.getRequestMethod();
            String answer;
            if ("/operator/metrics".equals(path)) {
                answer = new JSONObject().put("status", "UP").toString();
            } else if ("/instance".equals(path) && "POST".equals(method)) {
                answer = register(params);
            } else if ("/instance".equals(path) && "DELETE".equals(method)) {
                service(params).instances.remove(instanceKey(params));
                answer = "ok";
            } else if ("/instance/beat".equals(path)) {
                boolean known = service(params).instances.containsKey(instanceKey(params));
                answer = new JSONObject().put("clientBeatInterval", 5000).put("lightBeatEnabled", false)
                        .put("code", known ? 10200 : 20404).toString();
            } else if ("/instance/list".equals(path)) {
                answer = list(params);
            } else if ("/service".equals(path) && "GET".equals(method)) {
                answer = queryService(params);
            } else if ("/service".equals(path) && ("PUT".equals(method) || "POST".equals(method))) {
                ServiceRecord service = service(params);
                service.metadata = new JSONObject(params.getOrDefault("metadata", "{}"));
                service.protectThreshold = Float.parseFloat(params.getOrDefault("protectThreshold", "0"));
                answer = "ok";
            } else {
                reply(exchange, 404, "unknown api: " + method + " " + path);
                return;
            }
            reply(exchange, 200, answer);
        } catch (RuntimeException e) {
            reply(exchange, 400, String.valueOf(e.getMessage()));
        }
    }

    private String register(Map<String, String> params) {
        JSONObject instance = new JSONObject()
                .put("instanceId", instanceKey(params))
                .put("ip", params.get("ip"))
                .put("port", Integer.parseInt(params.get("port")))
                .put("weight", Double.parseDouble(params.getOrDefault("weight", "1.0")))
                .put("healthy", Boolean.parseBoolean(params.getOrDefault("healthy", "true")))
                .put("enabled", Boolean.parseBoolean(params.getOrDefault("enable", "true")))
                .put("ephemeral", Boolean.parseBoolean(params.getOrDefault("ephemeral", "true")))
                .put("clusterName", params.getOrDefault("clusterName", "DEFAULT"))
                .put("serviceName", groupedName(params))
                .put("metadata", new JSONObject(params.getOrDefault("metadata", "{}")));
        service(params).instances.put(instanceKey(params), instance);
        return "ok";
    }

    /**
     * Unlike Nacos, the clusters and healthyOnly parameters filter nothing: every stored instance
     * is listed, and clusters is only echoed back.
     */
    private String list(Map<String, String> params) {
        ServiceRecord service = services.getOrDefault(serviceKey(params), new ServiceRecord());
        String groupedName = groupedName(params);
        return new JSONObject()
                .put("name", groupedName)
                .put("groupName", groupedName.substring(0, groupedName.indexOf("@@")))
                .put("clusters", params.getOrDefault("clusters", ""))
                .put("cacheMillis", 1000)
                .put("hosts", new JSONArray(service.instances.values()))
                .put("lastRefTime", System.currentTimeMillis())
                .put("checksum", "")
                .put("allIPs", false)
                .put("reachProtectionThreshold", false)
                .toString();
    }

    private String queryService(Map<String, String> params) {
        ServiceRecord service = services.getOrDefault(serviceKey(params), new ServiceRecord());
        String groupedName = groupedName(params);
        return new JSONObject()
                .put("name", groupedName.substring(groupedName.indexOf("@@") + 2))
                .put("groupName", groupedName.substring(0, groupedName.indexOf("@@")))
                .put("protectThreshold", service.protectThreshold)
                .put("metadata", service.metadata)
                .toString();
    }

    private ServiceRecord service(Map<String, String> params) {
        return services.computeIfAbsent(serviceKey(params), key -> new ServiceRecord());
    }

    private static String serviceKey(Map<String, String> params) {
        return params.getOrDefault("namespaceId", "public") + "##" + groupedName(params);
    }

    /** The service name as "group@@name", whether the caller gave it grouped or apart. */
    private static String groupedName(Map<String, String> params) {
        String serviceName = params.get("serviceName");
        if (serviceName == null) {
            throw new IllegalArgumentException("serviceName is missing");
        }
        return serviceName.contains("@@") ? serviceName
                : params.getOrDefault("groupName", "DEFAULT_GROUP") + "@@" + serviceName;
    }

    private static String instanceKey(Map<String, String> params) {
        return params.get("ip") + "#" + params.get("port") + "#" + params.getOrDefault("clusterName", "DEFAULT");
    }

    /** Query parameters and form body parameters together. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        return params;
    }

    private static void parse(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
