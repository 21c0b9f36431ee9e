/*
 * Runs one ID-card read for a ReaderSession on a daemon thread. It opens the card on the reader,
 * with up to three tries, connects to the SAM server, and then relays packets. Each server reply
 * either is a final result type that ends the loop, or is sent to the reader, whose reply goes
 * back to the server on the next round. When owner.connected is false the reader is reached
 * through transmit(); when it is true, through the Reader.read_cmcc calls. resultCode keeps the
 * outcome, and the finally block wakes any thread waiting on owner.waitLock, even after an early
 * return or an exception.
 */
package com.renletro.reader;

import android.util.Log;

import com.renletro.bluetooth.Reader;
import com.renletro.protocol.Packet;
import com.renletro.tools.HexUtil;

class TransactionThread extends Thread {
	private BluetoothReader reader;
	private ServerConnection server;
	private long priority = -1L;
	private long timeout = -1L;

	int resultCode = -7;

	final ReaderSession owner;

	public TransactionThread(ReaderSession ownerSession, BluetoothReader reader, ServerConnection connection) {
		this.owner = ownerSession;
		setName("Reader-Trans");

		this.priority = connection.getServerInfo().priority();

		setDaemon(true);
		this.reader = reader;
		this.server = connection;
	}

	/**
	 * Computed lazily from the server priority: a priority of 200 gives 350, and a priority of -1
	 * keeps the timeout at -1.
	 */
	final long getTimeout() {
		if (this.timeout == -1L) {
			if (this.priority == -1L) {
				this.timeout = -1L;
			} else {
				this.timeout = (this.priority + 150L);
			}
		}
		return this.timeout;
	}

	int getResultCode() {
		return this.resultCode;
	}

	@Override
	public void run() {
		try {
			if (this.owner.cancelled) {
				return;
			}

			int samResult = 0;

			// probeReader runs only for that exact access account; for any other account,
			// owner.connected keeps its earlier value, and that value picks the reader path for
			// the whole run.
			if ((this.owner.managerInfo.accessAccount() != null)
					&& (this.owner.managerInfo.accessAccount().equals("china_telecom"))) {

				this.owner.connected = this.owner.probeReader();
				Log.i("BTReaderDriver", this.owner.connected + "");

			}
			this.owner.stateListener.stateChanged(10);

			// open the ID card, up to three attempts
			Packet OPENResponse = null;
			int i = 0;
			while (i < 3) {
				if (!this.owner.connected) {
					OPENResponse = this.reader.transmit(new Packet().setType(
							ReadIDCardDriver.CMD_RF_OPEN_ID).setSubType((byte) 0));
				} else {
					OPENResponse = new Packet();
					OPENResponse.parse(Reader.read_cmcc0(this.reader));
				}
				// Success needs subtype 0 and a body whose length is neither 0 nor 2, so a
				// two-byte body counts as a failed open and is retried.
				if ((OPENResponse != null)
						&& (OPENResponse.getSubType() == 0)
						&& (OPENResponse.getBody() != null)
						&& (OPENResponse.getBody().length != 0)
						&& (OPENResponse.getBody().length != 2)) {
					ReaderLog.writeLog("打开身份证: 成功");
					Log.i("BTReaderDriver", "打开身份证: 成功");
					break;
				}

				if ((OPENResponse != null) && (OPENResponse.toBytes().length > 0)) {
					ReaderLog.writeLog(new String(OPENResponse.toBytes()));
				} else {
					Log.e("BTReaderDriver", "OPENID REUTN NULL");
					ReaderLog.writeLog("OPENID REUTN NULL");
				}

				i++;
				// After the third failed open, resultCode becomes -8 with no server contact; on
				// success, OPENResponse holds the open reply, which is the first packet sent to
				// the server.
				if (i == 3) {
					resultCode = -8;
					Log.e("BTReaderDriver", "打开身份证: 失败");
					ReaderLog.writeLog("打开身份证: 失败");

					return;
				}
			}

			samResult = this.server.connect(this.owner.managerInfo);

			if (this.owner.uiCallback != null) {
				this.owner.uiCallback.onServerConnect(this.server.getServerInfo().host(),
						this.server.getServerInfo().port());
			}

			ReaderLog.writeLog("connect sam result: " + samResult);
			Log.i("BTReaderDriver", "connect sam result: " + samResult);
			// samResult 0 starts the relay; positive gives -11; negative gives -9 and reports a
			// server error.
			if (samResult > 0) {
				this.resultCode = -11;
			} else if (samResult < 0) {
				this.resultCode = -9;
				this.owner.managerService.serverError(
						this.server.getServerInfo(), 0);
			} else {
				// relay packets between the SAM server and the reader until a final result arrives
				while (!this.owner.cancelled) {
					Log.i("BTReaderDriver", "STS");
					Packet samResponse = this.server
							.transceive(OPENResponse);
					if (samResponse == null) {
						this.resultCode = -3;
						ReaderLog.writeLog("服务器处理失败：ERR_NET_ERROR");
						break;
					}
					Log.i("BTReaderDriver", "RFS");
					Log.i(
							"BTReaderDriver",
							"CMD:"
									+ Integer.toHexString(samResponse.getType() & 0xFF)
									+ ","
									+ "SAM resStatus:"
									+ samResponse.getSubType());

					// The three final types each report state 16 and end the loop with 0 when the
					// subtype is 0, otherwise with -5; the DX type stores its body as UTF-8 text
					// in lastError instead of calling handleResult.
					if (samResponse.getType() == ReadIDCardDriver.CMD_RF_ID_RESPONSE) {

						this.owner.stateListener.stateChanged(16);

						if (samResponse.getSubType() == 0) {
							ReaderLog.writeLog("身份证识别成功");
							this.owner.handleResult(samResponse);
							this.resultCode = 0;
							break;
						}
						ReaderLog.writeLog("身份证识别失败:SAM处理失败");
						this.resultCode = -5;
						break;
					}

					if (samResponse.getType() == ReadIDCardDriver.CMD_RF_ID_RESPONSE_DX) {
						this.owner.stateListener.stateChanged(16);

						if (samResponse.getSubType() == 0) {
							ReaderLog.writeLog("识别成功");

							this.owner.lastError = new String(samResponse.getBody(), "UTF-8");

							this.resultCode = 0;
							// The extra reader command is sent only on the connected path, and
							// only when readerFlag is non-empty and is not X-SR in any letter
							// case.
							if ((this.owner.connected)
									&& (!this.owner.readerFlag.equals(""))
									&& (!this.owner.readerFlag
											.equalsIgnoreCase("X-SR"))) {
								reader.send_cmd_to_reader(new byte[] {
										0x0b, 0x00, 0x00, 0x05, 0x00 });
							}
							break;
						}

						ReaderLog.writeLog("识别失败:SAM处理失败");
						this.resultCode = -5;
						break;
					}

					if (samResponse.getType() == ReadIDCardDriver.CMD_RF_ID_RESPONSE_YD) {
						this.owner.stateListener.stateChanged(16);
						if (samResponse.getSubType() == 0) {
							ReaderLog.writeLog("识别成功");
							this.owner.handleResult(samResponse);
							this.resultCode = 0;
							break;
						}
						ReaderLog.writeLog("识别失败:SAM处理失败");
						this.resultCode = -5;
						break;
					}

					// A non-final reply is a reader command. On the connected path it is not
					// transmitted, so the server packet itself is the response unless one of the
					// two auth types below rewrites it.
					Packet readerResponse = samResponse;

					if (!this.owner.connected) {
						readerResponse = this.reader.transmit(samResponse);
						// A missing reply or a non-zero subtype ends the relay with -6, logging
						// the raw reply when one came back.
						if ((readerResponse == null)
								|| (readerResponse.getSubType() != 0)) {
							this.resultCode = -6;
							ReaderLog.writeLog("错误:-6");
							if (readerResponse != null) {
								ReaderLog.writeLog(HexUtil.toHexGrouped(
										readerResponse.toBytes(), 0, 0,
										readerResponse.toBytes().length));
							}

							break;
						}
					}
					// On the connected path, INT_AUTH and EXT_AUTH packets are reparsed in place
					// from read_cmcc2 and read_cmcc3, and the result becomes the next packet sent
					// to the server.
					if ((readerResponse.getType() == ReadIDCardDriver.CMD_RF_INT_AUTH) && (this.owner.connected)) {
						readerResponse.parse(Reader.read_cmcc2(this.reader, readerResponse.toBytes()));
					}

					OPENResponse = readerResponse;

					if ((readerResponse.getType() == ReadIDCardDriver.CMD_RF_EXT_AUTH) && (this.owner.connected)) {
						readerResponse.parse(Reader.read_cmcc3(this.reader, readerResponse.toBytes()));

						OPENResponse = readerResponse;
					}
				}
			}

		} catch (Exception e) {
			// Any exception ends the run quietly; resultCode keeps whatever value it held, or -7
			// if none had been set.
			e.printStackTrace();
		} finally {
			synchronized (this.owner.waitLock) {
				this.owner.waitLock.notifyAll();
			}
		}
	}
}
