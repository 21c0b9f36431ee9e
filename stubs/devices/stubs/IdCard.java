/*
 * Stand-in for a resident ID card: it holds what a card file gives (the 256-byte text block in
 * the layout IdCardParser reads, and a small photo) and answers the commands a reader sends it.
 * A card taken away (removed) answers nothing.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Properties;

public class IdCard {
    static final byte[] OPEN_ID = {0x00, 0x36, 0x00, 0x00, 0x08};
    static final byte[] AUTH = {0x00, (byte) 0x88, 0x00, 0x00, 0x08};
    static final byte[] READ = {0x00, (byte) 0xB0, 0x00, 0x00, 0x00};
    private static final byte[] OK = {(byte) 0x90, 0x00};
    /** text block fields: card file key and width in characters, in block order */
    private static final Object[][] FIELDS = {{"name", 15}, {"sex", 1}, {"nation", 2}, {"birth", 8},
            {"address", 35}, {"number", 18}, {"authority", 15}, {"valid_from", 8}, {"valid_to", 8}, {"", 18}};

    private final byte[] serial;
    private final byte[] text;
    public final byte[] photo;
    private boolean authenticated;
    public volatile boolean removed;

    public IdCard(Properties fields, byte[] photo) throws IOException {
        StringBuilder block = new StringBuilder();
        for (Object[] field : FIELDS) {
            String value = fields.getProperty((String) field[0], "");
            int width = (Integer) field[1];
            if (value.length() > width) {
                throw new IOException(field[0] + " is longer than " + width + " characters");
            }
            block.append(value);
            for (int i = value.length(); i < width; i++) {
                block.append(' ');
            }
        }
        this.text = block.toString().getBytes(StandardCharsets.UTF_16LE);
        this.photo = photo;
        try {
            this.serial = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
                    .digest(fields.getProperty("number", "").getBytes(StandardCharsets.UTF_8)), 8);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * A card file: UTF-8 key=value lines (name, sex, nation, birth, address, number, authority,
     * valid_from, valid_to) and photo, a picture file beside it.
     */
    public static IdCard load(File file) throws IOException {
        Properties fields = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            fields.load(in);
        }
        return new IdCard(fields, Files.readAllBytes(new File(file.getParentFile(), fields.getProperty("photo")).toPath()));
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    static byte[] xor(byte[] a, byte[] b) {
        byte[] out = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            out[i] = (byte) (a[i] ^ b[i % b.length]);
        }
        return out;
    }

    private static boolean startsWith(byte[] apdu, byte[] head) {
        return apdu.length >= head.length && Arrays.equals(Arrays.copyOf(apdu, head.length), head);
    }

    /**
     * ATTRIB selects the card; then the card serial, the answer to the auth challenge (challenge
     * XOR serial), and, once authenticated, the text block, the photo length (2 bytes, little
     * endian) and the photo; each with status 90 00.
     */
    public synchronized byte[] transceive(byte[] apdu) {
        if (removed || apdu == null || apdu.length == 0) {
            return null;
        }
        if (apdu[0] == 0x1D) {
            return new byte[]{0x00};
        }
        if (startsWith(apdu, OPEN_ID)) {
            authenticated = false;
            return concat(serial, OK);
        }
        if (startsWith(apdu, AUTH) && apdu.length >= AUTH.length + 8) {
            authenticated = true;
            return concat(xor(Arrays.copyOfRange(apdu, AUTH.length, AUTH.length + 8), serial), OK);
        }
        if (startsWith(apdu, READ)) {
            if (!authenticated) {
                return new byte[]{0x69, (byte) 0x82};
            }
            return concat(text, new byte[]{(byte) photo.length, (byte) (photo.length >> 8)}, photo, OK);
        }
        return new byte[]{0x6D, 0x00};
    }
}
