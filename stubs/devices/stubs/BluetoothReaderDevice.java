/*
 * Stand-in for the Bluetooth ID-card reader: on each RFCOMM connection (ShadowRfcommDevice) a
 * thread reads the packets the app writes to the socket and writes back the answers. The status
 * query (an empty type 0 packet) is answered with the raw status as the body, a licensed command
 * with the encrypted answer as the body.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

import org.robolectric.shadows.ShadowBluetoothSocket;

public class BluetoothReaderDevice extends CardReaderDevice {
    /** the reader paired with the phone, reached by every RFCOMM connection */
    static volatile BluetoothReaderDevice current;

    public final String address;

    public BluetoothReaderDevice(String address, String flag, String serial, String name, byte[] key) {
        super(flag, serial, name, key);
        this.address = address;
    }

    /** Pairs the reader with the phone, whose Bluetooth is on. */
    public void pair() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        current = this;
    }

    void serve(BluetoothSocket socket) {
        final ShadowBluetoothSocket shadow = shadowOf(socket);
        Thread thread = new Thread("bluetooth-reader") {
            @Override
            public void run() {
                InputStream commands = shadow.getOutputStreamSink();
                OutputStream answers = shadow.getInputStreamFeeder();
                try {
                    for (byte[] frame; (frame = readFrame(commands)) != null; ) {
                        int type = Frames.type(frame);
                        byte[] answer;
                        if (type == LICENSED) {
                            byte[] reply = licensed(frame);
                            answer = Frames.build(type, reply == null ? 1 : 0, reply == null ? new byte[0] : reply);
                        } else if (type == 0) {
                            answer = Frames.build(type, 0, status());
                        } else {
                            answer = answer(frame);
                        }
                        write(answers, answer);
                    }
                } catch (IOException | InterruptedException e) {
                    // the phone went away
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The pipes fail while the app thread that last used them has ended; the next app thread
     * takes over, so both sides wait for it.
     */
    private static byte[] readFrame(InputStream in) throws InterruptedException {
        while (true) {
            try {
                return Frames.read(in);
            } catch (IOException e) {
                Thread.sleep(20);
            }
        }
    }

    private static void write(OutputStream out, byte[] answer) throws IOException, InterruptedException {
        for (int tries = 0; ; tries++) {
            try {
                out.write(answer);
                out.flush();
                return;
            } catch (IOException e) {
                if (tries == 100) {
                    throw e;
                }
                Thread.sleep(20);
            }
        }
    }
}
