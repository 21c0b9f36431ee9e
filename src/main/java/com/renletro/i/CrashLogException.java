/*
 * RuntimeException that, while being constructed, renders its own stack trace to text, passes it
 * to SdkLog wrapped in an SdkException, and writes it to a timestamped file in the directory from
 * StorageUtils.getLogDir(). Both constructors set logDir before calling saveStackTrace, because a
 * file is written only when logDir is non-null.
 */
package com.renletro.i;

import com.renletro.k.SdkException;
import com.renletro.m.SdkLog;
import com.renletro.o.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * @功能描述 : 自定义异常，创建时将异常栈信息保存到日志文件
 */
public class CrashLogException extends RuntimeException {

    /**日期格式*/
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    /**日志保存目录*/
    private File logDir ;

    /**
     * 构造器
     */
    public CrashLogException() {
        // Field initializers such as dateFormat have already run at this point, so saveStackTrace
        // can format the time.
        logDir = StorageUtils.getLogDir();
        saveStackTrace(this);
    }

    /**
     * 构造器
     */
    public CrashLogException(String msg) {
        super(msg);
        logDir = StorageUtils.getLogDir();
        saveStackTrace(this);
    }

    /** 保存异常栈信息*/
    private String saveStackTrace(RuntimeException t) {
        StringBuffer info = new StringBuffer();
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        t.printStackTrace(printWriter);
        Throwable cause = t.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        info.append(writer.toString());
        try {
            SdkLog.logException(getClass(), new SdkException(info.toString()));
            long timestamp = System.currentTimeMillis();
            String time = dateFormat.format(new Date());
            // The name joins the to-the-second time with the millisecond timestamp, so two
            // exceptions in the same second still get distinct file names.
            String fileName = "bw-exception-" + time + "-" + timestamp + ".log";
            if (logDir != null) {
                FileOutputStream fos = new FileOutputStream(logDir.getAbsoluteFile()
                        + File.separator + fileName);
                try {
                    fos.write(info.toString().getBytes());
                } finally {
                    fos.close();
                }
            }
            return fileName;
        } catch (Exception e) {
            // A failure while logging or writing is logged and swallowed, so construction does not
            // fail here, and null is returned instead of the file name.
            SdkLog.logException(getClass(), e);
        }
        return null;
    }
}
