/*
 * Stand-in wiring for RFCOMM sockets (Robolectric leaves the insecure one unshadowed): each
 * socket the app opens to the paired reader's address is a new one served by that reader
 * (BluetoothReaderDevice); a socket to any other address fails to connect, as a real one does.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowRfcommDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        BluetoothReaderDevice reader = BluetoothReaderDevice.current;
        if (reader != null && reader.address.equals(device.getAddress())) {
            reader.serve(socket);
        } else {
            // a closed shadow socket throws this exception from connect()
            shadowOf(socket).setConnectException(new IOException("no device at " + device.getAddress()));
            socket.close();
        }
        return socket;
    }
}
