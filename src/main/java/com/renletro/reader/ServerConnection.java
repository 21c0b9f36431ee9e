/*
 * Opens a TCP link to the back-end server held in serverInfo and relays Packets over it, reporting
 * progress to the listener through setState. connect needs setServerInfo to have run first. For
 * the "unicom_china" account it wraps the raw socket in a SocketConnection; for any other account
 * it runs an access handshake through Connection with an AccessRequestSender. accessType records
 * which path was taken, and transceive and disconnect branch on it. State 5 is reported while
 * connecting, 6 after success and after every exchange, and 4 after a failure or a unicom
 * disconnect.
 */
package com.renletro.reader;

import android.util.Log;

import com.renletro.codec.PacketCodec;
import com.renletro.connection.Connection;
import com.renletro.protocol.Packet;
import com.renletro.util.ByteConverter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class ServerConnection {
    private String tag = "ReaderServer";

    private ReaderStateListener listener;

    private ReaderServerInfo serverInfo;

    /**
     * Starts at 4, the same value setState reports after a failed connect; within this class the
     * field is only written.
     */
    private int state = 4;

    private Connection server;

    private SocketConnection unicomChannel;

    /**
     * Empty unless the last connect took the unicom path; transceive and disconnect compare it
     * with "unicom_china" to choose unicomChannel or server, so a call made before any connect
     * goes down the server path.
     */
    private String accessType = "";

    public ServerConnection(ReaderStateListener listener) {
        this.listener = listener;
    }

    public int connect(ManagerInfo managerInfo) {
        // Returns -2 before any socket work when either the protocol info or the configured server
        // is missing.
        if (managerInfo == null || this.serverInfo == null)
            return -2; // 协议对象和服务器对象为空

        String msg = "正在连接后台...  " +  serverInfo.host() + "  " + serverInfo.port();
        Log.e(tag, msg);
        ReaderLog.writeLog(msg);
        byte[] frame = new byte[2000];
        short[] frameLen = new short[1];
        PacketCodec.encryptFrame(new byte[0], (short) 0, frame, frameLen, 1);
        try {
            setState(5);

            // The socket binds to an ephemeral local address and uses 64-byte buffers, Nagle
            // disabled and a 5000 ms limit on both the connect and each read; a timeout surfaces
            // as an exception caught below and yields -9.
            Socket skt = new Socket();
            skt.setTrafficClass(0x12);
            skt.setReceiveBufferSize(64);
            skt.setSendBufferSize(64);
            skt.setTcpNoDelay(true);
            skt.setSoTimeout(5000);
            skt.bind(null);
            skt.connect(new InetSocketAddress(this.serverInfo.host(), this.serverInfo.port()), 5000);

            // The unicom account skips the access handshake entirely: the raw socket is wrapped
            // and reported connected at once.
            if (managerInfo.accessAccount().equals("unicom_china")) {
                accessType = managerInfo.accessAccount();
                unicomChannel = new SocketConnection(skt);
                setState(6);
                return 0;
            }

            // Reset so that after an earlier unicom connection, later exchanges and disconnect use
            // the handshake connection instead of the old channel.
            accessType = "";

            server = Connection.create(skt, null, new AccessRequestSender(managerInfo, this.serverInfo));
            // A non-zero dispatch result is returned as it is and leaves the reported state at 5
            // rather than 6 or 4.
            int code = server.dispatch(null);
            if (code != 0)
                return code;

            setState(6);
            return code;
        } catch (Throwable th) {
            th.printStackTrace();
            setState(4);
            return -9;
        }
    }

    public ReaderServerInfo getServerInfo() {
        return serverInfo;
    }

    public ServerConnection setServerInfo(ReaderServerInfo serverInfo) {
        this.serverInfo = serverInfo;
        Log.d(tag, "切换后台服务器：" + serverInfo);
        return this;
    }

    public Packet transceive(Packet p) {
        try {
            // Every outgoing packet gets the same fixed checksum value written into it before
            // sending.
            p.setChecksum(ReadIDCardDriver.CRC_RF_ANDROID);
            if (accessType.equals("unicom_china")) {
                unicomChannel.send(p);
                return unicomChannel.receive(p);
            }

            server.send(p);
            return server.receive(p);
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            setState(6);
        }
        return null;
    }

    protected void setState(int st) {
        this.state = st;

        if (this.listener != null) {
            this.listener.stateChanged(st);
        }
    }

    public void disconnect() {
        // The unicom path sends an encrypted empty frame and drains one framed reply before
        // closing: a 1-byte head, a 2-byte length, length minus 2 body bytes and a 1-byte tail.
        // For a length field of 10, 8 body bytes are read.
        if (accessType.equals("unicom_china")) {
            try {
                byte[] frame = new byte[2000];
                short[] frameLen = new short[1];
                PacketCodec.encryptFrame(new byte[0], (short) 0, frame, frameLen, 1);
                unicomChannel.output.write(frame, 0, frameLen[0]);
                unicomChannel.output.flush();

                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] head = new byte[1];
                unicomChannel.input.readFully(head);
                buf.write(head);
                byte[] lenBytes = new byte[2];
                unicomChannel.input.readFully(lenBytes);
                int len = ByteConverter.readInt(false, 0, 2, lenBytes);
                buf.write(lenBytes);
                // A length below 2 makes the array size negative; that exception is caught like
                // any read error, and finally still closes the channel and reports state 4.
                byte[] rspdata = new byte[len - 2];
                unicomChannel.input.readFully(rspdata);
                buf.write(rspdata);
                byte[] tail = new byte[1];
                unicomChannel.input.readFully(tail);
                buf.write(tail);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (unicomChannel != null) {
                    unicomChannel.close(false);
                    unicomChannel = null;
                }
                setState(4);
            }
            return;
        }

        // The handshake path closes with close(true) and reports no state change.
        if (server != null) {
            server.close(true);
            server = null;
        }
    }
}
