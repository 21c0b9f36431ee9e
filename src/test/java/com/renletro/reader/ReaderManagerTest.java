package com.renletro.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReaderManagerTest {
    @Rule
    public final Fixture world = new Fixture();

    private ReaderManager manager(String password) {
        return ReaderManager.getManager().intManagerAccess("acme", password).intManagerHost("127.0.0.1", world.server.port());
    }

    @Test
    public void listsTheDecodingServers() {
        assertEquals(0, manager("pw").getService());
        assertEquals(world.servers(world.decoding()), ReaderManagerService.getManager().servers());
        assertEquals(ReaderManager.REP_VALIDATION_FAILURE, manager("wrong").getService());
    }

    @Test
    public void uploadsTheLogOfTheDay() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ReaderLog.setDeviceId("IDR-1");
        ReaderLog.writeLog("打开身份证: 成功");
        assertEquals(ReaderManager.REP_UPLOAD_SUCESS, manager("pw").upload(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
        String log = world.server.received.poll(5, TimeUnit.SECONDS);
        assertTrue(log, log.startsWith("IDR-1\t") && log.contains("打开身份证: 成功"));
        assertEquals(ReaderManager.REP_UPLOAD_FILE_NOT_EXISTS, manager("pw").upload("1999-01-01"));
    }

    @Test
    public void sendsAReport() throws Exception {
        DeviceUtil.sendReport(-8, new ManagerInfo().token("t1"), "127.0.0.1", world.server.port(), "20261216");
        JSONObject report = new JSONObject(world.server.received.poll(5, TimeUnit.SECONDS));
        assertEquals(-8, report.getInt("ERROR_CODE"));
        assertEquals("t1", report.getString("TOKEN"));
    }
}
