/*
 * Implements IPOSCardReader on the phone's own NFC. init fetches the adapter, findIDCard puts the
 * context's Activity into reader mode, and the card found there is connected and kept in nfcB for
 * transceive. init must run before findIDCard, and the context must be an Activity, because reader
 * mode is bound to one. stopFindIDCard turns reader mode off again.
 */
package com.renletro.reader.pos;

import android.app.Activity;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcB;
import android.util.Log;

/**
 * Adapter for the YF-F133 terminal, whose card slot is the phone's own NFC: the card is found in
 * reader mode on the context's Activity and read through its NfcB. Only the ID-card path works;
 * the IC-card methods report failure or return empty results.
 */
public class YifengPosReader implements IPOSCardReader {

    private String TAG = this.getClass().getName();
    private Context context;
    private NfcAdapter nfcAdapter;
    /**
     * Set by the reader-mode callback and null after a failed connect; transceive and isConnected
     * both read it.
     */
    private NfcB nfcB;

    public YifengPosReader(Context context) {
        this.context = context;
    }

    @Override
    public void init() {
        // Null on a phone without NFC, which makes findIDCard return false and stopFindIDCard do
        // nothing.
        nfcAdapter = NfcAdapter.getDefaultAdapter(context);
    }

    @Override
    public boolean isConnected() {
        return nfcB != null && nfcB.isConnected();
    }

    /**
     * True means the search started; the callback gets the tag once the card is connected.
     */
    @Override
    public boolean findIDCard(final NfcAdapter.ReaderCallback nfcCallBack) {
        if (nfcAdapter == null) {
            return false;
        }
        // The cast throws ClassCastException when the context is not an Activity.
        nfcAdapter.enableReaderMode((Activity) context, new NfcAdapter.ReaderCallback() {
            @Override
            public void onTagDiscovered(Tag tag) {
                try {
                    nfcB = NfcB.get(tag);
                    nfcB.connect();
                } catch (Exception e) {
                    Log.d(TAG, "connect card failed", e);
                    // Cleared so that isConnected reports false and the caller is not told about a
                    // card that could not be connected.
                    nfcB = null;
                    return;
                }
                // With a null nfcCallBack the card is still connected, but nobody is told.
                if (nfcCallBack != null) {
                    nfcCallBack.onTagDiscovered(tag);
                }
            }
        }, NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
        return true;
    }

    @Override
    public boolean findICCard() {
        return false;
    }

    @Override
    public void stopFindIDCard() {
        if (nfcAdapter != null) {
            nfcAdapter.disableReaderMode((Activity) context);
        }
    }

    @Override
    public void stopFindICCard() {

    }

    @Override
    public boolean icCardPowerOn() {
        return false;
    }

    /**
     * One 0 byte is appended, like the other terminals, to match the phone's NfcB reply; null when
     * the card does not answer.
     */
    @Override
    public byte[] transceive(byte[] cmd) {
        try {
            // Throws when nfcB is null or the card has left the field; both cases end in the catch
            // and return null.
            byte[] rsp = nfcB.transceive(cmd);
            // The array is one byte longer than rsp, so a 2-byte reply comes back as 3 bytes
            // ending in 0.
            byte[] ret = new byte[rsp.length + 1];
            System.arraycopy(rsp, 0, ret, 0, rsp.length);
            return ret;
        } catch (Exception e) {
            Log.d(TAG, "transceive failed", e);
            return null;
        }
    }

    @Override
    public byte[] icCardTransmitApdu(byte[] apduCmd) {
        // Empty rather than null, so a caller checking for null sees a reply of length 0.
        return new byte[0];
    }

    @Override
    public void icCardPowerOff() {

    }
}
