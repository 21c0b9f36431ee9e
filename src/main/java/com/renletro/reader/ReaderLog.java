package com.renletro.reader;

import android.os.Build;
import android.os.Environment;

import com.renletro.logging.LogEntry;
import com.renletro.logging.LogWriter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ReaderLog {
	static LogWriter logWriter = new LogWriter();
	static String deviceId=null;
	/**
	 * One shared array is refilled for every entry in the order device id, model, time, message;
	 * writeLog holds the class lock while it fills and writes it.
	 */
	static String[] logFields=new String[4];
	static String logLabel=null;

	public static String getSdCardPath() {
		 
	    String res = null;
	 
	    // Returns null when external storage is not mounted, which makes writeLog drop the entry.
	    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	        File path = Environment.getExternalStorageDirectory();
	        res = path.toString();
	    }
	    return res;
	}
	
	public static void setDeviceId(String deviceId) {
		ReaderLog.deviceId = deviceId;
		// Entries written before this call carry a null device id.
		logWriter.prepare();
	}

	public static synchronized void writeLog(String info){
		// Only logs when external storage is mounted
		try { 
			if (getSdCardPath()==null ) return;
			Date date = new Date(System.currentTimeMillis());
			SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS");
			String dateString = formatter.format(date);
			logFields[0]=deviceId;
			logFields[1]=Build.MODEL;
			logFields[2]=dateString;
			logFields[3]=info;
			LogEntry entry=new LogEntry("btreader_log", logFields);
			logWriter.write(entry);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
