/*
 * Wraps an integer channel status code in a checked exception whose message comes from a fixed
 * lookup table. The code stays in a public field so callers can branch on the number rather than
 * on the text. Some pairs of negative codes share one message: -1 and -255, -2 and -254, and -16
 * and -240.
 */
package com.pax.api;

public class ChannelException extends Exception {
	/**
	 * The constructor always overwrites this with the code it was given.
	 */
	public int errorCode = 99;

	public ChannelException(int error) {
		// The message is built by a static helper because the call to super must come before any
		// other statement in the constructor.
		super(searchMessage(error));
		errorCode = error;
	}
	
	private static String searchMessage(int code) {
		String msg = "";
		switch (code) {
		case -1:
		case -255:
			msg = "Timeout of receiving buffer data.";
			break;
		case -2:
		case -254:
			msg = "Invalid communication parameter. Communication parameter does not match the string rules or data outside the normal range.";
			break;
		case -16:
		case -240:
			msg = "Channel is occupied by the system.";
			break;
		case 1:
			msg = "The sending buffer is not null.";
			break;
		case 2:
			msg = "Invalid channel number.";
			break;
		case 3:
			msg = "Channel is not open and has not connected with any physical port.";
			break;
		case 4:
			msg = "Sending buffer error(Keep full status for 500ms)";
			break;
		case 5:
			msg = "No available physical ports.";
			break;
		case 11:
			msg = "Device enumeration and configuration process is not complete(USBDEV dedicated)";
			break;
		case 12:
			msg = "Device has been lost power and connection with the host(USBDEV dedicated)";
			break;
		case 13:
			msg = "Unplug and then plug in the device from the host(USBDEV dedicated)";
			break;
		case 14:
			msg = "Device is off(USBDEV dedicated)";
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
		case -17:
			msg = "usb to serial devices are mounted unsuccessful.";
			break;
		case -18:
			msg = "reset usb to serial devices error.";
			break;
		case -19:
			msg = "Setting baudrate, parity and stop bits of usb to serial devices error.";
			break;
		}
		// Codes with no case above, such as 0 or 6, fall through to an empty string rather than
		// null.
		return msg;
	}

}
