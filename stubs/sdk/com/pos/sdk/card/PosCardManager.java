/*
 * Stand-in for the POS terminal SDK's card manager: open, detect a card (the listener hears of
 * it on a terminal thread), exchange commands with it, close. The card in the field is whatever
 * `card` holds (null: no card); it answers each command, null when it does not answer.
 */
package com.pos.sdk.card;

import android.os.Bundle;

import com.pos.sdk.utils.PosByteArray;

import java.util.Arrays;
import java.util.function.UnaryOperator;

public class PosCardManager {
    /** The card in the terminal's field: its reply to a command, null when it does not answer. */
    public static volatile UnaryOperator<byte[]> card;

    private static final PosCardManager instance = new PosCardManager();
    private volatile EventListener listener;
    private volatile boolean opened;

    public interface EventListener {
        void onCardDetected(PosCardManager manager, int cardType);

        void onError(PosCardManager manager, int error, int detail);

        void onInfo(PosCardManager manager, int info, int detail);
    }

    public static PosCardManager getDefault() {
        return instance;
    }

    public void registerListener(EventListener eventListener) {
        listener = eventListener;
    }

    public void unregisterListener(EventListener eventListener) {
        if (listener == eventListener) {
            listener = null;
        }
    }

    public int open(int cardType, Bundle options) {
        opened = true;
        return 0;
    }

    public int close() {
        opened = false;
        return 0;
    }

    /**
     * Looks for a card until timeout ms have passed: onCardDetected when one is in the field,
     * onError with 1 on timeout.
     */
    public int detectCard(Bundle options, final int timeout) {
        if (!opened) {
            return -1;
        }
        new Thread("PosCardManager-detect") {
            @Override
            public void run() {
                long end = System.currentTimeMillis() + timeout;
                while (card == null && opened && System.currentTimeMillis() < end) {
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                EventListener target = listener;
                if (target == null) {
                    return;
                }
                if (card != null && opened) {
                    target.onCardDetected(PosCardManager.this, 0);
                } else {
                    target.onError(PosCardManager.this, 1, 0);
                }
            }
        }.start();
        return 0;
    }

    private byte[] exchange(byte[] command) {
        UnaryOperator<byte[]> field = card;
        return !opened || field == null ? null : field.apply(command);
    }

    /**
     * The ID card's reply goes into response.buffer; -1 when no card answers.
     */
    public int SidCardTransmitCmd(byte[] command, PosByteArray response) {
        byte[] reply = exchange(command);
        if (reply == null) {
            return -1;
        }
        response.buffer = reply;
        return 0;
    }

    public int resetCard() {
        return card != null ? 0 : -1;
    }

    /**
     * The reply's last two bytes are the status word, the rest the data.
     */
    public int transmitApduToCard(byte[] apdu, int length, PosByteArray sw, PosByteArray response) {
        byte[] reply = exchange(Arrays.copyOf(apdu, length));
        if (reply == null || reply.length < 2) {
            return -1;
        }
        sw.buffer = Arrays.copyOfRange(reply, reply.length - 2, reply.length);
        response.buffer = Arrays.copyOf(reply, reply.length - 2);
        return 0;
    }

    public int removeCard(Bundle options) {
        return 0;
    }
}
