/*
 * Runs an identity-card read session through a Bluetooth reader whose traffic is relayed to remote
 * servers. The constructor attaches the shared manager service and decodes the hex session key.
 * connectAddress opens the Bluetooth link, and the reader queries below depend on that link.
 * connectWithTimeout runs connectWithRetry on a worker thread with a time limit; connectWithRetry
 * rotates through servers and runs each attempt as a TransactionThread, waiting on waitLock.
 * handleResult turns a card packet into an IdentityCardZ and passes it to the callback, while the
 * connection, cancelled, connected and cachedResponse fields carry state between these calls.
 */
package com.renletro.reader;

import android.util.Base64;
import android.util.Log;

import com.renletro.bluetooth.Reader;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.codec.PacketCodec;
import com.renletro.text.BytesToString;
import com.renletro.protocol.Packet;
import com.renletro.util.ByteConverter;
import com.renletro.util.HexConverter;
import com.renletro.crypto.CryptoHelper;
import com.renletro.tools.HexUtil;
import com.renletro.tools.IdCardParser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ReaderSession {

	static final UUID SERIAL_PORT_UUID = ReadIDCardDriver.SERIAL_PORT_UUID;

	public int maxRetries = 3;

	private String password = "";

	/**
	 * Set by readDeviceTag to the four tag bytes, read as text.
	 */
	String readerFlag = "";
	/**
	 * Hex command strings sent by readDeviceInfo, indexes 0 to 4 in order; each goes through
	 * HexUtil.fromHex before sending.
	 */
	private String[] commandCodes = new String[]{
			"",
			"",
			"",
			"",
			""
	};

	ReaderCallback callback;
	RetryPolicy retryPolicy;

	ReaderConnector uiCallback;
	ReaderStateListener stateListener;

	/**
	 * Reset to false when a connect run starts and set true by disconnect; the retry loop stops
	 * once it is true, and disconnect skips its closing command while it is true.
	 */
	boolean cancelled;
	/**
	 * Set only by probeReader; disconnect sends the closing command to the reader only when this
	 * is true.
	 */
	boolean connected = false;

	/**
	 * doForTransactionThreadResult blocks on this monitor until another holder of this session
	 * notifies it.
	 */
	Object waitLock = new Object();

	/**
	 * Session key decoded from managerInfo.key(); handleResult uses it to decrypt packet bodies.
	 */
	private byte[] key;

	private List preferredServers;

	Reader reader = new Reader();

	ManagerInfo managerInfo;

	/**
	 * Replaced on every connectAddress call; while it is null, doForTransactionThreadResult
	 * returns -1 and checkReaderReady throws.
	 */
	private BluetoothReader connection = null;
	/**
	 * connectWithRetry waits on this monitor only while managerService is still null.
	 */
	private Object serviceLock = new Object();

	ReaderManagerService managerService;

	/**
	 * Starts at -7, the same default that connectWithTimeout returns when no result arrives in
	 * time.
	 */
	private int lastResult = -7;

	/**
	 * The first reader reply longer than 2 bytes, kept so probeReader and readDeviceTag do not
	 * query again; connectAddress clears it.
	 */
	public byte[] cachedResponse;

	// delay
	private long netDelay = 0;

	/**
	 * Cleared at the start of connectWithTimeout.
	 */
	public String lastError = "";

	public ReaderSession(String accessPassword,
						 ReaderCallback callback, ReaderStateListener deviceListener,
						 RetryPolicy retryPolicy, ManagerInfo managerInfo) {
		// initManager runs before the key is decoded, so the listener sees states 0 and 4 during
		// construction.
		password = accessPassword;
		this.callback = callback;
		this.stateListener = deviceListener;
		this.retryPolicy = retryPolicy;
		this.managerInfo = managerInfo;
		initManager();
		key = HexUtil.fromHex(this.managerInfo.key());
	}

	/**
	 * Runs one server attempt on a TransactionThread and returns that thread's result code, or -1
	 * when no Bluetooth link exists.
	 */
	private int doForTransactionThreadResult(ServerConnection conn) {
		if (connection == null)
			return -1;

		TransactionThread trans = new TransactionThread(this, connection, conn);

		try {
			// The thread is started while this method holds waitLock, so any notify it sends under
			// the same lock can only arrive after wait() has released the lock.
			synchronized (waitLock) {
				trans.start();
				waitLock.wait();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			// The thread is interrupted even after a normal wake-up. Its timeout is copied into
			// netDelay, which connectWithTimeout then reports through onNetDelayChange.
			trans.interrupt();

			netDelay = trans.getTimeout();
		}
		return trans.getResultCode();
	}

	/**
	 * Packets of type CMD_RF_ID_RESPONSE_YD are always decrypted with the key. Other packets are
	 * decrypted only when managerInfo authorises it and the key string is non-empty, and otherwise
	 * the raw body is used.
	 */
	void handleResult(Packet data){
		byte[] decryPackageBody;

		if(data.getType()==ReadIDCardDriver.CMD_RF_ID_RESPONSE_YD){
			CryptoHelper cryptoUtil = new CryptoHelper();
			decryPackageBody = cryptoUtil.decrypt
					(data.getBody(), key);
		}else if(managerInfo.authorise() &&
				(null!=managerInfo.key()) &&
				(!"".equals(managerInfo.key()))){
			CryptoHelper cryptoUtil = new CryptoHelper();
			decryPackageBody = cryptoUtil.decrypt
					(data.getBody(), key);
		}else{
			decryPackageBody = data.getBody();
		}

		IdentityCardZ idCard = new IdentityCardZ();
		// Fields are parsed only when a key string is set; without one, the else branch keeps the
		// undecoded body and nothing else.
		if(null!=managerInfo.key() && !"".equals(managerInfo.key())){
			// For this account value the decrypted body is UTF-8 JSON. The 256-byte copy from
			// offset 3 still needs a body of at least 259 bytes, and a shorter body throws an
			// exception that neither catch below handles.
			if(managerInfo.accessAccount().equals("china_mobile")){
				byte[] idInfo = new byte[256];

				System.arraycopy(decryPackageBody, 3, idInfo, 0, idInfo.length);
				try {
					JSONObject jsonObj = new JSONObject(new String(decryPackageBody,"UTF-8"));

					idCard.originalString = BytesToString.convert(decryPackageBody);
					idCard.originalBytes = idInfo;
					idCard.name = jsonObj.getString("name");
					idCard.address = jsonObj.getString("address");
					idCard.authority = jsonObj.getString("authority");
					idCard.birth = jsonObj.getString("birth");
					idCard.birthPrim = idCard.formatBirth(jsonObj.getString("birth"));
					idCard.cardNo = jsonObj.getString("cardNo");
					idCard.ethnicity = jsonObj.getString("ethnicity");
					idCard.period = jsonObj.getString("period");
					// The period is expected as "start-end", so "20200101-20300101" splits into
					// periodStart "20200101" and periodEnd "20300101". period and birth are then
					// overwritten with their formatted forms.
					String[] temp = idCard.period.split("-");
					idCard.periodStart = temp[0];
					idCard.periodEnd = temp[1];
					idCard.periodPrim = idCard.formatPeriod(idCard.periodStart,idCard.periodEnd);
					idCard.sex = jsonObj.getString("");
					idCard.period = idCard.periodPrim;
					idCard.birth = idCard.birthPrim;
					if(idCard.sex.equals("1")){
						idCard.sex = "";
					}else{
						idCard.sex = "";
					}
					// The portrait arrives as Base64 text and is decoded to raw bytes.
					idCard.avatar = Base64.decode(jsonObj.getString("picture"), Base64.DEFAULT);
					idCard.dn = jsonObj.getString("");
					idCard.UUID = jsonObj.getString("UUID");
					idCard.nfcSignature = jsonObj.getString("nfcSignature");
					idCard.timeTag = jsonObj.getString("timeTag");
				}catch (JSONException e){
					// A JSON error is only printed, so idCard may be left partly filled and the
					// callback below still receives it.
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			}else{
				// Binary layout: bytes 3 to 258 hold the 256-byte text block that IdCardParser
				// decodes into named fields.
				byte[] idInfo = new byte[256];

				System.arraycopy(decryPackageBody, 3, idInfo, 0, idInfo.length);

				Map parseResult = IdCardParser.parseIdCard(idInfo, null);
				idCard.originalString = BytesToString.convert(decryPackageBody);
				idCard.originalBytes = idInfo;
				idCard.name = (String) parseResult.get("ID_NAME");
				idCard.address = (String) parseResult.get("ID_ADDRESS");
				idCard.authority = (String) parseResult.get("ID_ASSIGN_ORG");
				idCard.birth = (String) parseResult.get("ID_BIRTHDAY");
				idCard.birthPrim = idCard.formatBirth((String) parseResult.get("ID_BIRTHDAY"));
				idCard.cardNo = (String) parseResult.get("ID_NUMBER");
				idCard.ethnicity = (String) parseResult.get("ID_NATION_NAME");
				// The validity period is rebuilt as FROM + "-" + TO, and its formatted form comes
				// from formatPeriod.
				idCard.period = (String) parseResult.get("ID_VALID_FROM") + "-" + (String) parseResult.get("ID_VALID_TO");
				ReaderLog.writeLog(idCard.period);
				idCard.periodPrim = idCard.formatPeriod((String) parseResult.get("ID_VALID_FROM"), (String) parseResult.get("ID_VALID_TO"));
				idCard.sex = (String) parseResult.get("ID_GENDER_NAME");
				idCard.periodStart = (String) parseResult.get("ID_VALID_FROM");
				idCard.periodEnd = (String) parseResult.get("ID_VALID_TO");

				// picture length, little endian
				int len = 0;
				// The picture length is a little-endian 16-bit value at offsets 260 and 261,
				// clamped to the bytes that follow it. For example, bytes 0x00 0x04 give 1024, and
				// a 1200-byte body then clamps it to 1200 - 262 = 938. A body shorter than 262
				// bytes leaves len at 0 and an empty avatar.
				if (decryPackageBody.length >= 260 + 2) {
					len = (decryPackageBody[260] & 0xff) + ((decryPackageBody[261] & 0xff) << 8);
					len = Math.min(len, decryPackageBody.length - (260 + 2));
				}

				Log.d("BTReaderDriver", "len: " + len);

				byte[] headPicture = new byte[len];
				System.arraycopy(decryPackageBody, 260 + 2, headPicture, 0, headPicture.length);
				idCard.avatar = headPicture;

				// The 16-byte DN comes 3 bytes after the picture; with len 1024 it starts at 262 +
				// 1024 + 3 = 1289, so the body needs at least 1305 bytes.
				if (decryPackageBody.length >= 260 + 2 + len + 3 + 16) {
					byte[] dn = new byte[16];
					System.arraycopy(decryPackageBody, 260 + 2 + len + 3, dn, 0, dn.length);
					String dnstr = HexConverter.toHex(dn, 0, 0, 16);
					idCard.dn = dnstr;
					System.out.println(dnstr);
				}
			}
			// The callback receives the raw 256 text bytes first, then the picture, then the full
			// record.
			if (callback != null){
				callback.idInfoText(idCard.originalBytes);

				callback.idImage(idCard.avatar);
				ReaderLog.writeLog("idImageLen:"+ idCard.avatar.length);
				callback.idInfo(idCard);
			}
		}else{
			// Without a key, the body is stored undecoded, both as a String built with the
			// platform charset and as the original bytes.
			idCard.originalStringNotDecode = new String(data.getBody());
			idCard.originalBytesNotDecode = data.getBody();

			if (callback != null)
				callback.idInfo(idCard);
		}
	}

	/**
	 * Sends flg over a new TCP connection and reads one framed reply: 2 header bytes, 2 length
	 * bytes, a command byte, a parameter byte, len - 2 body bytes and a checksum byte. It returns
	 * only the body, or null on any I/O failure. For example, a length of 18 yields a 16-byte
	 * body.
	 */
	private byte[] sendSocketRequest(byte[] flg, String host, int port) {

		DataOutputStream out = null;
		DataInputStream in = null;
		byte[] data = null;
		Socket socket = null;

		try {
			Log.e("","flag:"+HexUtil.toHexGrouped(flg, 0, 0, flg.length));
			socket = new Socket();
			socket.setTrafficClass(0x12);
			socket.setReceiveBufferSize(64);
			socket.setSendBufferSize(64);
			// TCP_NODELAY disables Nagle's algorithm, so the short request is sent without delay.
			socket.setTcpNoDelay(true);

			// Reads time out after 7 s, and the connect call below allows 4 s.
			socket.setSoTimeout(7000);

			// Binding to null picks an ephemeral local address and port.
			socket.bind(null);
			socket.connect(new InetSocketAddress(host, port),
					4 * 1000);
			Log.e("", host+":"+port);

			out = new DataOutputStream(socket.getOutputStream());
			out.write(flg, 0, flg.length);

			out.flush();

			in = new DataInputStream(
					socket.getInputStream());

			if (in != null) {
				byte[] head = new byte[2];
				in.readFully(head);

				byte[] lenBytes = new byte[2];
				in.readFully(lenBytes);

				int len = ByteConverter.readInt(false, 0, 2, lenBytes);
				// The length counts the command and parameter bytes, so a value below 2 would give
				// a negative body size.
				if (len < 2) {
					throw new IOException("invalid packet length: " + len);
				}

				byte command = in.readByte();
				byte param = in.readByte();

				byte[] b = new byte[len - 2];

				in.readFully(b);

				byte checksum = in.readByte();

				Packet readPacket = new Packet().setType(command).setSubType(param).setHeader(head)
						.setChecksum(checksum).setBody(b);

				Log.d("BTReaderDriver","return key: " + b.length + " bytes");

				data = readPacket.getBody();
			} else {
				throw new IOException("\u65e0\u6cd5\u83b7\u53d6\u8f93\u5165\u6d41");
			}

		} catch (SocketException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null)
					out.close();
				if (in != null)
					in.close();
				if (socket != null)
					socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return data;
	}

	/**
	 * Formats the current time with this pattern in the default locale. initSecurityKeys appends
	 * the result to a string that HexUtil.fromHex then decodes.
	 */
	public static String now() {
		SimpleDateFormat sdf = new SimpleDateFormat("",
				Locale.getDefault());
		return sdf.format(new Date());
	}

	/**
	 * Binds managerInfo to the shared manager service and reports states 0 then 4 to the listener,
	 * if one is set.
	 */
	private void initManager() {
		managerService = ReaderManagerService.getManager()
				.setManagerInfo(managerInfo);

		if (stateListener != null) {
			stateListener.stateChanged(0);
			stateListener.stateChanged(4);
		}
	}

	/**
	 * Tags the run with a fresh random id, requires a ready reader (otherwise -1) and, for one
	 * account value, loads security keys. It then tries servers, and -10 means no manager or no
	 * servers.
	 */
	public int connectWithRetry() {
		GuidUtils.getInstance().newRandom();
		String currentRand = GuidUtils.getInstance().getCurrentId();

		ReaderLog.writeLog("" + currentRand);


		managerInfo.setSignRandom(currentRand);

		try {
			checkReaderReady();
			if (managerInfo.accessAccount().equals("unicom_china")) {

				initSecurityKeys();
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("BTReaderDriver", "", e);
			ReaderLog.writeLog(e.getMessage());

			return -1;
		}

		int count = 0;

		ServerConnection serverConn = new ServerConnection(stateListener);

		try {
			// initManager normally sets managerService in the constructor, so this wait happens
			// only while it is still null; the null check after it returns -10.
			synchronized (serviceLock) {
				if (managerService == null)
					serviceLock.wait();
			}

			if (managerService == null)
				return -10;

			// The candidates are the preferred servers followed by the manager's servers, and the
			// manager's servers are added only when the manager info has a host.
			List servers;
			if (preferredServers == null)
				servers = new ArrayList();
			else
				servers = new ArrayList(preferredServers);

			if (null != managerService.getManagerInfo().host()
					&& !"".equals(managerService.getManagerInfo().host())) {

				if (managerService.servers() != null && managerService.servers().size() != 0) {
					servers.addAll(new ArrayList(managerService.servers()));
				}
			}
			if (servers.size() == 0) {
				return -10;
			}

			int startPos = managerService.getServerIndex();
			int tryCountPServ = 0;
			int endPos;

			// The search starts at the saved index and ends at the server just before it, wrapping
			// around. With 3 servers and saved index 1, endPos is 0 and the order is 1, 2, 0, each
			// tried at most twice.
			if (startPos > 0)
				endPos = startPos - 1;
			else
				endPos = servers.size() - 1;

			cancelled = false;
			boolean needSwitch = true;

			for (;;) {
				if (count == 0) {
					serverConn.setServerInfo((ReaderServerInfo) servers.get(startPos));
				} else {
					// after two failures in a row move on to the next server
					if (tryCountPServ >= 2) {

						if (startPos == endPos)
							break;

						startPos++;
						if (startPos >= servers.size())
							startPos = 0;

						ReaderLog.writeLog(""
								+ serverConn.getServerInfo()
								+ "] \u5df2\u7ecf\u8fde\u7eed 2 \u6b21\u5931\u8d25\uff0c\u5207\u6362\u5230\u4e0b\u4e00\u4e2a\u670d\u52a1\u5668");
						Log.d(
								"BTReaderDriver",""
										+ serverConn.getServerInfo()
										+ "] \u5df2\u7ecf\u8fde\u7eed 2 \u6b21\u5931\u8d25\uff0c\u5207\u6362\u5230\u4e0b\u4e00\u4e2a\u670d\u52a1\u5668"
						);

						serverConn.setServerInfo(((ReaderServerInfo)
								servers.get(startPos % servers.size())));

						tryCountPServ = 0;
					}
				}

				try {
					// Each attempt waits 50 ms first, and an interrupt during that wait is
					// ignored.
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}

				ReaderLog.writeLog(""
						+ serverConn.getServerInfo()
						);

				ReaderLog.writeLog(""
						+ (count + 1) + "");

				lastResult = doForTransactionThreadResult(serverConn);

				count++;
				tryCountPServ++;
				Log.d("BTReaderDriver", 
						"tryCountPServ:"+tryCountPServ);

				// needSwitch is true only for the first attempt, so -8 ends the run only there;
				// later -8 results are retried like other failures. -10, -11 and positive results
				// return at once, and 0 saves the server index for next time.
				if (!needSwitch || lastResult != -8) {
					if (lastResult == -10
							|| lastResult == -11
							|| lastResult > 0)
						return lastResult;
					else if (lastResult == 0) {
						managerService.saveServerIndex(startPos);

						return lastResult;
					}

					// Further attempts need a retry policy that allows attempt count + 1 and a run
					// that has not been cancelled.
					if (retryPolicy == null
							|| !retryPolicy.tryAgain(count + 1) || cancelled)
						break;

					needSwitch = false;
				} else {
					return lastResult;
				}
			}

			// Fallback for every account but one: when the manager has a host, each of its
			// preferServers is tried once, stopping at the first 0.
			if (!managerInfo.accessAccount().equals("china_telecom")
					&& null!=managerService.getManagerInfo().host()
					&& !"".equals(managerService.getManagerInfo().host())) {
				List serversTmp = new ArrayList
						(managerService.getManagerInfo().preferServers());
				for (int i = 0; i < serversTmp.size(); i++) {
					serverConn.setServerInfo((ReaderServerInfo) serversTmp.get(i));
					lastResult = doForTransactionThreadResult(serverConn);
					if (lastResult == 0)
						break;
				}
			}

			return lastResult;
		} catch (InterruptedException e) {
			e.printStackTrace();
			Log.e("BTReaderDriver", "", e);
			ReaderLog.writeLog(e.getMessage());

			return -5;
		} finally {
			// Both the Bluetooth link and the server connection are closed on every exit,
			// including the early returns.
			disconnect();
			serverConn.disconnect();
		}
	}

	private void checkReaderReady() throws IOException {
		// Throws unless a link exists in state 3, the same state that disconnect counts as
		// connected. The state is logged for diagnosis.
		if (connection == null || connection.getState() != 3) {
			if (connection != null)
				ReaderLog.writeLog("reader state: "
						+ connection.getState());
			else
				ReaderLog.writeLog("reader null");
			throw new IOException("");
		}
	}

	/**
	 * Feeds PacketCodec fixed bytes, then the reader serial number, the password, and "06" +
	 * serial + time, in that order. Any Throwable is printed and swallowed, so connectWithRetry
	 * continues.
	 */
	private void initSecurityKeys() {
		try {
			byte card_t = (byte) 1;
			byte open = (byte) 0;

			byte skip = (byte) 1;
			byte reset = (byte) 6;

			PacketCodec.drainByteAlt(card_t);
			PacketCodec.drainByte((byte) 1);
			PacketCodec.closeByte(open);
			PacketCodec.skipByte(skip);
			PacketCodec.resetByte(reset);

			String serialNumber = readSerialNumber();

			PacketCodec.drainBytes(HexUtil
					.fromHex(serialNumber));

			// pad to an even number of hex digits
			String oPwd = password;
			// An odd-length password is padded with "0" so it decodes to whole bytes; "123"
			// becomes "1230", which gives 2 bytes.
			if (oPwd.length() % 2 != 0)
				oPwd += "0";
			PacketCodec.skipBytes(HexUtil
					.fromHex(oPwd));

			String nPwd = "06" + serialNumber + now();
			PacketCodec.closeBytes(HexUtil
					.fromHex(nPwd));
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

    /**
     * @param waitTimeInMilli
     *            等待超时时间，以毫秒计
     * @return 成功与否
     * @throws IOException
     */
    public int connectWithTimeout(final long waitTimeInMilli)
            throws IOException {

        lastError = "";

        cancelled = false;

        // 更改管理器的忙标志
        ReaderManagerService.getManager().setIsBusy(true);

        // results[0] starts at -7 and is what the caller returns if the worker has not written a
        // result before the wait ends.
        final Object lock = new Object();

        final int[] results = new int[2];
        results[0] = -7;
        results[1] = 0;

        // The worker is started while the caller holds lock, so its notify under lock cannot
        // happen before wait() releases the lock.
        synchronized (lock) {
            netDelay = -1;

            Thread t = new Thread() {
                @Override
                public void run() {
                    try {

                        // For one account value, the device tag packet is sent to the first
                        // configured server before the retry loop, and the reply bytes are
                        // installed as the key.
                        if(null != managerInfo.accessAccount() &&
                                managerInfo.accessAccount().equals("china_telecom")){
                            byte[] flg = readDeviceTag();
                            if(null != flg && flg.length >0){
                                ReaderServerInfo server = (ReaderServerInfo)
                                        managerInfo.theSetServer().get(0);
                                byte[] result = sendSocketRequest(flg,
                                        server.host(), server.port());
                                applyKey(result);
                            }

                        }

                        results[0] = connectWithRetry();

                        if (callback != null)
                            callback.onNetDelayChange(netDelay);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {

                        synchronized (lock) {
                            disconnect();// 断开读卡器连接
                            lock.notify();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            t.start();

            try {
                // wait returns on the worker's notify or after waitTimeInMilli, and 0 waits
                // indefinitely. On timeout the worker keeps running, but the disconnect below sets
                // cancelled, so its retry loop stops after the current attempt.
                lock.wait(waitTimeInMilli);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                disconnect();// 断开读卡器连接

            }
        }

        // 更改管理器的忙标志
        ReaderManagerService.getManager().setIsBusy(false);

        return results[0];
	}

	/**
	 * Clears the cached probe reply and replaces any existing link with a new BluetoothReader.
	 * Errors while closing the old link are ignored, and the result of connect is returned
	 * unchanged.
	 */
	public int connectAddress(String address) {
		cachedResponse = null;
		if (connection == null) {
			connection = new BluetoothReader(
					stateListener);
		} else {
			try {
				connection.disconnect();
			}catch (Exception e){
				e.printStackTrace();
			}

			connection = new BluetoothReader(
					stateListener);
		}

		return connection.connect(address);
	}

	/**
	 * Returns true only when the link was in state 3 before and is in state 0 afterwards. Setting
	 * cancelled means a second call skips the closing command and any running retry loop ends.
	 */
	public boolean disconnect() {
		boolean wasConnected = connection != null && connection.getState() == 3;
		try {
			if (connection != null) {
				if (!cancelled) {
					if (connected)
						connection.send_cmd_to_reader(new byte[]{});
					Log.d("BTReaderDriver",
									"");
				}
				connection.disconnect();
			}

			cancelled = true;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return wasConnected && connection.getState() == 0;
	}

	public void setPreferredServers(List servers) {
		this.preferredServers = servers;
	}

	/**
	 * Installs the bytes through the static Reader.setKey, not through the reader field.
	 */
	public void applyKey(byte[] correctKey) {
		Reader.setKey(correctKey);
	}

	/**
	 * Sends command 0x28 with subtype 0 and checksum 0x28. The first 10 body bytes go to positions
	 * 6 to 15 of a 16-byte buffer, so the six leading bytes stay zero. It returns null when there
	 * is no reply, and a body shorter than 10 bytes throws.
	 */
	public String readSerialNumber() throws IOException {
		checkReaderReady();

		Packet rsp = connection.transmit(new Packet().setType((byte) 0x28)
				.setSubType((byte) 0x00).setChecksum((byte) 0x28));

		if (rsp == null)
			return null;

		byte[] bf = rsp.getBody();
		byte[] serialNumber = new byte[16];

		System.arraycopy(bf, 0, serialNumber, 6, 10);
		return HexUtil.toHexGrouped(serialNumber, 0, 0, 16);
	}

	/**
	 * Sends the same command as readSerialNumber but reads the body as text. Character 0 is kept,
	 * characters 1 to 3 are hex converted to decimal, character 4 is kept, character 5 is one hex
	 * digit, and the rest is hex padded to five decimal digits. For example, "A0FFB301A" gives
	 * "A255B300026". Any parse error returns "".
	 */
	public String readParsedId() throws IOException {
		checkReaderReady();

		Packet rsp = connection.transmit(new Packet().setType((byte) 0x28)
				.setSubType((byte) 0x00).setChecksum((byte) 0x28));

		if (rsp == null)
			return null;
		String data = new String(rsp.getBody());
		StringBuffer sb = new StringBuffer("");
		try {

			sb.append(data.charAt(0));

			sb.append(String.valueOf(Integer
					.parseInt(data.substring(1, 4), 16)));

			sb.append(String.valueOf(data.charAt(4)));
			sb.append(String.valueOf(Integer.parseInt(String
					.valueOf(data.charAt(5)), 16)));
			// left-pad to five digits
			String balotNum = String.valueOf(Integer.parseInt(data.substring(6, data.length()), 16));
			while(balotNum.length() < 5){
				balotNum="0"+balotNum;
			}
			sb.append(balotNum);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}

		return "" + sb.toString();
	}

	/**
	 * @throws IOException
	 */
	public String readFirmwareInfo() throws IOException {
		// Sends command 0x26 and returns the body as text; it returns null when there is no reply
		// and "" when the body is null.
		checkReaderReady();
		Packet rsp = connection.transmit(new Packet().setType((byte) 0x26).setSubType((byte) 0x00).setChecksum((byte) 0x26));
		if (rsp == null)
			return null;
		byte[] data = rsp.getBody();
		return data==null?"":new String(data);
	}

	/**
	 * Reuses the cached reply when present. A reply longer than 2 bytes is cached and sets
	 * connected, which makes disconnect send its closing command later.
	 */
	public boolean probeReader() {
		byte[] response;
		if (cachedResponse!=null)
			response = cachedResponse;
		else
			response = connection.send_cmd_to_reader(new byte[]{});

		if (response == null || response.length <= 2) {
			ReaderLog.writeLog("");

			connected = false;
			return false;
		}

		ReaderLog.writeLog("");
		cachedResponse = response;
		connected = true;

		return true;
	}

	/**
	 * Needs a reply of at least 8 bytes. Bytes 4 to 7 become readerFlag and the body of a type
	 * 0x0b packet with checksum 0, returned in serialized form. This method reads the cache but
	 * never fills it.
	 */
	public byte[] readDeviceTag() {
		byte[] response;
		if (cachedResponse!=null)
			response = cachedResponse;
		else
			response = connection.send_cmd_to_reader(new byte[]{});

		if (response == null || response.length < 8)
			return null;

		byte[] flg = new byte[4];
		System.arraycopy(response, 4, flg, 0, flg.length);
		readerFlag = new String(flg);
		Log.d("BTReaderDriver", readerFlag);
		return new Packet().setType(((byte) 0x0b)).setBody(flg)
				.setChecksum((byte) 0x0).toBytes();
	}

	/**
	 * Each reply's bytes from offset 4 fill a fixed-size field, and shorter replies leave zero
	 * bytes that stay as NUL characters in the strings. The real values are stored only after all
	 * five reads succeed, so any exception returns the defaults.
	 */
	public Map readDeviceInfo(){

		Map<String,String> map = new HashMap<String,String>();
		map.put("",	"");
		map.put("factoryName", "");
		map.put("type", "");
		map.put("",	"");
		map.put("creatTime", "");

		try{
			byte[] factoryName = new byte[4];
			byte[] response = connection.send_cmd_to_reader(HexUtil.fromHex
					(commandCodes[0]));
			if (response != null && response.length > 4)
				System.arraycopy(response, 4, factoryName, 0,
						Math.min(factoryName.length, response.length - 4));

			byte[] deviceNumber = new byte[7];
			response = connection.send_cmd_to_reader(HexUtil.fromHex
					(commandCodes[1]));
			if (response != null && response.length > 4)
				System.arraycopy(response, 4, deviceNumber, 0,
						Math.min(deviceNumber.length, response.length - 4));

			byte[] type = new byte[6];
			response = connection.send_cmd_to_reader(HexUtil.fromHex
					(commandCodes[2]));
			if (response != null && response.length > 4)
				System.arraycopy(response, 4, type, 0,
						Math.min(type.length, response.length - 4));

			byte[] name = new byte[24];
			response = connection.send_cmd_to_reader(HexUtil
					.fromHex(commandCodes[3]));
			if (response != null && response.length > 4)
				System.arraycopy(response, 4, name, 0,
						Math.min(name.length, response.length - 4));

			byte[] creatTime = new byte[8];
			response = connection.send_cmd_to_reader(HexUtil
					.fromHex(commandCodes[4]));
			if (response != null && response.length > 4)
				System.arraycopy(response, 4, creatTime, 0,
						Math.min(creatTime.length, response.length - 4));
			map.put("",new String(name));
			map.put("factoryName",new String(factoryName));
			map.put("type", new String(type));
			map.put("",new String(deviceNumber));
			map.put("creatTime",new String(creatTime));
		}catch (Exception e){
			e.printStackTrace();
		}
		return map;
	}
}
