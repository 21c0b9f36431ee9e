/*
 * Packs ten single-byte communication parameters into a 10-byte array in declaration order and
 * unpacks them the same way. Since every field is one byte, the little-endian setting has no
 * effect on the layout.
 */
package com.pax.api.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * COMM_PARA related commnication parameter.
 * 
 */
public class COMM_PARA {

	public byte DP;
	public byte CHDT;
	public byte DT1;
	public byte DT2;
	public byte HT;
	public byte WT;
	public byte SSETUP;
	public byte DTIMES;
	public byte TimeOut;
	public byte AsMode;
	
	public COMM_PARA(){
	}	
	
	/**
	 * Reads the first 10 bytes of value in the same order serialToBuffer writes them. A shorter
	 * array throws BufferUnderflowException.
	 */
	public void serialFromBuffer(byte[] value)
	{
		ByteBuffer buffer = ByteBuffer.wrap(value);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		DP = buffer.get();
		CHDT = buffer.get();
		DT1 = buffer.get();
		DT2 = buffer.get();
		HT = buffer.get();
		WT = buffer.get();
		SSETUP = buffer.get();
		DTIMES = buffer.get();
		TimeOut = buffer.get();
		AsMode = buffer.get();
		
	}
	
	public byte[] serialToBuffer()
	{
		ByteBuffer buffer = ByteBuffer.allocate(1024);
		buffer.clear();
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(DP);
		buffer.put(CHDT);
		buffer.put(DT1);
		buffer.put(DT2);
		buffer.put(HT);
		buffer.put(WT);
		buffer.put(SSETUP);
		buffer.put(DTIMES);
		buffer.put(TimeOut);
		buffer.put(AsMode);
		// The flip trims the result to the 10 bytes written.
		buffer.flip();		
		byte[] temp=new  byte[buffer.limit()];
		buffer.get(temp);
		return temp;
	}
}
