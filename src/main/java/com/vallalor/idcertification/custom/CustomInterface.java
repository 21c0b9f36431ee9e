/*
 * Declares the cloud reading client's operations. Authentication answers through a listener, and
 * each transport (USB, Bluetooth, NFC) then has its own connect, read and disconnect calls. Reads
 * take the token and server list from the auth answer, plus a redis address and a business serial.
 * Bluetooth connect and disconnect return booleans; the other calls return result maps.
 */
package com.vallalor.idcertification.custom;

import android.nfc.NfcAdapter;
import android.nfc.Tag;

import com.vallalor.idcertification.BtReaderClient;
import com.vallalor.idcertification.entity.AuthInfo;
import com.vallalor.idcertification.entity.ReaderProperty;

import java.util.List;
import java.util.Map;

/**
 * The cloud reading client: authentication, then a read over OTG, Bluetooth or NFC. Each result
 * map holds resultFlag ("0" on success), errorMsg and resultContent.
 */
public interface CustomInterface {

    /**
     * Gets the auth answer map asynchronously; SunriseApi calls it from a pool thread, not the
     * caller's.
     */
    interface OnLogInListener {
        void onLoginFinish(Map packet);
    }

    /**
     * The readerType number picks the device to describe; SunriseApi uses 1 for USB, 3 for
     * Bluetooth and any other value for the phone itself.
     */
    ReaderProperty getDevicesProperty(int readerType) throws Exception;

    void setOnLogInListener(OnLogInListener listener);

    void auth(AuthInfo authInfo);

    Map<String, Object> usbCheckState();

    Map<String, Object> usbConnect();

    Map usbReadCard(String token, List<String> servers, String redisIp, String busiSerial);

    Map<String, Object> usbDisconnect();

    boolean btConnect(String mac);

    Boolean btDisconnect();

    Map btReadCard(String token, List<String> servers, String redisIp, String busiSerial);

    /**
     * Bluetooth connection state changes are reported to this callback.
     */
    void setCTSIBTCallback(BtReaderClient.IClientCallBack callBack);

    Map<String, Object> nfcConnect(NfcAdapter.ReaderCallback callback);

    Map nfcReadCard(String token, List<String> servers, Tag tag, String redisIp, String busiSerial);

    Map<String, Object> nfcDisconnect();

    /**
     * Releases every reader and the client itself, so the next call starts over.
     */
    void clear();
}
