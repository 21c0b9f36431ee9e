/*
 * The device stand-ins of a run on this phone: a USB reader plugged in and a Bluetooth reader
 * paired, each with the card in its slot and licensed with the given key, and the same card held
 * to the phone's NFC and in the POS terminals' fields.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;

import com.pax.api.PiccManager;
import com.pos.sdk.card.PosCardManager;

import java.util.function.UnaryOperator;

public final class Devices {
    /** the readers' flag, which the key server knows their key by */
    public static final String READER_FLAG = "SRT1";
    /** the readers' serial: made in 0x7E2 (2018), so a SUNRISE reader is licensed */
    public static final String READER_SERIAL = "S7E2B10001";
    public static final String BLUETOOTH_ADDRESS = "00:11:22:33:44:55";

    public static UsbReaderDevice usb;
    public static BluetoothReaderDevice bluetooth;

    private Devices() {
    }

    public static void setUp(Context context, final IdCard card, byte[] readerKey) {
        usb = new UsbReaderDevice("SUNRISE", READER_FLAG, READER_SERIAL, "IDR-OTG", readerKey);
        usb.card = card;
        usb.plugIn(context);
        bluetooth = new BluetoothReaderDevice(BLUETOOTH_ADDRESS, READER_FLAG, READER_SERIAL, "IDR-BT", readerKey);
        bluetooth.card = card;
        bluetooth.pair();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcBCard.card = card;
        UnaryOperator<byte[]> field = new UnaryOperator<byte[]>() {
            @Override
            public byte[] apply(byte[] command) {
                return card.transceive(command);
            }
        };
        PiccManager.card = field;
        PosCardManager.card = field;
    }

    public static void tearDown() {
        UsbReaderDevice.current = null;
        BluetoothReaderDevice.current = null;
        ShadowNfcBCard.card = null;
        PiccManager.card = null;
        PosCardManager.card = null;
    }
}
