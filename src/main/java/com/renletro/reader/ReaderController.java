/*
 * Reads an identity card through a USB reader whose data is relayed by remote servers, and hands
 * the decoded card to a callback. readCard starts a worker thread and waits on a local lock for up
 * to the timeout. For one access account, the worker first checks the reader's license and fetches
 * a key from a configured server; it then calls readWithRetry. readWithRetry builds a server list
 * and calls runSession for each attempt, moving to the next server after two consecutive failures,
 * and then tries the preferred servers. runSession starts a TransThread and blocks on managerLock;
 * parseIdCard turns a packet body into an IdentityCardZ for the callback.
 */
package com.renletro.reader;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.renletro.bluetooth.Reader;
import com.renletro.codec.PacketCodec;
import com.renletro.tools.HexUtil;
import com.renletro.tools.IdCardParser;
import com.renletro.crypto.CryptoHelper;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.protocol.Packet;
import com.renletro.text.BytesToString;
import com.renletro.util.ByteConverter;
import com.renletro.util.HexConverter;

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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class  ReaderController
{
	/**
	 * Reset to empty at the start of every readCard call.
	 */
	public String statusMessage;
	/**
	 * Five hex command strings that readDeviceInfo sends in order: factory name, product number,
	 * type, serial, creation time.
	 */
	private String[] _cmds;
	private UsbCardReader driver;
	/**
	 * Result code of the latest runSession inside readWithRetry; it starts as ERR_AGAIN.
	 */
	int lastResult;
	ReaderManagerService managerService;
	String readerSerial;
	private  ReaderCallback callback;
	ReaderStateListener stateListener;
	ReaderConnector connector;
    /**
     * Decoded once from managerInfo.key() in the constructor; parseIdCard decrypts packet bodies
     * with it.
     */
    private  byte [] baKey ;
    private   Context ctx;
    Reader reader;
    ManagerInfo managerInfo;
    /**
     * Set to -1 by readCard and overwritten from the TransThread after each session; reported
     * through onNetDelayChange.
     */
    private long netDelay;
    private RetryPolicy retryPolicy;
    /**
     * runSession waits on this lock after starting its TransThread; the session ends when the lock
     * is notified or the wait is interrupted.
     */
    Object managerLock=new Object();
    /**
     * Servers given through setServers; readWithRetry copies them to the head of its list, so they
     * are tried before the manager's servers.
     */
    private  List lsServerInfo;
	/**
	 * readWithRetry waits on this lock while managerService is null; runSession notifies it after
	 * re-registering the manager.
	 */
	private Object  serviceReadyLock = new Object();
	/**
	 * Set by checkLicense in readCard's worker for one access account; decides which final command
	 * runSession sends to the reader.
	 */
	boolean validLicense;

	/**
	 * managerInfo must be non-null, because its key is decoded here and it is read by initManager
	 * and every read.
	 */
	public ReaderController ( Context ctx, ReaderCallback callback, ReaderStateListener stateListener, RetryPolicy retryPolicy, ManagerInfo managerInfo)
	{
		  this.statusMessage = "";
		reader=new Reader();
		  this.driver = null;
		  this.readerSerial="";
		  this._cmds = new String[] { "", "", "", "", "" };
		  this.lastResult = ReadIDCardDriver.ERR_AGAIN;
		  this.validLicense=false;
		  this.callback=callback;
		  this.stateListener=stateListener;
		this.retryPolicy=retryPolicy;
		  this.managerInfo=managerInfo;
		  this.ctx=ctx;
		  driver =new UsbCardReader(ctx, stateListener);
		  // Reports both the reader and the network as absent before any connection is attempted.
		  initManager();
		  baKey=HexUtil.fromHex(managerInfo.key());
	}
	/**
	 * Returns ERR_NO_READER when there is no driver; otherwise it runs one TransThread over the
	 * given connection and returns that thread's status. It also stores the thread's delay in
	 * netDelay.
	 */
	private int runSession(ServerConnection connection)
	{
		if (driver == null)
		{
			return ReadIDCardDriver.ERR_NO_READER;
		}
		TransThread t = new TransThread(this, driver, connection);
		try
		{
			String deviceSn = "FFFFFFFFFF";
			if (managerInfo != null)
			{
				// The ten-F serial is passed through managerInfo.deviceSn(...) to a fresh
				// setManagerInfo call, which replaces managerService; the log then takes its
				// device id from managerInfo.
				managerService = ReaderManagerService.getManager().setManagerInfo(managerInfo.deviceSn(deviceSn));
				ReaderLog.setDeviceId(managerInfo.deviceSn());
			}
			synchronized (serviceReadyLock)
			{
				// Wakes any readWithRetry caller blocked until managerService is set.
				serviceReadyLock.notifyAll();
			}
		}
		catch (Exception e)
		{
			// Failures while registering the manager are only logged, and the session still
			// starts.
			Log.d("OTGReaderDrvier", "", e);
			ReaderLog.writeLog(e.getMessage());
		}
		try
		{
			// The thread starts while this thread holds managerLock, so any notify on that lock
			// can only run after wait has released it; a wakeup cannot be lost.
			synchronized (managerLock)
			{
				t.start();
				managerLock.wait();
			}
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// The thread is interrupted rather than joined. The reader then gets a card-id read if
			// the license check failed or never ran, and an empty command otherwise.
			t.interrupt();
			if (!validLicense) {
				driver.readCardId();
			} else {
				driver.send_cmd_to_reader(new byte[]{});
			}
		}
		netDelay = t.getDelay();
		return t.getStatus();
	}
	/**
	 * Fills an IdentityCardZ from a reader packet and passes it to the callback; this method has
	 * no return value.
	 */
	void parseIdCard(Packet packet)
	{
		byte[] plainPacketBody;


		// This response type is always decrypted with baKey. Other types are decrypted only when
		// authorisation is on and a non-empty key is configured.
		if (packet.getType() == ReadIDCardDriver.CMD_RF_ID_RESPONSE_YD)
		{
			plainPacketBody = new CryptoHelper().decrypt(packet.getBody(), baKey);
		}
		else
		{
			if ((managerInfo.authorise()) && (managerInfo.key() != null) && (!managerInfo.key().equals("")))
			{
				plainPacketBody = new CryptoHelper().decrypt(packet.getBody(), baKey);
			}
			else
			{
				plainPacketBody = packet.getBody();
			}
		}
		IdentityCardZ identityCard = new IdentityCardZ();

		// With no key, the undecoded body goes out as both string and bytes, and only idInfo is
		// called.
		if (managerInfo.key() == null || managerInfo.key().equals(""))
		{
			identityCard.originalStringNotDecode = new String(packet.getBody());
			identityCard.originalBytesNotDecode = packet.getBody();

			if (callback != null)
			{
				callback.idInfo(identityCard);
			}
		}
		else
		{
			// One access account receives a UTF-8 JSON body; every other account receives the
			// fixed binary layout handled below.
			if (managerInfo.accessAccount().equals("china_mobile"))
			{
				byte[] idBytes = new byte[256];
				// Copies bytes 3 to 258, so the body must hold at least 259 bytes or arraycopy
				// throws.
				System.arraycopy(plainPacketBody, 3, idBytes, 0, idBytes.length);

				try
				{
					// JSON and encoding errors are only printed, so the card can reach the
					// callbacks partly filled.
					String jsonString = new String(plainPacketBody, "UTF-8");
					JSONObject json = new JSONObject(jsonString);
					identityCard.originalString = BytesToString.convert(plainPacketBody);
					identityCard.originalBytes = idBytes;
					identityCard.name = json.getString("name");
					identityCard.address = json.getString("address");
					identityCard.authority = json.getString("authority");
					identityCard.birth = json.getString("birth");
					identityCard.birthPrim = identityCard.formatBirth(json.getString("birth"));
					identityCard.cardNo = json.getString("cardNo");
					identityCard.ethnicity = json.getString("ethnicity");
					identityCard.period = json.getString("period");
					// The period is split on the hyphen: "20200101-20300101" gives periodStart
					// "20200101" and periodEnd "20300101". A period without a hyphen makes
					// periodTable[1] throw, and the catches here do not handle that.
					String[] periodTable = identityCard.period.split("\\-");
					identityCard.periodStart = periodTable[0];
					identityCard.periodEnd = periodTable[1];
					identityCard.periodPrim = identityCard.formatPeriod(identityCard.periodStart, identityCard.periodEnd);
					identityCard.sex = json.getString("");
					// The raw period and birth were already used for the formatted forms, so they
					// are now replaced with those forms.
					identityCard.period = identityCard.periodPrim;
					identityCard.birth = identityCard.birthPrim;
					if (identityCard.sex.equals("1"))
					{
						identityCard.sex = "";
					}
					else
					{
						identityCard.sex = "";
					}
					// Flag 0 is Base64.DEFAULT.
					identityCard.avatar = Base64.decode(json.getString("picture"), 0);


					identityCard.dn = json.getString("");
					identityCard.UUID = json.getString("UUID");
					identityCard.nfcSignature = json.getString("nfcSignature");
					identityCard.timeTag = json.getString("timeTag");

				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}

			}
			else
			{
				// Binary layout: a 256-byte text block at offset 3, a little-endian photo length
				// at 260 and 261, the photo from 262, and an optional 16-byte value three bytes
				// after the photo.
				byte[] baIdCardInfo = new byte[256];
				System.arraycopy(plainPacketBody, 3, baIdCardInfo, 0, baIdCardInfo.length);
				Map idCardFields =IdCardParser.parseIdCard(baIdCardInfo, null);
				identityCard.originalString = BytesToString.convert(plainPacketBody);
				identityCard.originalBytes = baIdCardInfo;
				identityCard.name = ((String)idCardFields.get("ID_NAME"));
				identityCard.address = ((String)idCardFields.get("ID_ADDRESS"));
				identityCard.authority = ((String)idCardFields.get("ID_ASSIGN_ORG"));
				identityCard.birth = ((String)idCardFields.get("ID_BIRTHDAY"));
				identityCard.birthPrim = identityCard.formatBirth((String)idCardFields.get("ID_BIRTHDAY"));
				identityCard.cardNo = ((String)idCardFields.get("ID_NUMBER"));

				identityCard.ethnicity = ((String)idCardFields.get("ID_NATION_NAME"));
				identityCard.period = ((String)idCardFields.get("ID_VALID_FROM") + "-" + (String)idCardFields.get("ID_VALID_TO"));
				ReaderLog.writeLog(identityCard.period);
				identityCard.periodPrim = identityCard.formatPeriod((String)idCardFields.get("ID_VALID_FROM"), (String)idCardFields.get("ID_VALID_TO"));
				identityCard.sex = ((String)idCardFields.get("ID_GENDER_NAME"));
				identityCard.periodStart = ((String)idCardFields.get("ID_VALID_FROM"));
				identityCard.periodEnd = ((String)idCardFields.get("ID_VALID_TO"));
				// Low byte first; for example, bytes 0x00 then 0x04 give 0 + (4 << 8) = 1024.
				int len = (plainPacketBody[260] & 0xFF) + ((plainPacketBody[261] & 0xFF) << 8);
				Log.d("OTGReaderDrvier", "len: " + len);
				byte[] baAvatarTable = new byte[len];
				System.arraycopy(plainPacketBody, 262, baAvatarTable, 0, baAvatarTable.length);
				identityCard.avatar = baAvatarTable;

				// With len 1024 the extra value starts at offset 1289; the copy then needs bytes
				// 1289 to 1304 to exist.
				if (plainPacketBody.length > len + 262 + 3)
				{
					byte[] dnBytes = new byte[16];
					System.arraycopy(plainPacketBody, len + 262 + 3, dnBytes, 0, dnBytes.length);
					identityCard.dn = HexConverter.toHex(dnBytes, 0, 0, dnBytes.length);
					System.out.println(identityCard.dn);
				}

			}

			if (callback != null)
			{
				// Callbacks run in this order: raw text bytes, photo, then the whole card.
				callback.idInfoText(identityCard.originalBytes);
				callback.idImage(identityCard.avatar);
				ReaderLog.writeLog("idImageLen:"+identityCard.avatar.length);
				callback.idInfo(identityCard);
			}
		}
	}
	
	/**
	 * Sends baData over a fresh TCP socket and reads one framed reply. The frame is a 2-byte
	 * header, a 2-byte length, a type byte, a subtype byte, length minus 2 body bytes and a
	 * checksum byte. Only the body is returned; any socket or I/O failure gives null.
	 */
	private byte[] exchangeWithServer(byte[] baData, String serverIp, int serverPort)
	{
		Socket sk = null;
		DataOutputStream out = null;
		DataInputStream in = null;

		try
		{
			sk = new Socket();
			sk.setTrafficClass(0x12);
			// Connecting may take up to 4 s, and each read may block for up to 7 s before
			// throwing.
			sk.setReceiveBufferSize(64);
			sk.setSendBufferSize(64);
			sk.setTcpNoDelay(true);
			sk.setSoTimeout(7000);
			// Binding to null picks an ephemeral local port and address.
			sk.bind(null);
			sk.connect(new InetSocketAddress(serverIp, serverPort), 4000);
			Log.e("",serverIp+":"+serverPort);
			out = new DataOutputStream(sk.getOutputStream());
			out.write(baData, 0, baData.length);
			out.flush();

			in = new DataInputStream (sk.getInputStream());
			if (in ==null)
			{
				throw new IOException("无法获取输入流");
			}
			byte[]pktStart=new byte[2];
			in.readFully(pktStart);
			byte[] lengthBytes = new byte[2];
			in.readFully(lengthBytes);
			int length = ByteConverter.readInt(false, 0, 2, lengthBytes);
			// The length counts the type and subtype bytes too, so a length of 10 means 8 body
			// bytes; below 2 the body size would be negative.
			if (length < 2 || length > 0xFFFF)
			{
				throw new IOException("invalid packet length: " + length);
			}
			byte bType = in.readByte();
			byte bSubType = in.readByte();
			byte[] baBody = new byte[length - 2];
			in.readFully(baBody);
			byte bChkSum = in.readByte();
			return new Packet().setType(bType).setSubType(bSubType).setHeader(pktStart).setChecksum(bChkSum).setBody(baBody).getBody();
		}
		catch (SocketException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally
		{
			// Streams are closed before the socket, and errors on close are only printed.
			try {
				if (out != null)
					out.close();
				if (in != null)
					in.close();
				if (sk != null)
					sk.close();
			}
			catch (IOException e) {

				e.printStackTrace();

			}

		}

		return null;
	}

	/**
	 * Formats the current time in the default locale; configureReaderKeys appends the result to
	 * its signature input.
	 */
	public static String formatTimestamp()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("", Locale.getDefault());
		return sdf.format(new Date());
	}
	/**
	 * Registers managerInfo with the shared manager and reports both reader and network as absent.
	 */
	private void initManager() {
		managerService = ReaderManagerService.getManager().setManagerInfo(managerInfo);
		if (stateListener!=null) {
			stateListener.stateChanged(ReadIDCardDriver.STATE_READER_NONE);
			stateListener.stateChanged(ReadIDCardDriver.STATE_NET_NONE);
		}

	}
	/**
	 * Throws IOException unless the driver exists and is connected, logging the state it found.
	 * Every method that sends a command packet calls this first.
	 */
	private void checkReaderReady() throws IOException {
		if (driver==null ||(driver!=null && driver.getState()!=ReadIDCardDriver.STATE_READER_CONNECTED)) {
			if (driver != null)
				ReaderLog.writeLog("reader state: " + driver.getState());
			else
				ReaderLog.writeLog("reader null");
			throw new IOException("");
		}
	}
	/**
	 * Returns the first terminal result code; when all retries are used up, it returns the result
	 * of the last session tried.
	 */
	private int readWithRetry()
	{
		String randomId="";
		// Each read gets a new random id, stored as the sign random before any session uses it.
		GuidUtils.getInstance().newRandom();
		randomId = GuidUtils.getInstance().getCurrentId();
		ReaderLog.writeLog("OTG正在读取,流水号:"+randomId);
		managerInfo.setSignRandom(randomId);
		if (managerInfo.accessAccount().equals("unicom_china"))
		{
			// For one access account, reader keys are loaded into PacketCodec before any server is
			// contacted.
			configureReaderKeys();
		}


		ServerConnection connection = new ServerConnection(stateListener);

		try
		{

			synchronized (serviceReadyLock)
			{
				// Blocks only while managerService is null; if it is still null after waking, the
				// read fails with ERR_NET_NOSERVER.
				if (managerService==null) {
					serviceReadyLock.wait();
				}
			}
			if (managerService==null)
			{
				return ReadIDCardDriver.ERR_NET_NOSERVER;
			}

			List servers;
			if (this.lsServerInfo == null)
			{
				servers = new ArrayList();
			}
			else
			{
				// The copy leaves the setServers list unchanged when manager servers are appended
				// below.
				servers = new ArrayList(this.lsServerInfo);
			}

			if (managerService.getManagerInfo().host()!=null && !managerService.getManagerInfo().host().equals(""))
			{
				if (managerService.servers() != null &&managerService.servers().size()!=0)
				{
					servers.addAll(new ArrayList(managerService.servers()));
				}

			}
			if (servers.size()==0)
			{
				return ReadIDCardDriver.ERR_NET_NOSERVER;
			}
			// attempts counts every session, retryTimes counts consecutive failures on the current
			// server, and firstAttempt is non-zero only before the first session.
			int firstAttempt = 1;
			int attempts = 0;
			int retryTimes = 0;
			// The starting index must be below the list size. With 3 servers and index 1, end is 0
			// and the visit order is 1, 2, 0; with index 0, end is 2.
			int currentIndex = managerService.getServerIndex();
			// the server just before the starting one is the last to try
			int end;
			if (currentIndex > 0)
			{
				end = currentIndex - 1;
			}
			else
			{
				end = servers.size() - 1;
			}
			do
			{

				if (attempts == 0)
				{
					connection.setServerInfo((ReaderServerInfo)servers.get(currentIndex));
				}
				else if (retryTimes >= 2)
				{
					if (currentIndex == end)
					{
						break;
					}
					currentIndex++;
					if (currentIndex >= servers.size())
					{
						currentIndex = 0;
					}
					ReaderLog.writeLog("" + connection.getServerInfo() + "] 已经连续 2 次失败，切换到下一个服务器");
					Log.d("OTGReaderDrvier", "" + connection.getServerInfo() + "] 已经连续 2 次失败，切换到下一个服务器");
					connection.setServerInfo((ReaderServerInfo)servers.get(currentIndex % servers.size()));
					retryTimes = 0;
				}
				try
				{
					// A 50 ms pause comes before every session, and an interrupt during it is
					// ignored.
					Thread.sleep(50L);
				}
				catch (InterruptedException e) {}
				ReaderLog.writeLog("" + connection.getServerInfo() + "");
				ReaderLog.writeLog("" + (attempts + 1) + "");

				this.lastResult = runSession(connection);
				connection.disconnect();
				++attempts;
				if (firstAttempt != 0)
				{
					// ERR_READER_OPENID ends the read at once only on the first attempt.
					if (this.lastResult == ReadIDCardDriver.ERR_READER_OPENID)
					{
						return this.lastResult;
					}
				}

				// Success (0), any positive code, no-server and auth-fail all end the loop; any
				// other code is retried.
				if ((this.lastResult == ReadIDCardDriver.ERR_NET_NOSERVER) || (this.lastResult == ReadIDCardDriver.ERR_NET_AUTHFAIL) || (this.lastResult > 0))
				{
					return this.lastResult;
				}
				if (this.lastResult == 0)
				{
					return this.lastResult;
				}
				// The policy is asked about the number of the next attempt; with no policy only
				// one session runs.
				if (this.retryPolicy!=null) {
					if (!(this.retryPolicy.tryAgain(attempts+1)))
					break;
				}else {

				    break;
				}
				firstAttempt = 0;
				++retryTimes;
			} while(true);

			// Reached only when the retry loop gave up. Except for one account, preferred servers
			// are then tried in order until one returns 0.
			if ((!managerInfo.accessAccount().equals("china_telecom"))&&
					managerService.getManagerInfo().host()!=null && !managerService.getManagerInfo().host().equals(""))
			{
				List preferServers=new ArrayList(managerService.getManagerInfo().preferServers());
				for (int i = 0; i < preferServers.size(); i++)
				{
					connection.setServerInfo((ReaderServerInfo)preferServers.get(i));
					this.lastResult = runSession(connection);
					if (this.lastResult == 0)
						break;
				}
			}
			return this.lastResult;
		}
		catch (InterruptedException e)
		{
			Log.e("OTGReaderDrvier", "", e);
			ReaderLog.writeLog(e.getMessage());
			// An interrupt while waiting for the manager is reported as ERR_NET_NOSERVER.
			return ReadIDCardDriver.ERR_NET_NOSERVER;
		}
		finally
		{
			connection.disconnect();
		}
	}
	/**
	 * Loads single-byte settings and then byte-array settings into PacketCodec. The arrays are the
	 * reader's device code, this device's serial and a signature input. Any exception, including a
	 * reader that is not connected, stops the remaining steps and is only printed.
	 */
	private void configureReaderKeys()
	{
		try
		{
			PacketCodec.drainByteAlt((byte)0x01);
			PacketCodec.drainByte((byte)0x01);

			PacketCodec.closeByte((byte)0x00);
			PacketCodec.skipByte((byte)0x03);

			PacketCodec.resetByte((byte)0x06);

			String  deviceSN=readDeviceCode();
			String  readerSN=DeviceUtil.getDeviceSerial(this.ctx);


			PacketCodec.drainBytes(HexUtil.fromHex(deviceSN));
			// pad to an even number of hex digits
			String readerSNHex=readerSN;
			// fromHex needs whole bytes, so "ABC" becomes "ABC0".
			if (readerSN.length() % 2 != 0)
			{
				readerSNHex = readerSN + "0";
			}
			PacketCodec.skipBytes(HexUtil.fromHex(readerSNHex));
			// The signature input is "06", then the device code, then the timestamp, decoded from
			// hex together.
			String signatureInput="06"+deviceSN+formatTimestamp();
			PacketCodec.closeBytes(HexUtil.fromHex(signatureInput));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Runs the read on a new thread and waits up to timeout ms; a timeout of 0 waits without
	 * limit. If the worker has not finished in time, ERR_SAM_ERROR is returned and the worker
	 * keeps running.
	 */
	public int readCard(long timeout) throws IOException {
			statusMessage = "";
			final Object lock = new Object();
			// An array is used so the anonymous thread can write the result.
			final int[] status = new int[]{ReadIDCardDriver.ERR_SAM_ERROR, 0};

			synchronized(lock)
			{
				netDelay = -1L;

				Thread runner = new Thread() {
					public void run()
					{
						// Only for one access account: check the license and, if it passes, send
						// the reader serial to the first server of theSetServer(). The key
						// returned goes to setKey and is null if the exchange failed.
						if (managerInfo.accessAccount()!=null&&managerInfo.accessAccount().equals("china_telecom")) {
							validLicense=checkLicense();
							if (validLicense) {
								ReaderLog.writeLog("");
								byte[]   deviceSn=fetchSerial();
								if (deviceSn != null) {
									if (deviceSn.length>0){
										ReaderServerInfo  serverInfo=(ReaderServerInfo)managerInfo.theSetServer().get(0);
										byte[] baKey =exchangeWithServer(deviceSn, serverInfo.host(),serverInfo.port());
										setKey(baKey);
									}
								}
							}else {
								ReaderLog.writeLog("");
							}
						}

						status[0] = ReaderController.this.readWithRetry();
						if (callback != null)
							callback.onNetDelayChange(netDelay);
						try
						{
							// The caller holds lock until it waits, so this notify cannot run
							// before that wait begins.
							synchronized (lock)
							{
								lock.notify();
							}
							return;
						}
						catch (Exception e) {}
					}
				};
				runner.start();
				try
				{
					lock.wait(timeout);
				}

				catch (InterruptedException e)
				{
					// An interrupt while waiting is reported as ERR_AGAIN.
					status[0] = ReadIDCardDriver.ERR_AGAIN;
					e.printStackTrace();
				}
			}

			return status[0];

	}
	/**
	 * managerService and driver must be non-null here; receivers are unregistered before the
	 * driver is released.
	 */
	public  void release(){
		managerService.unRegisterReceiver();
		driver.release();
	}
	/**
	 * Stores the caller's list itself; readWithRetry copies it on every read, so later changes
	 * take effect on the next read.
	 */
	public void setServers(List lsServerInfo)
	{
		this.lsServerInfo = lsServerInfo;
	}
	/**
	 * Passes the key to reader; baKey, which parseIdCard uses, keeps the value decoded in the
	 * constructor.
	 */
	public void setKey(byte[] baKey)
	{
		reader.setKey(baKey);
	}
	/**
	 * Sends command 0x28 and copies body bytes 0 to 9 into positions 6 to 15 of a 16-byte array,
	 * leaving six zero bytes in front. checkLicense removes a run of twelve '0' digits, the hex
	 * width of those bytes. The body must hold at least 10 bytes.
	 */
	public String readDeviceCode() throws IOException {
		checkReaderReady();
		Packet CMD = new Packet().setType((byte)0x28).setSubType((byte)0x00).setChecksum((byte) 0x28);
		Packet ret = driver.transceive(CMD);
		if (ret == null) {
			return null;
		}
		byte[] serialBytes = ret.getBody();
		byte[] baBigSn=new byte[16];
		System.arraycopy(serialBytes,0,baBigSn,6,10);
 		return HexUtil.toHexGrouped(baBigSn,0, 0, baBigSn.length);
	}
	/**
	 * Returns null when there is no reply and "" when the reply has no body; otherwise the body is
	 * decoded with the default charset.
	 */
	public String readDeviceName() throws IOException
	{
		checkReaderReady();

		Packet CMD = new Packet().setType((byte)0x26).setSubType((byte)0x00).setChecksum((byte) 0x26);
		Packet ret = driver.transceive(CMD);
		if (ret == null)
		{
			return null;
		}
		byte[] baDeviceName = ret.getBody();
		if (baDeviceName == null)
		{
			return "";
		}
		return new String(baDeviceName);
	}



	/**
	 * Returns 0 and marks the reader connected if the device opens; otherwise it returns -1 and
	 * marks the reader absent.
	 */
	public int resetState() {
		if(driver.openDevice()) {
			driver.setState(ReadIDCardDriver.STATE_READER_CONNECTED);
			return 0;
		}
		driver.setState(ReadIDCardDriver.STATE_READER_NONE);
		return -1;
	}
    /**
     * Reformats the text serial returned by command 0x28. For example, "A07E1B00FF" gives "A",
     * then 0x07E = "126", then "1", then 0xB = "11", then 0x00FF = 255 padded to "00255", for
     * "A12611100255". A body shorter than 7 characters or containing non-hex digits throws an
     * unchecked exception.
     */
    public String readFormattedSerial() throws  IOException
	{
		checkReaderReady();

		Packet CMD = new Packet().setType((byte)0x28).setSubType((byte)0x00).setChecksum((byte) 0x28);
		Packet ret = driver.transceive(CMD);
		if (ret == null) {
			return null;
		}
		String serialCodeString = new String(ret.getBody());
		StringBuffer formattedSerialBuffer = new StringBuffer("");


		formattedSerialBuffer.append(serialCodeString.charAt(0));
		formattedSerialBuffer.append(String.valueOf(Integer.parseInt(serialCodeString.substring(1, 4), 16)));


		formattedSerialBuffer.append(String.valueOf(serialCodeString.charAt(4)));
		formattedSerialBuffer.append(String.valueOf(Integer.parseInt(String.valueOf(serialCodeString.charAt(5)), 16)));


		String rightStr = String.valueOf(Integer.parseInt(serialCodeString.substring(6, serialCodeString.length()), 16));
		while (rightStr.length() < 5) {
			rightStr = "0" + rightStr;
		}
		formattedSerialBuffer.append(rightStr);



		return "" + formattedSerialBuffer.toString();
	}
	/**
	 * Returns true if the manufacturer lookup throws or the manufacturer is not the one named
	 * here. For that manufacturer, characters 1 to 3 of the decoded device code are read as a hex
	 * year: "7E1" gives 2017 and passes. A year below 2017, including 0 when parsing fails, gives
	 * false.
	 */
	public  boolean checkLicense()
	{
		String deviceManufacturer;
		try
		{
			deviceManufacturer = getDeviceManufacturer();
		}
		catch (Throwable th)
		{
			Log.e("OTGReaderDrvier", "unsupport downer than api 21");
			return true;
		}
		if ("SUNRISE".equals(deviceManufacturer))
		{
			int year=0;

			try
			{
				String devCode =readDeviceCode().replace("000000000000","");
				String isoLatin1 = new String(HexUtil.fromHex(devCode));

				year = Integer.parseInt(isoLatin1.substring(1, 4), 16);
				Log.d("OTGReaderDrvier",isoLatin1+"\n"+year);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			if (year < 2017)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Reads only the first device from the USB device map; returns "" when there is none or on any
	 * Throwable. getManufacturerName needs API 21.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public  String getDeviceManufacturer()
	{
		try
		{
			UsbManager usbManager = (UsbManager)this.ctx.getSystemService("usb");
			Iterator localIterator = usbManager.getDeviceList().values().iterator();
			if (localIterator.hasNext())
			{
				UsbDevice usbDevice = (UsbDevice)localIterator.next();
				return usbDevice.getManufacturerName();
			}
		}
		catch (Throwable localThrowable)
		{
			localThrowable.printStackTrace();
		}
		return "";
	}
	/**
	 * Sends an empty command and needs a reply of at least 8 bytes. Bytes 4 to 7 become
	 * readerSerial and the body of a type 0x0b packet with checksum 0, which is returned
	 * serialized; shorter replies give null.
	 */
	public  byte[] fetchSerial()
	{
		byte[] responseSerial = driver.send_cmd_to_reader(new byte[] {});

		if ((responseSerial != null) && (responseSerial.length >= 8))
		{
			byte[] serialBytes = new byte[4];
			System.arraycopy(responseSerial, 4, serialBytes, 0, serialBytes.length);
			readerSerial = new String(serialBytes);
			Log.d("OTGReaderDrvier", readerSerial);

			return new Packet().setType((byte)0x0b).setBody(serialBytes).setChecksum((byte)0x00).toBytes();
		}
		return null;
	}
	/**
	 * Starts every key with an empty value. Each reply skips its first 4 bytes and fills at most a
	 * fixed-size table, so short replies leave zero bytes that become NUL characters. An exception
	 * keeps the defaults that were not yet replaced.
	 */
	public  Map readDeviceInfo()
	{
		Map deviceInfo = new HashMap();
		deviceInfo.put("", "");
		deviceInfo.put("factoryName", "");
		deviceInfo.put("type", "");
		deviceInfo.put("", "");
		deviceInfo.put("creatTime", "");
		try
		{
			byte[] bTableFactoryName = new byte[4];

			byte[] bFactoryName = driver.send_cmd_to_reader(HexUtil.fromHex(_cmds[0]));
			if ((bFactoryName != null) && (bFactoryName.length > 4)) {
				System.arraycopy(bFactoryName, 4, bTableFactoryName, 0, Math.min(bTableFactoryName.length, bFactoryName.length - 4));
			}
			byte[] bTableProductNum = new byte[7];

			byte[] bProductNum = driver.send_cmd_to_reader(HexUtil.fromHex(_cmds[1]));
			if ((bProductNum != null) && (bProductNum.length > 4)) {
				System.arraycopy(bProductNum, 4, bTableProductNum, 0, Math.min(bTableProductNum.length, bProductNum.length - 4));
			}
			byte[] bTypeNum = new byte[6];

			byte[] bType = driver.send_cmd_to_reader(HexUtil.fromHex(_cmds[2]));
			if ((bType != null) && (bType.length > 4)) {
				System.arraycopy(bType, 4, bTypeNum, 0, Math.min(bTypeNum.length, bType.length - 4));
			}
			byte[] bTableDeviceSN = new byte[24];

			byte[] bDeviceSN = driver.send_cmd_to_reader(HexUtil.fromHex(_cmds[3]));
			if ((bDeviceSN != null) && (bDeviceSN.length > 4)) {
				System.arraycopy(bDeviceSN, 4, bTableDeviceSN, 0, Math.min(bTableDeviceSN.length, bDeviceSN.length - 4));
			}
			byte[] bTableCreatTime = new byte[8];

			byte[] bCreatTime = driver.send_cmd_to_reader(HexUtil.fromHex(_cmds[4]));
			if ((bCreatTime != null) && (bCreatTime.length > 4)) {
				System.arraycopy(bCreatTime, 4, bTableCreatTime, 0, Math.min(bTableCreatTime.length, bCreatTime.length - 4));
			}
			deviceInfo.put("", new String(bTableDeviceSN));
			deviceInfo.put("factoryName", new String(bTableFactoryName));
			deviceInfo.put("type", new String(bTypeNum));
			deviceInfo.put("", new String(bTableProductNum));
			deviceInfo.put("creatTime", new String(bTableCreatTime));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return deviceInfo;
	}

}
