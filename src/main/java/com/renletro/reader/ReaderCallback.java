/*
 * A read card can arrive in three forms, raw text bytes, raw image bytes and an IdentityCardZ,
 * while delays come separately.
 */
package com.renletro.reader;

import com.renletro.icardreader.model.IdentityCardZ;

/**
 * Receives a card that was read, and the measured network delay.
 */
public interface ReaderCallback {
    void idInfoText(byte[] text);

    void idImage(byte[] image);

    void idInfo(IdentityCardZ card);

    void onNetDelayChange(long delay);
}
