/*
 * Runs the demo app the way a user does: starts MainActivity, presses the button of a way of
 * reading (otg, bt, nfc; for nfc the card is then held to the phone), lets the read finish, and
 * returns what the screen shows, label by label. The activity is closed afterwards.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.idcertificationdemo.MainActivity;
import com.example.idcertificationdemo.R;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public final class Screen {
    private static final Object[][] FIELDS = {{"姓名", R.id.tv_name}, {"性别", R.id.tv_sex}, {"民族", R.id.tv_ehtnic},
            {"出生", R.id.tv_birthday}, {"住址", R.id.tv_address}, {"公民身份号码", R.id.tv_number},
            {"签发机关", R.id.tv_org}, {"有效期限", R.id.tv_date}, {"结果", R.id.tv_result}};
    private static final java.util.List<String> WAITING = Arrays.asList("", "读取中...", "请将身份证贴近手机");

    private Screen() {
    }

    public static Map<String, String> read(String way) throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Activity activity = controller.get();
        int button = "otg".equals(way) ? R.id.btn_otg : "bt".equals(way) ? R.id.btn_bt : R.id.btn_test_id;
        activity.findViewById(button).performClick();
        if ("nfc".equals(way)) {
            shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(ShadowNfcBCard.tag());
        }
        TextView result = (TextView) activity.findViewById(R.id.tv_result);
        long end = System.currentTimeMillis() + 90000;
        while (WAITING.contains(result.getText().toString()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Map<String, String> screen = new LinkedHashMap<String, String>();
        for (Object[] field : FIELDS) {
            screen.put((String) field[0], ((TextView) activity.findViewById((Integer) field[1])).getText().toString());
        }
        Object photo = ((ImageView) activity.findViewById(R.id.iv_photo)).getDrawable();
        screen.put("照片", photo instanceof BitmapDrawable
                ? ((BitmapDrawable) photo).getBitmap().getWidth() + "x" + ((BitmapDrawable) photo).getBitmap().getHeight() : "");
        controller.pause().stop().destroy();
        return screen;
    }
}
