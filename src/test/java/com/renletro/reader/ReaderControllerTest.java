/*
 * Exercises ReaderController with the Fixture world as its callback, state listener and retry
 * policy, against the stub USB reader and decoding server. controller sets the server list and
 * calls resetState, which must return 0 and, as the first test shows, reports state 3 to the
 * listener. The tests cover reading and the reader queries, release, the JSON channel, an unknown
 * reader, a held session lock, a controller without a callback, empty and partly failing server
 * lists, and the UNICOM account.
 */
package com.renletro.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Devices;
import stubs.UsbReaderDevice;

@RunWith(RobolectricTestRunner.class)
public class ReaderControllerTest {
    @Rule
    public final Fixture world = new Fixture();

    private ReaderController controller(ManagerInfo info) {
        ReaderController controller = new ReaderController(RuntimeEnvironment.getApplication(), world, world, world, info);
        controller.setServers(world.servers(world.decoding()));
        assertEquals(0, controller.resetState());
        return controller;
    }

    @Test
    public void readsTheCardAndTheReader() throws Exception {
        ReaderController controller = controller(world.acme());
        // State 3 must already have been reported by the time resetState returns.
        assertTrue(world.states.contains(3));
        assertEquals(0, controller.readCard(20000));
        assertEquals("张三", world.read.name);
        assertEquals("110101199001151234", world.read.cardNo);
        assertEquals("男", world.read.sex);
        // birthPrim holds the birth date in the same form that formatBirth produces.
        assertEquals("1990年01月15日", world.read.birthPrim);
        assertEquals(16 * 2, world.read.dn.length());
        assertArrayEquals(world.card.photo, world.image);

        // The device code is twelve zeros followed by a fixed tail, the same value
        // ReaderSessionTest expects from its reader.
        assertEquals("000000000000" + "53374532423130303031", controller.readDeviceCode());
        assertEquals("IDR-OTG", controller.readDeviceName());
        assertEquals("S2018B100001", controller.readFormattedSerial());
        assertTrue(controller.readDeviceInfo().containsKey("factoryName"));
        // Once released, the controller answers the device name query with null.
        controller.release();
        assertNull(controller.readDeviceName());
    }

    @Test
    public void readsTheCardAsJsonOverTheLicensedChannel() throws Exception {
        ReaderController controller = controller(world.telecom());
        assertEquals(0, controller.readCard(20000));
        // For the TELECOM account the decoded card comes back as JSON text in statusMessage, and
        // its name field is checked.
        assertEquals("张三", new JSONObject(controller.statusMessage).getString("name"));
    }

    @Test
    public void aReaderTheKeyServerDoesNotKnowCannotRead() throws Exception {
        // Plugs in another USB reader with different identifiers. The read must then fail with a
        // nonzero code and leave statusMessage empty.
        new UsbReaderDevice("SUNRISE", "XXXX", Devices.READER_SERIAL, "IDR-OTG", Fixture.READER_KEY)
                .plugIn(RuntimeEnvironment.getApplication());
        ReaderController controller = controller(world.telecom());
        assertNotEquals(0, controller.readCard(20000));
        assertEquals("", controller.statusMessage);
    }

    @Test
    public void anEmptySlotIsToldEvenWhenTheWorkerEndsFirst() throws Exception {
        final ReaderController controller = controller(world.acme());
        // Emptying the stub slot makes the read end with no card.
        Devices.usb.card = null;
        // the session lock is held a while, as a busy machine holds up the reading thread
        final CountDownLatch held = new CountDownLatch(1);
        // The thread takes managerLock and keeps it for 500 ms. Awaiting held makes sure the lock
        // is taken before readCard starts. readCard must still report -8 for the empty slot, and
        // world.delay must be 150 afterwards.
        new Thread() {
            @Override
            public void run() {
                synchronized (controller.managerLock) {
                    held.countDown();
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        // let go at once
                    }
                }
            }
        }.start();
        held.await();
        assertEquals(-8, controller.readCard(5000));
        assertEquals(150, world.delay);
    }

    @Test
    public void aControllerWithoutCallbackAnswersOnceTheReadEnds() throws Exception {
        // The callback is null. readCard must still return 0, and well within its 30 s timeout,
        // which shows it returns when the read ends rather than waiting out the timeout.
        ReaderController controller = new ReaderController(RuntimeEnvironment.getApplication(), null, world, world, world.telecom());
        controller.setServers(world.servers(world.decoding()));
        assertEquals(0, controller.resetState());
        long start = System.currentTimeMillis();
        assertEquals(0, controller.readCard(30000));
        assertTrue(System.currentTimeMillis() - start < 20000);
    }

    @Test
    public void noServerToTryIsTold() throws Exception {
        ReaderController controller = controller(world.acme());
        controller.setServers(world.servers());
        // An empty server list gives -10, the same code ReaderSessionTest expects.
        assertEquals(-10, controller.readCard(5000));
    }

    @Test
    public void switchesToTheNextServerWhenTheFirstIsDown() throws Exception {
        ReaderController controller = controller(world.acme());
        // The first server is a closed port. The 30 s timeout leaves time for that failed attempt
        // before the second server answers.
        controller.setServers(world.servers(new ReaderServerInfo().host("127.0.0.1").port(Fixture.closedPort()), world.decoding()));
        assertEquals(0, controller.readCard(30000));
        assertEquals("张三", world.read.name);
    }

    @Test
    public void readsOverTheUnicomChannel() throws Exception {
        ReaderController controller = controller(new ManagerInfo().accessAccount("unicom_china").key(Fixture.KEY).authorise(true));
        assertEquals(0, controller.readCard(20000));
        assertEquals("110101199001151234", world.read.cardNo);
    }
}
