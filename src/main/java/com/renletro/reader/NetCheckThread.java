/*
 * Runs the manager's background check loop until stopRequested is set. While the network is
 * available, it refreshes and caches the server list when that list is empty or older than
 * updateListSpan, then waits on manager.lock for up to 60 s.
 */
package com.renletro.reader;

import android.util.Log;

class NetCheckThread extends Thread {
	final ReaderManagerService manager;
	
	public NetCheckThread(ReaderManagerService service) {
		super();
		manager = service;
		this.setName("BACKGROUND-NET-CHACK-THREAD");
	}
	
	@Override
	public void run() {
		try {
			Log.e(ReaderManagerService.logTag,"进入管控线程");
			ReaderLog.writeLog("进入管控线程");
			control:
			while(true) {
				// Repeats with no pause while the network is unavailable, logging on each pass; a
				// stop request still ends the thread from here.
				for(;;){
					// 判断运行条件
					if(manager.stopRequested ) break control;
					if(manager.isNetWorkEnable(ReaderManagerService.context)) {
						try {
							sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						break;
					}
					ReaderLog.writeLog("网络不可用");
				}
				Log.d(ReaderManagerService.logTag, "管控线程跑起");
				ReaderLog.writeLog("管控线程跑起");

				long sinceLastCheck =  System.currentTimeMillis() - manager.lastNetworkCheck;
				if(sinceLastCheck > manager.updateListSpan || manager.serverList == null || manager.serverList.size() == 0) {
					manager.getService(false);
					manager.saveToCache();
					// Stamped after the refresh, so the next span is measured from the moment it
					// finished.
					manager.lastNetworkCheck = System.currentTimeMillis();
				}
				
				try {
					synchronized(manager.lock) {
						// Waits at most 60 s, unless quit() has asked it to stop; a notify on
						// manager.lock starts the next check early.
						if (!manager.stopRequested)
							manager.lock.wait(60*1000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		TraceLog.log(ReaderManagerService.logTag, "退出管控系统");
	}
}
