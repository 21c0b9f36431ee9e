/*
 * Stand-in for the PAX terminal SDK's text check: true when the terminal sent a message.
 */
package com.pax.api;

public class StringChecker {
    public static boolean check(String text) {
        return text != null && text.trim().length() > 0;
    }
}
