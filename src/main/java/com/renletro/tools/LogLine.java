/*
 * Formats one LogEvent as a single text line: the date, a level letter, a bracketed time suffix,
 * the message, a tab, a description of the data and, if present, the stack trace. The line is
 * printed to standard output and also returned. The tag and date format are read from AppLog's
 * static fields.
 */
package com.renletro.tools;

import com.renletro.logging.LogFormatter;
import com.renletro.util.BeanFormatter;

import java.util.Date;

class LogLine implements LogFormatter {
    private int level = 3;
    private LogEvent event;

    public LogLine(LogEvent event, int level) {
        this.event = event;
        this.level = level;
    }

    @Override
    public String getTag() {
        return AppLog.tag;
    }

    @Override
    public String format() {
        Object data = this.event.getData();
        Throwable throwable = event.getThrowable();
        // A byte array is replaced by its length plus a hex dump of at most its first 32 bytes, in
        // two 16-byte rows.
        if (data instanceof byte[]) {
            data = "(" + ((byte[]) data).length + ")\r\n" + HexUtil.toHex((byte[]) data, 0, 32);
        }
        String dataStr;
        try {
            dataStr = BeanFormatter.describe(data);
        } catch (Exception e) {
            // If BeanFormatter cannot describe the data, its plain String.valueOf form is used
            // instead.
            dataStr = String.valueOf(data);
        }
        // level letters: 0 = I, 1 = D, 2 = W, 3 = E, anything else = N
        String line = AppLog.dateFormat.format(new Date(this.event.getTime())) + " " + (this.level == 0 ? "I"
                : this.level == 1 ? "D"
                : this.level == 2 ? "W"
                : this.level == 3 ? "E" : "N") + " [" + String.valueOf(this.event.getTime()).substring(9) + "] "
                + this.event.getMessage() + "\t" + dataStr
                + (throwable == null ? "" : ("\r\n" + BeanFormatter.stackTraceOf(throwable)));
        // The bracketed number is the event time in milliseconds from its tenth digit on, so
        // 1234567890123 shows as 0123.
        System.out.println(line);
        return line;
    }
}
