/*
 * Runs a card-read session against a cloud authentication service. CloudReadCert stores the auth
 * parameters, packs the reader's device properties into JSON and asks the reader API to
 * authenticate, then blocks until a result arrives or Constant.TIME_OUT passes. The auth callback
 * keeps the token, optional redis IP and server list, then posts a handler message that starts the
 * OTG, NFC or Bluetooth read for reader type 1, 2 or 3. Reads run on a thread pool and report
 * through readCardListener, which stores the map and raises the flag the waiting call polls.
 */
package com.vallalor.idcertification;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.vallalor.idcertification.constant.Constant;
import com.vallalor.idcertification.custom.CustomInterface;
import com.vallalor.idcertification.custom.SunriseApi;
import com.vallalor.idcertification.entity.AuthInfo;
import com.vallalor.idcertification.entity.ReaderProperty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudReaderClient {
	
	private String TAG = "CloudReaderClient";
	private Context mContext;
	private Map<String, Object> mResultMap = new HashMap<String, Object>();
	/**
	 * Volatile because it is set on pool threads and polled by the thread blocked in
	 * CloudReadCert.
	 */
	private volatile boolean bGotResult = false;
	private ProgressDialog progressDialog;
	private static CloudReaderClient cloudReaderClient;
	private NfcAdapter nfcAdapter;
	private CustomInterface mClient;
	private ExecutorService pool = Executors.newCachedThreadPool();
	// 定义要返回的方法
	private static OnReadCardListener readCardListener;
	private Tag mTag;
	private int mReaderType;
	private int mConnectWay;
	private String mErrorMsg;
	private String redisIp=null;
	private String busiSerial=null;
	/**
	 * Stage reached in the current session: 1 while reading device info, 2 after auth is
	 * requested, 3 once a read starts; it is copied into the timeout result.
	 */
	private int mStep=0;
	
	/**
	 * Handler message codes that start a read on the matching transport once auth succeeds.
	 */
	private final int BT_TAC = 222;
	private final int OTG_TAC = 111;
	private final int NFC_TAC = 333;
	/**
	 * Handler message codes that only retitle and show the progress dialog.
	 */
	private final int DIALOG_CONN = 1;
	private final int DIALOG_READ = 2;
	private final int DIALOG_CHECK = 3;
	private final int DIALOG_CERT = 4;
	private final int DIALOG_READ_DEVICEINFO = 5;
	
	private AuthInfo mAuthInfo = new AuthInfo();
	private String mToken;
	private List<String> mServerList;
	/**
	 * Created without an explicit Looper, so messages are handled on the looper of the thread that
	 * constructed this client.
	 */
	private Handler mHandler =new Handler(){
	      @Override
	      public void handleMessage(Message msg) {
	    	  switch(msg.what){
	    	  	case OTG_TAC:
	    	  		otgReadCard();
	    	  		break;
	    	  	case BT_TAC:
	    	  		btReadCard();
	    	  		break;
	    	  	case NFC_TAC:
	    	  		
	    	  		nfcReadCard(mTag);
	    	  		break;
	    	  	case DIALOG_READ:
	    	  		mDialogShow("读取中...");
	    	  		break;
	    	  	case DIALOG_CONN:
	    	  		mDialogShow("连接设备...");
	    	  		break;
	    	  	case DIALOG_CHECK:
	    	  		mDialogShow("检查设备...");
	    	  		break;
	    	  	case DIALOG_CERT:
	    	  		mDialogShow("安全认证中...");
	    	  		break;
	    	  	case DIALOG_READ_DEVICEINFO:
	    	  		mDialogShow("读取设备信息...");
	    	  		break;
	    	  	
	    	  			    	  	
	    	  }
	      }
	      private void mDialogShow(String aTitle){
	    	  // Dialogs appear only when the global Constant.DIALOG_ISSHOW switch is on, and stop
	    	  // after clear has dropped the dialog.
	    	  if(Constant.DIALOG_ISSHOW && progressDialog != null){
	    		  progressDialog.setTitle(aTitle);
	    		  progressDialog.show();
	    	  }
	    		  
	      }
	      
	};


	public CloudReaderClient(Context context){
	  
			mContext = context;
			mClient = SunriseApi.getSunriseApiInstance(mContext);
			//加载配置文件，修改了静态变量
			Properties prop = new Properties();
			// Registers itself as the singleton, so even a direct constructor call replaces the
			// instance getCloudReaderClientInstance returns.
			cloudReaderClient = this;
			progressDialog = new ProgressDialog(mContext);
			// These assignments change static Constant fields and so affect every instance.
			// Release builds take the server and timeout from a classpath properties file; other
			// builds use fixed values with a 30000 ms timeout.
			if(Constant.RELEASE){
			    try {
			        prop.load(getClass().getResourceAsStream( "/IDCertification.properties"));
			        Constant.AUTH_SERVER = prop.get("AUTH_SERVER").toString();
			        Constant.TIME_OUT = Long.parseLong(prop.get("TIME_OUT").toString());
			        
				} catch (IOException e) {
					e.printStackTrace();
				}
			}else{
				Constant.AUTH_SERVER = "http://auth.example:4001/api/v1/auth";
				Constant.TIME_OUT = 30000;
			}
		   

		   
		}
	
	/**
	 * 内部的结果回调接口
	 */
	private interface OnReadCardListener {
	
		public void onReadFinish(Map packet);
	}
    /**
	 * 接收调用的结果
	 */
    OnReadCardListener mreadCardListener = new OnReadCardListener() {	
		@Override
		public void onReadFinish(Map packet) {
			mResultMap = packet;
			// resultFlag may arrive as an Integer or a String, so it goes through toString before
			// parsing; for example, Integer -1 and "-1" both give -1.
			int resultFlag = Integer.valueOf(mResultMap.get("resultFlag").toString());  
			if(resultFlag == 0){
				// Success is marked with stage 4, one past the last stage mStep tracks.
				packet.put("stepFlag", "4");
			}
			// Set last, after mResultMap is replaced, so the polling loop never returns the
			// previous map.
			bGotResult = true;
		    
		}
	};

	

	/**
	 * The listener is static, so every instance reports through whichever listener was set most
	 * recently.
	 */
	private void setOnReadCardListener(OnReadCardListener mListener) {
		
		readCardListener = mListener;
	}
	/**
	 * cloudReadCert 云解析（快速） 
	 * 
	 * @param appId 授权码
	 * @param timestamp 时间戳
	 * @param nonce nonce码
	 * @param businessExt 扩展字段
	 * @param signature 签名
	 * @return "resultflag":"0","errorMsg","","resultContent":""
	 * 			"resultflag"：0代表成功，非0失败
	 * 			"errorMsg":失败原因
	 * 			"resultContent":失败是为空，成功时返回解析内容的JSONObject字符串
	 */
	public Map<String,Object> CloudReadCert(String appId, String timestamp,
			String nonce, String businessExt, String signature, int readerType)
	{
		return CloudReadCert(appId, timestamp,
				nonce, businessExt, signature, readerType,null);
	}	
	
	
	
	/**
	 * cloudReadCert 云解析（快速） 
	 * 
	 * @param appId 授权码
	 * @param timestamp 时间戳
	 * @param nonce nonce码
	 * @param businessExt 扩展字段
	 * @param signature 签名
	 * @return "resultflag":"0","errorMsg","","resultContent":""
	 * 			"resultflag"：0代表成功，非0失败
	 * 			"errorMsg":失败原因
	 * 			"resultContent":失败是为空，成功时返回解析内容的JSONObject字符串
	 */
	public Map<String,Object> CloudReadCert(String appId, String timestamp,
			String nonce, String businessExt, String signature, int readerType,Tag tag)
	{
		try {
			// businessExt is parsed only to pick out busiSerial; unparsable text or a missing key
			// leaves busiSerial at the value from an earlier call.
			JSONObject jsonObject = new JSONObject(businessExt);
			if(jsonObject.has("busiSerial")){
				busiSerial = jsonObject.getString("busiSerial");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		mAuthInfo.setAppId(appId);
		mAuthInfo.setTimestamp(timestamp);
		mAuthInfo.setNonce(nonce);
		mAuthInfo.setBusinessExt(businessExt);
		mAuthInfo.setSignature(signature);
		
		setOnReadCardListener(mreadCardListener);
		//获取NFC tag
		if(readerType == 2){
			// The tag is taken only for NFC (type 2); other types leave mTag unchanged, and only
			// the NFC path reads it.
			mTag = tag;
		}
		// Cleared before ReadCard, because a failure inside ReadCard reports through the listener
		// synchronously and must not be wiped afterwards.
		bGotResult = false;
		ReadCard(mAuthInfo, readerType);
		//等待查询结果返回
		long curTime = System.currentTimeMillis();
		// Polls once per second, so a result is noticed up to a second late; with a 30000 ms
		// timeout the loop checks about 30 times.
		while(bGotResult != true)
		{
			//超过一定时间结束该方法
			if (System.currentTimeMillis() - curTime >= Constant.TIME_OUT) {
				// The timeout result is a fresh map whose resultFlag is the Integer -1, while
				// other error packets carry the string "-1", so callers should compare via
				// toString.
				mResultMap = new HashMap<String, Object>();
				mResultMap.put("resultFlag", -1);
				mResultMap.put("stepFlag", mStep+"");
				mResultMap.put("errorMsg", "超时");
				mResultMap.put("resultContent", "");
				break;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}	
		try{
			if(progressDialog != null)
				progressDialog.cancel();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}		
		// Reset so that a late callback from this session is not mistaken for the next call's
		// result; 410 also clears it.
		bGotResult = false;
		return mResultMap;			
	}
	/**
	 * ReadCard 读取设备信息并发起认证
	 * @param authInfo 云解析（快速）接口参数
	 */
	private void ReadCard(AuthInfo authInfo, int readerType)
	{		
		mStep = 1;
		mReaderType = readerType;
		try	{	
			//获取设备信息
			mHandler.sendEmptyMessage(DIALOG_READ_DEVICEINFO);
			// Device properties come from the reader API for the chosen type, and the fields below
			// are sent to the server as cardReaderInfo.
			ReaderProperty readerProperty = mClient.getDevicesProperty(readerType);
			JSONObject jsonTemp = new JSONObject();
			jsonTemp.put("cardReaderManufacturerName",readerProperty.Name);    //厂商名称
			jsonTemp.put("cardReaderModel", readerProperty.Model);   		    //型号名称
			jsonTemp.put("cardReaderMac", readerProperty.SerialNumber);          //硬件串号
			jsonTemp.put("cardReaderVersion", readerProperty.Version);  		//版本号
			jsonTemp.put("cardReaderProductionTime", readerProperty.Date);  	//生产日期
			jsonTemp.put("networkType", readerProperty.NetWork);         		//网络制式
			jsonTemp.put("connectWay", readerProperty.readerType);         		//读卡方式
			jsonTemp.put("SDKVersion", Constant.SDKVersion);         		//sdk版本
			jsonTemp.put("terminalType", "Android");          //操作系统类型
			jsonTemp.put("osType", Build.VERSION.RELEASE);           	//操作系统版本
			jsonTemp.put("deviceModel",Build.MODEL);  					//机型名称
			// getDeviceId needs the phone-state permission; without it the SecurityException lands
			// in the catch below and ends the session at stage 1.
			jsonTemp.put("deviceSerial", ((TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());  //设备ID
			
			authInfo.setCardReaderInfo(jsonTemp.toString());
		}
		catch (Exception e)
		{
			// Any failure gathering device info ends the session here, without authenticating. The
			// listener sets bGotResult, so the waiting call returns at its next poll.
			if(progressDialog != null)
				progressDialog.cancel();
			e.printStackTrace();
			Log.e(TAG,"读取设备信息失败："+e.toString());
			Map packet = new HashMap<>();
			packet.put("stepFlag", "1");
			packet.put("resultFlag", "-1");
			packet.put("errorMsg", "读取设备信息失败："+e.toString());
			readCardListener.onReadFinish(packet);
			return;
		}
		if(progressDialog != null)
			progressDialog.cancel();
		// The listener must be set before auth is requested so that the auth result reaches
		// onLogInListener.
		mClient.setOnLogInListener(onLogInListener);
		mHandler.sendEmptyMessage(DIALOG_CERT);
		mClient.auth(authInfo);
		mStep = 2;
	}

	// 认证完成后的回调处理
    CustomInterface.OnLogInListener onLogInListener = new CustomInterface.OnLogInListener(){	
	
		@Override
		public void onLoginFinish(Map packet) {
			
			if (progressDialog != null)
				progressDialog.dismiss();
			if(!packet.containsKey("resultFlag"))
				return;
			if (Integer.parseInt((String) packet.get("resultFlag")) != 0) {
				Map errorPacket = new HashMap<>();
				errorPacket.put("stepFlag", 2);
				errorPacket.put("resultFlag", -1);
				errorPacket
						.put("errorMsg", "auth failed," + packet.get("errorMsg").toString());
				readCardListener.onReadFinish(errorPacket);
				return;
			}
			// On success resultContent must hold token and ip; ip is split on commas, so "a,b"
			// yields two server entries. A JSON error is only printed, and the read still starts
			// with whatever fields were set.
			String resultContent = packet.get("resultContent").toString();
			JSONObject value;
			try {
				value = new JSONObject(resultContent);
				mToken = value.getString("token");
				if(value.has("redisIp"))
					redisIp = value.getString("redisIp");
				String ipList = value.getString("ip");
				mServerList = new ArrayList<String>();
				String[] ips = ipList.split(",");
				for (int i = 0; i < ips.length; i++) {
					mServerList.add(ips[i]);
				}

			} catch (JSONException e) {
				
				e.printStackTrace();
			}
			
			// Reader types other than 1, 2 or 3 post nothing, so the waiting call ends by timeout.
			switch(mReaderType){
			case 1:
				mHandler.sendEmptyMessage(OTG_TAC);
				break;
			case 2:
				mHandler.sendEmptyMessage(NFC_TAC);
				break;
			case 3:
				mHandler.sendEmptyMessage(BT_TAC);
			}
			
		}
    };

    void nfcReadCard(final Tag tag)
    {
		mStep = 3;
        mHandler.sendEmptyMessage(DIALOG_READ);
        // Reads run on the pool so the blocking reader call does not hold the handler's thread.
        pool.execute(new Runnable() {
			
			@Override
			public void run() {
				Map resultMap = mClient.nfcReadCard(mToken, mServerList,tag,redisIp,busiSerial);
		        	// A null result is not reported, so the session then ends only by timeout.
		        	if(resultMap != null && readCardListener != null){
		        		readCardListener.onReadFinish(resultMap);
		        		}   
	                if(progressDialog != null)
	                    progressDialog.cancel();
			}
		});
    }


    private void otgReadCard()
    {
		mStep = 3;
    	mHandler.sendEmptyMessage(DIALOG_CHECK);
    	pool.execute(new Runnable() {
			
			@Override
			public void run() {
				try
	            {
	                // Pool threads are reused and Looper.prepare throws on a thread that already
	                // has a looper, so the exception is caught and ignored.
	                Looper.prepare();
	            }
	            catch (Exception e)
	            {
	                e.printStackTrace();
	            }	            
	            mClient.usbCheckState();
	            mHandler.sendEmptyMessage(DIALOG_CONN);
	            Map connectPacket = mClient.usbConnect();	                
	            // Only the string "0" counts as a successful connection; any other value or type
	            // reports a stage-3 failure.
	            if (!connectPacket.get("resultFlag").equals("0")) {
	                if(progressDialog != null)
	                    progressDialog.cancel();
	                if(readCardListener != null)
		        	{
				        	 Map packet = new HashMap<>();
				        	 packet.put("resultFlag", -1);
				        	 packet.put("errorMsg", "连接设备失败！");
				        	 packet.put("stepFlag", "3");
				        	 readCardListener.onReadFinish(packet);
		        	}
	            }else{
	            	mHandler.sendEmptyMessage(DIALOG_READ);
	            	Map resultMap = mClient.usbReadCard(mToken, mServerList, redisIp,busiSerial);
		        	if(readCardListener != null){
			        	readCardListener.onReadFinish(resultMap);
			        	}
		            if(progressDialog != null)
		                progressDialog.cancel();
	            }
			}
		});	
    }

    private void btReadCard()
    {
    	
		mStep = 3;
		pool.execute(new Runnable() {
			
			@Override
			public void run() {
				try
	            {
	                Looper.prepare();
	            }
	            catch (Exception e)
	            {
	                e.printStackTrace();
	            }	            
	            mHandler.sendEmptyMessage(DIALOG_READ);
	    		// No connect step is made here; the Bluetooth link must already exist, for example
	    		// through BtReaderClient.connectBt.
	    		Map btResultMap = mClient.btReadCard(mToken, mServerList, redisIp, busiSerial);
	    		if(readCardListener != null){
	            	readCardListener.onReadFinish(btResultMap);
	            	}
	            if(progressDialog != null)
	                progressDialog.cancel();
			}
		});	
    }


    /**
     * After this, the dialog and singleton are gone, so the next getCloudReaderClientInstance
     * builds a new client with a new dialog.
     */
    public void clear()
    {
        mClient.usbDisconnect();
        mClient.nfcDisconnect();
        mClient.clear();
		
		if (progressDialog != null) {
			progressDialog = null;
		}					
		cloudReaderClient = null;
    }
    
    /**
     * 获取单例对象
     * @param context
     * @return
     */
    static CloudReaderClient getCloudReaderClientInstance(Context context){
    	
    	// Created lazily; the context passed on the first call is kept until clear resets the
    	// instance.
    	if(cloudReaderClient == null)
    		cloudReaderClient = new CloudReaderClient(context);
    	return cloudReaderClient;
    	
    }
    /**
     * Returns true as soon as any network reports CONNECTED; a missing service or an empty list
     * gives false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE); 
        if (connectivity == null) { 
     
        } else { 
        	NetworkInfo[] info = connectivity.getAllNetworkInfo(); 
            if (info == null || info.length <= 0) { 
             
            } else { 
                for (int i = 0; i < info.length; i++) { 
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) { 
                    	
                        return true;
                    } 
                } 
            } 
        } 
   	 return false; 
	}
    
	/**
	 * Way 1 connects over USB and way 2 starts NFC reader mode with the given callback; Bluetooth
	 * (3) is not accepted here.
	 */
	public Map<String,Object> connect(int readWay,NfcAdapter.ReaderCallback callback)
	{
		Map packet = new HashMap();
		// disconnect and getStatus act on the way connected last
		mConnectWay = readWay;

		//根据不同的接口调用云解析连接方法
		if (readWay == 2) {
			return mClient.nfcConnect(callback);
		}
		else if (readWay == 1)
		{
			return mClient.usbConnect();
		}
		else
		{
			// The invalid way is still stored in mConnectWay, so later disconnect and getStatus
			// calls return their error packets too.
			packet.put("resultFlag",-1);
			packet.put("errorMsg", "读卡方式应为 1 - OTG; 2 - NFC.");
			return packet;
		}
	}


	/**
	 * Acts on the way recorded by the last connect; before any connect mConnectWay is 0 and the
	 * error packet is returned.
	 */
	public Map<String,Object> disconnect()
	{
		Map packet = new HashMap();

		if(mConnectWay == 1)
		{
			return mClient.usbDisconnect();
		}
		else if(mConnectWay == 2)
		{
			return mClient.nfcDisconnect();
		}
		else
		{
			String errorMsg = "读卡方式错误： "+mConnectWay+"读卡方式应为 1 - OTG; 2 - NFC.";
			packet.put("resultFlag",-1);
			packet.put("errorMsg", errorMsg);
			return packet;
		}
	}

	public Map<String,Object> getStatus()
	{
		Map packet =new HashMap();
		int status = -1;
		String errorMsg;
		// For NFC, resultFlag stays 0 even when the adapter is missing or off; the outcome is
		// carried in status and errorMsg instead.
		packet.put("resultFlag",0);
		if(mConnectWay == 1)
		{
			return mClient.usbCheckState();
		}
		else if(mConnectWay == 2)
		{
			nfcAdapter = NfcAdapter.getDefaultAdapter(mContext); // 获取默认适配器
			// For example, a phone with NFC switched off yields resultFlag 0, status -1 and
			// errorMsg "NFC未开启".
			if (nfcAdapter == null) // 设备不支持NFC功能
			{
				errorMsg = "不支持NFC";
				status = -1;
			} else if (!nfcAdapter.isEnabled()) // 手机是否开启NFC
			{
				errorMsg = "NFC未开启";
				status = -1;
			} else {
				errorMsg = "";
				status = 0;
			}
			packet.put("errorMsg", errorMsg);
			packet.put("status", status);
			return packet;
		}
		else {
			errorMsg = "读卡方式错误： " + mConnectWay + "读卡方式应为 1 - OTG; 2 - NFC.";
			// Overwrites the 0 set above, so an unknown way reports resultFlag -1 and status -1.
			packet.put("resultFlag", -1);
			packet.put("errorMsg", errorMsg);
			packet.put("status", -1);
			return packet;
		}
	}

}
