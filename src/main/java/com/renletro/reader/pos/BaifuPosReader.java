/*
 * Adapts a contactless card SDK to IPOSCardReader, and only the ID-card path does real work. init
 * obtains the PICC manager. findIDCard opens and sets up the field and then starts a background
 * poll. When a card appears, the poll signals the Android reader callback with a null Tag. After
 * that, transceive relays raw commands through the ID-card reader, and stopFindIDCard closes the
 * field. The IC-card methods return false, an empty array or nothing, and they never touch the
 * hardware.
 */
package com.renletro.reader.pos;

import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import com.pax.api.PiccException;
import com.pax.api.PiccManager;
import com.pax.api.PiccManager.PiccCardInfo;
import com.pax.idcard.IdCardReader;

public class BaifuPosReader implements IPOSCardReader{

    private String 		TAG = this.getClass().getName();
    /**
     * Null until init succeeds; while it is null, findIDCard returns false and stopFindIDCard does
     * nothing.
     */
    private PiccManager piccManager;
    /**
     * Set only in findIDCard, so transceive needs a successful findIDCard first.
     */
    private IdCardReader idCardReader;

    @Override
    public void init() {
        try {
            // On failure the exception is only logged and piccManager stays null.
            piccManager = PiccManager.getInstance();
        } catch (PiccException e) {
            Log.d(TAG, "Picc errCode=" + e.exceptionCode);
            e.printStackTrace();
        }
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public boolean findIDCard(NfcAdapter.ReaderCallback nfcCallBack) {
        if (piccManager == null)
            return false;
        try {
            piccManager.piccOpen();
            piccManager.piccSetupIdCard((byte) 83, 1);
            idCardReader = IdCardReader.getInstance();

            // Returning true means polling has started, not that a card was found; the result
            // arrives later through nfcCallBack.
            findCardInAsyncTask(nfcCallBack);
            return true;
        } catch (PiccException e) {
            Log.d(TAG, "Picc errCode=" + e.exceptionCode);
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean findICCard() {
        return false;
    }

    @Override
    public void stopFindIDCard() {
        if (piccManager == null)
            return;
        try {
            piccManager.piccClose();
        } catch (PiccException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stopFindICCard() {

    }

    @Override
    public boolean icCardPowerOn() {
        return false;
    }

    @Override
    public byte[] transceive(byte[] cmd){
        byte[] rsp = idCardReader.exePiccCommand(cmd);
        if (rsp == null)
            return null;
        //为了模拟标准nfcB接口
        byte[] piccRet = new byte[rsp.length+1];
        // Example: a 3-byte reply becomes 4 bytes, the last one 0.
        System.arraycopy(rsp,0,piccRet,0,piccRet.length-1);
        piccRet[rsp.length] = 0;

        return piccRet;
    }

    @Override
    public byte[] icCardTransmitApdu(byte[] apduCmd) {
        return new byte[0];
    }

    @Override
    public void icCardPowerOff() {

    }

    public void findCardInAsyncTask(final NfcAdapter.ReaderCallback nfcCallBack){
        new AsyncTask(){
            @Override
            protected Object doInBackground(Object[] objects) {
                boolean found = false;
                try {
                    long startTime = System.currentTimeMillis();
                    // Polls every 30 ms for up to 60000 ms. A PiccException or any other Throwable
                    // ends the search early with found still false.
                    while ((System.currentTimeMillis() - startTime) < 60000) {
                        Log.d(TAG, "searching card...");
                        PiccCardInfo cardinfo = piccManager.piccDetect((byte) 1);
                        if (cardinfo != null) {
                            found = true;
                            Log.d(TAG, "CardType=" + cardinfo.CardType);
                            break;
                        }
                        SystemClock.sleep(30);
                    }
                } catch (PiccException e) {
                    Log.d(TAG, "Picc errCode=" + e.exceptionCode);
                    e.printStackTrace();
                }catch (Throwable throwable){
                    Log.e(TAG, "searching card failed", throwable);
                }
                return found;
            }

            @Override
            protected void onPostExecute(Object o) {
                // Runs on the main thread: it unboxes the Boolean from doInBackground and fires
                // onTagDiscovered with a null Tag only when a card was found.
                if(((boolean)o)&&nfcCallBack != null)
                    nfcCallBack.onTagDiscovered(null);
                super.onPostExecute(o);
            }
        }.execute();
    }
}
