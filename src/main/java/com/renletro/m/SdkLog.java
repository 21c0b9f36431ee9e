/*
 * Static logging front end over android.util.Log. Public entry points pick a numeric level (1
 * info, 2 warning, 3 error), and log() picks a tag from the Fragment's simple class name or else
 * the class's full name. buildLogLines then turns the message into a header line and a message
 * line, which are written one by one at the matching Log level. Every path returns at once when
 * enabled is false.
 */
package com.renletro.m;

import android.app.Fragment;
import android.util.Log;

import com.renletro.o.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/***
 * 日志类
 */
public class SdkLog {

    /**日志前缀*/
    private static  String logTag = "basewinsdk";

    /**
     *  初始化
     */
    static {
        // The static block runs before the field declaration below; that declaration has no
        // initializer, so it does not reset the true set here.
        enabled = true;
    }

    /**
     * 是否使能
     */
    private static boolean enabled;

    /**
     * 构建格式化日志行
     */
    private static List buildLogLines(String msg, int level, String tag) {
        // Returns two strings, "[ basewinsdk ] [ level ] [ time ]" and "[ msg ]", where level 1
        // becomes info, 3 becomes error and any other value becomes warning.
        List list = new ArrayList();
        String levelDes;
        switch (level) {
            case 1: {
                levelDes = "info";
                break;
            }
            case 3: {
                levelDes = "error";
                break;
            }
            default: {
                levelDes = "warning";

            }
        }
        String tagBuffer = "[ " + logTag + " ] ";
        StringBuffer bf = new StringBuffer();
        bf.append(tagBuffer);
        String levelBuffer = "[ " + levelDes + " ] ";
        bf.append(levelBuffer);
        String timeBuffer = "[ " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " ]";
        bf.append(timeBuffer);
        list.add(bf.toString());
        String msgBuffer = "[ " + msg + " ]";
        list.add(msgBuffer);
        return list;
    }

    /**
     * 记录不能处理异常
     */
    public static void logException(Class c, Fragment f, Exception e) {
        logStackTrace(c, f, e);
    }

    /**
     * 记录信息
     */
    public static void logInfo(Class c, Fragment f, String message) {
        log(c, f, message, 1);
    }

    private static void log(Class c, Fragment f, String message, int level) {
        if (!enabled) return;
        String msg = message;
        // A null or empty message is replaced by a fixed text and the level is forced to 2, so it
        // is logged as a warning whatever level was asked for.
        if (StringUtils.isEmpty(msg)) {
            msg = "warning: log is empty.";
            level = 2;
        }
        String tag;
        if (f != null) {
            tag = f.getClass().getSimpleName();
        } else {
            tag = c.getName();
        }
        List loglines = buildLogLines(msg, level, tag);
        // Levels up to 1 go to Log.i, 3 and above to Log.e, and only 2 falls to Log.w.
        if (level <= 1) {
            for (Object loglineObject : loglines) {
                String logline = (String) loglineObject;
                Log.i(tag, logline);
            }
        } else if (level >= 3) {
            for (Object loglineObject : loglines) {
                String logline = (String) loglineObject;
                Log.e(tag, logline);
            }
        } else {
            for (Object loglineObject : loglines) {
                String logline = (String) loglineObject;
                Log.w(tag, logline);
            }
        }
    }

    /**
     * 记录不能处理异常
     */
    public static void logException(Class c, Exception e) {
        logException(c, null, e);
    }

    /**
     * 记录错误
     */
    public static void logError(Class c, String message) {
        logErrorWithFragment(c, null, message);
    }

    private static void logStackTrace(Class c, Fragment f, Exception e) {
        if (!enabled) return;
        String tag;
        if (f != null) {
            tag = f.getClass().getSimpleName();
        } else {
            tag = c.getName();
        }
        if (e != null) {
            // The message goes through logError with the class only, so its tag is the class name
            // even when a Fragment was given; the frames then go out as a single Log.e entry, one
            // frame per line.
            logError(c, e.getMessage());
            StringBuffer bufferDes = new StringBuffer();
            for (StackTraceElement ste : e.getStackTrace()) {
                bufferDes.append(ste.toString() + "\n");
            }
            Log.e(tag, bufferDes.toString());
        } else {
            // A null exception is reported as a warning instead of throwing.
            List loglines = buildLogLines("warning: exception is empty.", 2, tag);
            for (Object loglineObject : loglines) {
                String logline = (String) loglineObject;
                Log.w(tag, logline);
            }

        }
    }

    private static void logErrorWithFragment(Class c, Fragment f, String message) {
        log(c, f, message, 3);
    }

    /**
     * 记录信息
     */
    public static void logInfoWithClass(Class c, String message) {
        logInfo(c, null, message);
    }


}
