/*
 * Contract shared by the POS card-reader adapters: ID-card search reports through an Android
 * reader callback, and raw commands go through transceive or icCardTransmitApdu.
 */
package com.renletro.reader.pos;

import android.nfc.NfcAdapter;

public interface IPOSCardReader {
    void init();
    //是否连接上。为true
    boolean isConnected();

    //搜卡是个阻塞调用，放到子线程里运行。
    boolean findIDCard(NfcAdapter.ReaderCallback nfcCallBack);
    boolean findICCard();
    void stopFindIDCard();
    void stopFindICCard();
    boolean icCardPowerOn();
    byte[] transceive(byte[] cmd);
    byte[] icCardTransmitApdu(byte[] apduCmd);
    void icCardPowerOff();
}
