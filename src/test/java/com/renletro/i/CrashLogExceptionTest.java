/*
 * Checks the SDK's logging under Robolectric. Constructing a CrashLogException writes its stack
 * trace to a file in the log directory and logs the message as an error. SdkLog logs under the
 * class name, wraps the text in brackets, and turns an empty message into a warning. The logged
 * helper searches Robolectric's captured log lines by tag, level and text.
 */
package com.renletro.i;

import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.util.Log;

import com.renletro.m.SdkLog;
import com.renletro.o.StorageUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CrashLogExceptionTest {

    /**
     * Uses the class's full name as the tag, because that is the tag the SDK logs under.
     */
    private static boolean logged(Class c, int level, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(c.getName())) {
            if (item.type == level && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void savesTheStackTraceAndLogsIt() throws Exception {
        // Marks external storage as mounted, so the log directory can be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Constructing the exception alone saves the file and writes the log line; nothing throws
        // it.
        new CrashLogException("读卡失败");
        boolean saved = false;
        for (File file : StorageUtils.getLogDir().listFiles()) {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            // A saved file must start with bw-exception- and hold both the message and this test
            // method's name from the stack trace.
            saved |= file.getName().startsWith("bw-exception-") && text.contains("CrashLogException: 读卡失败")
                    && text.contains("savesTheStackTraceAndLogsIt");
        }
        assertTrue(saved);
        assertTrue(logged(CrashLogException.class, Log.ERROR, "读卡失败"));
    }

    @Test
    public void logsLinesUnderTheClassName() {
        // Non-empty text is logged at INFO as "[ text ]", while empty text is logged at WARN as
        // "warning: log is empty.".
        SdkLog.logInfoWithClass(String.class, "寻卡成功");
        SdkLog.logInfoWithClass(Integer.class, "");
        assertTrue(logged(String.class, Log.INFO, "[ 寻卡成功 ]"));
        assertTrue(logged(Integer.class, Log.WARN, "warning: log is empty."));
    }
}
