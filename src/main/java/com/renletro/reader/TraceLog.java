/*
 * Sends debug messages, and errors with their throwable, to the platform Log under the given tag.
 */
package com.renletro.reader;

import android.util.Log;

class TraceLog {
    static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    static void logError(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }
}
