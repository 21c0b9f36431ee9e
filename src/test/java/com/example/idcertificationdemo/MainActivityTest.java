/*
 * Runs the demo app end to end under Robolectric against stub servers and devices. Each test
 * starts a decoding server keyed for the reader, then an auth server that points at it, and loads
 * a card file into the stub devices. The screen then reads through one transport, and the test
 * checks the shown name (姓名) and ID number (公民身份号码). The last test uses an app id the auth server
 * does not accept and expects an empty name and an auth-failure result (认证失败).
 */
package com.example.idcertificationdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AuthServer;
import stubs.DecodingServer;
import stubs.DemoRun;
import stubs.Devices;
import stubs.IdCard;
import stubs.Screen;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * One key is given both to the decoding server under Devices.READER_FLAG and to the stub
     * devices, so both sides hold it.
     */
    private static final byte[] READER_KEY = "0123456789abcdef".getBytes();
    private DecodingServer decoding;
    private AuthServer auth;

    private Map<String, String> read(String way, String cardFile, String appId) throws Exception {
        decoding = new DecodingServer().account(DecodingServer.TELECOM, "", null).readerKey(Devices.READER_FLAG, READER_KEY);
        // The auth server hands out the decoding server's local address as the server to read
        // from.
        auth = new AuthServer(appId, "127.0.0.1:" + decoding.port());
        Devices.setUp(RuntimeEnvironment.getApplication(), IdCard.load(new File("stubs/cards", cardFile)), READER_KEY);
        return Screen.read(way);
    }

    /**
     * auth and decoding are set only in read, so every test must call read before teardown, or
     * close hits null.
     */
    @After
    public void tearDown() throws Exception {
        Devices.tearDown();
        auth.close();
        decoding.close();
    }

    @Test
    public void readsOverOtg() throws Exception {
        Map<String, String> screen = read("otg", "zhang-san.txt", DemoRun.APP_ID);
        assertEquals("张三", screen.get("姓名"));
        assertEquals("110101199001151234", screen.get("公民身份号码"));
    }

    @Test
    public void readsOverBluetooth() throws Exception {
        Map<String, String> screen = read("bt", "li-na.txt", DemoRun.APP_ID);
        assertEquals("李娜", screen.get("姓名"));
        assertEquals("640104198512030028", screen.get("公民身份号码"));
    }

    @Test
    public void readsOverNfc() throws Exception {
        Map<String, String> screen = read("nfc", "li-na.txt", DemoRun.APP_ID);
        assertEquals("李娜", screen.get("姓名"));
        assertEquals("640104198512030028", screen.get("公民身份号码"));
    }

    @Test
    public void showsTheAuthServiceRefusal() throws Exception {
        // Only the app id differs from readsOverOtg, so the refusal comes from the auth server
        // alone.
        Map<String, String> screen = read("otg", "zhang-san.txt", "another-app");
        assertEquals("", screen.get("姓名"));
        assertTrue(screen.get("结果"), screen.get("结果").contains("认证失败"));
    }
}
