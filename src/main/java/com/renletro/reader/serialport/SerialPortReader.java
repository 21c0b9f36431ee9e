/*
 * Implements CardReader over a serial device through native methods from the serialPortReader
 * library. open creates the port on a fixed device path, whatever serialNo is passed, and close
 * releases it. Both report the change through setState, which records the state and tells the
 * registered listener. Each Packet method passes the open port to a native call, then parses a
 * reply of at least 7 bytes into a Packet. transCmd(Packet) goes through the port's own sendCmd
 * instead.
 */
package com.renletro.reader.serialport;

import android.content.Context;
import android.nfc.tech.NfcB;
import android.util.Log;

import android_serialport_api.SerialPort;

import com.renletro.reader.CardReader;
import com.renletro.reader.ReaderStateListener;
import com.renletro.protocol.Packet;
import com.renletro.tools.HexUtil;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPortReader implements CardReader{

	static {
        // Runs once when the class loads; if the library cannot load, the class fails to
        // initialize and cannot be used.
        System.loadLibrary("serialPortReader");
    }

    private SerialPort  serialPort = null;
	private InputStream inputStream;
	private OutputStream outputStream;
	/**
	 * Last value passed to setState; it starts at 0.
	 */
	private int currentState;
	private ReaderStateListener stateListener;
	
	/**
	 * The listener runs on the caller's thread after the field is set, so state() already returns
	 * the new value inside the callback.
	 */
	private void setState(int state){
		currentState = state;
		if(stateListener!=null){
			stateListener.stateChanged(state);
		}
	}
	
	@Override
	public int open() {
		try {
			serialPort = new SerialPort(new File("/dev/ttyS1"), 115200, 0);
			inputStream = serialPort.getInputStream();
			outputStream = serialPort.getOutputStream();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure returns -1 and leaves the state unchanged, with no listener call.
			return -1;
		}
		
		setState(3);
		
		return 0;
	}

    public native byte[] cardPowerOn(SerialPort serialPort);
    public native byte[] cardPowerOff(SerialPort serialPort);
	public native byte[] openId(SerialPort serialPort);
	public native byte[] authId(SerialPort serialPort, byte[] apdu);
	public native byte[] readInfo(SerialPort serialPort, byte[] apdu);

	public native byte[] transmitAPDU(SerialPort serialPort, byte[] apdu);

	public native void   setServer(byte[] host, int serial);
    native public int    getRegisterNo(Context context);

    /** get failCode. */
    public native int getFailCode();

    /** get resultCode. */
    public int getResultCode()
    {
        return getFailCode();
    }

    public native byte[] nfcSend(Context context, NfcB tag);

	@Override
	public void setStateAdapter(ReaderStateListener adapter) {
		this.stateListener = adapter;
	}

	@Override
	public int state() {
		return currentState;
	}

	@Override
	public int close() {
		// Nulling the port makes a second close skip the port but still report state 0 to the
		// listener.
		if (serialPort != null) {
			serialPort.close();
			serialPort = null;
		}
        setState(0);
		return 0;
	}

	@Override
	public int open(String serialNo) {
		// serialNo is ignored; the fixed device path is always used.
		return open();
	}

	@Override
	public Packet cardPowerOn() {
		Packet packet = null;
		try {
			packet = new Packet();
			byte[] response = cardPowerOn(serialPort);
			
			// Byte 5 is read before the length check, so a reply under 6 bytes throws and the
			// catch returns null. A nonzero byte 5 also gives null.
			if(null == response || response[5] != 0){
				return null;
			}

			if(response.length < 7){
				return null;
			}
			
			packet.parse(response);
            Log.e("SerialPortReader", HexUtil.toHexGrouped(response,0,0,response.length));
		} catch (Exception e) {
			e.printStackTrace();
			packet = null;
		}	
		return packet;
	}

	@Override
	public Packet authId(Packet request) {
		Packet packet = null;
		try {
			packet = new Packet();
			byte[] response = authId(serialPort,request.toBytes());
			// Unlike cardPowerOn and transmitAPDU, authId, openId and readInfo return an empty,
			// unparsed Packet for a null or short reply; only an exception gives null.
			if(null != response && response.length >= 7){
				packet.parse(response);
                Log.e("SerialPortReader", HexUtil.toHexGrouped(response,0,0,response.length));
			}
		} catch (Exception e) {
			e.printStackTrace();
			packet = null;
		}
		return packet;
	}

	@Override
	public Packet openId() {
		Packet packet = null;
		try {
			packet = new Packet();
			byte[] response = openId(serialPort);
			if(null != response && response.length >= 7){
				packet.parse(response);
                Log.e("SerialPortReader", HexUtil.toHexGrouped(response,0,0,response.length));
			}
		} catch (Exception e) {
			e.printStackTrace();
			packet = null;
		}	
		return packet;
	}
	
	@Override
	public Packet readInfo(Packet request) {
		Packet packet = null;
		try {
			packet = new Packet();
			byte[] response = readInfo(serialPort,request.toBytes());
			if(null != response && response.length >= 7){
				packet.parse(response);
                Log.e("SerialPortReader", HexUtil.toHexGrouped(response,0,0,response.length));
			}
		} catch (Exception e) {
			e.printStackTrace();
			packet = null;
		}	
		return packet;

	}
	
	@Override
	public int closeId() {
		return 0;
	}

	@Override
	public Packet transmitAPDU(Packet apdu) {
		try {
			byte[] response = transmitAPDU(serialPort, apdu.toBytes());	
			Packet packet = new Packet();
			if(null == response || response.length < 7){
				return null;
			}
			// Reached only for replies of 7 bytes or more; shorter or missing replies return null
			// before the parse.
			packet.parse(response);

			return packet;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public Packet transCmd(int type,byte[] cmd){
		return null;
	}

	/**
	 * Sends the command frame and parses the one frame the port answers; null when the answer is
	 * missing or shorter than 7 bytes.
	 */
	@Override
	public Packet transCmd(Packet pkt) {
		try {
			byte[] response = serialPort.sendCmd(pkt.toBytes());
			if (null == response || response.length < 7) {
				return null;
			}
			Packet packet = new Packet();
			packet.parse(response);
			return packet;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public int resetId(){
		return 0;
	}
}
