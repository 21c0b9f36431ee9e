/*
 * Tests ReaderManager and ReaderManagerService against the Fixture decoding server, which also
 * acts as the manager server, along with DeviceUtil reports and device serials. manager configures
 * the shared ReaderManager with account "acme" and the server's port. The service caches the
 * server list in shared preferences under "SERVER", and a background thread named
 * BACKGROUND-NET-CHACK-THREAD refreshes that list. Tests cover fetching and probing servers,
 * priority and fallback choice, the start and quit cycle, log upload (including a hand-written
 * manager server), reports and each failure code.
 */
package com.renletro.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.renletro.connection.Connection;
import com.renletro.protocol.JsonPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReaderManagerTest {
    @Rule
    public final Fixture world = new Fixture();

    private ReaderManager manager(String password) {
        // getManager returns a shared instance, and these calls reconfigure it, so every test sets
        // the account and host before use.
        return ReaderManager.getManager().intManagerAccess("acme", password).intManagerHost("127.0.0.1", world.server.port());
    }

    private static ReaderServerInfo loopback(int port) {
        // Sets port and mport to the same value.
        return new ReaderServerInfo().host("127.0.0.1").port(port).mport(port);
    }

    private static String cache() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(ReaderManagerService.SHAREDPREFERENCE_NAME,
                Context.MODE_PRIVATE).getString("SERVER", "");
    }

    /**
     * Recognises the background checker only by its thread name, so start and quit are judged by
     * whether such a thread exists.
     */
    private static boolean checking() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("BACKGROUND-NET-CHACK-THREAD")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void listsTheDecodingServersAndTheirDelay() {
        // getService must fill the list with exactly the decoding server. After getService(true),
        // the first server's priority is no longer Integer.MAX_VALUE, the value a down server gets
        // in the probing test.
        assertEquals(0, manager("pw").getService());
        assertEquals(world.servers(world.decoding()), ReaderManagerService.getManager().servers());
        assertEquals(0, ReaderManagerService.getManager().getService(true));
        assertNotEquals(Integer.MAX_VALUE, ((ReaderServerInfo) ReaderManagerService.getManager().servers().get(0)).priority());
    }

    @Test
    public void keepsTheListInTheBackground() throws Exception {
        ReaderManagerService service = ReaderManagerService.iniManager(RuntimeEnvironment.getApplication());
        manager("pw");
        // The list is first set to a single loopback entry on port 7001 and cached. The background
        // thread must replace it with the list from the manager server.
        service.setServers(world.servers(loopback(7001)));
        service.saveToCache();
        service.start();
        assertEquals(world.servers(loopback(7001)), service.servers());
        // Polls the cache for up to 20 s until the decoding server's port appears in the stored
        // JSON.
        for (long end = System.currentTimeMillis() + 20000; !cache().contains("\"port\":" + world.server.port())
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        assertEquals(world.servers(world.decoding()), service.servers());
        // quit must stop the thread before it returns, since checking is asserted false straight
        // away. A second start and quit cycle must also work, with quit taking under 10 s.
        service.quit();
        assertFalse(checking());
        service.start();
        assertTrue(checking());
        long quitting = System.currentTimeMillis();
        service.quit();
        assertFalse(checking());
        assertTrue(System.currentTimeMillis() - quitting < 10000);
        // clearLocalService leaves the cached string empty.
        service.clearLocalService();
        assertEquals("", cache());
    }

    @Test
    public void probesTheServersAndChoosesTheFastest() throws Exception {
        ReaderManagerService service = ReaderManagerService.getManager();
        ReaderServerInfo down = loopback(Fixture.closedPort());
        ReaderServerInfo up = loopback(world.server.port());
        java.util.List servers = world.servers(down, up);
        // checkNetwork probes and reorders the list in place: the reachable server moves to the
        // front and the down one gets priority Integer.MAX_VALUE.
        service.checkNetwork(servers);
        assertEquals(world.servers(up, down), servers);
        assertEquals(Integer.MAX_VALUE, down.priority());
        assertTrue(service.checkServerNetWork(up, 2) >= 0);

        // prefer has port 7003 but its mport is the live server's port. Its priority later ends up
        // neither 0 nor Integer.MAX_VALUE, so probing it reaches the stub through mport.
        ReaderServerInfo prefer = new ReaderServerInfo().host("127.0.0.1").port(7003).mport(world.server.port());
        service.setManagerInfo(new ManagerInfo().preferServer(prefer));
        service.setServers(world.servers(up.priority(20), loopback(7002).priority(30)));
        // With priorities 20 and 30 the lower one, up, is chosen. After serverError(up, 0) the
        // entry on port 7002 is chosen instead.
        assertEquals(up, service.fastServer());
        service.serverError(up, 0);
        assertEquals(7002, service.fastServer().port());
        // fastServerUicom returns the preferred server from ManagerInfo, and its priority is
        // filled in later, so the loop waits up to 5 s while it is still 0.
        assertEquals(prefer, service.fastServerUicom());
        for (long end = System.currentTimeMillis() + 5000; prefer.priority() == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertNotEquals(Integer.MAX_VALUE, prefer.priority());

        service.setManagerInfo(new ManagerInfo());
        service.setServers(world.servers(down));
        // With no preferred server and only the down server listed, fastServerUicom gives null.
        assertNull(service.fastServerUicom());
    }

    @Test
    public void uploadsTheLogOfTheDay() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ReaderLog.setDeviceId("IDR-1");
        ReaderLog.writeLog("打开身份证: 成功");
        // The day in yyyy-MM-dd form selects the log to upload. The stub server's received queue
        // must then hold it, beginning with the device id and a tab.
        assertEquals(ReaderManager.REP_UPLOAD_SUCESS, manager("pw").upload(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
        String log = world.server.received.poll(5, TimeUnit.SECONDS);
        assertTrue(log, log.startsWith("IDR-1\t") && log.contains("打开身份证: 成功"));
    }

    @Test
    public void uploadsTodaysLogAsLongAsItsAnnouncedSize() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ReaderLog.writeLog("a line");
        // A hand-written manager server reads the request and answers type 50, reads exactly
        // FILE_SIZE bytes and answers again, then reads once more. That last read returning -1
        // proves the client sent nothing past the announced size and closed the connection.
        try (final ServerSocket manager = new ServerSocket(0)) {
            FutureTask<Integer> afterTheFile = new FutureTask<Integer>(() -> {
                try (Socket socket = manager.accept()) {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    Connection connection = Connection.wrap(in, new DataOutputStream(socket.getOutputStream()));
                    JsonPacket request = (JsonPacket) connection.receiveAny();
                    connection.send(new JsonPacket().setType((byte) 50));
                    in.readFully(new byte[((Number) request.getBodyValue("FILE_SIZE")).intValue()]);
                    connection.send(new JsonPacket().setType((byte) 50));
                    return in.read();
                }
            });
            new Thread(afterTheFile).start();
            assertEquals(ReaderManager.REP_UPLOAD_SUCESS, ReaderManager.getManager().intManagerHost("127.0.0.1", manager.getLocalPort())
                    .upload(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
            assertEquals(-1, (int) afterTheFile.get(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void sendsAReport() throws Exception {
        // With a token set, the stub receives a JSON report carrying both ERROR_CODE and TOKEN.
        DeviceUtil.sendReport(-8, new ManagerInfo().token("t1"), "127.0.0.1", world.server.port(), "20261216");
        JSONObject report = new JSONObject(world.server.received.poll(5, TimeUnit.SECONDS));
        assertEquals(-8, report.getInt("ERROR_CODE"));
        assertEquals("t1", report.getString("TOKEN"));
    }

    @Test
    public void readsThePhonesSerial() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // The MAC address comes back upper-cased. Once the telephony device id is set it is used
        // instead, also upper-cased.
        shadowOf(wifi.getConnectionInfo()).setMacAddress("0a:1b:2c:3d:4e:5f");
        assertEquals("0A:1B:2C:3D:4E:5F", DeviceUtil.getDeviceSerial(RuntimeEnvironment.getApplication()));
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceId("86012345abc");
        assertEquals("86012345ABC", DeviceUtil.getDeviceSerial(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void failuresOfTheManagerServer() throws Exception {
        // A wrong password gives a validation failure, an empty services list gives no available
        // service, and a closed port gives a connect failure.
        assertEquals(ReaderManager.REP_VALIDATION_FAILURE, manager("wrong").getService());
        world.server.services.clear();
        assertEquals(ReaderManager.REP_NO_AVAILABLE_SERVICE, manager("pw").getService());
        assertEquals(ReaderManager.REP_CONNECT_FAILURE, ReaderManager.getManager().intManagerHost("127.0.0.1", Fixture.closedPort()).getService());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ReaderLog.writeLog("a line");
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Upload is refused as not allowed with a wrong password, and as a missing file for a day
        // that has no log.
        assertEquals(ReaderManager.REP_UPLOAD_NOT_ALLOWED, manager("wrong").upload(today));
        assertEquals(ReaderManager.REP_UPLOAD_FILE_NOT_EXISTS, manager("pw").upload("1999-01-01"));

        // With code 0 and an empty ManagerInfo, no report reaches the server within one second.
        DeviceUtil.sendReport(0, new ManagerInfo(), "127.0.0.1", world.server.port(), "20261216");
        assertNull(world.server.received.poll(1, TimeUnit.SECONDS));
    }
}
