/*
 * Stand-in for the PAX terminal SDK's contactless (PICC) module: open, set up for ID cards,
 * detect and close. The card in the field is whatever `card` holds (null: no card); it answers
 * the commands IdCardReader passes on.
 */
package com.pax.api;

import java.util.function.UnaryOperator;

import pax.util.RpcClient;

public class PiccManager {
    /** The card in the terminal's field: its reply to a command, null when it does not answer. */
    public static volatile UnaryOperator<byte[]> card;

    private static PiccManager instance;
    private boolean opened;
    private byte idCardMode;

    public static class PiccCardInfo {
        public byte CardType;
    }

    private PiccManager() {
    }

    /**
     * Opens the terminal's service channel first; a channel that does not open gives code 99.
     */
    public static synchronized PiccManager getInstance() throws PiccException {
        if (instance == null) {
            try {
                RpcClient.getInstance();
            } catch (p e) {
                throw new PiccException((byte) 99);
            }
            instance = new PiccManager();
            RpcClient.setModuleEnabled(instance, true);
        }
        return instance;
    }

    public void piccOpen() throws PiccException {
        opened = true;
    }

    public void piccSetupIdCard(byte mode, int enable) throws PiccException {
        idCardMode = enable != 0 ? mode : 0;
    }

    /**
     * The card found in the field, or null when there is none.
     */
    public PiccCardInfo piccDetect(byte mode) throws PiccException {
        if (!opened) {
            throw new PiccException((byte) 3);
        }
        if (card == null) {
            return null;
        }
        PiccCardInfo info = new PiccCardInfo();
        info.CardType = idCardMode != 0 ? idCardMode : (byte) 'B';
        return info;
    }

    public void piccClose() throws PiccException {
        opened = false;
    }
}
