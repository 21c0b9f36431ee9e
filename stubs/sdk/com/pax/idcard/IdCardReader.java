/*
 * Stand-in for the PAX terminal SDK's ID-card reader: passes a command to the card in the
 * field (PiccManager.card) and returns its reply, null when no card answers.
 */
package com.pax.idcard;

import com.pax.api.PiccManager;

import java.util.function.UnaryOperator;

public class IdCardReader {
    private static final IdCardReader instance = new IdCardReader();

    public static IdCardReader getInstance() {
        return instance;
    }

    public byte[] exePiccCommand(byte[] command) {
        UnaryOperator<byte[]> card = PiccManager.card;
        return card == null ? null : card.apply(command);
    }
}
