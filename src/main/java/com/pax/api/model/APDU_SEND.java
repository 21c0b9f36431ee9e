/*
 * Holds an APDU command and converts it to and from a fixed little-endian record. The record is 4
 * command bytes, a 2-byte Lc, 512 data bytes and a 2-byte Le, 520 bytes in all. Both serial
 * methods use this same order.
 */
package com.pax.api.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * APDU message.
 * 
 */
public class APDU_SEND {


	/**
	 * Command
	 */
	public byte[] Command = new byte[4];

	/**
	 * Data sent to the ICC
	 */
	public byte[] DataIn = new byte[512];

	/**
	 * Length of input data
	 */
	public short Lc;

	/**
	 * Maximum length of data expected from the ICC
	 */
	public short Le;
	
	public APDU_SEND(){
	}

	/**
	 * Copies into the preallocated arrays at offset 0. Shorter inputs leave trailing zeros, and
	 * inputs longer than 4 or 512 bytes throw IndexOutOfBoundsException.
	 */
	public APDU_SEND(byte[] command, byte[] dataIn, short lc, short maxLen) {
		System.arraycopy(command, 0, Command, 0, command.length);
		System.arraycopy(dataIn, 0, DataIn, 0, dataIn.length);
		this.Lc = lc;
		this.Le = maxLen;
	}
	
	public void serialFromBuffer(byte[] value) {
		ByteBuffer buffer = ByteBuffer.wrap(value);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.get(Command);
		Lc = buffer.getShort();
		buffer.get(DataIn);
		Le = buffer.getShort();
	}

	public byte[] serialToBuffer() {
		ByteBuffer buffer = ByteBuffer.allocate(1024);
		buffer.clear();
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		// Command and DataIn are public and can be replaced, so any other length is zero-padded or
		// truncated to keep the record at 520 bytes.
		if (Command.length == 4)
			buffer.put(Command);
		else {
			byte[] tmpbuffer = new byte[4];
			System.arraycopy(Command, 0, tmpbuffer, 0, Command.length <= 4 ? Command.length : 4);
			buffer.put(tmpbuffer);
		}

		buffer.putShort(Lc);
		if (DataIn.length == 512)
			buffer.put(DataIn);
		else {
			byte[] tmpbuffer = new byte[512];
			System.arraycopy(DataIn, 0, tmpbuffer, 0, DataIn.length <= 512 ? DataIn.length : 512);
			buffer.put(tmpbuffer);
		}
		buffer.putShort(Le);
		// Flipping limits the copy to the 520 bytes written, not the full 1024 allocated.
		buffer.flip();
		byte[] temp=new  byte[buffer.limit()];
		buffer.get(temp);
		return temp;
	}
}
