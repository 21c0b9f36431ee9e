/*
 * Connects three buttons to one read path. The OTG and Bluetooth buttons start a read at once. The
 * NFC button first asks CloudReaderClient to wait for a card and reads when it reports a tag. read
 * does the blocking work on a single background thread, and show handles the returned result map
 * on the main thread. The button ids make reader type 1 OTG, 2 NFC and 3 Bluetooth, and the same
 * numbers go to the clients.
 */
package com.example.idcertificationdemo;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.BitmapFactory;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renletro.icardreader.model.IdentityCardZ;
import com.vallalor.Tools.JSONParser;
import com.vallalor.idcertification.BtReaderClient;
import com.vallalor.idcertification.CloudReaderClient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads an ID card over OTG, Bluetooth (the first paired reader) or NFC and shows it. A read
 * blocks until the card is back, so it runs off the main thread.
 */
public class MainActivity extends Activity {
    private static final String APP_ID = "idcertificationdemo";
    /**
     * Keys that JSONParser picks out of resultContent in show; picture holds the photo as Base64
     * text.
     */
    private static final String[] CARD_KEYS = {"name", "sex", "ethnicity", "birth", "address", "cardNo",
            "authority", "period", "picture"};

    private CloudReaderClient cloudReaderClient;
    private BtReaderClient btReaderClient;
    /**
     * Has one worker thread, so quick repeated presses queue up and two reads never use the
     * clients at the same time.
     */
    private ExecutorService reads = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        cloudReaderClient = new CloudReaderClient(this);
        btReaderClient = new BtReaderClient(this);
        findViewById(R.id.btn_otg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // tag is null because OTG needs no NFC tag.
                read(1, null);
            }
        });
        findViewById(R.id.btn_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                read(3, null);
            }
        });
        findViewById(R.id.btn_test_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The prompt is shown at once; the read itself starts only when connect reports a
                // card.
                setText(R.id.tv_result, "请将身份证贴近手机");
                // Type 2 reads go only through this callback, and the discovered tag is passed
                // unchanged to CloudReadCert.
                cloudReaderClient.connect(2, new NfcAdapter.ReaderCallback() {
                    @Override
                    public void onTagDiscovered(Tag tag) {
                        read(2, tag);
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The cloud client is cleared before super.onDestroy, while the Activity it was built with
        // is still alive.
        cloudReaderClient.clear();
        super.onDestroy();
    }

    /**
     * Can be called from any thread, because status text goes through setText; the read itself
     * always runs on the reads executor.
     */
    private void read(final int readerType, final Tag tag) {
        setText(R.id.tv_result, "读取中...");
        reads.execute(new Runnable() {
            @Override
            public void run() {
                // The timestamp is 14 digits, from year down to second, in the device's local
                // time.
                String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                String nonce = UUID.randomUUID().toString();
                // One random nonce serves both as the request nonce and as busiSerial inside
                // businessExt, which becomes {"busiSerial":"<the uuid>"}.
                String businessExt = "{\"busiSerial\":\"" + nonce + "\"}";
                final Map result;
                if (readerType == 3) {
                    // Only the first bonded device is tried. An empty bond list skips connectBt
                    // and goes straight to the failure message.
                    Iterator<BluetoothDevice> paired = BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator();
                    if (!paired.hasNext() || !btReaderClient.connectBt(paired.next().getAddress())) {
                        setText(R.id.tv_result, "连接蓝牙读卡器失败");
                        // Leaves the worker without a result map, so show is never called for this
                        // read.
                        return;
                    }
                    // Bluetooth reads pass no tag; the reader type is fixed by using
                    // btReaderClient.
                    result = btReaderClient.cloudReadCert(APP_ID, timestamp, nonce, businessExt, "");
                } else {
                    // OTG (1) and NFC (2) share the cloud client; tag is null for OTG.
                    result = cloudReaderClient.CloudReadCert(APP_ID, timestamp, nonce, businessExt, "", readerType, tag);
                }
                // show touches views, so the result is handed back to the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        show(result);
                    }
                });
            }
        });
    }

    /**
     * Posts the change to the main thread, so it is applied in call order together with show.
     */
    private void setText(final int id, final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TextView) findViewById(id)).setText(text);
            }
        });
    }

    private void show(Map result) {
        TextView resultView = (TextView) findViewById(R.id.tv_result);
        // resultFlag is compared as text, so both the number 0 and the string "0" count as
        // success. Any other value shows the flag and errorMsg, for example "-1: <message>".
        if (!"0".equals(String.valueOf(result.get("resultFlag")))) {
            resultView.setText(result.get("resultFlag") + ": " + result.get("errorMsg"));
            return;
        }
        // A key missing from resultContent is left out of card, and String.valueOf then turns it
        // into "null" in period below.
        Map<String, String> card = JSONParser.jsonPaeser(CARD_KEYS, String.valueOf(result.get("resultContent")));
        IdentityCardZ format = new IdentityCardZ();
        // Split on '-', so "A-B" gives start A in period[0] and end B in period[1] for
        // formatPeriod.
        String[] period = String.valueOf(card.get("period")).split("-");
        ((TextView) findViewById(R.id.tv_name)).setText(card.get("name"));
        ((TextView) findViewById(R.id.tv_sex)).setText("1".equals(card.get("sex")) ? "男" : "女");
        ((TextView) findViewById(R.id.tv_ehtnic)).setText(card.get("ethnicity"));
        ((TextView) findViewById(R.id.tv_birthday)).setText(format.formatBirth(card.get("birth")));
        ((TextView) findViewById(R.id.tv_address)).setText(card.get("address"));
        ((TextView) findViewById(R.id.tv_number)).setText(card.get("cardNo"));
        ((TextView) findViewById(R.id.tv_org)).setText(card.get("authority"));
        ((TextView) findViewById(R.id.tv_date)).setText(format.formatPeriod(period[0], period[1]));
        // Turns the Base64 text back into image bytes for BitmapFactory.
        byte[] picture = Base64.decode(card.get("picture"), Base64.DEFAULT);
        ((ImageView) findViewById(R.id.iv_photo)).setImageBitmap(BitmapFactory.decodeByteArray(picture, 0, picture.length));
        resultView.setText("读取成功");
    }
}
