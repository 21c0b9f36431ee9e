/*
 * Wraps a connected TCP socket as a framed packet channel. Incoming bytes are read as one frame
 * (head byte, two-byte length, body, tail byte), decrypted by PacketCodec and parsed into a
 * Packet. Outgoing packets are serialised, encrypted by PacketCodec and written in one call. send
 * and receive use the streams opened in the constructor, and close sets them to null, so any later
 * send or receive fails with an IOException.
 */
package com.renletro.reader;

import com.renletro.codec.PacketCodec;
import com.renletro.tools.AppLog;
import com.renletro.tools.HexUtil;
import com.renletro.protocol.Packet;
import com.renletro.util.ByteConverter;
import com.renletro.util.SessionIds;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class SocketConnection {
	private Socket socket;

	public DataInputStream input;

	public DataOutputStream output;

	/**
	 * Each connection gets a fresh id from SessionIds.
	 */
	protected String sessionId;

	protected String remoteHost;

	protected int remotePort;

	private Map attributes = new HashMap();

	/**
	 * A null socket leaves the streams and remote address unset; if opening a stream fails, the
	 * error is only logged and any stream not yet opened stays null.
	 */
	protected SocketConnection(Socket socket) {
		this.sessionId = SessionIds.newId();
		this.socket = socket;
		if (this.socket != null) {
			try {
				this.input = new DataInputStream(socket.getInputStream());
				this.output = new DataOutputStream(socket.getOutputStream());
			} catch (IOException e) {
				AppLog.error("", e);
			}
			this.remoteHost = socket.getInetAddress().getHostAddress();
			this.remotePort = socket.getPort();
		}
	}

	/**
	 * Reads exactly one frame, decrypts it and parses it into the given packet, which is then
	 * returned. readFully blocks until each part is complete and throws EOFException if the stream
	 * ends early.
	 */
	public static Packet readFrame(Packet packet, DataInputStream dataInputStream,
			SocketConnection s) throws IOException {

		if (dataInputStream == null) {
			throw new IOException("无法获取输入流");
		}
		ByteArrayOutputStream tempData = new ByteArrayOutputStream();

		// 1 包头
		byte[] head = new byte[1];
		dataInputStream.readFully(head);
		tempData.write(head);

		// 取数据长度
		byte[] lenBytes = new byte[2];
		dataInputStream.readFully(lenBytes);
		// The length counts its own two bytes: the body is segLen-2 bytes and the whole frame is
		// segLen+2, so segLen 10 gives an 8-byte body and 12 bytes in all. Values below 2 would
		// make the body size negative, and totals above Short.MAX_VALUE would not fit the short
		// length passed to decryptFrame.
		int segLen = ByteConverter.readInt(false, 0, 2, lenBytes);
		if (segLen < 2 || segLen + 2 > Short.MAX_VALUE) {
			throw new IOException("数据长度错误:" + segLen);
		}
		tempData.write(lenBytes);

		// 除包头包尾以外的数据
		byte[] body = new byte[segLen - 2];
		dataInputStream.readFully(body);
		tempData.write(body);

		// 取包尾数据
		byte[] tail = new byte[1];
		dataInputStream.readFully(tail);
		tempData.write(tail);
		
		// decryptFrame writes its output here and returns the output length in len[0].
		byte[] unpack=new byte[3000];
		short[] len=new short[1];
		tempData.flush();
		
		System.out.println("接收数据:"+tempData.toByteArray().length+"\n"+HexUtil.toHexGrouped(tempData.toByteArray(), 1, 0, tempData.toByteArray().length));
		int result = PacketCodec.decryptFrame(tempData.toByteArray(),(short)tempData.toByteArray().length,unpack, len, 2);
		// A failed unpack, or a decoded length beyond the 3000-byte buffer, is an error before
		// anything is copied out of it.
		if (result != 0 || len[0] < 0 || len[0] > unpack.length) {
			throw new IOException("解包错误:" + result + ",len:" + len[0]);
		}
		System.out.println("解包结果:"+result+"\n"+HexUtil.toHexGrouped(unpack, 1, 0, len[0]));
		
		// Trimming to the decoded length means parse sees only the decoded bytes and not the rest
		// of the buffer.
		byte[] frame=new byte[len[0]];
		System.arraycopy(unpack, 0, frame, 0, len[0]);
		System.out.println("len:"+len[0]);
		
		packet.parse(frame);
		return packet;
	}

	/**
	 * 组包并写出数据
	 * 
	 * @param connection SocketConnection
	 * @param packet Packet
	 * @param output DataOutputStream
	 * @throws IOException
	 */
	public static void writeFrame(SocketConnection connection, Packet packet, DataOutputStream output) throws IOException {

		byte[] data = packet.toBytes();
		System.out.println("读头数据:"+data.length+"\n"+HexUtil.toHexGrouped(data, 1, 0, data.length));
		
		// encryptFrame writes the encrypted frame into this 4096-byte buffer and returns its
		// length in len[0].
		byte[] pack=new byte[4096];
		short[] len=new short[1];
		
		System.out.println("开始封包");
		int result =PacketCodec.encryptFrame(data,(short)data.length,pack, len, 2);
		System.out.println("组包结果:"+result+"len:"+len[0]+"\n"+HexUtil.toHexGrouped(pack, 1, 0, len[0]));
		// A non-zero result writes nothing and raises an IOException.
		if (result == 0) {
			output.write(pack, 0, len[0]);
			output.flush();
		} else {
			throw new IOException("组包失败:" + result);
		}
	}

	public Packet receive(Packet packet) throws IOException {
		return readFrame(packet, this.input, this);
	}

	/**
	 * When self is true, a packet of type -1 is sent first. If that send fails, the catch closes
	 * and returns, and the finally block then finds every field already null and does nothing
	 * more. Closing the socket also closes its streams, so the streams are closed directly only
	 * when there is no socket. Errors while closing are ignored.
	 */
	public void close(boolean self) {
		try {
			if (self) {
				send(new Packet().setType((byte) -1));
			}
		} catch (IOException e) {
			try {
				if (socket != null) {
					socket.close();
				} else {
					if (input != null) {
						input.close();
					}
					if (output != null) {
						output.close();
					}
				}
			} catch (IOException ex) {
			}
			input = null;
			output = null;
			socket = null;
			return;
		} finally {
			try {
				if (socket != null) {
					socket.close();
				} else {
					if (input != null) {
						input.close();
					}
					if (output != null) {
						output.close();
					}
				}
			} catch (IOException ex) {
			}
			input = null;
			output = null;
			socket = null;
		}
	}

	/**
	 * Output is checked first, so a closed connection reports a stream error even for a null
	 * packet.
	 */
	public void send(Packet packet) throws IOException {
		if (output == null) {
			throw new IOException("无法获取输出流");
		}
		if (packet == null) {
			throw new IOException("服务端获取输出异常");
		}
		writeFrame(this, packet, this.output);
	}
}
