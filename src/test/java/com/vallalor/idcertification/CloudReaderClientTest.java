/*
 * Drives CloudReaderClient against the stub devices, which are set up around a Robolectric
 * activity. One test checks what getStatus and disconnect report before and after connect(1,
 * null). The other checks that a BtReaderClient callback hears of Bluetooth connects and
 * disconnects. Each test builds its client through client(), and tearDown resets Devices after
 * every test so the next one starts from nothing.
 */
package com.vallalor.idcertification;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Devices;
import stubs.IdCard;

@RunWith(RobolectricTestRunner.class)
public class CloudReaderClientTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void tearDown() {
        Devices.tearDown();
    }

    private CloudReaderClient client() throws Exception {
        // Devices are set up before the client is constructed, with the card read from the stub
        // file; tearDown undoes this after each test.
        Devices.setUp(activity, IdCard.load(new File("stubs/cards/zhang-san.txt")), new byte[16]);
        return new CloudReaderClient(activity);
    }

    @Test
    public void statusAndDisconnectFollowTheWayConnected() throws Exception {
        CloudReaderClient client = client();
        // Before any connect, disconnect answers the Integer -1, while a successful connect or
        // disconnect answers the String "0", so the expected values differ in type as well as
        // value.
        assertEquals(-1, client.disconnect().get("resultFlag"));
        assertEquals("0", client.connect(1, null).get("resultFlag"));
        // The status is 0 while connected and returns to -1 once disconnect has succeeded.
        assertEquals(0, client.getStatus().get("status"));
        assertEquals("0", client.disconnect().get("resultFlag"));
        assertEquals(-1, client.getStatus().get("status"));
        client.clear();
    }

    @Test
    public void toldOfTheBluetoothReadersState() throws Exception {
        CloudReaderClient client = client();
        BtReaderClient bt = new BtReaderClient(activity);
        final List<Boolean> states = new ArrayList<Boolean>();
        bt.setCallBack(new BtReaderClient.IClientCallBack() {
            @Override
            public void onBtState(boolean onConnect) {
                states.add(onConnect);
            }
        });
        assertEquals("0", client.connect(1, null).get("resultFlag"));
        // Connecting the cloud client fires no Bluetooth callback, so the list is still empty
        // here.
        assertEquals(0, states.size());
        // An address other than Devices.BLUETOOTH_ADDRESS is refused; the later checks read only
        // the last state reported.
        assertEquals(false, bt.connectBt("66:77:88:99:AA:BB"));
        assertEquals(true, bt.connectBt(Devices.BLUETOOTH_ADDRESS));
        assertEquals(true, states.get(states.size() - 1));
        assertEquals(true, bt.disconnectBt());
        assertEquals(false, states.get(states.size() - 1));
        // A second disconnect, with nothing connected, returns false.
        assertEquals(false, bt.disconnectBt());
        bt.clear();
    }
}
