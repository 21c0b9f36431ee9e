/*
 * An entry to be logged: getTag picks the log it goes to, and format gives the text of the line.
 */
package com.renletro.logging;

/**
 * One log line: the tag names the log it belongs to.
 */
public interface LogFormatter {
    String getTag();

    String format();
}
