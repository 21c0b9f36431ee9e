/*
 * Drives contactless card detection and APDU exchange through PosCardManager, with RF register
 * writes through PosAccessoryManager. openAndDetectCard closes any earlier session, lowers the
 * register value to 0x00, registers eventListener, opens the manager and starts detection. The
 * listener then reports one outcome to the caller's CardCallback. transmitApdu is used after
 * detection, and closeCard writes 0xf8 to the registers and releases the manager.
 */
package com.renletro.n;

import android.content.Context;
import android.os.Bundle;

import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.utils.PosByteArray;
import com.renletro.callback.CardCallback;
import com.renletro.m.SdkLog;

import java.util.concurrent.CountDownLatch;

public class CpuCardReader {

    private String cardType = "";

    private Context context;
    private PosCardManager cardManager = PosCardManager.getDefault();
    private PosAccessoryManager accessoryManager = PosAccessoryManager.getDefault();
    private CardCallback callback = null;
    private boolean opened = false;
    private CountDownLatch latch = null;

    final private int code16 = 0x10;
    final private int code17 = 0x11;
    final private int code18 = 0x12;
    final private int code21 = 0x15;
    final private int code22 = 0x16;
    final private int code23 = 0x17;
    final private int code6 = 0X06;
    final private int code7 = 0X07;
    final private int code0 = 0X00;
    final private int code1 = 0X01;
    final private int code2 = 0X02;
    final private int code3 = 0X03;
    final private int code4 = 0X04;
    final private int code5 = 0X05;
    final private int code6b = 0X06;
    final private int code7b = 0X07;
    final private int code8 = 0X08;
    final private int code9 = 0X09;

    /**
     * Each handler that ends a detection unregisters the listener first, so a single
     * openAndDetectCard call yields at most one onSuccess or onError on the callback.
     */
    private PosCardManager.EventListener eventListener = new PosCardManager.EventListener() {
        @Override
        public void onCardDetected(PosCardManager posCardManager, int detectedType) {
            SdkLog.logInfoWithClass(getClass(), "onCardDetected =  " + detectedType);
            cardManager.unregisterListener(eventListener);
            callback.onSuccess(detectedType);
        }

        @Override
        public void onError(PosCardManager posCardManager, int error, int detail) {
            SdkLog.logInfoWithClass(getClass(), "onError =  " + error + " " + detail);
            cardManager.unregisterListener(eventListener);
            //寻卡超时
            if (error == 1) {
                callback.onError(error, "寻卡超时");
            } else {
                callback.onError(error, "寻卡出错");
            }
        }

        @Override
        public void onInfo(PosCardManager posCardManager, int info, int detail) {
            SdkLog.logInfoWithClass(getClass(), "onInfo =  " + info + " " + detail);
        }
    };

    public CpuCardReader(Context context) {
        this.context = context;
    }

    /**
     * 关闭读卡
     * @return ret
     */
    public int closeCard() {
        // Runs before the listener is removed and the manager closed; closeCard is also the first
        // step of openAndDetectCard, which resets any earlier session.
        setRfPower(0xf8);
        int ret = -1;
        cardManager.unregisterListener(eventListener);
        ret = cardManager.close();
        return ret;
    }

    /**
     * 向卡片发送APDU指令
     * @param cmd apdu指令
     * @return 响应数据，失败返回null
     */
    public PosByteArray transmitApdu(byte[] cmd) {
        PosByteArray posByteArray = new PosByteArray();
        SdkLog.logInfoWithClass(getClass(), ">>>>  apdu with " + cardType);
        // Only a return code of 0 yields the filled PosByteArray; any other code gives null, so
        // callers must check before reading it.
        int ret = cardManager.SidCardTransmitCmd(cmd, posByteArray);
        SdkLog.logInfoWithClass(getClass(), "transmitApduToCard = " + ret);
        if (ret == 0){
            return posByteArray;
        }
        return null;
    }

    /**
     * 设置射频寄存器
     * @param value value
     */
    public void setRfPower(int value) {
        // The same value goes to both registers, with 39 as the middle argument each time.
        accessoryManager.setRFRegister(61, 39, value);
        accessoryManager.setRFRegister(62, 39, value);
    }

    /**
     * 打开读卡并开启寻卡监听
     */
    public void openAndDetectCard(int timeOut, CardCallback callback) {
        SdkLog.logInfoWithClass(getClass(), "openIDCardAndDetect");
        // Closing first removes any listener left over from an earlier call, so the listener is
        // never registered twice.
        closeCard();
        setRfPower(0x00);
        cardManager.registerListener(eventListener);
        // The callback must be stored before detectCard starts, because the listener calls it as
        // soon as a card is found or detection fails.
        this.callback = callback;
        Bundle bundle = new Bundle();
        int ret = -1;
        ret = cardManager.open(2, bundle);
        SdkLog.logInfoWithClass(getClass(), "open卡片监听 " + ret);
        Bundle detectBundle = new Bundle();
        detectBundle.putInt("picccard-mode", 1);
        ret = cardManager.detectCard(detectBundle, timeOut);
        SdkLog.logInfoWithClass(getClass(), "detectCard卡片监听 " + ret);
        cardType = "cpu";
        // When detectCard does not start (non-zero), the listener is removed, so no callback
        // arrives for this call.
        if (ret != 0) {
            cardManager.unregisterListener(eventListener);
        }
    }
}
