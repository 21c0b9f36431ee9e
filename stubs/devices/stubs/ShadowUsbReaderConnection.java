/*
 * Stand-in wiring for USB bulk transfers (Robolectric's own ignores the direction): transfers
 * out go to the reader plugged in (UsbReaderDevice), transfers in are filled from it.
 */
package stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbReaderConnection extends ShadowUsbDeviceConnection {

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    /**
     * Out-transfers here always return length and ignore timeout; Android's bulkTransfer can
     * return less, or a negative value on failure.
     */
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        UsbReaderDevice device = UsbReaderDevice.current;
        if (device == null) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            return device.read(buffer, offset, length, timeout);
        }
        device.write(Arrays.copyOfRange(buffer, offset, offset + length));
        return length;
    }
}
