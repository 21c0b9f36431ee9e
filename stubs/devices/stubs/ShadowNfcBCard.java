/*
 * Stand-in wiring for NfcB (Robolectric has no transceive): the phone's NFC reaches the ID card
 * held to it (card), which TagLostException reports gone. tag() is the tag the phone discovers.
 */
package stubs;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.NfcB;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;

@Implements(NfcB.class)
public class ShadowNfcBCard extends ShadowBasicTagTechnology {
    /** the card held to the phone, null when there is none */
    public static volatile IdCard card;

    public static Tag tag() {
        Bundle extras = new Bundle();
        extras.putByteArray(NfcB.EXTRA_APPDATA, new byte[4]);
        extras.putByteArray(NfcB.EXTRA_PROTINFO, new byte[3]);
        return Tag.createMockTag(new byte[4], new int[]{TagTechnology.NFC_B}, new Bundle[]{extras}, 0L);
    }

    /**
     * Unlike Android, which throws IllegalStateException when transceive comes before connect(),
     * this stub never checks the connection.
     */
    @Implementation
    protected byte[] transceive(byte[] data) throws TagLostException {
        IdCard held = card;
        byte[] reply = held == null ? null : held.transceive(data);
        if (reply == null) {
            throw new TagLostException();
        }
        return reply;
    }
}
