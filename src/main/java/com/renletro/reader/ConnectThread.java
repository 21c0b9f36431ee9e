/*
 * Creates and opens the RFCOMM socket for a BluetoothReader on its own daemon thread. The
 * constructor uses DeviceDependency flags to choose how the socket is made: a reflected
 * fixed-channel socket, a secure service-record socket or an insecure one, all using
 * ReaderSession.SERIAL_PORT_UUID. If that leaves no socket, it falls back by SDK level. run()
 * connects and then passes the socket to owner.initStreams, or calls owner.onConnectFailed; either
 * call wakes the thread waiting in connect(). cancel() is how disconnect() aborts a pending
 * connection.
 */
package com.renletro.reader;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

class ConnectThread extends Thread {

	private BluetoothSocket socket;
	private BluetoothDevice device;

	final BluetoothReader owner;

	public ConnectThread(BluetoothReader ownerReader, BluetoothDevice remoteDevice) {
		this.owner = ownerReader;
		setName("Reader-Connector");
		setDaemon(true);

		this.device = remoteDevice;
		try {
			if (DeviceDependency.shouldUseFixChannel()) {
				ReaderLog.writeLog("DeviceDependency:shouldUseFixChannel");
				Log.e(ownerReader.logTag,
						"DeviceDependency:shouldUseFixChannel");

				// insecure socket on fixed RFCOMM channel 6 through the hidden API
				try {
					// Each reflection exception is only printed and leaves socket null, so the
					// SDK-level fallback below still runs.
					this.socket = (BluetoothSocket) remoteDevice.getClass()
							.getMethod("createInsecureRfcommSocket",
									new Class[] { Integer.TYPE }).invoke(
									remoteDevice, new Object[] { Integer
											.valueOf(6) });
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}

				Log.d(ownerReader.logTag,
						"DeviceDependency:shouldUseFixChannel");
				ReaderLog.writeLog("DeviceDependency:shouldUseFixChannel");
			} else if (DeviceDependency.shouldUseSecure()) {
				Log.d(ownerReader.logTag, "DeviceDependency:shouldUseSecure");
				ReaderLog.writeLog("DeviceDependency:shouldUseSecure");
				this.socket = remoteDevice
						.createRfcommSocketToServiceRecord(ReaderSession.SERIAL_PORT_UUID);
			} else {
				Log.d(ownerReader.logTag, "DeviceDependency:else");
				ReaderLog.writeLog("DeviceDependency:else");
				this.socket = remoteDevice
						.createInsecureRfcommSocketToServiceRecord(ReaderSession.SERIAL_PORT_UUID);
			}
			// Reached after reflection or either creation call returns null; below API level 10
			// the secure service-record socket is used, and from 10 upward the insecure one.
			if (socket == null) {
				int sdk = Build.VERSION.SDK_INT;
				ReaderLog.writeLog("DeviceDependency:SDK-" + sdk);
				if (sdk < 10) {
					this.socket = remoteDevice
							.createRfcommSocketToServiceRecord(ReaderSession.SERIAL_PORT_UUID);
				} else {
					this.socket = remoteDevice
							.createInsecureRfcommSocketToServiceRecord(ReaderSession.SERIAL_PORT_UUID);
				}

			}
		} catch (IOException e) {
			Log.e(ownerReader.logTag, "create() failed", e);
			ReaderLog.writeLog(e.getMessage());
		}
	}

	/**
	 * Closing the socket makes a blocked socket.connect() in run() throw, which sends run() down
	 * its failure path; if the socket was never created, there is nothing to close.
	 */
	public void cancel() {
		if (this.socket == null)
			return;
		try {
			this.socket.close();
		} catch (IOException e) {
			Log
					.e(this.owner.logTag,
							"close() of connect socket failed",
							e);
			ReaderLog.writeLog(
					"close() of connect socket failed "
							+ e.getMessage());
		}
	}

	@Override
	public void run() {
		// A socket that could not be created is reported at once, so connect() stops waiting
		// instead of running out its timeout.
		if (this.socket == null) {
			this.owner.onConnectFailed();
			return;
		}
		Log.i(this.owner.logTag, "BEGIN mConnectThread");
		ReaderLog.writeLog("BEGIN mConnectThread");
		this.owner.bluetoothAdapter.cancelDiscovery();
		try {
			this.socket.connect();
			this.owner.initStreams(this.socket);
		} catch (Exception connectError) {
			connectError.printStackTrace();
			this.owner.onConnectFailed();
			try {
				this.socket.close();
			} catch (IOException closeError) {
				Log
						.e(this.owner.logTag,
								"unable to close() socket during connection failure",
								closeError);
				ReaderLog
						.writeLog("unable to close() socket during connection failure "
								+ closeError.getMessage());
			}
		} finally {
			// Cleared on every exit so a later disconnect() does not call cancel() on a finished
			// thread and close its socket; a newer connect thread stays.
			if (this.owner.connectThread == this)
				this.owner.connectThread = null;
		}
	}
}
