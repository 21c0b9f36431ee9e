/*
 * Runs a card read from start to finish. First it finds a card, either through the platform NfcB
 * API or through a model-specific POS reader. It then relays encrypted packets between that card
 * and a remote server until the server sends back text. startDetection (or connectTag for the
 * platform path) must come first, so that a tag or callback is available. getResult then starts
 * the worker thread and blocks until the worker signals the shared lock. The worker reports its
 * outcome only through the resultCode and resultText fields. Every card-to-server exchange runs
 * the same way: the payload after a 6-byte header is run through CryptoHelper with sessionKey in
 * whole 16-byte blocks, and the result is then parsed as a Packet.
 */
package com.renletro;

import android.app.Activity;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.NfcB;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.renletro.crypto.CryptoHelper;
import com.renletro.nfc.NormalNfcReadaer;
import com.renletro.nfc.Reader;
import com.renletro.util.BeanFormatter;
import com.renletro.reader.GuidUtils;
import com.renletro.reader.ManagerInfo;
import com.renletro.reader.ReaderServerInfo;
import com.renletro.reader.ServerConnection;
import com.renletro.reader.ReaderLog;
import com.renletro.reader.DeviceUtil;
import com.renletro.reader.pos.BaifuPosReader;
import com.renletro.reader.pos.IPOSCardReader;
import com.renletro.reader.pos.JBPosNFC;
import com.renletro.reader.pos.YifengPosReader;
import com.renletro.protocol.Packet;
import com.renletro.tools.HexUtil;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

public class NfcReaderManager {
    /**
     * Set once in the static block below: NFC-B and NFC-A polling with the NDEF check skipped.
     * Used only when the platform reader mode is enabled.
     */
    public static int readerFlags;
    private static final byte[] selectCommand = {29, 0, 0, 0, 0, 0, 8, 1, 8};
    private static final Map appKeyTable = new HashMap();

    static {
        appKeyTable.put("com.renletro.readerdemo", "JLjOZ9iMK3MnpTxuATA8v5iHazsiWYJl55LuYyaoRhuneBscd+pTm6gduUNEL8nloMZemrvJrtMvyEjt/iBg7WcEHSbWMssC2FP+Futa3SZepK8TZOKP6dFhgYQQ8x+o30z9gYCtW+BkYwXVTgLy3T9O34eNmtumbdxsIA+PSxzC1Nmrwwu24PT/zC22WKAGFlhCG4IuMSoxxXalKSMEs4alWdB/qyTFXaP1NxCVo1w1jLre2ibIfsWetbv06VmT");
        appKeyTable.put("com.ailk.wocf", "HLbnDQlWtbrjwlKPqwcN+dhWu7P1hlLQo4/lt2NcjiRSGI/8t5GgH+MkYe8TcE6HskjyEunv525yBVCu9Ql/sGHgTs4EC0Hr/wHMxVqHbwLJxrqfqAOClsCcboscSGkQlkBr3nCpQpBt5j78mbUe9YXY5berxDtV2PshTQg7QZ3XOZu7WKE13FiFGMxZfWhLIGtooVe0+I5C5nLZO6tQ2P2ZjuHQIHf9xlU/uSx4n89P+8bwpWVbgcWDSBCvh2KF");
        appKeyTable.put("com.asiainfo.cm10085", "eyKLGDw4Tz7s6fF8eM1JzegxIh87zb+YZ5OTrEMzinLRMZ/DQ4jqg2/89RV2p8sVhsuJ3PBFcQBkedTYCLBF8T/M2Ntv9rUuiNm33s33PADv6OsIPxN7gWU3ZdjU5aymWMiV0cAEcti5+I+Qy+eKyMGo8cA2m6jJzWkoKYoxu+DIwyJPI/o0gENNfUczJu0CJFI93lNKo0Mb/fHnFF9dAUcmVbGbRPmZLA6Dq9cQpxqfk+UYsOIE0++lHNfL+vMK");
        // FLAG_READER_SKIP_NDEF_CHECK stops the platform from probing the card for NDEF content
        // before the callback gets the tag.
        readerFlags = NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK;
    }
    /**
     * Filled only when the server sends a reply of type -13. It is cleared by both startDetection
     * and startReading, so it stays empty on every failure path.
     */
    private String resultText="";
    private Context context;
    private NfcAdapter nfcAdapter;
    private String logTag = getClass().getName();
    private byte[] derivedKey;
    private NfcB nfcTag;
    private Reader reader;
    /**
     * Outcome of the last read. It is -99 while a read is running and 0 on success. A positive
     * value is passed through from the server connect. Negative codes are set as follows: -3 and
     * -9 for connect or timeout failures, -5 for server protocol errors, -6 for exceptions or a
     * type -1 reply, and -8 for card or tag failures. Other negative values may come from
     * reader.getFailCode().
     */
    public int resultCode;
    private ManagerInfo managerInfo;
    /**
     * Shared monitor between getResult, which waits on it, and the worker thread in startReading,
     * which notifies it in its finally block.
     */
    private Object lock = new Object();
    private IPOSCardReader posReader;
    private NormalNfcReadaer nfcReader;
    private NfcAdapter.ReaderCallback readerCallback;

    // placeholder: supply the real 16-byte session key
    byte[] sessionKey= new byte[16];

    /**
     * Set only by initReader. It decides whether every card call goes through posReader or through
     * nfcReader built on nfcTag.
     */
    public boolean usesPosReader =false;


    public NfcReaderManager(final Context context, ManagerInfo managerInfo) {
        this.context = context;
        this.managerInfo = managerInfo;
        // Returns null when the device has no NFC hardware; startDetection checks for this.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this.context);
        reader = new Reader();
        // context must be assigned before this call, because one of the POS readers is built from
        // it.
        initReader();
        derivedKey = HexUtil.fromHex(managerInfo.key());
    }


    /**
     * Sends the server's AuthID data to the card and turns the card's answer into the next Packet
     * for the server. It returns null when the card gives no answer. For example, a 55-byte answer
     * gives (55-7)/16*16 = 48 bytes at offsets 6..53 run through crypt with mode 1. Those bytes
     * are written back in place, and the trailing byte and any partial block are left untouched.
     */
    private Packet authenticate(byte[] vSamPacket) throws Exception {
        byte[] respApduP0;
        if (!usesPosReader){
            respApduP0 = reader.authId(nfcReader, vSamPacket);
        }else {
            respApduP0 = reader.authId(posReader,vSamPacket);
        }
        if (respApduP0 == null) {
            return null;
        }
        // the payload after the 6-byte header is processed in whole 16-byte blocks and written back
        byte[] pSamResponseP0_ = new byte[(respApduP0.length - 7) / 16 * 16];
        System.arraycopy(respApduP0, 6, pSamResponseP0_, 0, pSamResponseP0_.length);
        CryptoHelper cipherHelper = new CryptoHelper();
        cipherHelper.crypt(pSamResponseP0_, pSamResponseP0_.length, sessionKey, pSamResponseP0_, 1);

        System.arraycopy(pSamResponseP0_, 0, respApduP0, 6, pSamResponseP0_.length);
        Packet packet = new Packet();
        packet.parse(respApduP0);
        return packet;
    }


    /**
     * Drives one whole session. It opens the card, connects to the server, then loops: each server
     * reply is answered by the card, and the card's answer becomes the next packet sent. It
     * returns null on every path; the result is left in resultCode and resultText. The connection
     * is always closed in finally.
     */
    private byte[] connectSam(ReaderServerInfo serverInfo) {

            ServerConnection serverConnection = new ServerConnection(null);

            try {

                ReaderLog.writeLog("Reader OpenID");
                Packet packet = readOpenId();
                // A subtype of 0 means the card accepted the open; any other subtype, or no
                // packet, skips the server entirely.
                if (packet != null && packet.getSubType() == 0) {
                    serverConnection.setServerInfo(serverInfo);
                    int connectResult = serverConnection.connect(managerInfo);
                    Log.i(logTag, "connect sam:" + serverConnection.getServerInfo().host() + ",result: " + connectResult);
                    ReaderLog.writeLog("connect sam result: " + connectResult);
                    // Zero is the only connect result that continues. A positive value is kept as
                    // the code, -3 is kept, and every other negative value becomes -9.
                    if (connectResult > 0) {
                        resultCode = connectResult;
                        return null;
                    } else if (connectResult < 0) {
                        if (connectResult == -3) {
                            resultCode = -3;
                        } else {
                            resultCode = -9;
                        }
                        return null;
                    }
                    while (true) {
                        Packet reply = serverConnection.transceive(packet);
                        if (reply != null && reply.getSubType() == 0) {
                            byte type = reply.getType();

                            // A type of -13 ends the session successfully, and the reply body is
                            // decoded as UTF-8 into resultText.
                            if (type == -13) {
                                this.resultText = new String(reply.getBody(),"UTF-8");
                                resultCode = 0;
                                break;
                            }
                            // Removes the 6-byte header and the last byte. Only whole 16-byte
                            // blocks are run through crypt with mode 0. For a 43-byte reply, 36
                            // bytes are copied and 32 are processed.
                            byte[] respApduP0 = new byte[reply.toBytes().length - 7];
                            System.arraycopy(reply.toBytes(), 6, respApduP0, 0, respApduP0.length);

                            CryptoHelper cipherHelper = new CryptoHelper();
                            cipherHelper.crypt(respApduP0, respApduP0.length / 16 * 16, sessionKey, respApduP0, 0);

                            // Drops a further 4 trailing bytes, so 43 reply bytes leave 32 for the
                            // card.
                            byte[] pSamP0 = new byte[reply.toBytes().length - 7 - 4];
                            System.arraycopy(respApduP0, 0, pSamP0, 0, pSamP0.length);

                            // As a signed byte, -92 is 0xA4, matching the log text. The card's
                            // answer replaces packet, so the next transceive sends it.
                            if (type == -92) {
                                ReaderLog.writeLog("Reader AuthID");
                                packet = authenticate(pSamP0);
                                if (packet == null || packet.getSubType() != 0) {
                                    Log.e(logTag, "Reader A4 ERROR");
                                    ReaderLog.writeLog("Reader A4 ERROR");
                                    // Keeps a -5 that an earlier attempt already recorded;
                                    // otherwise the reader's own failure code is used.
                                    if (resultCode != -5) {
                                        resultCode = reader.getFailCode();
                                    }
                                    break;
                                }
                            } else if (type == -91) {
                                ReaderLog.writeLog("Reader ReadInfo");
                                packet = readInfo(pSamP0);
                                if (packet == null || packet.getSubType() != 0) {
                                    Log.e(logTag, "Reader A5 ERROR:" + (packet != null ? Integer.toHexString(packet.getSubType()) : ""));
                                    ReaderLog.writeLog("Reader A5 ERROR");
                                    if (resultCode != -5) {
                                        resultCode = reader.getFailCode();
                                    }
                                    break;
                                }
                            } else if (type == -1) {
                                resultCode = -6;
                                break;
                            } else {
                                resultCode = -5;
                                Log.e(logTag, "Sam ERROR: error cmd");
                                ReaderLog.writeLog("Sam ERROR: error cmd");
                                break;
                            }
                        } else {
                            Log.e(logTag, "SAM ERROR:" + (reply != null ? Integer.toHexString(reply.getSubType()) : ""));
                            ReaderLog.writeLog("SAM ERROR:" + (reply != null ? Integer.toHexString(reply.getSubType()) : ""));
                            resultCode = -5;
                            break;
                        }
                    }

                    return null;
                } else {
                    ReaderLog.writeLog("Reader OpenID ERROR:" + (packet != null ? Integer.toHexString(packet.getSubType()) : ""));
                    if (resultCode != -5) {
                        resultCode = reader.getFailCode();
                    }
                    return null;
                }
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                resultCode = -9;
                ReaderLog.writeLog(BeanFormatter.stackTraceOf(e));
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                resultCode = -6;
                ReaderLog.writeLog(BeanFormatter.stackTraceOf(e));
                return null;
            } finally {
                serverConnection.disconnect();
            }
    }

    /**
     * Sends the server's ReadInfo data to the card. The answer gets the same header and
     * whole-block mode 1 processing as authenticate, and is then parsed into a Packet, or null
     * when the card gives no answer.
     */
    private Packet readInfo(byte[] pSamP0) throws Exception {
        byte[] newServerCommand;
        if (!usesPosReader){
            newServerCommand = reader.readInfo(nfcReader,pSamP0);
        }else {
            newServerCommand = reader.readInfo(posReader,pSamP0);
        }


        if (newServerCommand == null) {
            return null;
        }

        byte[] pSamResponseA5_ = new byte[(newServerCommand.length - 7) / 16 * 16];
        System.arraycopy(newServerCommand, 6, pSamResponseA5_, 0, pSamResponseA5_.length);
        CryptoHelper cipherHelper = new CryptoHelper();
        cipherHelper.crypt(pSamResponseA5_, pSamResponseA5_.length, sessionKey, pSamResponseA5_, 1);

        System.arraycopy(pSamResponseA5_, 0, newServerCommand, 6, pSamResponseA5_.length);

        Packet packet = new Packet();
        packet.parse(newServerCommand);
        return packet;
    }




    /**
     * Picks a POS reader by exact device model, ignoring case. On any other model usesPosReader
     * stays false and the platform NfcB path is used.
     */
    private void initReader() {
        if (Build.MODEL.toString().equalsIgnoreCase("P2000") || Build.MODEL.toString().equalsIgnoreCase("P2000L")) {
            posReader = new JBPosNFC();
            posReader.init();
            usesPosReader = true;
        } else if (Build.MODEL.toString().equalsIgnoreCase("A920")) {
            posReader = new BaifuPosReader();
            posReader.init();
            usesPosReader = true;
        } else if (Build.MODEL.toString().equalsIgnoreCase("YF-F133")) {
            posReader = new YifengPosReader(context);
            posReader.init();
            usesPosReader = true;
        }
    }

    /**
     * Asks the card for its first packet, using the same whole-block, mode 1 processing at offset
     * 6. It returns null when the card gives no answer.
     */
    private Packet readOpenId() throws Exception {

        Log.d(logTag, "start ReadID");
        byte[] openId;
        if (!usesPosReader){
            openId = reader.openId(nfcReader);
        }else {
            openId = reader.openId(posReader);

        }
        if (openId == null)
            return null;

        CryptoHelper cipherHelper = new CryptoHelper();
        byte[] a1Decrypt = new byte[(openId.length - 7) / 16 * 16];
        System.arraycopy(openId, 6, a1Decrypt, 0, a1Decrypt.length);
        cipherHelper.crypt(a1Decrypt, a1Decrypt.length, sessionKey, a1Decrypt, 1);
        System.arraycopy(a1Decrypt, 0, openId, 6, a1Decrypt.length);
        Packet parseA1 = new Packet();
        parseA1.parse(openId);
        return parseA1;
    }

    /**
     * Runs a read on a new thread and returns at once. On the POS path, a second thread waits 30
     * seconds and then calls findIDCard with the callback saved by startDetection.
     */
    public void startReading() {
        resultText = "";
        if (usesPosReader){
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(30000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    posReader.findIDCard(readerCallback);
                }
            });
            thread.start();
        }

        new Thread() {
            @Override
            public void run() {
                Exception failReason = null;
                try {

                    managerInfo.setConnectMethod(6);
                    managerInfo.deviceSn(DeviceUtil.getDeviceSerial(context));
                    // Only the first configured server is used. Passing an empty list would throw,
                    // which the outer catch turns into -8.
                    ReaderServerInfo serverInfo = (ReaderServerInfo) managerInfo.theSetServer().get(0);
                    GuidUtils.getInstance().clearUUID();
                    // -99 marks that a read is in progress. Any result of 0 or more stops the five
                    // attempts.
                    resultCode = -99;
                    for (int i = 0; i < 5; i++) {

                            Log.d(logTag, "nfcSend");
                            try {

                                if (!usesPosReader){
                                    // nfcTag must have been set by connectTag. If it was not, the
                                    // resulting exception lands in the outer catch and the code
                                    // becomes -8.
                                    if (!nfcTag.isConnected()){
                                        nfcTag.connect();
                                    }
                                    nfcReader = new NormalNfcReadaer(nfcTag);
                                    // A null answer to the select command stops all attempts with
                                    // -8. A 2-byte answer sets the reader flag to -1, and any
                                    // longer answer sets it to 0.
                                    byte[] select = nfcReader.transceive(selectCommand);
                                    if (select == null){
                                        resultCode = -8;
                                        break;
                                    }else if(select.length == 2){
                                        nfcReader.changeFlagByTest(-1);
                                    }else {
                                        nfcReader.changeFlagByTest(0);
                                    }
                                }
                                connectSam(serverInfo);
                                if (resultCode >= 0){
                                    break;
                                }


                            }catch (TagLostException e){
                                // A lost tag is final, so no retry is made.
                                resultCode = -8;
                                break;
                            }


                    }
                } catch (Exception e) {
                    ReaderLog.writeLog(BeanFormatter.stackTraceOf(e));
                    failReason = e;
                } finally {
                    if (failReason != null) {
                        failReason.printStackTrace();
                        resultCode = -8;
                    }
                    try {
                        synchronized (lock){
                            // getResult holds lock from starting this thread until wait releases
                            // it, so this notify cannot run before the wait and be missed.
                            lock.notify();
                        }
                        if (nfcTag != null)
                            nfcTag.close();
                    } catch (Exception e) {
                        resultCode = -8;
                    }
                }
            }
        }.start();

    }

    /**
     * Stores the callback for later POS use. On the platform path the context must be an Activity,
     * because of the cast. A presence check runs every 3000 ms. If the device has no NFC adapter,
     * nothing is enabled.
     */
    public void startDetection(NfcAdapter.ReaderCallback readerCallback) {
        resultText="";
        this.readerCallback = readerCallback;
        if (!usesPosReader) {
            Bundle options = new Bundle();
            options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 3000);
            if (nfcAdapter != null)
                nfcAdapter.enableReaderMode(((Activity) context), readerCallback, readerFlags, options);
        }else {
            posReader.findIDCard(readerCallback);
        }

    }

    /**
     * NfcB.get returns null for a tag without NfcB support. The resulting exception is caught and
     * reported as false, as is any connect failure.
     */
    public boolean connectTag(Tag tag) {
        try {
            nfcTag = NfcB.get(tag);
            nfcTag.connect();
            return nfcTag.isConnected();
        } catch (Exception e) {
            if (e != null)
                e.printStackTrace();
            return false;
        }


    }

    /**
     * Blocks for up to 30 seconds while the worker runs. If the wait times out, the worker may
     * still be running, and resultText may still be empty. resultCode tells the cases apart.
     */
    public String getResult() {
        synchronized (lock){
            startReading();
            try {
                lock.wait(30000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return resultText;
    }

}
