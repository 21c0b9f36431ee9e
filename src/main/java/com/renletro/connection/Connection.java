/*
 * Frames packets over a pair of data streams, usually taken from a socket. readPacket reads a
 * two-byte header, a two-byte length, the type and subtype bytes, the body and a trailing checksum
 * byte. writePacket sends packet.toBytes(). When a cipher is attached, only the body is decoded on
 * read and encoded on write. receive and send are the instance entry points and run through these
 * static methods with the connection's own streams. close(true) first tries to send a packet of
 * type -1, then closes the socket (or the bare streams when there is none) and nulls all three.
 */
package com.renletro.connection;

import com.sun.istack.internal.NotNull;
import com.renletro.factory.PacketFactory;
import com.renletro.protocol.JsonPacket;
import com.renletro.protocol.Packet;
import com.renletro.util.ByteConverter;
import com.renletro.util.SessionIds;
import com.renletro.tools.AppLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * 连接实体
 * 
 */
public class Connection
{
    /**
     * 套接字
     */
    private Socket socket;

    /**
     * Used only by wrap: there is no socket, cipher or handler, so host stays null and port stays
     * 0, but a session id is still assigned.
     */
    private Connection()
    {
        this(null, null, null);
    }

    /**
     * Stores the socket, opens its two streams and records the peer address and port, all only
     * when a socket is given; the cipher is attached last.
     */
    protected Connection(final Socket socket, final PacketCipher cipher,
            final PacketHandler handler)
    {
        this.sessionId = SessionIds.newId();
        this.socket = socket;
        if (this.socket != null)
        {
            try
            {
                this.input = new DataInputStream(socket.getInputStream());
                this.output = new DataOutputStream(socket.getOutputStream());
            }
            catch (IOException e)
            {
                // The failure is only logged, so input or output may stay null; a later receive or
                // send then fails with an IOException.
                AppLog.error("", e);
            }
            // Runs whether or not the streams opened; host is the text used to tag the traffic log
            // lines.
            this.host = socket.getInetAddress().getHostAddress();
            this.port = socket.getPort();
        }
        this.cipher = cipher;
        this.handler = handler;
        if (cipher != null)
        {
            // Called after cipher and handler are assigned, so the cipher is handed a connection
            // with those fields already set.
            cipher.attach(this);
        }
    }

    /**
     * Same as the protected constructor; a null socket would give a connection without streams,
     * host or port.
     */
    public static Connection create(@NotNull final Socket socket, final PacketCipher cipher,
            final PacketHandler handler)
    {
        return new Connection(socket, cipher, handler);
    }

    /**
     * listener must not be null, since its cipher and host are read unconditionally. A given
     * packet is refilled; otherwise a new one is made from the type byte. A stream that ends early
     * makes readFully throw EOFException.
     */
    public static Packet readPacket(final Packet packet, final DataInputStream in,
            final Connection listener) throws IOException
    {
        if (in == null)
        {
            throw new IOException("无法获取输入流");
        }
        Packet p_ = packet; // 包对象
        byte type_, subType_, cs_ = 0; // 包数据元素
        byte header_[] = new byte[2]; // 包头
        in.readFully(header_);
        final byte slen[] = new byte[2];
        in.readFully(slen);
        // The length bytes are taken low byte first: readInt with reverse false puts slen[0] in
        // the lowest position, so {0x0A, 0x00} gives 10, which leaves an 8-byte body after type
        // and subtype.
        final int len_ = ByteConverter.readInt(false, 0, 2, slen); // 长度字段[类型1字节+子包类型1字节+包体]
        // A value under 2 cannot cover the type and subtype bytes and would make the body size
        // negative; exactly 2 means an empty body.
        if (len_ < 2)
        {
            throw new IOException("包长度字段无效: " + len_);
        }
        type_ = in.readByte(); // 报文类型也占一字节
        subType_ = in.readByte(); // 子包类型
        if (p_ == null)
        {
            p_ = PacketFactory.create(type_).setListener(listener); // 根据包类型产生新的包
        }
        else
        {
            p_.setListener(listener);
        }
        final byte[] body_ = new byte[len_ - 2];
        in.readFully(body_);
        byte[] bb = body_;
        // The cipher sees only the body; header, type, subtype and checksum are kept exactly as
        // read.
        if (listener.cipher != null)
        {
            bb = listener.cipher.decode(body_);
        }
        // The checksum byte follows the body and is stored on the packet as read.
        cs_ = in.readByte(); // 包尾
        p_.setType(type_).setSubType(subType_).setHeader(header_).setChecksum(cs_).setBody(bb);
        // Only packets that report a known type are dumped, tagged with the peer host.
        if (p_.isKnownType())
        {
            AppLog.dump(p_.toBytes()).log("<<<============"+listener.host);
        }
        return p_;
    }

    /**
     * 写出数据包，有编码解码器时先编码包体
     * 
     * @param connection
     * @param packet
     * @param out
     * @throws IOException
     */
    public static void writePacket(final Connection connection, final Packet packet, final DataOutputStream out)
            throws IOException
    {
        byte[] bb = packet.getBody();
        // The encoded body is sent in place of the packet's own body, which is put back after.
        if (connection.cipher != null)
        {
            packet.setBody(connection.cipher.encode(bb));
        }
        byte[] pb = packet.toBytes();
        // The body is restored before the write, so the caller's packet keeps its plain body even
        // if writing then fails; pb already holds the encoded bytes.
        packet.setBody(bb);
        out.write(pb, 0, pb.length);
        out.flush();

        // 日志
        if (packet.isKnownType())
        {
            // Logs the bytes actually sent, with the encoded body included.
            AppLog.dump(pb).log("============>>>"+connection.host);
        }
    }

    /**
     * 基于包封装数据流
     * 
     * @param in
     * @param out
     * @return
     */
    public static Connection wrap(final DataInputStream in, final DataOutputStream out)
    {
        // Builds a connection around existing streams with no socket, cipher or handler; closing
        // it closes these streams directly.
        final Connection rtn = new Connection();
        rtn.input = in;
        rtn.output = out;
        return rtn;
    }

    /**
     * 分发当前的信息之数据包
     * 
     * @param packet
     *            {@link JsonPacket}
     * @return {int}
     */
    public int dispatch(final JsonPacket packet)
    {
        // Returns 0 when no handler is set; otherwise the handler's result is passed back
        // unchanged.
        if (this.handler == null)
        {
            return 0;
        }
        return this.handler.sendAccessRequest(this, packet);
    }

    /**
     * 设置连接属性
     * 
     * @param name
     * @param object
     * @return
     */
    public Connection setAttribute(final String name, final Object object)
    {
        // A repeated name replaces the earlier value; returns this so calls can be chained.
        this.attributes.put(name, object);
        return this;
    }

    /**
     * 关闭连接，notify 为真时先发送关闭包
     * 
     */
    public void close(final boolean notify)
    {
        // If the send succeeds, the finally block closes everything. If it fails, the catch closes
        // and nulls the fields first, so the finally block finds nothing left to close.
        if (notify == true)
        {
            try
            {
                this.send(new Packet().setType((byte) -1));
            }
            catch (IOException e)
            {
                try
                {
                    if (this.socket != null)
                    {
                        // 使用套接字关闭连接
                        this.socket.close();
                    }
                    else
                    {
                        if (this.input != null)
                        {
                            this.input.close();
                        }
                        if (this.output != null)
                        {
                            this.output.close();
                        }
                    }
                }
                catch (IOException e2)
                {
                }
                // Cleared even if closing threw, so later send or receive calls end in an
                // IOException rather than touching a closed stream.
                this.input = null;
                this.output = null;
                this.socket = null;
            }
            finally
            {
                try
                {
                    if (this.socket != null)
                    {
                        // 使用套接字关闭连接
                        this.socket.close();
                    }
                    else
                    {
                        if (this.input != null)
                        {
                            this.input.close();
                        }
                        if (this.output != null)
                        {
                            this.output.close();
                        }
                    }
                }
                catch (IOException e2)
                {
                }
                this.input = null;
                this.output = null;
                this.socket = null;
            }
            return;
        }
        // Without notify, nothing is sent and the socket, or the bare streams, are closed at once.
        try
        {
            if (this.socket != null)
            {
                // 使用套接字关闭连接
                this.socket.close();
            }
            else
            {
                if (this.input != null)
                {
                    this.input.close();
                }
                if (this.output != null)
                {
                    this.output.close();
                }
            }
        }
        catch (IOException e2)
        {
        }
        this.input = null;
        this.output = null;
        this.socket = null;
    }

    /**
     * 接收任意类型的数据包
     * 
     * @return
     * @throws IOException
     */
    public Packet receiveAny() throws IOException
    {
        // Passing null lets readPacket pick the packet class from the received type byte.
        return receive(null);
    }

    /**
     * A supplied packet is reused and its fields are overwritten by what is read.
     */
    public Packet receive(final Packet p) throws IOException
    {
        return Connection.readPacket(p, this.input, this);
    }

    public void send(final Packet p) throws IOException
    {
        // output is null after close or after a failed stream setup.
        if (this.output == null)
        {
            throw new IOException("无法获取输出流");
        }
        if (p == null)
        {
            throw new IOException("服务端获取输出异常");
        }
        Connection.writePacket(this, p, this.output);
    }

    public DataInputStream getInput()
    {
        return input;
    }

    public DataOutputStream getOutput()
    {
        return output;
    }

    /**
     * Set by the constructor from the socket or by wrap; null after close.
     */
    private DataInputStream input;

    private DataOutputStream output;

    /**
     * Raw map filled by setAttribute, keyed by attribute name.
     */
    private Map attributes = new HashMap();

    /**
     * 编码解码器
     */
    protected PacketCipher cipher;

    /**
     * 包处理
     */
    protected PacketHandler handler;

    /**
     * 对端地址
     */
    protected String host;

    /**
     * 对应当前连接服务端口
     */
    protected int port;

    /**
     * SESSION ID
     */
    protected String sessionId;
}
