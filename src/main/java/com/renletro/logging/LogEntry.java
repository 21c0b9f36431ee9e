/*
 * One log entry: the name becomes the tag that picks the log file, and format joins the fields
 * with tabs.
 */
package com.renletro.logging;

/**
 * One entry of a named log; its fields are joined by tabs when it is written.
 */
public class LogEntry implements LogFormatter {
    private final String name;
    private final String[] fields;

    public LogEntry(String name, String[] fields) {
        this.name = name;
        this.fields = fields;
    }

    @Override
    public String getTag() {
        return name;
    }

    @Override
    public String format() {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            // A tab goes only between fields: {"a","b","c"} gives "a\tb\tc", and an empty array
            // gives an empty string.
            if (i > 0) {
                line.append('\t');
            }
            line.append(fields[i]);
        }
        return line.toString();
    }
}
