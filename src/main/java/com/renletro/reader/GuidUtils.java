/*
 * Holds one read serial for the whole process. getCurrentId creates it when needed and returns the
 * same value until newRandom replaces it or clearUUID drops it.
 */
package com.renletro.reader;

import java.util.UUID;

/**
 * Holds the serial number of the current read; a new one is made after newRandom or clearUUID.
 */
public class GuidUtils {
    private static final GuidUtils instance = new GuidUtils();
    private String currentId;

    public static GuidUtils getInstance() {
        return instance;
    }

    public synchronized void newRandom() {
        currentId = UUID.randomUUID().toString();
    }

    /**
     * synchronized, so two threads asking right after a clear get the same new id and not two
     * different ones.
     */
    public synchronized String getCurrentId() {
        if (currentId == null) {
            newRandom();
        }
        return currentId;
    }

    public synchronized void clearUUID() {
        currentId = null;
    }
}
