/*
 * Converts an RSA public key and ICC random number to and from a 273-byte little-endian record.
 * The record is a 4-byte modlen, 256 modulus bytes, 4 exponent bytes, 1 random-length byte and 8
 * random bytes. modlen and iccrandomlen are stored as they are and do not limit how many bytes are
 * written.
 */
package com.pax.api.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * RSA_PINKEY public key used to encrypt interactively.
 * 
 */
public class RSA_PINKEY
{
	
	/**
	 * mod
	 */
	public byte[] mod = new byte[256];
	
	/**
	 * RSA public exponent
	 */
	public byte[] exp;
	
	/**
	 * mod length
	 */
	public int modlen;
	
	/**
	 * (ICC) random number length
	 */
	public byte iccrandomlen;
	
	/**
	 * (ICC) random number
	 */
	public byte[] iccrandom;
	
	public RSA_PINKEY() 
	{
		exp = new byte[4];
		iccrandom = new byte[8];
	}
	
	/**
	 * value must hold at least 273 bytes, or BufferUnderflowException is thrown.
	 */
	public void serialFromBuffer(byte[] value)
	{
		ByteBuffer buffer = ByteBuffer.wrap(value);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		modlen = buffer.getInt();
		buffer.get(mod);
		buffer.get(exp);
		iccrandomlen = buffer.get();
		buffer.get(iccrandom);
	}
	
	public byte[] serialToBuffer()
	{
		ByteBuffer buffer = ByteBuffer.allocate(1024);
		buffer.clear();
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(modlen);
		buffer.put(mod);
		buffer.put(exp);
		buffer.put(iccrandomlen);
		buffer.put(iccrandom);
		buffer.flip();		
		byte[] temp=new  byte[buffer.limit()];
		buffer.get(temp);
		return temp;
	}
}
