/*
 * Collects a device identifier and reports reader errors to a remote collector. getDeviceSerial
 * picks an identifier. sendReport skips code 0 and builds a JSON body through buildReportJson,
 * whose ERROR_MESSAGE comes from the errorMessages table that buildErrorMessages fills at class
 * load. It then wraps that body in a byte frame and writes it over a fresh TCP socket on a
 * background thread. Reporting never throws to the caller; failures are only printed.
 */
package com.renletro.reader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.renletro.util.ByteConverter;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUtil {
	
	/**
	 * The static block below replaces this empty map with the table from buildErrorMessages; the
	 * field is public and mutable, so a change made by any caller affects every later report.
	 */
	public static Map errorMessages = new HashMap();

	static {
		errorMessages = buildErrorMessages();
	}
	/**
	 * 获取手机序列号（Imei），取不到时改用 WiFi MAC 地址
	 * 
	 * @param context
	 * @return
	 */
	public static String getDeviceSerial(Context context) {
		String serial = "";
		// Any other failure, including a null MAC, ends in the fixed text below.
		try {
			try {
				// getDeviceId needs the phone-state permission; without it a SecurityException is
				// caught below and the id becomes empty, so the MAC fallback runs.
				serial = ((TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE))
						.getDeviceId();
				// A null id becomes empty text so the checks below can compare it.
				serial = serial == null ? "" : serial.toUpperCase();
			} catch (SecurityException e) {
				Log.e("ReaderUtil", "没授予手机权限:" + e.getMessage());
				serial = "";
			}

			// A missing, empty or "0" device id falls back to the Wi-Fi MAC address.
			if (serial.equals(null) || serial.equals("")
					|| serial.equals("0")) {
				WifiManager wifi = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifi.getConnectionInfo();
				serial = wifiInfo.getMacAddress().toUpperCase();
			}
			return serial.toUpperCase();
		} catch (Exception e) {
		}

		return "无法获取串号";
	}
	
	/**
	 * Builds the report body as a JSON string; if any put throws JSONException, the fields added
	 * before it are still returned.
	 */
	public static String buildReportJson(ManagerInfo info, int errorCode, String decodeTime,String endTime) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("TOKEN", info.token());
			jsonObject.put("DECODE_TIME", decodeTime);
			jsonObject.put("END_TIME", endTime);
			jsonObject.put("APP_ID", info.appid());
			jsonObject.put("READER_TYPE", info.connectMethod());
			jsonObject.put("READER_SERIAL", info.deviceSn());
			jsonObject.put("ERROR_CODE", errorCode);
			// The map has Integer keys, so the int is boxed for the lookup; a code missing from
			// the table yields null, and org.json's put with a null value leaves ERROR_MESSAGE
			// out.
			jsonObject.put("ERROR_MESSAGE", errorMessages.get(errorCode));
			jsonObject.put("REDIS_SERVER", info.redisServer());
			jsonObject.put("BUSI_DATA", GuidUtils.getInstance().getCurrentId());
			jsonObject.put("TERMINAL", Build.MANUFACTURER + " "
					+ Build.MODEL);
			// An absent release string is sent as empty text.
			jsonObject.put("TERMINAL_VERSION", !(Build.VERSION.RELEASE == null) ? Build.VERSION.RELEASE
					: "");
			jsonObject.put("BUSI_SERIAL", info.crmSn());
			jsonObject.put("DRIVER_VERSION", info.driverVersion());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}
	

	/**
	 * Keys are boxed Integers, which is why the sparse-array lint warning is silenced. Every
	 * message begins with its own code, so the text alone still carries the number.
	 */
	@SuppressLint("UseSparseArrays")
	public static Map buildErrorMessages(){
		Map errorMessage = new HashMap<Integer, String>();
		errorMessage.put(21, "21:没有传入令牌");
		errorMessage.put(22, "22:安全认证令牌无效");
		errorMessage.put(23, "23:令牌已超时");
		errorMessage.put(99, "99:认证失败");
		errorMessage.put(-1, "-1:连接NFC失败，请重启NFC功能再试");
		errorMessage.put(-2, "-2:连接读头失败,请重启读头电源再试");
		errorMessage.put(-3, "-3:网络错误,请检查网络连接是否正常");
		errorMessage.put(-4, "-4:没有检测到身份证,请检查身份证是否正确放置");
		errorMessage.put(-5, "-5:与后台传输超时,请更换较好的网络环境再试");
		errorMessage.put(-6, "-6:读取身份证出错,请不要移动身份证");
		errorMessage.put(-7, "-7:读取出错,请重试");
		errorMessage.put(-8, "-8:打开身份证错误,请检查身份证是否正确放置");
		errorMessage.put(-9, "-9:连接服务器失败,请检查网络是否正常连接");
		errorMessage.put(-10, "-10:获取服务器地址失败，请检查后台配置是否正确");
		errorMessage.put(-11, "-11:网络传输中断，请检测网络是否正常");
		errorMessage.put(-12, "-12:服务器繁忙,请稍后再试");
		return errorMessage;

	}
	
	/**
	 * Returns before any socket is opened, and no error reaches the caller. The end time is
	 * stamped as yyyyMMddHHmmss in the device's default time zone.
	 */
	public static void sendReport(final int errorCode, final ManagerInfo reportInfo,
			final String host, final int port, final String decodeTime) {
		try {
			DateFormat df= new SimpleDateFormat("yyyyMMddHHmmss");//设置日期格式
			String endTime = df.format(new Date());

			// Code 0 is treated as success and nothing is sent.
			if(errorCode == 0x00){
				return;
			}
			String jsonMessage=buildReportJson(reportInfo, errorCode, decodeTime, endTime);

			byte[] jsonBytes = jsonMessage.getBytes();
			// The length field counts the JSON plus 2, so 100 JSON bytes give 102.
			byte[] totalLen = ByteConverter.toBytesOrdered(
					jsonBytes.length + 2, false);
			byte[] errorCodes = ByteConverter.toBytes(errorCode);
			// Frame layout is 0x55 0xaa, two length bytes, 0x5c, one error-code byte, the JSON,
			// then 0xff; for 100 JSON bytes the frame is 4+1+2+100 = 107 bytes, with the JSON at
			// offsets 6 to 105 and the tail at 106.
			final byte[] frame = new byte[4 + 1 + 2 + jsonBytes.length];
			frame[0] = (byte) 0x55;
			frame[1] = (byte) 0xaa;
			System.arraycopy(totalLen, 0, frame, 2, 2);
			frame[4] = 0x5c;
			// Only the first byte of the converted error code goes into the frame.
			System.arraycopy(errorCodes, 0, frame, 5, 1);
			System.arraycopy(jsonBytes, 0, frame, 6, jsonBytes.length);
			frame[frame.length - 1] = (byte) 0xff;
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Each report opens its own socket: connect waits up to 5 s and reads up to 10
					// s, and binding to null lets the system pick the local address and port.
					Socket sendSocket = new Socket();
					try {
						sendSocket.setTrafficClass(0x12);
						sendSocket.setReceiveBufferSize(64);
						sendSocket.setSendBufferSize(64);
						sendSocket.setTcpNoDelay(true);
						sendSocket.setSoTimeout(10000);
						sendSocket.bind(null);
						sendSocket.connect((new InetSocketAddress(host, port)),
								5000);
						OutputStream writer = sendSocket.getOutputStream();
						writer.write(frame, 0, frame.length);
						writer.flush();
						sendSocket.close();
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}).start();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
