/*
 * Stand-in wiring for RFCOMM sockets (Robolectric leaves the insecure one unshadowed): each
 * socket the app opens is a new one served by the paired reader (BluetoothReaderDevice).
 */
package stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowRfcommDevice extends ShadowBluetoothDevice {

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        BluetoothReaderDevice reader = BluetoothReaderDevice.current;
        if (reader != null) {
            reader.serve(socket);
        }
        return socket;
    }
}
