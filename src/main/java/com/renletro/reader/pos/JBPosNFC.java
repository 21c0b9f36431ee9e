/*
 * Adapts a POS card SDK to IPOSCardReader through two objects. ID-card search and transceive use
 * the shared reader from CardReaderManager, while IC-card power and APDU calls use the
 * PosCardManager obtained in init. findIDCard stores the Android callback and starts an
 * asynchronous 60000 ms detect. On success the callback receives a null Tag and is cleared, and on
 * error the card is closed. init must run before icCardPowerOn or icCardPowerOff;
 * icCardTransmitApdu returns null without it.
 */
package com.renletro.reader.pos;

import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.util.Log;

import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.utils.PosByteArray;
import com.renletro.callback.CardCallback;
import com.renletro.n.CardReaderManager;
import com.renletro.reader.ReaderLog;
import com.renletro.tools.HexUtil;

public class JBPosNFC implements IPOSCardReader {

    private String TAG = this.getClass().getName();
    private PosCardManager mPosCardManager;
    /**
     * Holds the callback only between findIDCard and a successful detect, which resets it to null.
     */
    private NfcAdapter.ReaderCallback nfcCallBack = null;

    @Override
    public void init() {
        mPosCardManager = PosCardManager.getDefault();
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public boolean findIDCard(NfcAdapter.ReaderCallback nfcCallBack) {
        this.nfcCallBack = nfcCallBack;

        try {
            CardReaderManager mc = CardReaderManager.getInstance();
            // Returns at once; the true returned below means the detect was started, not that a
            // card was found.
            mc.getCardReader().openAndDetectCard(60000, new CardCallback() {
                @Override
                public void onError(int code, String message) {
                    Log.d(TAG, "身份证寻卡失败");
                    try {
                        CardReaderManager mc = CardReaderManager.getInstance();
                        mc.getCardReader().closeCard();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onSuccess(int cardType) {
                    Log.d(TAG, "身份证寻卡成功");
                    if(JBPosNFC.this.nfcCallBack != null) {
                        JBPosNFC.this.nfcCallBack.onTagDiscovered(null);       //寻卡成功
                    }
                    // Cleared so that one search fires the callback at most once.
                    JBPosNFC.this.nfcCallBack = null;
                }
            });
        } catch (Exception e) {
           e.printStackTrace();
           return false;
        }
        return true;
    }

    @Override
    public boolean findICCard() {
        return findIDCard(nfcCallBack);
    }

    @Override
    public void stopFindIDCard() {

    }
    @Override
    public void stopFindICCard() {
        stopFindIDCard();
    }

    @Override
    public boolean icCardPowerOn() {
        // Only a 0 result from resetCard counts as powered on.
        int ret = mPosCardManager.resetCard();
        if (ret == 0)
            return true;
        return false;
    }

    @Override
    public byte[] transceive(byte[] cmd) {
        try {
            PosByteArray psoByteArray = new PosByteArray();
            psoByteArray = CardReaderManager.getInstance().getCardReader().transmitApdu(cmd);
            // Adds one zero byte after the reply to give the same layout as BaifuPosReader's
            // transceive, so a 5-byte reply becomes 6 bytes. Any exception, including one from a
            // null reply, yields null.
            byte[] result = new byte[psoByteArray.buffer.length+1];
            System.arraycopy(psoByteArray.buffer,0,result,0,result.length-1);
            return result;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public byte[] icCardTransmitApdu(byte[] apduCmd){
        byte[] respBuff = null;
        try {
            if(mPosCardManager == null) return null;

            PosByteArray sw = new PosByteArray();
            PosByteArray resp = new PosByteArray();
            mPosCardManager.transmitApduToCard(
                    apduCmd, apduCmd.length, sw, resp);

            // Status bytes come first, then response data. For example, a 2-byte sw and a 10-byte
            // resp give 12 bytes, with sw at indexes 0 and 1.
            if (sw.buffer == null) {
                respBuff = resp.buffer;
            } else {
                respBuff = new byte[sw.buffer.length  + resp.buffer.length];
                System.arraycopy(sw.buffer, 0, respBuff, 0, sw.buffer.length);
                System.arraycopy(resp.buffer, 0, respBuff, sw.buffer.length, resp.buffer.length);
            }

            ReaderLog.writeLog(HexUtil.toHexGrouped(respBuff,0,0,respBuff.length));
        } catch (Exception e) {
            // Errors are logged and swallowed. The method then returns whatever respBuff held,
            // which stays null if the failure came before respBuff was set.
            ReaderLog.writeLog(e.getMessage());
            if (respBuff != null)
                ReaderLog.writeLog(HexUtil.toHexGrouped(respBuff,0,0,respBuff.length));
            e.printStackTrace();
        }
        return respBuff;
    }

    @Override
    public void icCardPowerOff() {
        Bundle opts = new Bundle();
        opts.putString("picccard-mode", "h");
        mPosCardManager.removeCard(opts);
    }

}
