/*
 * Drives an identity-card read through a CardReader and a list of parsing servers, and also sends
 * single command packets to the reader. readId runs driverReaderId on a new thread and waits up to
 * a timeout. driverReaderId tags the read with a fresh random id, checks that the reader is
 * connected, then tries servers in turn, running doReadId for each attempt. doReadId starts a
 * ReaderTransThread and blocks on readLock until the attempt ends. idReturned decrypts a response
 * packet and decodes it, as JSON or as a fixed binary layout, into an IdentityCardZ for the
 * callback. The power, APDU, version and serial-number methods each call checkReader and then send
 * one typed packet.
 */
package com.renletro.reader;

import android.util.Log;

import com.renletro.codec.PacketCodec;
import com.renletro.text.BytesToString;
import com.renletro.crypto.CryptoHelper;
import com.renletro.tools.HexUtil;
import com.renletro.tools.IdCardParser;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.protocol.Packet;
import com.renletro.util.HexConverter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 读二代证模块的驱动类
 * 
 */
public class ReadIDCardDriver {
	
    /**
     * 转为外设的固定UUID号
     */
    static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * 驱动版本号
	 */
	public final static int DRIVER_VERSION = 1;
	
	/**
	 * Message type codes; they share values with the state and channel codes below, so a receiver
	 * must know which set a number belongs to.
	 */
	public final static int MESSAGE_STATE_CHANGE = 1;
	public final static int MESSAGE_READ_ID = 2;
	public final static int MESSAGE_STATE_NETWORK = 3;
	public final static int MESSAGE_READ_IMAGE = 4;
	public final static int MESSAGE_READER_STATE=5;
	public final static int MESSAGE_READ_INFO = 6;

	public final static int READER_CHANNEL_ID = 1;
	public final static int READER_CHANNEL_CARD = 2;
	public final static int READER_CHANNEL_UNKNOWN = 3;
	
	public int reader_channel = READER_CHANNEL_UNKNOWN;
	
	/**
	 * Reset to an empty string at the start of every readId call.
	 */
	public String dianxinData = "";

	/**
	 * Reader connection states; checkReader accepts only STATE_READER_CONNECTED and rejects every
	 * other value.
	 */
	public final static int STATE_READER_NONE = 0;
	
    public final static int STATE_READER_START = 1;
    
    public final static int STATE_READER_CONNECTING = 2;
    

	/**
	 * 连接外设成功
	 */
	public final static int STATE_READER_CONNECTED = 3;
	
	
	/**
	 * Reported together with STATE_READER_NONE by init when a listener is present.
	 */
	public final static int STATE_NET_NONE = 4;
	
	/**
	 * 联网
	 */
	public final static int STATE_NET_CONNECTING = 5;
	/**
	 * 联网成功
	 */
	public final static int STATE_NET_CONNECTED = 6;
	
	/**
	 * 外设读取中
	 */
	public final static int STATE_READER_TRANSFORMING = 7;

	/**
     * 网络读取中
     */
    public final static int STATE_NET_TRANSFORMING = 8;

    /**
     * openId直接返回
     */
    public final static int STATE_OPEN_ID = 10;
    /**
     * openId从sam返回
     */
    public final static int STATE_OPEN_ID_SAM = 11;
    /**
     * AUTH直接返回
     */
    public final static int STATE_AUTH_ID = 12;
    /**
     * AUTH从sam返回
     */
    public final static int STATE_AUTH_ID_SAM = 13;
    /**
     * readInfo直接返回
     */
    public final static int STATE_READ_INFO = 14;
    /**
     * readInfo从sam返回
     */
    public final static int STATE_READ_INFO_SAM = 15;
    /**
     * readInfo成功 从sam返回
     */
    public final static int STATE_READ_INFO_SUCCESS = 16;
	/**
	 * 读取二代证完毕
	 */
	public final static int STATE_READ_ID = 4;
	
	/** 
	 * 错误状态
	 */
	/**
	 * 无法获取或使用蓝牙,需要先开启蓝牙
	 */
	public final static int ERR_NO_READER = -1;
	/**
	 * 蓝牙正在使用
	 */
	public final static int ERR_READER_BUSY = -2;

	/**
	 * Every ERR_ code is negative, so it cannot be mistaken for the 0 result that driverReaderId
	 * returns at once.
	 */
	public final static int ERR_NET_ERROR = -3;
	/**
	 * 无卡
	 */
	public final static int ERR_NO_ID = -4;
	/**
	 * SAM卡错误
	 */
	public final static int ERR_SAM_ERROR = -5;
	/**
	 * 阅读器错误
	 */
	public final static int ERR_READER_ERROR = -6;

	/**
	 * 操作中断
	 */
	public final static int ERR_AGAIN = -7;
	/**
	 * 电子设备错误
	 */
	public final static int ERR_READER_OPENID = -8;
	/**
     * 连接网络失败
     */
    public final static int ERR_NET_CONNECT = -9;
    /**
     * 没有可用的服务或所有服务均无法连接
     */
    public final static int ERR_NET_NOSERVER = -10;
    /**
     * 没有权限
     */
    public final static int ERR_NET_AUTHFAIL = -11;
    /**
     * 阅读器SN号存在,但无法验证
     */
    public final static int ERR_READER_INVALIDSN = -12;

	/**
	 * Set by the constructor; every reader command calls checkReader before using it.
	 */
	private CardReader reader = null;
	
	/**
	 * 设备操作结果回调
	 */
	private ReaderCallback callback;
	
	/**
	 * Attached to the reader in the constructor and again on each openReader, and passed to every
	 * ServerConnection that driverReaderId creates.
	 */
	ReaderStateListener stateListener;

    /**
     * Consulted after each failed attempt in driverReaderId; when it is null, the server loop
     * stops after the first retryable failure.
     */
    private RetryPolicy retryPolicy;
			
    /**
     * Set by init from the shared manager; driverReaderId waits on sessionLock while it is null.
     */
    ReaderManagerService managerService;
    ManagerInfo managerInfo;
    
	/**
	 * init runs first so the manager service holds managerInfo before any read. keyBytes is parsed
	 * from the manager's hex key and later used by idReturned to decrypt response bodies.
	 */
	public ReadIDCardDriver(ReaderCallback caller, ReaderStateListener stateListener,
			RetryPolicy rp, ManagerInfo mgrInfo, CardReader reader) {
				
		callback = caller;
		this.stateListener = stateListener;
		this.retryPolicy = rp;
		
		this.managerInfo = mgrInfo;
		init();
		this.keyBytes = HexUtil.fromHex(mgrInfo.key());
		this.reader= reader;
		this.reader.setStateAdapter(this.stateListener);
	}
	
	/**
	 * Precondition for all reader commands. It logs the actual state, or a null reader, before
	 * throwing, and driverReaderId turns that throw into ERR_NO_READER.
	 */
	private void checkReader() throws IOException {
		if (reader==null || reader.state()!=STATE_READER_CONNECTED) {
			if (reader!=null) {
				ReaderLog.writeLog("reader state: " + reader.state());
			} else {
				ReaderLog.writeLog("reader null");
			}
			throw new IOException("阅读器未连接，请先连接阅读器再执行cardPowerOn");
		}
	}
	
	/**
	 * 关闭读卡器数据端口
	 */
	public void closeReader() {
		if (reader!=null) {
			reader.close();
		}
		
		// Set even when there is no reader; readId clears it again at the start of the next read.
		cancelled = true;
	}
	
	/**
	 * 打开读卡器数据端口
	 */
	public int openReader() {
		// Returns ERR_READER_BUSY when the driver holds no reader. closeId and close each sit in
		// their own try, so a failure in one does not skip the other before the listener is
		// reattached and the port is reopened.
		if (null == reader) {
			return ERR_READER_BUSY;
		}
		try {
		    reader.closeId();
		} catch (Exception e) {
		    e.printStackTrace();
		}
		try {
		    reader.close();
		} catch (Exception e) {
		    e.printStackTrace();
		}
		
		reader.setStateAdapter(this.stateListener);
		
		return reader.open();
	}
	
	/**
	 * 试图连接名称为name的读卡器
	 * @param name
	 */
	public int openReader(String name) {
		// Unlike the no-argument form, this variant does not close the ID module before reopening
		// by name.
		if (null == reader) {
			return ERR_READER_BUSY;
		}
		try {
		    reader.close();
		} catch (Exception e) {
		    e.printStackTrace();
		}
		
		reader.setStateAdapter(this.stateListener);
		
		return reader.open(name);
	}
	
	
	/**
	 * Package-visible flag set by closeReader and cleared by readId.
	 */
	boolean cancelled;
	
	/**
	 * Returns 0 or a positive code as soon as an attempt yields one, or returns the last attempt's
	 * code once servers and retries run out. The network part always ends by disconnecting the
	 * single shared ServerConnection.
	 */
	private int driverReaderId() {
	    // A new random id is stored on managerInfo as the sign random for this read and written to
	    // the log as the serial number.
	    GuidUtils.getInstance().newRandom();
	    String signRandom = GuidUtils.getInstance().getCurrentId();
        //-- 生成签名码的随机数, guid
	    ReaderLog.writeLog("正在读取,流水号:" + signRandom);
	    this.managerInfo.setSignRandom(signRandom);

	    
	    try {
            checkReader();
            // Only one account value needs readIDPrepare. Any IOException from checkReader here
            // ends the read with ERR_NO_READER before any server is contacted.
            if (this.managerInfo.accessAccount().equals("unicom_china")) {
                this.readIDPrepare();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("BTReaderDriver","",e);
            ReaderLog.writeLog(e.getMessage());
            return ERR_NO_READER;
        }
        
        
	    ServerConnection serverConnection = new ServerConnection(stateListener);
	    
		try {
		    // Waits on sessionLock with no timeout. If it wakes and managerService is still null,
		    // it returns ERR_NET_NOSERVER rather than waiting again.
		    while (managerService == null) {
			    synchronized (sessionLock) {
			        if (managerService == null) {
			            sessionLock.wait();
			        }
			    }
			    if (managerService == null) {
			        return ERR_NET_NOSERVER;
			    }
            }
			List<ReaderServerInfo> servers = null;
			if (managerService != null) {
                // The list is copied, so setManagerInfo changes made during this read do not alter
                // the iteration.
                servers = new ArrayList<ReaderServerInfo>(managerService.servers());
			} else {
			    return ERR_NET_NOSERVER;
			}
            int last;
            int num = 0;

            if (managerService.getManagerInfo().host() != null
                    && !managerService.getManagerInfo().host().equals("")) {
                if (null == servers) {
                    return ERR_NET_NOSERVER;
                }
            }
            // An empty server list ends the read with ERR_NET_NOSERVER.
            if (servers.size() == 0) {
                return ERR_NET_NOSERVER;
            }

            last = managerService.getServerIndex();
            // The first attempt uses the server at the manager's saved index 'last'; each switch
            // moves to the next one. lastIndex is the slot just before 'last', so a full turn stops
            // there. Example: 3 servers, last = 2, so lastIndex = 1 and the order is 2, 0, 1, then
            // stop.
            int lastIndex = last > 0 ? last - 1 : servers.size() - 1;
            // Each server gets failLimit consecutive attempts. errTime is 1 after the first
            // attempt and 2 after the second, so the third attempt moves to the next server.
            int failLimit = 2;
            int readResult = -1;
            int errTime = 0;
            do {
				// Only the very first attempt binds the starting server; later attempts keep the
				// current server until errTime reaches failLimit.
				if (num == 0) {
					serverConnection.setServerInfo(servers.get(last));
				} else if (errTime >= failLimit) {
					if (last == lastIndex) {
						break;
					}
					int nextIndex = last + 1;
					last = nextIndex >= servers.size() ? 0 : nextIndex;
					ReaderLog.writeLog("服务器 ["
							+ serverConnection.getServerInfo()
							+ "] 已经连续 "+failLimit+" 次失败，切换到下一个服务器");
					Log.d("BTReaderDriver", "服务器 ["
							+ serverConnection.getServerInfo()
							+ "] 已经连续 "+failLimit+" 次失败，切换到下一个服务器");
					serverConnection
							.setServerInfo(servers.get(last % servers.size()));
					errTime = 0;
				}
				
				try {
					// Short pause before each attempt; an interrupt here is ignored and the
					// attempt still runs.
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
                ReaderLog.writeLog("使用服务器 ["+serverConnection.getServerInfo()+"]进行解析");
                ReaderLog.writeLog("正在读取:"+(num+1)+"次");
				readResult = doReadId(serverConnection);
				num++;
				errTime++;
				// These codes, and every result of 0 or above, are final and are never retried;
				// only the other negative codes lead to another attempt.
				if (readResult == ERR_READER_OPENID || readResult == ERR_NET_NOSERVER 
						|| readResult == ERR_NET_AUTHFAIL || readResult > 0) {
					return readResult;
				}
				if (readResult == 0) {
					return readResult;
				}
				// num has already counted this attempt, so num + 1 is the number of the next one.
				// For example, after the first attempt the policy is asked about attempt 2.
				if (null == retryPolicy || !retryPolicy.tryAgain(num + 1)) {
					break;
				}

			} while (true);
			// Fallback pass over the manager's preferred servers, skipped for one account value or
			// when no host is set. It stops at the first 0; otherwise the last preferred result is
			// returned, or the main loop's result if the list is empty.
			if (!managerInfo.accessAccount().equals("china_telecom") && 
			        managerService.getManagerInfo().host() != null && !managerService.getManagerInfo().host().equals("")) {
				List<ReaderServerInfo> preferServers = new ArrayList<ReaderServerInfo>(managerService.getManagerInfo().preferServers());
				for (int i = 0; i < preferServers.size(); i++) {
				    serverConnection.setServerInfo(preferServers.get(i));
                    readResult = doReadId(serverConnection);
                    if (readResult == 0) {
                        break;
                    }
                }
			}
			return readResult;
		} catch (InterruptedException e) {
			e.printStackTrace();
            Log.e("BTReaderDriver","",e);
            ReaderLog.writeLog(e.getMessage());
		} finally {
		    serverConnection.disconnect();
		}
		return ERR_SAM_ERROR;
	}
	
	
	/**
	 * Each call starts a new worker thread. After the finally block it copies the worker's delay
	 * into netDelay and returns the worker's result code.
	 */
	private int doReadId(ServerConnection sc) {
		if (null == reader) {
			return ERR_NO_READER;
		}

		// 启动读二代证进程
		ReaderTransThread trans = new ReaderTransThread(this, reader, sc);
		try {
			// Blocks until readLock is notified, with no timeout. The worker starts with readLock
			// held, so its notify cannot come before wait(). The finally block interrupts the
			// worker and closes the ID module after every attempt, whatever the outcome.
			synchronized (readLock) {
				trans.start();
				readLock.wait();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
		    trans.interrupt();
		    reader.closeId();
		}
		
		netDelay = trans.getDelay();
		return trans.getResultCode();
	}
	
	/**
	 * Monitor that doReadId holds while starting the worker and waits on until the attempt ends.
	 */
	Object readLock = new Object();
	
	private Object sessionLock = new Object();
	
	/**
	 * readId sets it to -1 before a read; each attempt overwrites it, and the last value is passed
	 * to onNetDelayChange.
	 */
	private long netDelay = 0;
	
	/**
	 * Sixteen digits of local time, used as hex digits in the signature input built by
	 * readIDPrepare.
	 */
	public static String getTime()
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssMM", Locale.getDefault());
        return format.format(new Date());
    }
	private String serialHex = "";
    /**
     * Loads fixed codec bytes, then the reader serial number, serialHex and a signature input of
     * "06", the serial hex and the time. Every Throwable is caught and printed, so a failure here
     * never stops the read.
     */
    private void readIDPrepare()
    {
        try
        {
            PacketCodec.drainByteAlt((byte)1);
            PacketCodec.drainByte((byte)1);
            PacketCodec.closeByte((byte)0);
            PacketCodec.skipByte((byte)1);
            PacketCodec.resetByte((byte)6);
            String snHex = readSN();
            byte snBytes[] = HexUtil.fromHex(snHex);
            PacketCodec.drainBytes(snBytes);
            String appendSerial = serialHex;
            // Hex needs whole bytes, so an odd length gets a trailing zero; for example "ABC"
            // becomes "ABC0", two bytes.
            if(appendSerial.length() % 2 != 0)
                appendSerial += "0";
            byte serialBytes[] = HexUtil.fromHex(appendSerial);
            PacketCodec.skipBytes(serialBytes);
            String stringTime = getTime();
            String signatureInput = "06" + snHex + stringTime;
            byte signatureBytes[] = HexUtil.fromHex(signatureInput);
            PacketCodec.closeBytes(signatureBytes);
        }
        catch(Throwable e)
        {
            e.printStackTrace();
        }
    }

	/**
	 * 二代证返回
	 * @param packet 原始数据
	 */
	final void idReturned(Packet packet) {
		// 解密
		byte[] data = null;
		// Bodies of type CMD_RF_ID_RESPONSE_YD are always decrypted. Other types are decrypted
		// only when authorisation is on and a key is set; otherwise the raw body is used.
		if (packet.getType() == CMD_RF_ID_RESPONSE_YD) {
		    data = new CryptoHelper().decrypt(packet.getBody(), keyBytes);
		} else {
		    if (managerInfo.authorise() && managerInfo.key() != null && !managerInfo.key().equals("")) {
	            data = new CryptoHelper().decrypt(packet.getBody(), keyBytes);
		    } else {
		        data = packet.getBody();
		    }
		}
		
		IdentityCardZ idCard = new IdentityCardZ();	
		// With no key, nothing is decoded; the raw body is stored in the NotDecode fields and
		// passed only to idInfo.
		if (null != managerInfo.key() && !managerInfo.key().equals("")) {
		    if (managerInfo.accessAccount().equals("china_mobile")) {
		        // At least 259 bytes are needed so that bytes 3 to 258 can be copied as the
		        // 256-byte text block. Shorter data is logged and dropped with no callback.
		        if (data == null || data.length < 3 + 256) {
		            ReaderLog.writeLog("idDataLen:" + (data == null ? 0 : data.length));
		            return;
		        }
		        byte[] idBytes = new byte[256];
	            System.arraycopy(data, 3, idBytes, 0, 256);
	            try {
	                // The whole decrypted buffer is read as UTF-8 JSON. A JSONException is printed
	                // and leaves the remaining fields unset.
	                String jsonString = new String(data,"UTF-8");
	                try {
	                    JSONObject jsonObject = new JSONObject(jsonString);
	                    idCard.originalString = BytesToString.convert(data);
	                    idCard.originalBytes = idBytes;
	                    idCard.name = jsonObject.getString("name");
	                    idCard.address = jsonObject.getString("address");
	                    idCard.authority = jsonObject.getString("authority");
	                    idCard.birth = jsonObject.getString("birth");
	                    idCard.birthPrim = idCard.formatBirth(jsonObject.getString("birth"));
	                    idCard.cardNo = jsonObject.getString("cardNo");
	                    idCard.ethnicity = jsonObject.getString("ethnicity");
	                    idCard.period = jsonObject.getString("period");
	                    String periodArray[];
	                    // Expects "start-end"; for example "20200101-20300101" gives start
	                    // 20200101 and end 20300101.
	                    periodArray = idCard.period.split("-");
	                    idCard.periodStart = periodArray[0];
	                    idCard.periodEnd = periodArray[1];
	                    idCard.periodPrim = idCard.formatPeriod(idCard.periodStart, idCard.periodEnd);
	                    idCard.sex = jsonObject.getString("sex");
                        // The raw period and birth are replaced by their formatted forms.
                        idCard.period = idCard.periodPrim;
                        idCard.birth = idCard.birthPrim;
	                    // Only "1" maps to male; any other value maps to female.
	                    if(idCard.sex.equals("1")){
	                        idCard.sex = "男";
	                    }else{
	                        idCard.sex = "女";
	                    }
	                    
	                    String imgBase = jsonObject.getString("picture");
	                    idCard.avatar = android.util.Base64.decode(imgBase,android.util.Base64.DEFAULT);
	                    idCard.dn = jsonObject.getString("dn");
	                    idCard.UUID = jsonObject.getString("UUID");
	                    idCard.nfcSignature = jsonObject.getString("nfcSignature");
	                    idCard.timeTag = jsonObject.getString("timeTag");
	                } catch (JSONException e) {
	                    e.printStackTrace();
	                }
	            } catch (UnsupportedEncodingException e) {
	                e.printStackTrace();
	            }
		    } else {
		        // Binary layout: bytes 3 to 258 hold the text block, bytes 260 and 261 hold the
		        // image length, and the image starts at byte 262. Data shorter than 262 bytes is
		        // logged and dropped.
		        if (data == null || data.length < 262) {
		            ReaderLog.writeLog("idDataLen:" + (data == null ? 0 : data.length));
		            return;
		        }
		        byte[] inbuf = new byte[256];
	            System.arraycopy(data, 3, inbuf, 0, 256);
	            
	            Map<String, String> stringMap = IdCardParser.parseIdCard(inbuf, null);
	            idCard.originalString = BytesToString.convert(data);
	            idCard.originalBytes = inbuf;
	            idCard.name = stringMap.get("ID_NAME");
	            idCard.address = stringMap.get("ID_ADDRESS");
	            idCard.authority = stringMap.get("ID_ASSIGN_ORG");
	            idCard.birth = stringMap.get("ID_BIRTHDAY");
	            // 解析birth 生日
	            idCard.birthPrim = idCard.formatBirth(stringMap.get("ID_BIRTHDAY"));
	            idCard.cardNo = stringMap.get("ID_NUMBER");
	            idCard.ethnicity = stringMap.get("ID_NATION_NAME");
	            
	            idCard.period = stringMap.get("ID_VALID_FROM") + "-" + stringMap.get("ID_VALID_TO");
	            ReaderLog.writeLog(idCard.period);
	            // 解析period 有效期
	            idCard.periodPrim = idCard.formatPeriod(stringMap.get("ID_VALID_FROM"), stringMap.get("ID_VALID_TO"));
	            idCard.sex = stringMap.get("ID_GENDER_NAME");
	            idCard.periodStart = stringMap.get("ID_VALID_FROM");
	            idCard.periodEnd = stringMap.get("ID_VALID_TO");
	            
	            // Little-endian length: byte 260 of 0x00 and byte 261 of 0x04 give 0 + (4 << 8) =
	            // 1024.
	            int imageLength = ((data[260] & 0xff) + ((data[261] & 0xff) << 8));
	            TraceLog.log("BTReaderDriver", "len: " + imageLength);
	            // An image length larger than the bytes that remain drops the whole result without
	            // any callback.
	            if (imageLength > data.length - 262) {
	                ReaderLog.writeLog("idDataLen:" + data.length);
	                return;
	            }
	            byte[] imageBytes = new byte[imageLength];
	            System.arraycopy(data, 262, imageBytes, 0, imageBytes.length);
	            idCard.avatar = imageBytes;
	            // dn is read only when 3 + 16 bytes follow the image. With a 1024-byte image it is
	            // taken from offset 1289 and needs a length of at least 1305.
	            if (data.length >= 262 + imageLength + 3 + 16) {
	                byte[] dn = new byte[16];
	                System.arraycopy(data, 262 + imageLength+3, dn, 0, dn.length);
	                String s = HexConverter.toHex(dn, 0, 0, 16);
	                idCard.dn = s;
	                System.out.println(s);
	            }
		    }
		    
		    // Callbacks run in this order: the text bytes, then the image, then the complete card.
		    if (callback != null) {
				callback.idInfoText(idCard.originalBytes);
				callback.idImage(idCard.avatar);
				ReaderLog.writeLog("idImageLen:" + idCard.avatar.length);
				callback.idInfo(idCard);
			}
		} else {
		    // Decoded with the platform default charset.
		    idCard.originalStringNotDecode = new String(packet.getBody());
		    idCard.originalBytesNotDecode = packet.getBody();
		    if (callback != null) {
                callback.idInfo(idCard);
            }
		}
		
	}

	/**
	 * Registers managerInfo with the shared manager and keeps the service it returns.
	 */
	private void init() {
		managerService = ReaderManagerService
				.getManager().setManagerInfo(managerInfo);

		if (stateListener != null) {
			stateListener.stateChanged(STATE_READER_NONE);
			stateListener.stateChanged(STATE_NET_NONE);
		}
	}
	
	/**
	 * Result: result[0] defaults to ERR_SAM_ERROR and becomes driverReaderId's code. A timeout of
	 * 0 makes wait block until notified. When the wait ends by timeout, whatever result[0] holds
	 * then is returned and the worker keeps running. The busy flag stays set for the whole call.
	 */
	public int readId(long timeout) throws IOException {
		dianxinData = "";
	    cancelled = false;
	    ReaderManagerService.getManager().setIsBusy(true);
		// 启动工作线程
		final Object lock = new Object();
		final int []result = new int[2];
		result[0] = ERR_SAM_ERROR;
		result[1] = 0;
		synchronized (lock) {
		    netDelay = -1;
            // The thread starts while lock is held, and notifying needs lock, so its notify cannot
            // come before wait begins.
            Thread t = new Thread() {
    			@Override
    			public void run() {
    				try {
    		            result[0] = driverReaderId();
    		            callback.onNetDelayChange(netDelay);
    		        }catch (Exception e){
    		            e.printStackTrace();
    		        }
    		        // Kept in its own try so the waiting caller is still woken when driverReaderId
    		        // or the delay callback throws.
    		        try {
    		            synchronized (lock) {
    		                lock.notify();
                        }
    		        }catch (Exception e){
    		            e.printStackTrace();
    		        }
    			}
    		};
    		t.start();
    		try {
                lock.wait(timeout);
            } catch (InterruptedException e) {
                // An interrupt of the caller returns ERR_AGAIN instead of the worker's code.
                result[0] = ERR_AGAIN;
                e.printStackTrace();
            }
		}



		
		ReaderManagerService.getManager().setIsBusy(false);
		return result[0];
	}
	
	public byte[] transmitCard(byte[] baApdu) throws IOException {
		checkReader();
		
		// The APDU is wrapped in a type 0x12 packet. Only a response with subType 0 counts as
		// success; a null response also ends in IOException.
		Packet rsp = reader.transmitAPDU(new Packet().setType((byte)0x12).setSubType((byte)0).setBody(baApdu));
		
		if (rsp!=null && rsp.getSubType()==0) {
			return rsp.getBody();
		}
		throw new IOException("TransmitCard失败");
	}
	
	public String readHardwareVersion() throws IOException {
		checkReader();
		
		Packet rsp = reader.transCmd(new Packet().setType((byte)0x26).setSubType((byte)0).setChecksum((byte)0x26));
		
		// A null response gives null, and a response with no body gives an empty string.
		return rsp==null ? null : (rsp.getBody()==null ? "" : new String (rsp.getBody()));
	}
	
	/**
	 * Uses the same 0x28 command as readSN and rewrites the body text: some hex fields become
	 * decimal and the tail is padded to five digits. For example "X00AY1000A" gives
	 * "SRX10Y100010". Any parse failure, such as a short body, returns "".
	 */
	public String getReaderName() throws IOException {
		checkReader();
		
		Packet rsp = reader.transCmd(new Packet().setType((byte)0x28).setSubType((byte)0).setChecksum((byte)0x28));
		
		if (rsp == null) {
			return null;
		} else {
			String deviceSN = new String(rsp.getBody());
			StringBuffer strDeviceSN = new StringBuffer("");
			try {
				strDeviceSN.append(deviceSN.charAt(0));
				strDeviceSN.append(String.valueOf(Integer.parseInt(deviceSN.substring(1, 4), 16)));
				strDeviceSN.append(String.valueOf(deviceSN.charAt(4)));
				strDeviceSN.append(String.valueOf(Integer.parseInt(String.valueOf(deviceSN.charAt(5)), 16)));
				String rightStr = String.valueOf(Integer.parseInt(deviceSN.substring(6, deviceSN.length()), 16));
				while (rightStr.length() < 5) {
				    rightStr = "0" + rightStr;
                }
				strDeviceSN.append(rightStr);
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
			return "SR" + strDeviceSN.toString();
		}
	}
	
	/**
	 * The first 10 body bytes go to offsets 6 to 15 of a 16-byte array, so the hex always starts
	 * with six zero bytes.
	 */
	public String readSN() throws IOException {
		checkReader();
		
		Packet rsp = reader.transCmd(new Packet().setType((byte)0x28).setSubType((byte)0).setChecksum((byte)0x28));
		
		if (rsp == null) {
			return null;
		} else {
			byte[] body = rsp.getBody();
			if (body == null || body.length < 10) {
				throw new IOException("readSN失败");
			}
			byte[] paddedSn = new byte[16];
			System.arraycopy(body, 0, paddedSn, 6, 10);
			return HexUtil.toHexGrouped(paddedSn, 0, 0, 16);
		}
	}

	/**
	 * Skips spaces and turns each pair of hex characters into one byte. A single character left at
	 * the very end is parsed alone, so "0A 1" gives 0x0A and 0x01.
	 */
	private static byte[] convertKey(String s){
		char c[] = s.toCharArray();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		String temp = "";
		int i=0;
		for(;i<c.length;i++){
			if(c[i] == ' ')
				continue;
			temp += c[i];
			if(temp.length() == 2||i == c.length - 1){
				bos.write(Integer.parseInt(temp, 16));
				temp = "";
			}
		}
		return bos.toByteArray();
	}
	
	/**
	 * 由 key 字符串转换得到的 byte[]
	 */
	private byte[] keyBytes;
	
	/**
	 * Replaces the server list on the manager service; the next driverReaderId call copies the new
	 * list.
	 */
	public void setManagerInfo(List<ReaderServerInfo> servers) {
		managerService.setServers(servers);
	}
	
	public void cardPowerOff() throws IOException{
		checkReader();
        // The response packet is not checked; only a disconnected reader raises an exception.
        reader.transCmd(new Packet().setType(
        		(byte)0x13).setSubType(
        		(byte)0).setChecksum(
        		(byte)0x13));
	}
	
	public byte[] cardPowerOn() throws IOException {
		checkReader();
		
		Packet rsp = reader.cardPowerOn();
		
		// As with transmitCard, subType 0 is success; anything else, including a null response,
		// throws.
		if (rsp!=null && rsp.getSubType()==0) {
			return rsp.getBody();
		}
		throw new IOException("SIM卡上电失败");
	}
	
	/**
	 * Packet type bytes for the ID module commands.
	 */
	public static final byte CMD_RF_READ_6031 = (byte)0xa7; // 发送CMD_RF_READ_6031命令

    public static final byte CMD_RF_READ_6011 = (byte)0xa1; // 发送CMD_RF_READ_6011命令

    public static final byte CMD_RF_READ_6012 = (byte)0xa2; // 发送CMD_RF_READ_6012命令

    public static final byte CMD_RF_READ_6013 = (byte)0xa3; // 发送CMD_RF_READ_6013命令

    public static final byte CMD_RF_INT_AUTH = (byte)0xa4; // 发送CMD_RF_INT_AUTH命令

    public static final byte CMD_RF_EXT_AUTH = (byte)0xa5; // 发送CMD_RF_EXT_AUTH命令

    public static final byte CMD_RF_RANDOM = (byte)0xa6; // 发送CMD_RF_RANDOM命令

    public static final byte CMD_RF_READ_6002 = (byte)0xa0; // 发送CMD_RF_READ_6002命令

    public static final byte CMD_RF_RESET_ID = (byte)0x92; // 发送重置命令
    
    public static final byte CMD_RF_OPEN_ID = (byte)0x90; // 发送打开二代证模块命令

    /**
     * As a byte, -1 has the bit pattern 0xFF.
     */
    public static final byte CMD_READ_END = -1;

    public static final byte CMD_RF_CLOSE_ID = (byte)0x91;

    public static final byte CMD_RF_ID_RESPONSE = (byte)0xf2;
    
    public static final byte CMD_RF_ID_RESPONSE_DX = (byte)0xf3;
    
    /**
     * The only response type that idReturned decrypts unconditionally.
     */
    public static final byte CMD_RF_ID_RESPONSE_YD = (byte)0xf4;
    
    // 打包 tag
    public static final byte CMD_RF_ID_NAME = (byte)0xf0;
    
    // 打包 image
    public static final byte CMD_RF_ID_IMAGE = (byte)0xf1;
    
    public static final byte CRC_RF_ANDROID = (byte)16;
    
}
