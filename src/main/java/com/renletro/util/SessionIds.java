/*
 * Makes random 32-character hex ids by stripping the four dashes from a UUID string, and tests
 * text for null or empty.
 */
package com.renletro.util;

import java.util.UUID;

public class SessionIds {

    public static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static boolean isEmpty(String text) {
        return text == null || text.equals("");
    }
}
