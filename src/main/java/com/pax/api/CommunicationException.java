/*
 * Wraps a byte status code from card communication in a checked exception, with the message looked
 * up from a fixed table. Codes with no entry yield an empty message, and the code itself stays
 * readable in exceptionCode.
 */
package com.pax.api;

public class CommunicationException extends Exception {
	public byte exceptionCode = 99;

	/**
	 * The parameter is a byte, so every case in the table lies within -128..127.
	 */
	public CommunicationException(byte code) {
		super(searchMessage(code));
		exceptionCode = code;
	}
	
	private static String searchMessage(byte code) {
		String msg = "";
		switch (code) {
		case -1:
			msg = "Cannot establish communication or no power";
			break;
		case 1:
			msg = "Communication timeout";
			break;
		case 2:
			msg = "Card removed during transaction";
			break;
		case 3:
			msg = "Parity error";
			break;
		case 4:
			msg = "Slot selection error";
			break;
		case 5:
			msg = "Data sent too long";
			break;
		case 6:
			msg = "Card protocol error";
			break;
		case 7:
			msg = "Card reset failure";
			break;
		case 100:
			msg = "Not Support for this device";
			break;
		case 99:
			msg = "RPC I/O error";
			break;
		case 98:
			msg = "parameter cannot be null";
			break;
		}
		return msg;
	}

}
