package android_serialport_api;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serial device opened by native code; the input and output streams share one file descriptor, so
 * closing the port affects both.
 */
public class SerialPort {

	private static final String TAG = "SerialPort";

	private FileDescriptor fileDescriptor;
	private FileInputStream inputStream;
	private FileOutputStream outputStream;

	public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {

		/* Check access permission */
		if (!device.canRead() || !device.canWrite()) {
			// If the process cannot read or write the node, it asks su to chmod it to 666 and
			// checks again. A failed exec, a nonzero exit or still-missing access all end as
			// SecurityException.
			try {

				/* Missing read/write permission, trying to chmod the file */
				Process su;
				su = Runtime.getRuntime().exec("/system/bin/su");
				String cmd = "chmod 666 " + device.getAbsolutePath() + "\n"
						+ "exit\n";
				su.getOutputStream().write(cmd.getBytes());
				if ((su.waitFor() != 0) || !device.canRead()
						|| !device.canWrite()) {
					throw new SecurityException();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new SecurityException();
			}
		}
		fileDescriptor = open(device.getAbsolutePath(), baudrate, flags);

		if (fileDescriptor == null) {
			Log.e(TAG, "native open returns null");
			throw new IOException();
		}
		inputStream = new FileInputStream(fileDescriptor);
		outputStream = new FileOutputStream(fileDescriptor);
	}

	// Getters
	public InputStream getInputStream() {
		return inputStream;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	public byte [] sendCmd(byte [] bytCmd) {
		try {
			outputStream.write(bytCmd);
			byte[] temp = new byte[64];
			int total = 0;
			int bufLen = 0;

			if (inputStream == null)
				return null;

			ByteArrayOutputStream bAos = new ByteArrayOutputStream();
			while ((bufLen = inputStream.read(temp)) > 0) {
				bAos.write(temp, 0, bufLen);
				total += bufLen;
				// bytes 2..3 hold the little-endian payload length; a full frame is payload + 5 bytes
				if (total >= 4) {
					bufLen = (bAos.toByteArray()[2] & 0xFF)
							+ ((bAos.toByteArray()[3] & 0x00FF) << 8);
				}
				// For example, header bytes 0x0A 0x00 give a payload of 10, so reading stops once
				// 15 or more bytes have arrived. Reading also stops when read returns 0 or less.
				if (total >= bufLen + 5) {
					break;
				}
			}

			return bAos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	// JNI
	private native static FileDescriptor open(String path, int baudrate, int flags);

	public native void close();

	static {
		// Loads the serial_port library before any native method of this class runs.
		System.loadLibrary("serial_port");
	}
}
