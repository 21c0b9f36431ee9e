/*
 * Drives ReadIDCardDriver end to end against a stub serial reader with a card in its slot and a
 * stub decoding server on loopback. driver builds the driver with a callback that keeps the
 * decoded card and image, gives it a server list made from the ports, and opens the reader. The
 * tests then read the card and query the reader. They also vary the server list, the retry policy,
 * the server's refusal code, the slot contents and whether the account has a key, checking the
 * code each case returns.
 */
package com.renletro.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.reader.serialport.SerialPortReader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DecodingServer;
import stubs.Devices;
import stubs.IdCard;
import stubs.SerialReaderDevice;

@RunWith(RobolectricTestRunner.class)
public class ReadIDCardDriverTest {
    private static final String KEY = "00112233445566778899AABBCCDDEEFF";

    private DecodingServer server;
    private SerialReaderDevice serial;
    private IdentityCardZ read;
    private byte[] image;

    @Before
    public void setUp() throws Exception {
        ReaderManagerService.iniManager(RuntimeEnvironment.getApplication());
        // The "nokey" account has no key and is used only by the undecoded-record test.
        server = new DecodingServer().account("acme", "pw", KEY).account("nokey", "", null);
        serial = new SerialReaderDevice(Devices.READER_SERIAL, "IDR-220S");
        serial.card = IdCard.load(new File("stubs/cards/zhang-san.txt"));
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        serial.close();
    }

    private ReadIDCardDriver driver(ManagerInfo info, RetryPolicy retry, int... ports) {
        ReaderCallback callback = new ReaderCallback() {
            public void idInfoText(byte[] text) { }
            public void idImage(byte[] img) { image = img; }
            public void idInfo(IdentityCardZ c) { read = c; }
            public void onNetDelayChange(long delay) { }
        };
        // The state listener ignores every change, and retry is passed through exactly as given,
        // null in most tests.
        ReadIDCardDriver driver = new ReadIDCardDriver(callback, state -> { }, retry, info, new SerialPortReader());
        List<ReaderServerInfo> servers = new ArrayList<ReaderServerInfo>();
        for (int port : ports) {
            servers.add(new ReaderServerInfo().host("127.0.0.1").port(port));
        }
        driver.setManagerInfo(servers);
        // Every test depends on openReader succeeding before any read.
        assertEquals(0, driver.openReader());
        return driver;
    }

    private ReadIDCardDriver acme(RetryPolicy retry, int... ports) {
        return driver(new ManagerInfo().accessAccount("acme").accessPassword("pw").key(KEY).authorise(true), retry, ports);
    }

    @Test
    public void readsTheCardAndAnswersReaderCommands() throws Exception {
        ReadIDCardDriver driver = acme(null, server.port());
        assertEquals(0, driver.readId(10000));
        assertEquals("张三", read.name);
        assertEquals("110101199001151234", read.cardNo);
        assertEquals("男", read.sex);
        assertEquals("汉族", read.ethnicity);
        assertEquals("19900115", read.birth);
        byte[] photo = java.nio.file.Files.readAllBytes(new File("stubs/cards/photo-blue.png").toPath());
        assertArrayEquals(photo, image);
        // dn is checked only by its length of 32 characters.
        assertEquals(32, read.dn.length());

        // The serial number, reader name and hardware version come from the stub device. The
        // version equals the model name given to SerialReaderDevice in setUp.
        assertEquals("00000000000053374532423130303031", driver.readSN());
        assertEquals("SRS2018B100001", driver.getReaderName());
        assertEquals("IDR-220S", driver.readHardwareVersion());
        // The stub answers this command APDU with the two status bytes shown.
        assertArrayEquals(new byte[]{0x6D, 0x00}, driver.transmitCard(new byte[]{0x00, (byte) 0x84, 0x00, 0x00, 0x08}));
        assertArrayEquals(new byte[]{0x00}, driver.cardPowerOn());
        driver.cardPowerOff();
    }

    @Test
    public void opensByNameAndClosesThePort() throws Exception {
        ReadIDCardDriver driver = acme(null, server.port());
        assertEquals(0, driver.openReader(Devices.READER_SERIAL));
        assertEquals(0, driver.readId(10000));
        assertEquals("张三", read.name);
        driver.closeReader();
        // closeReader may let go of the port after it returns, so the test polls serial.lines up
        // to 200 times at 10 ms, about two seconds, before requiring zero.
        for (int i = 0; i < 200 && serial.lines.get() > 0; i++) {
            Thread.sleep(10);
        }
        assertEquals(0, serial.lines.get());
    }

    @Test
    public void switchesToTheNextServerWhenTheFirstIsDown() throws Exception {
        int down = Fixture.closedPort();
        // The policy allows attempts up to 5, leaving room to fail on the closed port and move on.
        // The 20 s timeout covers the failed connect.
        ReadIDCardDriver driver = acme(attempt -> attempt <= 5, down, server.port());
        assertEquals(0, driver.readId(20000));
        assertEquals("张三", read.name);
    }

    @Test
    public void noServerToTryIsTold() throws Exception {
        // No ports are given, so the driver has an empty server list.
        assertEquals(ReadIDCardDriver.ERR_NET_NOSERVER, acme(null).readId(10000));
    }

    @Test
    public void reportsRefusalAndNoCard() throws Exception {
        ReadIDCardDriver driver = acme(null, server.port());
        // With refuseCode set the stub server refuses, and readId returns that same code.
        // Resetting it to 0 and emptying the slot then exercises the no-card path alone.
        server.refuseCode = 22;
        assertEquals(22, driver.readId(10000));
        server.refuseCode = 0;
        serial.card = null;
        assertEquals(ReadIDCardDriver.ERR_READER_OPENID, driver.readId(10000));
        // read stays null because no earlier read in this test succeeded.
        assertNull(read);
    }

    @Test
    public void passesTheRecordOnUndecodedWithoutAKey() throws Exception {
        // Without a key the driver returns the raw bytes in originalBytesNotDecode and leaves
        // parsed fields such as name null.
        ReadIDCardDriver driver = driver(new ManagerInfo().accessAccount("nokey").accessPassword("pw").authorise(true), null, server.port());
        assertEquals(0, driver.readId(10000));
        assertNotNull(read.originalBytesNotDecode);
        assertNull(read.name);
    }
}
