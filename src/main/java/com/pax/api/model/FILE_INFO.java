/*
 * Converts a 25-byte little-endian file record: a 1-byte id, attribute, type, a 17-byte name and a
 * 4-byte length. Decoding also fills fid and name as friendlier views of the raw bytes.
 */
package com.pax.api.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * FILE_INFO file information.
 *
 */
public class FILE_INFO {
	/**
	 * file id in file list when attribute equals file system
	 */
	private byte fidB;
	/**
	 * Unsigned view of fidB, in the range 0..255.
	 */
	public int fid;
	
	/**
	 * File attributes
	 */
	public byte attr;
	  
	/**
	 * File type
	 */
	public byte type;
	
	/**
	 * File name
	 */
	public String name;
	
	/**
	 * File Size
	 */
	public int length;
	
	private byte[] nameByte = new byte[17];
	
	
    /**
     * Maps a signed byte to its unsigned value. For example, -1 becomes -1 + 256 = 255.
     */
    private int toInt(byte b) {
        int value = 0;
        if (b >= 0) {
            value = (int)b;
        } else {
            value = (int)(b + 256L);
        }
        return value;
    }

	
	public FILE_INFO(){}
	
	public void serialFromBuffer(byte[] value){
		ByteBuffer buffer = ByteBuffer.wrap(value);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		fidB = buffer.get();
		attr = buffer.get();
		type = buffer.get();
		fid = toInt(fidB);
		buffer.get(nameByte);
		// Decodes with the platform default charset. trim then strips the padding bytes at or
		// below space, such as trailing NULs.
		name = new String(nameByte).trim();
		length = buffer.getInt();
	}
	
	/**
	 * Writes fidB and nameByte, not fid and name, so changes made only to those public fields are
	 * not serialized.
	 */
	public byte[] serialToBuffer(){
		ByteBuffer buffer = ByteBuffer.allocate(2048);
		buffer.clear();
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(fidB);
		buffer.put(attr);
		buffer.put(type);
		buffer.put(nameByte);
		buffer.putInt(length);
		buffer.flip();		
		byte[] temp=new  byte[buffer.limit()];
		buffer.get(temp);
		return temp;
	}
}
