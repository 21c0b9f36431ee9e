/*
 * Stand-in for the POS terminal SDK's accessory manager: keeps the RF register values set.
 */
package com.pos.sdk.accessory;

import java.util.HashMap;
import java.util.Map;

public class PosAccessoryManager {
    private static final PosAccessoryManager instance = new PosAccessoryManager();
    private final Map<Integer, Integer> registers = new HashMap<Integer, Integer>();

    public static PosAccessoryManager getDefault() {
        return instance;
    }

    public synchronized int setRFRegister(int register, int mask, int value) {
        registers.put(register, value);
        return 0;
    }
}
