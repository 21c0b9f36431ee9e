/*
 * Lazily created singleton that holds optional device readers; getCardReader builds a
 * CpuCardReader on first call and hands the same object back on later calls.
 */
package com.renletro.n;

import android.content.Context;

import com.renletro.k.SdkException;
import com.renletro.m.SdkLog;

public class CardReaderManager {

    /** 单例对象*/
    private static CardReaderManager instance = null;

    /** 磁卡*/
    private MagCardReader magCardReader = null;

    /**射频读卡*/
    private RfCardReader rfCardReader = null;

    /**nfc功能*/
    private NfcCardReader nfcCardReader = null;

    /**密码键盘*/
    private PinPadDevice pinPadDevice = null;

    /**打印*/
    private PrinterDevice printerDevice = null;

    /**扫码*/
    private ScannerDevice scannerDevice = null;

    /**指纹*/
    private FingerprintDevice fingerprintDevice = null;

    /**
     * cpu卡读取
     */
    private CpuCardReader cpuCardReader = null;

    /**
     * psam卡读取
     */
    private PsamCardReader psamCardReader = null;

    /**
     * nfc模块读卡
     */
    private NfcDevice nfcDevice = null;

    /**上下文*/
    private Context context;

    /**初始化标志*/
    private boolean initialized = false;

    /**重试次数*/
    private int retryCount = 0;

    /**构造器*/
    private CardReaderManager() {
    }

    /**获取单例实例*/
    public static CardReaderManager getInstance() {
        // Creation is lazy: the first call builds the instance and every later call returns it.
        if (instance == null) {
            instance = new CardReaderManager();
        }
        return instance;
    }

    /**
     * Returns true unconditionally, so getCardReader goes on past its check.
     */
    private boolean isServiceVersionOk() throws Exception {
        return true;
    }

    /**
     * 获取cpu卡读取
     * @return cpu卡读取实例
     * @throws Exception 服务版本异常时抛出
     */
    public CpuCardReader getCardReader() throws Exception {
        if (!isServiceVersionOk()) {
            SdkLog.logInfoWithClass(CardReaderManager.class, "getCard 版本异常");
            throw new SdkException("service版本异常，请确认系统版本!");
        }
        // The cached reader is reused, so its listener and callback state is shared by all
        // callers.
        if (cpuCardReader != null) {
            return cpuCardReader;
        }
        cpuCardReader = new CpuCardReader(context);
        return cpuCardReader;
    }
}
