/*
 * Wraps each message in a LogEvent and hands it to LogLine with a number, and LogLine's format
 * call writes it. The static error and log calls send the message and throwable together, with the
 * numbers 3 and 0. The dump call keeps the data in an AppLog instance, so the instance
 * log(message) can add the message later and send the same event with 1.
 */
package com.renletro.tools;

import java.text.SimpleDateFormat;

/**
 * Writes log lines through LogLine: error and log for a message with its throwable, dump for data
 * logged with the message given later.
 */
public class AppLog {
    public static String tag = "renletro";
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * This event is made by dump and reused by the instance log(message), which writes the message
     * into it.
     */
    private final LogEvent event;

    private AppLog(LogEvent event) {
        this.event = event;
    }

    public static void error(String message, Throwable throwable) {
        new LogLine(new LogEvent().setMessage(message).setThrowable(throwable), 3).format();
    }

    public static void log(String message, Throwable throwable) {
        new LogLine(new LogEvent().setMessage(message).setThrowable(throwable), 0).format();
    }

    public static AppLog dump(Object data) {
        return new AppLog(new LogEvent().setData(data));
    }

    public void log(String message) {
        new LogLine(event.setMessage(message), 1).format();
    }
}
