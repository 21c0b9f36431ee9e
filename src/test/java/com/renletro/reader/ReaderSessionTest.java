/*
 * Tests ReaderSession over the stub Bluetooth reader, with the Fixture world as callback, listener
 * and retry policy. session builds a session with an empty first argument and the decoding server
 * as its only preferred server. connectAddress must succeed before the reader queries or
 * connectWithTimeout, which reads and decodes the card. The tests cover reader info and a JSON
 * read, an account with a key, an empty server list, and a session that was never connected.
 */
package com.renletro.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renletro.tools.HexUtil;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.Devices;

@RunWith(RobolectricTestRunner.class)
public class ReaderSessionTest {
    @Rule
    public final Fixture world = new Fixture();

    private ReaderSession session(ManagerInfo info) {
        ReaderSession session = new ReaderSession("", world, world, world, info);
        session.setPreferredServers(world.servers(world.decoding()));
        return session;
    }

    @Test
    public void readsTheReaderThenTheCardAsJson() throws Exception {
        ReaderSession session = session(world.telecom());
        assertEquals(0, session.connectAddress(Devices.BLUETOOTH_ADDRESS));
        assertEquals("000000000000" + "53374532423130303031", session.readSerialNumber());
        assertEquals("S2018B100001", session.readParsedId());
        assertEquals("IDR-BT", session.readFirmwareInfo());
        assertTrue(session.probeReader());
        // Bytes 6 to 9 of the device tag must read as the text "SRT1".
        assertEquals("SRT1", new String(java.util.Arrays.copyOfRange(session.readDeviceTag(), 6, 10)));
        assertTrue(session.readDeviceInfo().containsKey("type"));
        assertEquals(0, session.connectWithTimeout(20000));
        assertEquals("张三", new JSONObject(session.lastError).getString("name"));
        // The reader key in grouped hex must not appear in any log message written during the
        // session.
        String key = HexUtil.toHexGrouped(Fixture.READER_KEY, 0, 0, Fixture.READER_KEY.length);
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains(key));
        }
    }

    @Test
    public void readsTheCardForAnAccountWithAKey() throws Exception {
        ReaderSession session = session(world.acme());
        assertEquals(0, session.connectAddress(Devices.BLUETOOTH_ADDRESS));
        assertEquals(0, session.connectWithTimeout(20000));
        assertEquals("110101199001151234", world.read.cardNo);
        assertEquals("汉族", world.read.ethnicity);
    }

    @Test
    public void noServerToTryIsTold() throws Exception {
        ReaderSession session = session(world.acme());
        session.setPreferredServers(world.servers());
        assertEquals(0, session.connectAddress(Devices.BLUETOOTH_ADDRESS));
        // connectAddress succeeded, so the -10 comes from the empty server list and not from the
        // reader.
        assertEquals(-10, session.connectWithTimeout(20000));
    }

    @Test
    public void aReaderThatIsNotConnectedGivesMinusOne() throws Exception {
        // Without a prior connectAddress, connectWithTimeout returns -1.
        assertEquals(-1, session(world.acme()).connectWithTimeout(20000));
    }
}
