/*
 * Holds one Bluetooth link to a reader. connect() looks up the device by MAC address, starts a
 * ConnectThread and waits on stateLock until that thread reports through initStreams or
 * onConnectFailed. Each state change is logged and passed to the listener. Once connected,
 * transmit() exchanges Packets on channel, while send_cmd_to_reader() exchanges raw command bytes
 * on link, a second wrapper over the input and output that channel exposes. disconnect() cancels
 * the connect thread and closes both wrappers.
 */
package com.renletro.reader;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.renletro.connection.Connection;
import com.renletro.protocol.Packet;
import com.renletro.tools.HexUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BluetoothReader {

	private BluetoothDevice device;
	public String deviceName = "";

	/**
	 * Numeric state codes set in this class: 2 while the connect thread runs, 3 once both stream
	 * wrappers exist, 0 after a failure or disconnect, and -6 when getting the socket streams
	 * throws.
	 */
	private int state = 0;

	ConnectThread connectThread;

	private Connection link = null;

	private List commandQueue = new ArrayList();

	BluetoothAdapter bluetoothAdapter;

	private ReaderStateListener listener;

	String logTag = "BTReader";

	private Object connectLock = new Object();
	private Object transactionLock = new Object();
	private Object stateLock = new Object();

	private Connection channel;

	public BluetoothReader(ReaderStateListener stateListener) {
		this.listener = stateListener;
	}

	/**
	 * Runs on whichever thread changes the state, either the caller or the connect thread, so the
	 * listener is also called on that thread.
	 */
	private void setState(int newState) {
		ReaderLog.writeLog("READER_STATE:" + newState);
		this.state = newState;
		if (this.listener != null) {
			this.listener.stateChanged(newState);
		}
	}

	/**
	 * Called by ConnectThread after socket.connect() returns; notifyAll runs on both success and
	 * failure, so connect() stops waiting either way.
	 */
	void initStreams(BluetoothSocket socket) {
		synchronized (this.stateLock) {
			try {
				channel = Connection.wrap(new DataInputStream(socket
						.getInputStream()), new DataOutputStream(socket
						.getOutputStream()));
				this.link = Connection.wrap(channel.getInput(),
						channel.getOutput());
				setState(3);
			} catch (IOException e) {
				setState(-6);
			}
			this.stateLock.notifyAll();
		}
	}

	private void startConnectThread() {
		if (this.device == null) {
			return;
		}
		Log.d(this.logTag, "正在连接阅读器：" + this.device);
		ReaderLog.writeLog("正在连接阅读器：" + this.device);
		this.deviceName = this.device.getName();
		setState(2);
		this.connectThread = new ConnectThread(this, this.device);
		this.connectThread.start();
	}

	final void onConnectFailed() {
		synchronized (this.stateLock) {
			setState(0);
			this.stateLock.notifyAll();
		}
	}

	public int getState() {
		return this.state;
	}

	@SuppressLint("NewApi")
	public int connect(String macAddress) {
		// When already connected, this returns success without reconnecting; any other state is
		// torn down by disconnect() first.
		if (getState() == 3) {
			return 0;
		}

		int err = 0;
		disconnect();

		this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (this.bluetoothAdapter != null) {
			this.device = this.bluetoothAdapter.getRemoteDevice(macAddress);
		}
		if (this.device == null) {
			Log.d(this.logTag, "无可用设备");
			ReaderLog.writeLog("无可用设备");
			err = -1;
		} else {
			Log.d(this.logTag, "发现可用设备：" + this.device.getName());
			String deviceSn = device.getName();
			if (deviceSn == null) {
				deviceSn = "";
			}

			ReaderLog.setDeviceId(deviceSn + "");
			ReaderManagerService.getManager().getManagerInfo()
					.deviceSn(deviceSn);
			ReaderLog.writeLog("发现可用设备:" + this.device.getName());
			deviceName = deviceSn;
			startConnectThread();

			// wait up to 10 x 500 ms while the connect thread is still connecting
			try {
				synchronized (this.stateLock) {
					// Example: if the socket connects after 1.2 s, initStreams notifies, the state
					// becomes 3 and connect returns 0. If the state is still 2 after about 5 s, it
					// returns -1 while the connect thread keeps trying.
					int count = 10;
					while ((getState() == 2)
							& count > 0) {
						this.stateLock.wait(500L);
						count--;
					}
				}
			} catch (InterruptedException e) {
			}
			if (getState() == 3)
				err = 0;
			else
				err = -1;
		}

		return err;
	}

	/**
	 * Cancels the connect thread first so that a pending socket connect is closed, then closes
	 * both wrappers; it always ends in state 0 and returns 0.
	 */
	int disconnect() {
		if (this.connectThread != null) {
			this.connectThread.cancel();
			this.connectThread = null;
		}
		if (this.channel != null) {
			this.channel.close(false);
			this.channel = null;
		}
		if (this.link != null) {
			this.link.close(false);
			this.link = null;
		}
		setState(0);
		return 0;
	}

	/**
	 * Exchanges on channel without locking; channel is set only after initStreams succeeds. An
	 * IOException is logged and returns null, which the caller treats as failure.
	 */
	Packet transmit(Packet request) {
		try {
			Log.i(logTag, "BTS");
			this.channel.send(request);
			Packet reply = this.channel.receiveAny();
			Log.i(logTag, "BTSE");
			return reply;
		} catch (IOException e) {
			e.printStackTrace();
			ReaderLog.writeLog("trans Exception:" + e.getMessage());
		}

		return null;
	}

	public byte[] send_cmd_to_reader(byte[] command) {
		// Locking the reader keeps one caller's send and receive on link from interleaving with
		// another's; a parse failure is only printed, and the packet is still sent.
		synchronized (this) {
			Log.i(this.logTag, "NBTS");
			Packet request = new Packet();
			try {
				request.parse(command);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			Packet response;
			try {
				this.link.send(request);
				response = this.link.receive(new Packet());
				Log.i(this.logTag, "NBTSE");

				if (response == null || response.toBytes() == null) {
					Log.e(logTag, "sent to reader fail:"
							+ HexUtil.toHexGrouped(command, 0, 0,
									command.length));
				}
			} catch (IOException e) {
				e.printStackTrace();
				return new byte[0];
			}

			if (response != null && response.toBytes() != null
					&& response.toBytes().length != 0) {
				return response.getBody();
			}
			if (response != null && response.toBytes().length > 0) {
				Log.e(logTag, HexUtil.toHexGrouped(response.toBytes(), 0, 0,
						response.toBytes().length));
				ReaderLog.writeLog(new String(response.toBytes()));
			} else {
				Log.e(logTag, "REUTN NULL");
				ReaderLog.writeLog("REUTN NULL");
			}
			ReaderLog.writeLog("失败");
			return new byte[0];
		}
	}

}
