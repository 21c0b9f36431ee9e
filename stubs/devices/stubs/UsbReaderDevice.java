/*
 * Stand-in for the USB (OTG) ID-card reader, vendor 8213 product 8: commands come in 64-byte
 * bulk transfers out, answers go back in 64-byte bulk transfers in (ShadowUsbReaderConnection).
 * A command that starts 55 AA is a packet; any other is raw: all zero asks the status, and any
 * other raw command is refused with its first byte and a non-zero subtype after the head.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class UsbReaderDevice extends CardReaderDevice {
    /** the reader plugged in, reached by every USB connection */
    static volatile UsbReaderDevice current;

    private final String manufacturer;
    private final ByteArrayOutputStream command = new ByteArrayOutputStream();
    private final BlockingQueue<byte[]> chunks = new LinkedBlockingQueue<byte[]>();

    public UsbReaderDevice(String manufacturer, String flag, String serial, String name, byte[] key) {
        super(flag, serial, name, key);
        this.manufacturer = manufacturer;
    }

    /** Plugs the reader into the phone, with the app's permission to use it. */
    public void plugIn(Context context) {
        UsbEndpoint in = new UsbEndpoint(0x81, 3, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x01, 3, 64, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, name, 3, 0, 0);
        usbInterface.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, name, 0, 50);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 8213, 8, 0, 0, 0, manufacturer, name, "1.0",
                new UsbConfiguration[]{configuration}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        current = this;
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
    }

    synchronized void write(byte[] chunk) {
        if (command.size() == 0) {
            chunks.clear();
        }
        command.write(chunk, 0, chunk.length);
        byte[] data = command.toByteArray();
        byte[] answer;
        if (data[0] == 0x55 && data[1] == (byte) 0xAA) {
            if (data.length < Frames.size(data)) {
                return;
            }
            byte[] frame = Arrays.copyOf(data, Frames.size(data));
            if (Frames.type(frame) == LICENSED) {
                byte[] reply = licensed(frame);
                answer = raw(reply == null ? new byte[0] : reply);
            } else {
                answer = answer(frame);
            }
        } else {
            answer = data[0] == 0 ? status() : raw(new byte[]{data[0], 1});
        }
        command.reset();
        for (int off = 0; off < answer.length; off += 64) {
            chunks.add(Arrays.copyOfRange(answer, off, off + 64));
        }
    }

    /** One 64-byte chunk of the answer, -1 when none comes within the timeout. */
    int read(byte[] buffer, int offset, int length, int timeout) {
        try {
            byte[] chunk = chunks.poll(timeout, TimeUnit.MILLISECONDS);
            if (chunk == null) {
                return -1;
            }
            int n = Math.min(length, chunk.length);
            System.arraycopy(chunk, 0, buffer, offset, n);
            return n;
        } catch (InterruptedException e) {
            return -1;
        }
    }
}
