/*
 * Wraps the shared reader API for Bluetooth use. Connecting records the MAC and its outcome in
 * static fields, and callbacks are handed to the API. Card reads are passed to the
 * CloudReaderClient singleton with reader type 3, which that class routes to its Bluetooth read
 * path.
 */
package com.vallalor.idcertification;

import android.content.Context;

import com.vallalor.idcertification.custom.CustomInterface;
import com.vallalor.idcertification.custom.SunriseApi;

import java.util.Map;

public class BtReaderClient {
	private CustomInterface btClient;
	private Context mContext;
	public static boolean bt_flag = false;
	public static String bt_mac = null;
	private CloudReaderClient mCloudReaderClient;

	public BtReaderClient(Context context){
		mContext = context;
		btClient = SunriseApi.getSunriseApiInstance(mContext);
		mCloudReaderClient = CloudReaderClient.getCloudReaderClientInstance(mContext);
	}
	
	public void clear()
	{
		mCloudReaderClient.clear();
	}
	public Map cloudReadCert(String appId, String timestamp, String nonce, String businessExt, String signature){
		
		return mCloudReaderClient.CloudReadCert(appId, timestamp, nonce, businessExt, signature, 3);
	}
	public Boolean connectBt(String mac) {
		bt_mac = mac;
		// bt_mac is stored before the null check, so a null MAC clears the remembered address
		// while bt_flag keeps its previous value.
		if(mac == null) return false;
		bt_flag = btClient.btConnect(mac);		
		return bt_flag;
	}
	public Boolean disconnectBt(){
		return btClient.btDisconnect();
	}
	public void setCallBack(IClientCallBack callBack){
		btClient.setCTSIBTCallback(callBack);
	}
	
	public interface IClientCallBack {
		public void onBtState(boolean onConnect);
	}

}
