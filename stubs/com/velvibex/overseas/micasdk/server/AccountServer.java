package com.velvibex.overseas.micasdk.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the SDK's account server, which is not part of this project: a small working server
 * on the JDK's HTTP server, on a free loopback port. It answers ApiClientAccount's two upload paths,
 * keeps the last value it got for each app package and answers code 0; a missing or empty value
 * gets code 1001 and a message.
 */
public class AccountServer {
    public static final String FCM_FID_PATH = "/user/fcm_fid";
    public static final String GPGS_AUTH_CODE_PATH = "/user/gpgs_auth_code";

    private final HttpServer server;
    private final Map<String, String> kept = new ConcurrentHashMap<>();

    public AccountServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(FCM_FID_PATH, exchange -> keep(exchange, "fid"));
        server.createContext(GPGS_AUTH_CODE_PATH, exchange -> keep(exchange, "auth_code"));
        server.start();
    }

    public String getBaseUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/";
    }

    /**
     * The last value kept at the path for the app package, or null.
     */
    public String getKept(String path, String packageName) {
        return kept.get(path + " " + packageName);
    }

    public void stop() {
        server.stop(0);
    }

    private void keep(HttpExchange exchange, String valueName) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
        }
        String value = form.get(valueName);
        String answer;
        if (null == value || value.isEmpty()) {
            answer = "{\"code\":1001,\"msg\":\"" + valueName + " is missing or empty\",\"data\":null}";
        } else {
            kept.put(exchange.getHttpContext().getPath() + " " + form.get("package_name"), value);
            answer = "{\"code\":0,\"msg\":\"ok\",\"data\":{}}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
