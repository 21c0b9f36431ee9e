/*
 * Reports how a card search ended: with a card type, or with an error code and message.
 */
package com.renletro.callback;

/**
 * Result of a card search on a POS terminal.
 */
public interface CardCallback {
    void onSuccess(int cardType);

    void onError(int code, String message);
}
