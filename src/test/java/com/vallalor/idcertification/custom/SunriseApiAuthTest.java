/*
 * Runs SunriseApi.auth against a local HTTP server that setUp starts on a free loopback port, with
 * Constant.AUTH_SERVER pointed at its /auth path before the api instance is obtained. The handler
 * stores the posted body and replies with whatever the test has put in answer, so each test sets
 * answer before it calls login. login registers a listener, sends an AuthInfo and waits on a latch
 * for the listener's packet. The tests then check the result flag, the error message and the
 * content of that packet.
 */
package com.vallalor.idcertification.custom;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import com.vallalor.idcertification.constant.Constant;
import com.vallalor.idcertification.entity.AuthInfo;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SunriseApiAuthTest {
    private HttpServer server;
    private SunriseApi api;
    /**
     * Volatile because the server's handler thread reads it after the test thread has set it.
     */
    private volatile String answer;
    /**
     * Written on the server's handler thread and read on the test thread after the listener has
     * fired.
     */
    private final AtomicReference<String> posted = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress to build
        // the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/auth", ex -> {
            posted.set(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] b = answer.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(b);
            }
        });
        server.start();
        // This is set before the api is obtained and used, so its request goes to this server.
        Constant.AUTH_SERVER = "http://127.0.0.1:" + server.getAddress().getPort() + "/auth";
        api = SunriseApi.getSunriseApiInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        api.clear();
        server.stop(0);
    }

    private Map login() throws InterruptedException {
        AtomicReference<Map> got = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        api.setOnLogInListener(packet -> {
            got.set(packet);
            done.countDown();
        });
        AuthInfo info = new AuthInfo();
        info.setAppId("app-1");
        info.setNonce("n1");
        info.setSignature("sig");
        api.auth(info);
        // await returns false if ten seconds pass without a callback, and the test then fails with
        // this message.
        assertTrue("listener not called", done.await(10, TimeUnit.SECONDS));
        return got.get();
    }

    @Test
    public void successGivesTokenAndServers() throws Exception {
        answer = "{\"resultFlag\":\"0\",\"errorMsg\":\"\",\"resultContent\":{\"token\":\"t1\","
                + "\"ip\":\"127.0.0.1:7001,127.0.0.1:7002\",\"redisIp\":\"127.0.0.1\"}}";
        Map m = login();
        assertEquals("0", m.get("resultFlag"));
        // resultContent comes back as a String holding the content, so the test only checks that
        // it contains the token and the server list.
        String content = (String) m.get("resultContent");
        assertTrue(content, content.contains("t1"));
        assertTrue(content, content.contains("127.0.0.1:7001,127.0.0.1:7002"));
        // The AuthInfo's appId is posted in the JSON body under the key AppId.
        assertTrue(posted.get(), posted.get().contains("\"AppId\":\"app-1\""));
    }

    @Test
    public void refusedLoginIsReported() throws Exception {
        answer = "{\"resultFlag\":\"1\",\"errorMsg\":\"签名错误\",\"resultContent\":\"\"}";
        Map m = login();
        assertEquals("1", m.get("resultFlag"));
        assertEquals("签名错误", m.get("errorMsg"));
    }
}
