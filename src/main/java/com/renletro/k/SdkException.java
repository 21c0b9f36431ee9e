/*
 * Checked exception that carries only a message, with no cause attached.
 */
package com.renletro.k;

public class SdkException extends Exception {
    public SdkException(String message) {
        super(message);
    }
}
