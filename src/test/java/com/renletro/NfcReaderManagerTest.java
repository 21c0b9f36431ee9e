/*
 * Drives NfcReaderManager under Robolectric, with the stub card held to the phone and to the POS
 * terminals, against a local decoding server. The detect helper picks the device model and starts
 * detection, and awaitCallback delivers a tag and waits for the callback. Tests cover a phone
 * read, reads on three POS models, a raw APDU exchange on one terminal, and a card removed
 * mid-read. Each test's tearDown resets the stub devices and closes the server.
 */
package com.renletro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Looper;

import com.renletro.reader.ManagerInfo;
import com.renletro.reader.ReaderServerInfo;
import com.renletro.reader.pos.JBPosNFC;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import stubs.DecodingServer;
import stubs.Devices;
import stubs.IdCard;
import stubs.ShadowNfcBCard;

@RunWith(RobolectricTestRunner.class)
public class NfcReaderManagerTest {
    private static final File CARD = new File("stubs/cards/zhang-san.txt");
    private DecodingServer server;
    private Activity activity;
    /**
     * Written by the detection callback and read by the test thread, hence the AtomicReference and
     * volatile.
     */
    private final AtomicReference<Tag> found = new AtomicReference<>();
    private volatile boolean fired;

    @Before
    public void setUp() throws Exception {
        server = new DecodingServer().account(DecodingServer.TELECOM, "", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        Devices.tearDown();
        server.close();
    }

    /** The card held to the phone and in the terminals' fields; a manager for the model, detecting. */
    private NfcReaderManager detect(String model, IdCard card) {
        Devices.setUp(activity, card, new byte[16]);
        // The model decides the read path: the models in posTerminalsReadTheCard make
        // usesPosReader true, while "Pixel" reads through the phone's tag.
        ShadowBuild.setModel(model);
        // Points the manager straight at the local decoding server with a fixed token, skipping
        // authentication.
        ManagerInfo info = new ManagerInfo().accessAccount("china_telecom").authorise(true).token("t1")
                .setServer(new ReaderServerInfo().host("127.0.0.1").port(server.port()));
        NfcReaderManager manager = new NfcReaderManager(activity, info);
        manager.startDetection(tag -> {
            found.set(tag);
            fired = true;
        });
        return manager;
    }

    /** Dispatches the tag to the phone's reader mode and waits for the callback. */
    private void awaitCallback() throws InterruptedException {
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(ShadowNfcBCard.tag());
        // Runs the main looper every 5 ms for up to 10 seconds, so a callback posted there can
        // fire before the assert.
        for (long end = System.currentTimeMillis() + 10000; !fired && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("callback not fired", fired);
    }

    private static void assertCard(String result) throws Exception {
        JSONObject card = new JSONObject(result);
        assertEquals("张三", card.getString("name"));
        assertEquals("110101199001151234", card.getString("cardNo"));
    }

    @Test
    public void phoneNfcReadsTheCard() throws Exception {
        NfcReaderManager manager = detect("Pixel", IdCard.load(CARD));
        awaitCallback();
        assertTrue(manager.connectTag(found.get()));
        assertCard(manager.getResult());
        // With the card gone from the field, a second getResult has nothing to read and returns
        // empty.
        ShadowNfcBCard.card = null;
        assertEquals("", manager.getResult());
    }

    @Test
    public void posTerminalsReadTheCard() throws Exception {
        for (String model : new String[]{"P2000", "A920", "YF-F133"}) {
            // Reset on each pass, so awaitCallback waits for this model's callback and not the
            // previous one.
            fired = false;
            NfcReaderManager manager = detect(model, IdCard.load(CARD));
            // True right after construction, before any tag arrives, so the model alone selects
            // the POS path.
            assertTrue(manager.usesPosReader);
            awaitCallback();
            assertCard(manager.getResult());
            Thread.sleep(100);
            // resultCode is 0 after each successful POS read.
            assertEquals(model, 0, manager.resultCode);
            // Resets the devices before the next model; tearDown resets them once more at the end.
            Devices.tearDown();
        }
    }

    @Test
    public void p2000ReachesAnIcCard() throws Exception {
        Devices.setUp(activity, IdCard.load(CARD), new byte[16]);
        // Uses the P2000 terminal class directly, in order: init, find the card, power on, send
        // the open-ID APDU 00 36 00 00 08, power off.
        JBPosNFC terminal = new JBPosNFC();
        terminal.init();
        assertTrue(terminal.findIDCard(tag -> fired = true));
        assertTrue(terminal.icCardPowerOn());
        byte[] reply = terminal.icCardTransmitApdu(new byte[]{0x00, 0x36, 0x00, 0x00, 0x08});
        assertEquals((byte) 0x90, reply[0]);
        terminal.icCardPowerOff();
    }

    @Test
    public void cardTakenAwayMidReadFails() throws Exception {
        Properties fields = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(CARD), StandardCharsets.UTF_8)) {
            fields.load(in);
        }
        // Loads the same card fields as CARD but removes the card right after it answers one
        // command, to test a read that breaks off.
        IdCard card = new IdCard(fields, new byte[0]) {
            @Override
            public synchronized byte[] transceive(byte[] apdu) {
                byte[] reply = super.transceive(apdu);
                // taken away right after answering the open-ID command 00 36 00 00 08
                removed |= apdu[0] == 0x00 && apdu[1] == 0x36;
                return reply;
            }
        };
        NfcReaderManager manager = detect("Pixel", card);
        awaitCallback();
        assertTrue(manager.connectTag(found.get()));
        assertEquals("", manager.getResult());
        // The manager reports an interrupted read as empty content with code -8.
        assertEquals(-8, manager.resultCode);
    }
}
