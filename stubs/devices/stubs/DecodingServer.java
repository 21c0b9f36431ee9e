/*
 * Stand-in for the decoding (SAM) server, on a loopback port; it is the reader key server, the
 * manager server and the report receiver too. As manager server it lists the decoding servers
 * of services, itself at first (type 2), answers the net check (6) and takes an uploaded log
 * file (50), for a known account and password; it keeps each uploaded file and report (0x5C) in
 * received.
 * It hands a reader its licence key (0x0b), answers the access request (JSON, type 0: CODE 0 and
 * ACCESS_ID for a known account with its password), then relays the card: the card's serial gets
 * an auth command (0xA4), the card's right answer a read command (0xA5), and the card's text and
 * photo the card's content: JSON text (0xF3) for china_telecom, else the card record (0xF2),
 * encrypted with the account's key when it has one. A wrong card answer gets subtype 1. NFC reads
 * (connect method 6) carry their leading 16-byte blocks encrypted with the session key. A
 * connection whose first byte is 01 or 02 speaks the unicom_china framing.
 */
package stubs;

import com.renletro.tools.IdCardParser;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class DecodingServer implements Closeable {
    public static final String TELECOM = "china_telecom";
    public static final String UNICOM = "unicom_china";

    private final ServerSocket server;
    /** account: password and key (hex, null for none) */
    private final Map<String, String[]> accounts = new ConcurrentHashMap<String, String[]>();
    private final Map<String, byte[]> readerKeys = new ConcurrentHashMap<String, byte[]>();
    /** the key of the NFC blocks, as the phone's NFC reader has it */
    private final byte[] sessionKey = new byte[16];
    /** above 0: every access request is refused with this code */
    public volatile int refuseCode;
    /** the text of each log file uploaded and each report received */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
    /** the loopback ports of the decoding servers the manager lists: this one at first */
    public final List<Integer> services = new CopyOnWriteArrayList<Integer>();

    public DecodingServer() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread("decoding-server") {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket socket = server.accept();
                        Thread connection = new Thread("decoding-connection") {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        };
                        connection.setDaemon(true);
                        connection.start();
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
        services.add(port());
    }

    public int port() {
        return server.getLocalPort();
    }

    public DecodingServer account(String name, String password, String keyHex) {
        accounts.put(name, new String[]{password, keyHex});
        return this;
    }

    public DecodingServer readerKey(String readerFlag, byte[] key) {
        readerKeys.put(readerFlag, key);
        return this;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private void serve(Socket socket) {
        try {
            socket.setSoTimeout(60000);
            PushbackInputStream in = new PushbackInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            int first = in.read();
            if (first < 0) {
                return;
            }
            in.unread(first);
            Session session = new Session();
            if (first == 0x55) {
                for (byte[] frame; (frame = Frames.read(in)) != null; ) {
                    byte[] answer = session.answer(frame);
                    if (answer == null) {
                        break;
                    }
                    out.write(answer);
                    out.flush();
                    if (Frames.type(frame) == 50 && Frames.subType(answer) == 0) {
                        byte[] file = new byte[session.fileSize];
                        new DataInputStream(in).readFully(file);
                        received.add(new String(file, StandardCharsets.UTF_8));
                        out.write(json(50, 0, new JSONObject()));
                        out.flush();
                    }
                }
            } else {
                session.account = UNICOM;
                serveUnicom(session, in, out);
            }
        } catch (Exception e) {
            // the phone went away
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** unicom_china frames: head (01 control, 02 data), length of itself and payload, payload, 03. */
    private static void serveUnicom(Session session, InputStream stream, OutputStream out) throws Exception {
        DataInputStream in = new DataInputStream(stream);
        for (int head; (head = in.read()) >= 0; ) {
            int length = in.readUnsignedByte() | in.readUnsignedByte() << 8;
            byte[] payload = new byte[length - 2];
            in.readFully(payload);
            in.readByte();
            byte[] answer = head == 0x01 ? new byte[0] : session.answer(payload);
            if (answer == null) {
                return;
            }
            out.write(IdCard.concat(new byte[]{(byte) head, (byte) (answer.length + 2), (byte) ((answer.length + 2) >> 8)},
                    answer, new byte[]{0x03}));
            out.flush();
            if (head == 0x01) {
                return;
            }
        }
    }

    private static byte[] json(int type, int code, JSONObject body) throws Exception {
        JSONObject packet = new JSONObject().put("HEAD", new JSONObject().put("CODE", code)).put("BODY", body);
        return Frames.build(type, code == 0 ? 0 : 1, packet.toString().getBytes(StandardCharsets.UTF_8));
    }

    private class Session {
        String account;
        int fileSize;
        boolean nfc;
        byte[] serial;
        byte[] challenge;

        /** The answer to one packet from the phone; null ends the connection. */
        byte[] answer(byte[] frame) throws Exception {
            int type = Frames.type(frame);
            byte[] body = Frames.body(frame);
            switch (type) {
                case 0x0B:
                    byte[] key = readerKeys.get(new String(body, StandardCharsets.US_ASCII));
                    return key == null ? Frames.build(type, 1, new byte[0]) : Frames.build(type, 0, key);
                case 0x00:
                    return access(new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONObject("BODY"));
                case 0x02:
                case 0x06:
                case 50:
                    return manage(type, new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONObject("BODY"));
                case 0x5C:
                    received.add(new String(body, StandardCharsets.UTF_8));
                    return null;
                case 0x90:
                case 0xA4:
                case 0xA5:
                    return relay(type, nfc ? blocks(Cipher.DECRYPT_MODE, body) : body);
                default:
                    return null;
            }
        }

        private byte[] manage(int type, JSONObject request) throws Exception {
            if (type == 0x06) {
                return json(type, 0, new JSONObject().put("SEND_TIME", request.opt("SEND_TIME")));
            }
            String[] known = accounts.get(request.optString("ACCESS_ACCOUNT"));
            if (known == null || !known[0].equals(request.optString("ACCESS_PASSWORD"))) {
                return json(type, 99, new JSONObject());
            }
            fileSize = request.optInt("FILE_SIZE");
            JSONArray list = new JSONArray();
            for (int port : services) {
                list.put(new JSONObject().put("IP", "127.0.0.1").put("PORT", port).put("MANAGE_PORT", port));
            }
            return json(type, 0, new JSONObject().put("SERVICES", list));
        }

        private byte[] access(JSONObject request) throws Exception {
            account = request.optString("ACCESS_ACCOUNT");
            nfc = request.optInt("DEVICE_CONNECT_METHOD") == 6;
            String[] known = accounts.get(account);
            int code = 0;
            if (refuseCode > 0) {
                code = refuseCode;
            } else if (known == null) {
                code = 99;
            } else if (known[1] != null) {
                String sent = request.optString("ACCESS_PASSWORD").replace(" ", "");
                byte[] password = sent.isEmpty() ? null : CardReaderDevice.aes(Cipher.DECRYPT_MODE, hex(known[1]), hex(sent));
                code = password != null && known[0].equals(new String(password, StandardCharsets.UTF_8)) ? 0 : 99;
            } else if (!known[0].equals(request.optString("ACCESS_PASSWORD"))) {
                code = 99;
            }
            return json(0, code, new JSONObject().put("ACCESS_ID", UUID.randomUUID().toString()));
        }

        private byte[] relay(int type, byte[] reply) throws Exception {
            byte[] data = data(reply);
            if (type == 0x90) {
                if (data == null || data.length < 8) {
                    return Frames.build(type, 1, new byte[0]);
                }
                serial = Arrays.copyOf(data, 8);
                challenge = new byte[8];
                new SecureRandom().nextBytes(challenge);
                return command(0xA4, IdCard.concat(IdCard.AUTH, challenge));
            }
            if (type == 0xA4) {
                if (data == null || serial == null || data.length < 8
                        || !Arrays.equals(Arrays.copyOf(data, 8), IdCard.xor(challenge, serial))) {
                    return Frames.build(type, 1, new byte[0]);
                }
                return command(0xA5, IdCard.READ);
            }
            int photoLength = data == null || data.length < 258 ? -1 : (data[256] & 0xFF) + ((data[257] & 0xFF) << 8);
            if (photoLength < 0 || 258 + photoLength > data.length) {
                return Frames.build(type, 1, new byte[0]);
            }
            return content(Arrays.copyOf(data, 256), Arrays.copyOfRange(data, 258, 258 + photoLength));
        }

        /** The card's data without its status 90 00 (and the 00 the phone or terminal adds); null on any other status. */
        private byte[] data(byte[] reply) {
            int end = reply.length;
            if (end >= 3 && reply[end - 3] == (byte) 0x90 && reply[end - 2] == 0 && reply[end - 1] == 0) {
                return Arrays.copyOf(reply, end - 3);
            }
            if (end >= 2 && reply[end - 2] == (byte) 0x90 && reply[end - 1] == 0) {
                return Arrays.copyOf(reply, end - 2);
            }
            return null;
        }

        /** A command for the card; for NFC with its CRC32 after it, the leading blocks encrypted. */
        private byte[] command(int type, byte[] apdu) throws Exception {
            if (!nfc) {
                return Frames.build(type, 0, apdu);
            }
            CRC32 crc = new CRC32();
            crc.update(apdu);
            long value = crc.getValue();
            byte[] check = {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
            return Frames.build(type, 0, blocks(Cipher.ENCRYPT_MODE, IdCard.concat(apdu, check)));
        }

        private byte[] blocks(int mode, byte[] body) throws Exception {
            int length = body.length / 16 * 16;
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(sessionKey, "AES"));
            byte[] out = body.clone();
            System.arraycopy(cipher.doFinal(body, 0, length), 0, out, 0, length);
            return out;
        }

        private byte[] content(byte[] text, byte[] photo) throws Exception {
            if (TELECOM.equals(account)) {
                Map fields = IdCardParser.parseIdCard(text, null);
                JSONObject card = new JSONObject().put("name", fields.get("ID_NAME")).put("sex", fields.get("ID_GENDER_CODE"))
                        .put("ethnicity", fields.get("ID_NATION_NAME")).put("birth", fields.get("ID_BIRTHDAY"))
                        .put("address", fields.get("ID_ADDRESS")).put("cardNo", fields.get("ID_NUMBER"))
                        .put("authority", fields.get("ID_ASSIGN_ORG"))
                        .put("period", fields.get("ID_VALID_FROM") + "-" + fields.get("ID_VALID_TO"))
                        .put("picture", Base64.getEncoder().encodeToString(photo));
                return Frames.build(0xF3, 0, card.toString().getBytes(StandardCharsets.UTF_8));
            }
            byte[] dn = MessageDigest.getInstance("MD5").digest(serial);
            byte[] record = IdCard.concat(new byte[]{0, 0, (byte) 0x90}, text, new byte[]{0},
                    new byte[]{(byte) photo.length, (byte) (photo.length >> 8)}, photo, new byte[3], dn);
            String[] known = account == null ? null : accounts.get(account);
            String key = known == null ? null : known[1];
            return Frames.build(0xF2, 0, key == null ? record : CardReaderDevice.aes(Cipher.ENCRYPT_MODE, hex(key), record));
        }
    }
}
