/*
 * Implements the cloud reading client as a per-process singleton. The auth call posts the signed
 * app values to the auth service on a pool thread and hands the token, servers and redis address
 * to the listener. Each read call then loads those values into its transport's ManagerInfo through
 * prepare before reading. Readers are built lazily on first use and kept until a disconnect or
 * clear drops them. Every answer is a map from result: "0" means success, and "-1" comes with a
 * message from DeviceUtil.errorMessages or the bare code.
 */
package com.vallalor.idcertification.custom;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;

import com.renletro.NfcReaderManager;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.reader.DeviceUtil;
import com.renletro.reader.ManagerInfo;
import com.renletro.reader.ReaderCallback;
import com.renletro.reader.ReaderController;
import com.renletro.reader.ReaderManagerService;
import com.renletro.reader.ReaderServerInfo;
import com.renletro.reader.ReaderSession;
import com.renletro.reader.ReaderStateListener;
import com.renletro.reader.RetryPolicy;
import com.vallalor.idcertification.BtReaderClient;
import com.vallalor.idcertification.constant.Constant;
import com.vallalor.idcertification.entity.AuthInfo;
import com.vallalor.idcertification.entity.ReaderProperty;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The cloud reading client: asks the auth service for a token and the decoding servers, then
 * reads the card through the SDK's readers (OTG: ReaderController, Bluetooth: ReaderSession, NFC:
 * NfcReaderManager), the decoding server answering the card as JSON text.
 */
public class SunriseApi implements CustomInterface {
    /** the account under which the decoding server answers the card as JSON text */
    private static final String ACCOUNT = "china_telecom";
    /** attempts of one read: two on each of two servers */
    private static final int MAX_TRIES = 4;

    /**
     * Read and written under the class lock, by getSunriseApiInstance and by clear.
     */
    private static SunriseApi instance;

    /**
     * Kept from the first getSunriseApiInstance call; later calls that pass another context still
     * get this one.
     */
    private Context context;
    private OnLogInListener logInListener;
    private BtReaderClient.IClientCallBack btCallBack;
    /**
     * Runs auth requests off the caller's thread; a cached pool reuses idle threads and adds one
     * per concurrent request.
     */
    private ExecutorService pool = Executors.newCachedThreadPool();
    private ReaderController usbReader;
    private ReaderSession btReader;
    private NfcReaderManager nfcReader;
    /**
     * One ManagerInfo per transport, so a read on one transport never overwrites another's token
     * or servers; prepare refills it before each read.
     */
    private ManagerInfo usbInfo = new ManagerInfo();
    private ManagerInfo btInfo = new ManagerInfo();
    private ManagerInfo nfcInfo = new ManagerInfo();
    /**
     * Set only by usbConnect and cleared by usbDisconnect; usbCheckState reports this flag without
     * asking the device.
     */
    private boolean usbOpened = false;

    /** The card comes back as the server's JSON text, so the readers' card callbacks stay unused. */
    private ReaderCallback readerCallback = new ReaderCallback() {
        @Override
        public void idInfoText(byte[] text) {
        }

        @Override
        public void idImage(byte[] image) {
        }

        @Override
        public void idInfo(IdentityCardZ card) {
        }

        @Override
        public void onNetDelayChange(long delay) {
        }
    };

    /**
     * Passes only states 3 and 0 of the Bluetooth reader on to btCallBack, as true for 3 and false
     * for 0; other states and a missing callback are ignored.
     */
    private ReaderStateListener stateListener = new ReaderStateListener() {
        @Override
        public void stateChanged(int state) {
            if (btCallBack != null && (state == 3 || state == 0)) {
                btCallBack.onBtState(state == 3);
            }
        }
    };

    /** The USB reader's states: the Bluetooth callback hears the Bluetooth reader only. */
    private ReaderStateListener usbStateListener = new ReaderStateListener() {
        @Override
        public void stateChanged(int state) {
        }
    };

    /**
     * Allows another try while attempt is at most MAX_TRIES; the readers supply attempt, so they
     * decide where the count starts.
     */
    private RetryPolicy retryPolicy = new RetryPolicy() {
        @Override
        public boolean tryAgain(int attempt) {
            return attempt <= MAX_TRIES;
        }
    };

    /**
     * Private, so getSunriseApiInstance is the only way in; the SDK manager service is initialised
     * again only after clear has dropped the singleton.
     */
    private SunriseApi(Context context) {
        this.context = context;
        ReaderManagerService.iniManager(context);
    }

    /**
     * Synchronized on the class, so two threads calling at once cannot build two clients.
     */
    public static synchronized SunriseApi getSunriseApiInstance(Context context) {
        if (instance == null) {
            instance = new SunriseApi(context);
        }
        return instance;
    }

    /**
     * Built on first use and kept. usbDisconnect releases the reader but keeps the object for
     * reuse, while clear drops it.
     */
    private ReaderController usbReader() {
        if (usbReader == null) {
            usbReader = new ReaderController(context, readerCallback, usbStateListener, retryPolicy, usbInfo);
        }
        return usbReader;
    }

    /**
     * Built on first use; btDisconnect also comes through here, so disconnecting before any
     * connect builds a session first.
     */
    private ReaderSession btReader() {
        if (btReader == null) {
            btReader = new ReaderSession("", readerCallback, stateListener, retryPolicy, btInfo);
        }
        return btReader;
    }

    /**
     * The manager is bound to nfcInfo at construction, so prepare filling nfcInfo is enough for
     * nfcReadCard.
     */
    private NfcReaderManager nfcReader() {
        if (nfcReader == null) {
            nfcReader = new NfcReaderManager(context, nfcInfo);
        }
        return nfcReader;
    }

    /**
     * Builds the three-key map that every answer uses; callers may add keys, as usbCheckState adds
     * status.
     */
    private static Map<String, Object> result(String flag, String errorMsg, String content) {
        Map<String, Object> packet = new HashMap<String, Object>();
        packet.put("resultFlag", flag);
        packet.put("errorMsg", errorMsg);
        packet.put("resultContent", content);
        return packet;
    }

    private static Map<String, Object> success(String content) {
        return result("0", "", content);
    }

    /**
     * A code with no entry in DeviceUtil.errorMessages falls back to its digits, e.g. 42 gives
     * errorMsg "42".
     */
    private static Map<String, Object> failure(int code) {
        Object message = DeviceUtil.errorMessages.get(code);
        return result("-1", message == null ? String.valueOf(code) : message.toString(), "");
    }

    /**
     * Sets up the reader's ManagerInfo for one read and returns its decoding servers, one per
     * host:port of the auth answer's ip list.
     */
    private static List prepare(ManagerInfo info, String token, List<String> servers, String redisIp,
            String busiSerial) {
        // The fixed ACCOUNT and authorise(true) are set on every read, and token, redis address
        // and serial are overwritten each time.
        info.accessAccount(ACCOUNT).authorise(true).token(token).redisServer(redisIp).crmSn(busiSerial);
        // Removes the previous read's servers, so a shorter list this time leaves no old entries
        // behind.
        info.theSetServer().clear();
        if (servers != null) {
            for (String server : servers) {
                int colon = server.lastIndexOf(':');
                info.setServer(new ReaderServerInfo().host(server.substring(0, colon).trim())
                        .port(Integer.parseInt(server.substring(colon + 1).trim())));
            }
        }
        // Returns a new list copied from the stored servers, in that collection's iteration order.
        return new ArrayList(info.theSetServer());
    }

    /**
     * Type 1 asks the USB reader, 3 the Bluetooth reader, and any other value describes the phone
     * from Build. All three branches fill the same info keys, so the shared tail can set name,
     * model and date. This override declares only IOException.
     */
    @Override
    public ReaderProperty getDevicesProperty(int readerType) throws IOException {
        ReaderProperty property = new ReaderProperty();
        Map info;
        if (readerType == 1) {
            ReaderController reader = usbReader();
            // Resets the USB reader before querying it and ignores the result; usbConnect uses the
            // same call to open it.
            reader.resetState();
            info = reader.readDeviceInfo();
            property.setVersion(reader.readDeviceName());
            property.setSerialNumber(reader.readDeviceCode());
        } else if (readerType == 3) {
            ReaderSession reader = btReader();
            info = reader.readDeviceInfo();
            property.setVersion(reader.readFirmwareInfo());
            property.setSerialNumber(reader.readSerialNumber());
        } else {
            info = new HashMap();
            info.put("factoryName", Build.MANUFACTURER);
            info.put("type", Build.MODEL);
            // Formats Build.TIME, in milliseconds, as eight-digit yyyyMMdd text under the same
            // creatTime key the readers fill.
            info.put("creatTime", new SimpleDateFormat("yyyyMMdd").format(new Date(Build.TIME)));
            property.setVersion(Build.VERSION.RELEASE);
            property.setSerialNumber(Build.SERIAL);
        }
        property.setName((String) info.get("factoryName"));
        property.setModel((String) info.get("type"));
        property.setDate((String) info.get("creatTime"));
        // With no active network, getActiveNetworkInfo gives null, and the property gets an empty
        // name.
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        property.setNetWork(network == null ? "" : network.getTypeName());
        property.setReaderType(String.valueOf(readerType));
        return property;
    }

    @Override
    public void setOnLogInListener(OnLogInListener listener) {
        this.logInListener = listener;
    }

    /**
     * Posts the auth values as JSON to Constant.AUTH_SERVER on a pool thread and hands the answer
     * to the listener: resultFlag, errorMsg and resultContent (token, ip, redisIp).
     */
    @Override
    public void auth(final AuthInfo authInfo) {
        // Returns at once; the answer reaches the listener later from a pool thread.
        pool.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> answer;
                try {
                    answer = postAuth(authInfo);
                } catch (Exception e) {
                    // Any Exception (a bad URL, an I/O error or bad JSON) becomes a "-1" answer
                    // carrying the exception text, so the listener still hears back.
                    answer = result("-1", e.toString(), "");
                }
                // Read when the answer is ready, so a listener set after auth but before the reply
                // still receives it.
                if (logInListener != null) {
                    logInListener.onLoginFinish(answer);
                }
            }
        });
    }

    private Map<String, Object> postAuth(AuthInfo authInfo) throws Exception {
        JSONObject request = new JSONObject();
        request.put("AppId", authInfo.getAppId());
        request.put("Timestamp", authInfo.getTimestamp());
        request.put("Nonce", authInfo.getNonce());
        request.put("BusinessExt", authInfo.getBusinessExt());
        request.put("CardReaderInfo", authInfo.getCardReaderInfo());
        request.put("Signature", authInfo.getSignature());
        // If AUTH_SERVER is null, the URL constructor throws, and auth turns that into a "-1"
        // answer.
        HttpURLConnection http = (HttpURLConnection) new URL(Constant.AUTH_SERVER).openConnection();
        try {
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            // The connect timeout is fixed at 5 seconds; the read timeout is TIME_OUT cast to int,
            // 30000 ms by default.
            http.setConnectTimeout(5000);
            http.setReadTimeout((int) Constant.TIME_OUT);
            http.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream out = http.getOutputStream();
            out.write(request.toString().getBytes("UTF-8"));
            // Closing the stream finishes the request body before getResponseCode waits for the
            // reply.
            out.close();
            // Any status other than 200, other 2xx codes included, fails with text such as "HTTP
            // 404"; the connection caches the status, so the second call makes no new request.
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return result("-1", "HTTP " + http.getResponseCode(), "");
            }
            InputStream in = http.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Copies the whole body in 1 KB chunks until read returns -1.
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            JSONObject answer = new JSONObject(body.toString("UTF-8"));
            // resultContent may be a JSON object, and toString keeps it as JSON text. A missing
            // resultFlag counts as "-1", and a missing errorMsg becomes empty text.
            Object content = answer.opt("resultContent");
            return result(answer.optString("resultFlag", "-1"), answer.optString("errorMsg"),
                    content == null ? "" : content.toString());
        } finally {
            // Runs on every path, including the early non-200 return and exceptions.
            http.disconnect();
        }
    }

    @Override
    public Map<String, Object> usbCheckState() {
        // Succeeds on every call; status is 0 after a successful usbConnect and -1 otherwise.
        Map<String, Object> packet = success("");
        packet.put("status", usbOpened ? 0 : -1);
        return packet;
    }

    @Override
    public Map<String, Object> usbConnect() {
        // A reset result of 0 counts as open; any other result fails with code -2.
        usbOpened = usbReader().resetState() == 0;
        return usbOpened ? success("") : failure(-2);
    }

    @Override
    public Map usbReadCard(String token, List<String> servers, String redisIp, String busiSerial) {
        ReaderController reader = usbReader();
        // prepare runs first so the reader sees this call's token and servers before reading.
        reader.setServers(prepare(usbInfo, token, servers, redisIp, busiSerial));
        int code;
        try {
            // readCard waits up to TIME_OUT; an IOException is reported as code -7.
            code = reader.readCard(Constant.TIME_OUT);
        } catch (IOException e) {
            code = -7;
        }
        // On success, the answer's content is the reader's statusMessage field.
        return code == 0 ? success(reader.statusMessage) : failure(code);
    }

    @Override
    public Map<String, Object> usbDisconnect() {
        // Releases the reader only if one exists and keeps the object for the next usbConnect.
        if (usbReader != null) {
            usbReader.release();
        }
        usbOpened = false;
        return success("");
    }

    @Override
    public boolean btConnect(String mac) {
        // True only when connectAddress returns 0.
        return btReader().connectAddress(mac) == 0;
    }

    @Override
    public Boolean btDisconnect() {
        return btReader().disconnect();
    }

    @Override
    public Map btReadCard(String token, List<String> servers, String redisIp, String busiSerial) {
        ReaderSession reader = btReader();
        // Bluetooth reads through connectWithTimeout; on code 0, the content is the session's
        // lastError field.
        reader.setPreferredServers(prepare(btInfo, token, servers, redisIp, busiSerial));
        int code;
        try {
            code = reader.connectWithTimeout(Constant.TIME_OUT);
        } catch (IOException e) {
            code = -7;
        }
        return code == 0 ? success(reader.lastError) : failure(code);
    }

    @Override
    public void setCTSIBTCallback(BtReaderClient.IClientCallBack callBack) {
        this.btCallBack = callBack;
    }

    @Override
    public Map<String, Object> nfcConnect(NfcAdapter.ReaderCallback callback) {
        // Starts tag detection with the caller's callback, whose Tag is later passed to
        // nfcReadCard; succeeds on every call.
        nfcReader().startDetection(callback);
        return success("");
    }

    /**
     * A POS terminal talks to its card itself; the phone's NFC reads the tag it was handed.
     */
    @Override
    public Map nfcReadCard(String token, List<String> servers, Tag tag, String redisIp, String busiSerial) {
        NfcReaderManager reader = nfcReader();
        // The returned server list is not needed here, since the manager reads nfcInfo itself.
        prepare(nfcInfo, token, servers, redisIp, busiSerial);
        // A POS terminal reads without the tag; on a phone, a tag that fails to connect gives code
        // -1.
        if (!reader.usesPosReader && !reader.connectTag(tag)) {
            return failure(-1);
        }
        String content = reader.getResult();
        // Empty content means failure, and resultCode carries the reason; NfcReaderManagerTest
        // shows a card removed mid-read giving "" and -8.
        return content.length() > 0 ? success(content) : failure(reader.resultCode);
    }

    @Override
    public Map<String, Object> nfcDisconnect() {
        // Only drops the reference and makes no call on the manager; the next NFC call builds a
        // new one bound to nfcInfo.
        nfcReader = null;
        return success("");
    }

    /**
     * Releases the readers; the next getSunriseApiInstance makes a new client.
     */
    @Override
    public void clear() {
        // USB is released first, then the Bluetooth session if one exists, before all readers are
        // dropped.
        usbDisconnect();
        if (btReader != null) {
            btReader.disconnect();
        }
        usbReader = null;
        btReader = null;
        nfcReader = null;
        // Takes the lock that getSunriseApiInstance holds, so a concurrent get sees either the old
        // client or a new one.
        synchronized (SunriseApi.class) {
            instance = null;
        }
    }
}
