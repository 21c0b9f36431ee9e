/*
 * The demo's host (stubs/run-demo.sh runs it): starts the stand-in servers and devices with the
 * card of a card file (-Ddemo.card), runs the app under Robolectric, reads the card the given way
 * (-Ddemo.way: otg, bt or nfc) and writes what the screen shows to -Ddemo.out.
 */
package stubs;

import android.app.Application;

import java.io.File;
import java.io.PrintWriter;
import java.security.SecureRandom;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DemoRun {
    /** the app id the demo app signs in with */
    public static final String APP_ID = "idcertificationdemo";

    @Test
    public void read() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        byte[] readerKey = new byte[16];
        new SecureRandom().nextBytes(readerKey);
        try (DecodingServer decoding = new DecodingServer().account(DecodingServer.TELECOM, "", null)
                .readerKey(Devices.READER_FLAG, readerKey);
             AuthServer auth = new AuthServer(APP_ID, "127.0.0.1:" + decoding.port());
             PrintWriter out = new PrintWriter(new File(System.getProperty("demo.out")), "UTF-8")) {
            Devices.setUp(app, IdCard.load(new File(System.getProperty("demo.card"))), readerKey);
            for (Map.Entry<String, String> field : Screen.read(System.getProperty("demo.way")).entrySet()) {
                out.println(field.getKey() + ": " + field.getValue());
            }
        } finally {
            Devices.tearDown();
        }
    }
}
