/*
 * Builds and parses a binary frame laid out as header bytes, a 2-byte length field, a type byte, a
 * subtype byte, the body and one trailing checksum byte. The length field counts the body plus the
 * type and subtype bytes. Parsing and serializing both go through getBody and copyBody, which
 * subclasses may override. The checksum is stored and written exactly as given, and is never
 * computed or compared here.
 */
package com.renletro.protocol;

import com.renletro.connection.Connection;
import com.renletro.util.ByteConverter;

import java.io.IOException;

public class Packet {

	private byte[] header = new byte[]{0x55, (byte) 0xAA};
	private byte type;// 0x90, 0xA5, 0xA4, 0xF2, 0xA6, 0xA7
	private byte subType;
	private byte[] body = new byte[0];
	private byte checksum = 0;
	private Connection listener;

	public Packet setType(byte type) {
		this.type = type;
		return this;
	}

	public Packet setListener(Connection listener) {
		this.listener = listener;
		return this;
	}

	/**
	 * A negative offset is treated as 0. Seven bytes is the smallest frame: 2 header bytes, 2
	 * length bytes, type, subtype and checksum. The header is taken from the input without any
	 * check.
	 */
	public void parseAt(byte[] bytes, int off) throws IOException {
		off = off <= 0 ? 0 : off;
		if (bytes == null || bytes.length - off < 7) {
			throw new IOException("数据格式不正确，长度应当大于7");
		}
		setHeader(bytes[off + 0], bytes[off + 1]);
		int packageLength = ByteConverter.readInt(false, off + 2, 2, bytes);
		// The upper bound keeps the checksum index inside the array. For example, 7 bytes with a
		// length field of 2 give an empty body and a checksum at index 6.
		if (packageLength < 2 || packageLength > bytes.length - off - 5) {
			throw new IOException("数据格式不正确，包长度与数据长度不符");
		}
		this.type = bytes[off + 4];
		this.subType = bytes[off + 5];
		copyBody(off + 6, packageLength - 2, bytes);
		this.checksum = bytes[off + 6 + packageLength - 2];
	}

	public byte[] toBytes() {
		byte[] body = getBody();
		// The size is header + length field + type/subtype + body + checksum. For example, a
		// 3-byte body gives 2 + 2 + 2 + 3 + 1 = 10 bytes.
		byte[] ret = new byte[header.length + 2 + 2 + body.length + 1];
		System.arraycopy(header, 0, ret, 0, header.length);
		int off = header.length + 0;
		System.arraycopy(ByteConverter.toBytesOrdered(body.length + 2, false), 0, ret, off, 2);
		off += 2;
		ret[off] = this.type;
		off++;
		ret[off] = this.subType;
		off++;
		System.arraycopy(body, 0, ret, off, body.length);
		ret[ret.length - 1] = this.checksum;
		return ret;
	}

	public Packet setChecksum(byte checksum) {
		this.checksum = checksum;
		return this;
	}

	/**
	 * The length is clamped to the bytes available after from. If from lies past the end, actLen
	 * is negative and the current body is left unchanged.
	 */
	public Packet copyBody(int from, int length, byte... body) {
		int actLen = length;
		if (from + length > body.length) {
			actLen = body.length - from;
		}
		if (actLen < 0) {
			return this;
		}
		this.body = new byte[actLen];
		System.arraycopy(body, from, this.body, 0, actLen);
		return this;
	}

	public void parse(byte[] buffer) throws IOException {
		parseAt(buffer, 0);
	}

	public byte[] getBody() {
		return this.body;
	}

	public Packet setSubType(byte subType) {
		this.subType = subType;
		return this;
	}

	public Packet setBody(byte... body) {
		return copyBody(0, body.length, body);
	}

	public boolean isKnownType() {
		if (this.type == (byte) 0x90 || this.type == (byte) 0xA5 || this.type == (byte) 0xA4
				|| this.type == (byte) 0xF2 || this.type == (byte) 0xA6 || this.type == (byte) 0xA7) {
			return true;
		}
		return false;
	}

	public byte getType() {
		return this.type;
	}

	public Packet setHeader(byte... header) {
		this.header = header;
		return this;
	}

	public int getBodyLength() {
		if (body == null) {
			return 0;
		}
		return this.body.length;
	}

	public byte getSubType() {
		return subType;
	}
}
