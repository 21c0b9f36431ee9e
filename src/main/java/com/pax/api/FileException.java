/*
 * Checked exception for file and application operations whose message comes from a byte-code
 * table. The only constructor takes a string, not a code. StringChecker.check on that string picks
 * code 100 when it returns true and 99 otherwise. That code then selects both the message and
 * exceptionCode. The string itself never becomes the message.
 */
package com.pax.api;

public class FileException extends Exception {
	public byte exceptionCode = 99;

	public FileException(String msg) {
		super(searchMessage(msg));
		// This repeats the check made in searchMessage(String) so that exceptionCode matches the
		// code behind the message. When the check is false the field keeps its initial 99.
		if(StringChecker.check(msg)) {
			exceptionCode = 100;
		}
			
	}
	
	/**
	 * Negative codes describe application and file-loading errors and positive codes describe
	 * file-handle errors. Any code without a case returns an empty string.
	 */
	private static String searchMessage(byte code) {
		String msg = "";
		switch (code) {
		case -1:
			msg = "Get application info error";
			break;
		case -2:
			msg = "File Not exist";
			break;
		case -3:
			msg = "File signature error";
			break;
		case -4:
			msg = "Too many application";
			break;
		case -5:
			msg = "Sub application has same name with application manager";
			break;
		case -6:
			msg = "File type error";
			break;
		case -7:
			msg = "Write file error";
			break;
		case -8:
			msg = "Read file error";
			break;
		case -9:
			msg = "No application name";
			break;
		case -10:
			msg = "Too many file";
			break;
		case -11:
			msg = "application not found";
			break;
		case -12:
			msg = "Param error";
			break;
		case -13:
			msg = "Font error";
			break;
		case -14:
			msg = "File too big";
			break;

		case 1:
			msg = "Open as O_CREATE method if the file exist.";
			break;
		case 2:
			msg = "File does not exist.";
			break;
		case 3:
			msg = "No enough space";
			break;
		case 4:
			msg = "Too many file handles, over 255, Can not create new files.";
			break;
		case 5:
			msg = "Invalid file handle.";
			break;
		case 6:
			msg = "mode is not O_RDWR or O_CREATE";
			break;
		case 7:
			msg = "No file system";
			break;
		case 8:
			msg = "File not opened";
			break;
		case 9:
			msg = "File opened";
			break;
		case 10:
			msg = "Exceeding total length of file in backward moving";
			break;

		case 11:
			msg = "Overflow in forward moving";
			break;
		case 12:
			msg = "No permission";
			break;
		case 13:
			msg = "FS corrupt";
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

	/**
	 * Turns the constructor's string into code 99 or 100 and delegates to the byte table.
	 */
	private static String searchMessage(String msg) {
		byte code = 99;
		if(StringChecker.check(msg)) {
			code = 100;
		}
			return searchMessage(code);
	}
}
