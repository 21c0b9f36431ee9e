/*
 * Stand-in for the auth HTTP service, listening where IDCertification.properties' AUTH_SERVER
 * points: for its app id it issues a token and names the decoding servers (ip, comma-separated
 * host:port) and the redis server; any other app id is refused with flag 99.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONObject;

public class AuthServer implements Closeable {
    private final HttpServer server;
    private final String appId;
    private final String servers;

    public AuthServer(String appId, String servers) throws IOException {
        this.appId = appId;
        this.servers = servers;
        Properties settings = new Properties();
        try (InputStream in = AuthServer.class.getResourceAsStream("/IDCertification.properties")) {
            settings.load(in);
        }
        URL url = new URL(settings.getProperty("AUTH_SERVER"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), url.getPort()), 0);
        server.createContext(url.getPath(), new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    private void answer(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = exchange.getRequestBody().read(buffer)) != -1; ) {
            body.write(buffer, 0, n);
        }
        JSONObject answer = new JSONObject();
        try {
            if (appId.equals(new JSONObject(body.toString("UTF-8")).optString("AppId"))) {
                answer.put("resultFlag", "0").put("errorMsg", "").put("resultContent", new JSONObject()
                        .put("token", UUID.randomUUID().toString()).put("ip", servers).put("redisIp", "127.0.0.1"));
            } else {
                answer.put("resultFlag", "99").put("errorMsg", "认证失败").put("resultContent", "");
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
