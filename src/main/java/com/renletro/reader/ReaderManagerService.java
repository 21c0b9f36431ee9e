/*
 * Keeps a ranked list of reader servers and hands out the fastest one. A single instance, created
 * by getManager or iniManager, loads the list from SharedPreferences or the preferred defaults and
 * refreshes it from a manager host through getService. checkNetwork then ranks it by measured
 * round-trip time: priority holds average milliseconds and Integer.MAX_VALUE marks a server that
 * failed. serverList is shared between callers and worker threads and is guarded by locking on the
 * list itself, while lock carries wait/notify wake-ups from the network receiver, fastServerUicom
 * and quit to whatever waits on it. upload separately sends a file to the manager host after an
 * authorisation exchange.
 */
package com.renletro.reader;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Build.VERSION;
import android.util.Log;

import com.renletro.connection.AuthException;
import com.renletro.connection.Connection;
import com.renletro.json.JsonArray;
import com.renletro.json.JsonNode;
import com.renletro.json.JsonObject;
import com.renletro.protocol.JsonPacket;
import com.renletro.protocol.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class ReaderManagerService {
	/**
	 * Static, so a context passed to iniManager replaces the one used by the instance and its
	 * receiver.
	 */
	static Context context = null;
	static String logTag = "ReaderManager";
	/**
	 * Sole instance; created lazily and never reset, so later iniManager calls only swap the
	 * context.
	 */
	private static ReaderManagerService instance = null;
	/** 服务器列表 */
	List serverList = new ArrayList();
	/** 定位管理信息 */
	private ManagerInfo managerInfo;
	/**
	 * Starts true so the first start() call launches the check thread; quit sets it back to true.
	 */
	boolean stopRequested = true;
	/**
	 * Monitor used only for wait/notify wake-ups; each notify wakes at most one waiting thread.
	 */
	Object lock = new Object();
	/** 定义固定的线程检查时间 */
	public static final long MAX_UPDATE_LIST_SPAN = 24 * 3600 * 1000;
	/**
	 * Defaults to one day (24 * 3600 * 1000 = 86,400,000 ms); setUpdateListSpan only accepts
	 * values of at least 5000 ms.
	 */
	long updateListSpan = MAX_UPDATE_LIST_SPAN;
	public static final long MAX_CHECK_SERVER_SPAN = 60000;
	/**
	 * Defaults to 60,000 ms; setCheckServiceSpan rejects anything below 5000 ms.
	 */
	private long checkServiceSpan = MAX_CHECK_SERVER_SPAN;
	/**
	 * Zeroed by the network receiver and by fastServerUicom just before they notify lock.
	 */
	long lastNetworkCheck = 0;
	private long lastUpdateTime = 0;
	public static final String SHAREDPREFERENCE_NAME = "READERMANAGER_SERVER_LIST";
	private Comparator serverComparator = null;
	private NetCheckThread managerThread = null;// 检测服务器优先级管理线程
	/**
	 * Polled once a second by each probe thread in checkNetwork; while it is true, probing is held
	 * off.
	 */
	protected boolean busy;

	/**
	 * Only stores context and managerInfo; the receiver is registered by setDefualt or iniManager,
	 * not here.
	 */
	private ReaderManagerService(Context context, ManagerInfo managerInfo) {
		ReaderManagerService.context = context;
		this.managerInfo = managerInfo;
		// Orders servers by ascending priority, so after a sort the fastest responder is at index
		// 0 and failed servers (Integer.MAX_VALUE) sink to the end.
		serverComparator = new Comparator() {
			public int compareInfo(ReaderServerInfo a, ReaderServerInfo b) {
				return a.priority() - b.priority();
			}

			@Override
			public int compare(Object o1, Object o2) {
				return compareInfo((ReaderServerInfo) o1, (ReaderServerInfo) o2);
			}
		};
	}

	/**
	 * @return the manager
	 */
	public static ReaderManagerService getManager() {
		// With no instance yet, builds one without a context, so caching, receiver registration
		// and connectivity checks are skipped until iniManager supplies one.
		if (instance == null) {
			setDefualt(null);
		}
		return instance;
	}

	/**
	 * 处理初始化
	 */
	public static ReaderManagerService iniManager(Context context) {
		if (instance == null) {
			setDefualt(context);
		} else {
			// Unregistering first keeps the receiver from staying registered on the old context;
			// because context is static, the assignment affects the whole class.
			instance.unRegisterReceiver();
			instance.context = context;
			instance.registerReceiver();
		}
		return instance;
	}

	/**
	 * 服务列表初始化，先从缓存中获取，如果缓存中也没有，则取默认的配置列表
	 */
	private void initReaderServers() {
		// A cache that is absent, cleared or holds an empty array falls back to the preferred
		// servers configured in managerInfo.
		List list = loadFromCache();
		if (list == null || list.size() == 0) {
			list = managerInfo.preferServers();
		}
		// The list is replaced in place under its own lock, so threads holding the same reference
		// see the new entries.
		synchronized (serverList) {
			serverList.clear();
			serverList.addAll(list);
		}
	}

	/**
	 * Counts as online only when an active network exists, is available and is connected; a null
	 * context counts as offline.
	 */
	final boolean isNetWorkEnable(Context context) {
		if (context == null) {
			return false;
		}
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo netWorkInfo = manager.getActiveNetworkInfo();
		if (netWorkInfo != null && netWorkInfo.isAvailable()) {
			return netWorkInfo.isConnected();
		}
		return false;
	}

	/**
	 * 从缓存文件中加载服务器列表
	 */
	private List loadFromCache() {
		if (context != null) {
			SharedPreferences pre = context.getSharedPreferences(
					SHAREDPREFERENCE_NAME, Context.MODE_PRIVATE);
			String text = pre.getString("SERVER", "");
			if (!"".equals(text)) {
				// A missing priority loads as 0, which sorts ahead of every measured server until
				// checkNetwork replaces it.
				JsonArray array = JsonNode.parseArray(text);
				List serverlist = new ArrayList();
				for (int i = 0; i < array.size(); i++) {
					JsonObject obj = array.getJsonObject(i);
					Integer pri = obj.getInteger("priority");
					ReaderServerInfo server = new ReaderServerInfo()
							.host(obj.getString("host")).port(obj.getIntValue("port"))
							.mport(obj.getIntValue("mport"));
					serverlist
							.add(server.priority(pri == null ? 0 : pri));
				}
				TraceLog.log(logTag, "成功加载本地数据");
				ReaderLog.writeLog("成功加载本地数据");
				return serverlist;
			}
		}
		return null;
	}

	/**
	 * 手机连接网络状态发生改变
	 */
	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (context != null) {
					if (isNetWorkEnable(context)) {
						// Zeroing both timestamps and notifying lock wakes a waiting thread early
						// instead of leaving it to its span.
						lastNetworkCheck = 0;
						lastUpdateTime = 0;
						synchronized (lock) {
							lock.notify();
						}
					}
				}
			} catch (Exception e) {
				TraceLog.logError(logTag, "检查失败", e);
			}
		}
	};

	private void registerReceiver() {
		if (context != null) {
			try {
				IntentFilter filter = new IntentFilter(
						ConnectivityManager.CONNECTIVITY_ACTION);
				// Failures are printed and ignored, leaving the service without connectivity
				// callbacks.
				context.registerReceiver(networkReceiver, filter);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes host, port, mport and priority for each server as one JSON array under the SERVER
	 * key, the format loadFromCache reads back; an empty list returns early so the existing cache
	 * is not overwritten.
	 */
	final void saveToCache() {
		if (context == null) {
			return;
		}
		synchronized (serverList) {
			if (serverList.size() == 0) {
				return;
			}
			SharedPreferences pre = context.getSharedPreferences(
					SHAREDPREFERENCE_NAME, Context.MODE_PRIVATE);
			JsonArray array = new JsonArray();
			for (Object object : serverList) {
				ReaderServerInfo info = (ReaderServerInfo) object;
				JsonObject obj = new JsonObject();
				obj.put("host", info.host());
				obj.put("port", info.port());
				obj.put("mport", info.mport());
				obj.put("priority", info.priority());
				array.add(obj);
			}
			Editor edit = pre.edit();
			edit.putString("SERVER", array.toJsonString());
			edit.commit();
		}
	}

	/**
	 * 发送数据包并等待服务端响应
	 * 
	 * @return received message
	 */
	private Packet send(Packet packet, String host, int port)
			throws UnknownHostException, IOException, AuthException {
		// One request and one reply per socket: connect times out after 5000 ms, a reply of type
		// -2 becomes AuthException, and the connection is closed whether or not the exchange
		// succeeds.
		Socket socket = new Socket();
		socket.connect(new InetSocketAddress(host, port), 5000);
		Connection connection = Connection.create(socket, null, null);
		try {
			connection.send(packet);
			Packet p = connection.receiveAny();
			if (-2 == p.getType()) {
				throw new AuthException();
			}
			return p;
		} finally {
			connection.close(false);
		}
	}

	private static void setDefualt(Context context) {
		// Builds the instance with a fixed manager host and two preferred servers, then registers
		// the receiver; with a null context, registration is skipped.
		instance = new ReaderManagerService(context, new ManagerInfo());
		instance.getManagerInfo().host("manager.example").port(6100)
				.authorise(true);
		ReaderServerInfo server = new ReaderServerInfo().name("示例线路")
				.host("203.0.113.1").port(6000);
		ReaderServerInfo server2 = new ReaderServerInfo().name("示例线路")
				.host("203.0.113.2").port(6000);
		instance.getManagerInfo().preferServer(server);
		instance.getManagerInfo().preferServer(server2);
		instance.registerReceiver();
		ReaderLog.setDeviceId("");
	}

	public static void stopServer() {
		try {
			// Exceptions from quit are printed and swallowed.
			instance.quit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean IsBusy() {
		return busy;
	}

	/**
	 * Probes every server in parallel and re-sorts the list by the results; a null list means
	 * serverList. Holding the monitor on this serialises it with getService and the other
	 * synchronized checks, so two probing rounds never overlap.
	 */
	public void checkNetwork(List list) {
		synchronized (this) {
			if (list == null) {
				list = serverList;
			}
			final ReaderServerInfo[] array;
			if (list != null && list.size() != 0) {
				long time = System.currentTimeMillis();
				// Copying to an array lets the probe threads work without holding the list lock,
				// which other callers need while probing runs.
				synchronized (list) {
					array = (ReaderServerInfo[]) list
							.toArray(new ReaderServerInfo[list.size()]);
				}
				// Counts finished probe threads; the caller below waits until all array.length
				// threads have reported.
				final ServiceCounter counter = new ServiceCounter(this, 0,
						array.length);
				if (array != null) {
					for (int i = 0, j = array.length; i < j; i++) {
						final ReaderServerInfo server = array[i];
						new Thread() {
							@Override
							public void run() {
								// Each thread waits in one-second steps while busy is set, then
								// probes three times and stores the average. A failure (-1)
								// becomes Integer.MAX_VALUE, so results of 40, -1 and 90 sort as
								// 40, 90, then the failed server.
								while (busy) {
									try {
										sleep(1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								int span = checkServerNetWork(server, 3);
								server.priority(span < 0 ? Integer.MAX_VALUE
										: span);
								TraceLog.log(logTag, "网络检测结果  " + server.host()
										+ "   \t" + server.priority() + "毫秒");
								// Increment and notifyAll happen under the counter's monitor, the
								// same one the waiting loop holds, so no completion signal can be
								// missed between its check and its wait.
								synchronized (counter) {
									counter.increment();
									counter.notifyAll();
								}
							}
						}.start();
					}
				}
				try {
					synchronized (counter) {
						// Loops rather than waiting once, because every finished thread wakes the
						// waiter; an exception here skips straight to sorting with whatever
						// priorities are set.
						while (!counter.isTargetReached()) {
							counter.wait();
						}
					}
				} catch (Exception e) {
					TraceLog.logError(logTag, "", e);
				}
				// Sorting the original list, not the array copy, reorders the servers that
				// fastServer reads from index 0.
				synchronized (list) {
					Collections.sort(list, serverComparator);
				}
				if (array != null) {
					for (int i = 0, j = array.length; i < j; i++) {
						ReaderServerInfo server = array[i];
						TraceLog.log(logTag, "检测结果：" + server.host() + ":"
								+ server.port() + "\t" + server.priority());
						ReaderLog.writeLog("检测结果：" + server.host() + ":"
										+ server.port() + "\t"
										+ server.priority());
					}
				}
				TraceLog.log(logTag, "检测完毕,共" + list.size() + "个服务器,耗时："
						+ (System.currentTimeMillis() - time) + "毫秒");
			}
		}
	}

	/**
	 * 指定服务器网络检测
	 */
	public void checkPreferServerNetwork() {
		synchronized (this) {
			// Runs on its own thread so callers return at once; the synchronized block only covers
			// starting it. One type 6 probe goes to the preferred server's mport, and the elapsed
			// milliseconds, connect time included, become its priority; any failure sets
			// Integer.MAX_VALUE.
			new Thread() {
				public void run() {
					if (managerInfo != null) {
						final ReaderServerInfo server = managerInfo
								.preferServer();
						if (server != null) {
							long oldTime = new Date().getTime();// 获取系统当前时间
							JsonPacket packet = new JsonPacket();
							packet.putBodyValue("SEND_TIME", oldTime);
							packet.setType((byte) 6);
							try {
								long time = System.currentTimeMillis();
								TraceLog.log(logTag, "正在进行预设服务器检测： "
										+ server.host() + ":" + server.mport());
								Packet np = send(packet, server.host(),
										server.mport());
								int span = (int) (System.currentTimeMillis() - time);
								server.priority(span);
								TraceLog.log(logTag, "检查成功:" + span);
							} catch (Exception e) {
								server.priority(Integer.MAX_VALUE);
								TraceLog.log(logTag, "检查失败");
								TraceLog.logError(logTag, "检查失败", e);
							}
						}
					}
				};
			}.start();
		}
	}

	/**
	 * Returns the average round trip in milliseconds over times attempts, or -1 if any attempt
	 * fails; times of 0 or less becomes 3. Only send plus receive is timed, so connecting is
	 * excluded. Example: attempts of 40, 60 and 50 ms sum to 150 and return 50, and integer
	 * division drops any remainder.
	 */
	public int checkServerNetWork(ReaderServerInfo server, int times) {
		if (times <= 0) {
			times = 3;
		}
		int span = 0;
		JsonPacket packet;
		try {
			// The packet is built once and resent on every attempt, so SEND_TIME keeps the time it
			// was built.
			packet = new JsonPacket()
					.putBodyValue("SEND_TIME", new Date().getTime())
					.putBodyValue(
							"TXT",
							"ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ");
			packet.setType((byte) 6);
			for (int i = 0; i < times; i++) {
				Connection connection = null;
				try {
					// A fresh socket per attempt, with a 5000 ms connect timeout and a 10000 ms
					// read timeout on the socket.
					Socket socket = new Socket();
					socket.setTcpNoDelay(true);
					socket.setReceiveBufferSize(512);
					socket.setSendBufferSize(512);
					socket.setSoTimeout(10000);
					socket.setTrafficClass(0x12);
					socket.connect(
							new InetSocketAddress(server.host(), server
									.mport()), 5000);
					connection = Connection.create(socket, null, null);
					long time = System.currentTimeMillis();
					connection.send(packet);
					connection.receiveAny();
					span += System.currentTimeMillis() - time;
					// The 200 ms pause is skipped after the last attempt so it does not delay the
					// result.
					if (i < times - 1) {
						Thread.sleep(200);
					}
				} finally {
					if (connection != null) {
						connection.close(false);
					}
				}

			}
			return span / times;
		} catch (Exception e) {
			TraceLog.logError(logTag, "", e);
		}
		return -1;
	}

	/**
	 * 清除本地缓存的服务
	 */
	public void clearLocalService() {
		// loadFromCache treats the cleared entry as no cache and falls back to the preferred
		// servers.
		if (context != null) {
			SharedPreferences pre = context.getSharedPreferences(
					SHAREDPREFERENCE_NAME, Context.MODE_PRIVATE);
			Editor edit = pre.edit();
			edit.putString("SERVER", "");
			edit.commit();
		}
	}

	/**
	 * 从连接最快的服务列表中返回，如果服务列表中没有可使用的服务，则返回配置服务信息
	 */
	public ReaderServerInfo fastServer() {
		// Returns the head of the sorted list unless the list is empty or its head failed, in
		// which case the preferred server is returned instead.
		synchronized (serverList) {
			ReaderServerInfo fastServer = null;
			if (serverList.size() > 0) {
				fastServer = (ReaderServerInfo) serverList.get(0);
			}
			if (fastServer == null || fastServer.priority() == Integer.MAX_VALUE) {
				TraceLog.log(logTag, "由于没有可用的后台服务，或者后台服务延迟超过200毫秒，使用默认的服务"
						+ managerInfo.preferServer());
				return managerInfo.preferServer();
			}
			TraceLog.log(logTag, "使用服务 " + fastServer);
			return fastServer;
		}
	}

	/**
	 * 从连接最快的服务列表中返回，如果服务列表中没有可使用的服务，则返回配置服务信息
	 */
	public ReaderServerInfo fastServerUicom() {
		// Chooses by the preferred server's measured priority. At 0 (never measured) it starts a
		// background probe and returns the server anyway. From 1 to 200 ms it returns it. Above
		// 200 it starts a probe and falls through to the list, and Integer.MAX_VALUE falls through
		// without probing. For example, a preferred server at 350 ms triggers
		// checkPreferServerNetwork while the head of serverList is returned.
		ReaderServerInfo fastServer = null;
		if (managerInfo != null) {
			ReaderServerInfo info = managerInfo.preferServer();
			if (info != null) {
				if (info.priority() == 0) {
					checkPreferServerNetwork();
					return info;
				} else if (info.priority() != Integer.MAX_VALUE && info.priority() <= 200) {
					return info;
				} else if (info.priority() != Integer.MAX_VALUE && info.priority() > 200) {
					checkPreferServerNetwork();
				}
			}
		}
		if (serverList != null && serverList.size() > 0) {
			fastServer = (ReaderServerInfo) serverList.get(0);
			// A failed head is discarded after zeroing both timestamps and waking a waiting
			// thread; a head slower than 200 ms is still returned but zeroes lastUpdateTime and
			// wakes one too.
			if (fastServer.priority() == Integer.MAX_VALUE) {
				TraceLog.log(logTag, "从服务器列表中获取,服务器连接超时");
				ReaderLog.writeLog("从服务器列表中获取,服务器连接超时");
				fastServer = null;
				lastNetworkCheck = 0;
				lastUpdateTime = 0;
				synchronized (lock) {
					lock.notify();
				}
			} else {
				if (fastServer.priority() > 200) {// 当检查优先级大于200时发启检测服务列表
					lastUpdateTime = 0;
					synchronized (lock) {
						lock.notify();
					}
				}
				TraceLog.log(logTag, "从服务器列表中获取");
				ReaderLog.writeLog("从服务器列表中获取");
			}
		}
		// A usable host keeps fastServer; anything else falls back to the preferred server, which
		// may itself be null.
		if (fastServer != null && fastServer.host() != null && !"".equals(fastServer.host())) {
		} else {
			TraceLog.log(logTag, "从默认配置中获取");
			ReaderLog.writeLog("从默认配置中获取");
			fastServer = managerInfo.preferServer();
		}
		if (fastServer != null) {
			TraceLog.log(logTag, fastServer.host() + ":" + fastServer.port() + "-" + fastServer.priority());
			ReaderLog.writeLog(fastServer.host() + ":" + fastServer.port() + "-" + fastServer.priority());
			return fastServer;
		} else {
			return fastServer;
		}
	}

	/**
	 * @return the managerInfo
	 */
	public ManagerInfo getManagerInfo() {
		return managerInfo;
	}

	public int getServerIndex() {
		SharedPreferences sp = context
				.getSharedPreferences(SHAREDPREFERENCE_NAME,
						Context.MODE_PRIVATE);
		int index = sp.getInt("SERVER_INDEX", 0);
		return 0;
	}

	/**
	 * Same as getService(false): the list is fetched and published but not probed.
	 */
	public int getService() {
		synchronized (this) {
			return getService(false);
		}

	}

	/**
	 * @return -1:网络连接失败； -2：认证失败; -3:无效的服务信息 0:成功;
	 */
	public int getService(boolean checkService) {
		// Asks the manager host for the service list and replaces serverList with it. A non-JSON
		// reply or any other error gives REP_CONNECT_FAILURE. A nonzero code or AuthException
		// gives REP_VALIDATION_FAILURE. An empty SERVICES array keeps the preferred servers and
		// gives REP_NO_AVAILABLE_SERVICE, and anything else gives REP_SUCCESS_SERVICE.
		synchronized (this) {
			if (managerInfo == null) {
				return ReaderManager.REP_CONNECT_FAILURE;
			}
			List newServerList = new ArrayList();
			try {
				JsonPacket request = new JsonPacket();
				String deviceSn = null;
				// A null or empty deviceSn is replaced by a fixed string so the field is never
				// blank.
				if (managerInfo.deviceSn() != null
						&& !"".equals(managerInfo.deviceSn())) {
					deviceSn = managerInfo.deviceSn();
				} else {
					deviceSn = "FFFFFFFFFF";
				}
				request.putBodyValue("ACCESS_ACCOUNT",
						managerInfo.accessAccount())
						.putBodyValue("ACCESS_PASSWORD",
								managerInfo.accessPassword())
						.putBodyValue("DEVICE_SN", deviceSn)
						.putBodyValue("DEVICE_CONNECT_METHOD",
								managerInfo.connectMethod())
						.putBodyValue("BUSINESS_DATA", managerInfo.datas())
						.putBodyValue("TERMINAL",
								Build.MANUFACTURER + " " + Build.MODEL)
						.putBodyValue(
								"TERMINAL_VERSION",
								VERSION.RELEASE == null ? ""
										: VERSION.RELEASE)
						.putBodyValue("DRIVER_VERSION",
								managerInfo.driverVersion())
						.putBodyValue("APP_ID", managerInfo.appid());
				request.setType((byte) 2);
				TraceLog.log(logTag, "正在连接后台服务器 " + managerInfo.host() + ":"
						+ managerInfo.port());
				ReaderLog.writeLog("正在连接后台服务器 " + managerInfo.host() + ":"
						+ managerInfo.port());
				Packet response = null;
				response = send(request, managerInfo.host(), managerInfo.port());
				if (!(response instanceof JsonPacket)) {
					TraceLog.log(logTag, "返回数据格式不正确 ");
					return ReaderManager.REP_CONNECT_FAILURE;
				}
				JsonPacket resp = (JsonPacket) response;
				if (resp.getCode().intValue() == 0) {
					JsonArray ss = (JsonArray) resp.getBodyValue("SERVICES");
					// Each entry needs IP, PORT and MANAGE_PORT; a missing SERVICES array or PORT
					// throws inside the try, so the call returns REP_CONNECT_FAILURE with
					// serverList untouched.
					for (int i = 0; i < ss.size(); i++) {
						JsonObject so = ss.getJsonObject(i);
						newServerList.add(new ReaderServerInfo()
								.host(so.getString("IP"))
								.port(so.getInteger("PORT").intValue())
								.mport(so.getInteger("MANAGE_PORT")));
					}
					// Probing runs on the new list before it is published, so serverList receives
					// servers already sorted by measured speed.
					if (checkService) {
						checkNetwork(newServerList);
					}
					// An empty reply never leaves serverList empty: the preferred servers take its
					// place.
					synchronized (serverList) {
						serverList.clear();
						serverList
								.addAll(newServerList.size() == 0 ? managerInfo
										.preferServers() : newServerList);
					}
					TraceLog.log(logTag, "获取列表成功 :" + serverList.size());
					ReaderLog.writeLog("获取列表成功 :" + serverList.size());
					return newServerList.size() == 0 ? ReaderManager.REP_NO_AVAILABLE_SERVICE : ReaderManager.REP_SUCCESS_SERVICE;
				} else {
					TraceLog.log(logTag, "认证失败 ");
					return ReaderManager.REP_VALIDATION_FAILURE;
				}
			} catch (AuthException e) {
				TraceLog.log(logTag, "认证失败 ");
				ReaderLog.writeLog("认证失败");
				TraceLog.logError(logTag, "", e);
				return ReaderManager.REP_VALIDATION_FAILURE;
			} catch (Exception e) {
				TraceLog.log(logTag, "连接管控系统失败");
				ReaderLog.writeLog("连接管控系统失败");
				TraceLog.logError(logTag, "", e);
				return ReaderManager.REP_CONNECT_FAILURE;
			}
		}
	}

	/**
	 * @param accessAccount
	 *            the accessAccount to set
	 */
	public ReaderManagerService intManagerAccess(String accessAccount,
			String accessPassword) {
		managerInfo.accessAccount(accessAccount).accessPassword(accessPassword);
		return this;
	}

	/**
	 * @param host
	 *            the host to set
	 * @param port
	 *            the port to set
	 */
	public ReaderManagerService intManagerHost(String host, int port) {
		managerInfo.host(host).port(port);
		return this;
	}

	/**
	 * stopRequested is set before lock is notified, so a thread woken by the notify already finds
	 * it true. join then blocks until managerThread ends, and clearing the field lets a later
	 * start() create a new thread.
	 */
	public void quit() {
		try {
			stopRequested = true;
			unRegisterReceiver();
			synchronized (lock) {
				lock.notify();
			}
			if (this.managerThread != null) {
				if (this.managerThread.isAlive()) {
					this.managerThread.join();
				}
				this.managerThread = null;
			}
		} catch (IllegalArgumentException e) {
			TraceLog.log(logTag, "Receiver not registered");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void saveServerIndex(int index) {
		// Stores the index under SERVER_INDEX in the same preferences file as the cached list;
		// context must be non-null here.
		Log.i(this.logTag, index + "");
		SharedPreferences sp = context
				.getSharedPreferences(SHAREDPREFERENCE_NAME,
						Context.MODE_PRIVATE);
		Editor edit = sp.edit();
		edit.putInt("SERVER_INDEX", index);
		edit.commit();
	}

	public void serverError(ReaderServerInfo server, int errorCode) {
		// The preferred server is never penalised. For other servers, an errorCode of 0 marks them
		// failed, and every call re-sorts, so a failed server drops behind the working ones.
		if (server == null || server.equals(managerInfo.preferServer())) {
			return;
		}
		synchronized (serverList) {
			if (errorCode == 0) {
				server.priority(Integer.MAX_VALUE);
			}
			Collections.sort(serverList, serverComparator);
		}
	}

	/**
	 * @return the servers
	 */
	public List servers() {
		return serverList;
	}

	/**
	 * @param checkServiceSpan
	 *            the checkServiceSpan to set
	 */
	public ReaderManagerService setCheckServiceSpan(long checkServiceSpan) {
		// Values under 5000 ms are ignored without error, leaving the previous span in place.
		if (checkServiceSpan < 5000) {
			return this;
		}
		this.checkServiceSpan = checkServiceSpan;
		return this;
	}

	public void setIsBusy(boolean busy) {
		this.busy = busy;
	}

	/**
	 * @param managerInfo
	 *            the managerInfo to set
	 */
	public ReaderManagerService setManagerInfo(ManagerInfo managerInfo) {
		this.managerInfo = managerInfo;
		return this;
	}

	/**
	 * @param serverList
	 *            the serverList to set
	 */
	public void setServers(List serverList) {
		// Replaces the reference itself; threads already holding the old list keep synchronizing
		// on and sorting that one.
		this.serverList = serverList;
	}

	/**
	 * @param updateListSpan
	 *            the updateListSpan to set
	 */
	public ReaderManagerService setUpdateListSpan(long updateListSpan) {
		if (updateListSpan < 5000) {
			return this;
		}
		this.updateListSpan = updateListSpan;
		return this;
	}

	/**
	 * Reloads the list on every call, but starts NetCheckThread only when stopped and no thread
	 * object remains, so repeated calls never start a second thread.
	 */
	public void start() {
		synchronized (this) {
			ReaderLog.writeLog("初始化服务列表");
			initReaderServers();
			if (stopRequested) {
				ReaderLog.writeLog("启动管控线程");
				stopRequested = false;
				if (this.managerThread == null) {
					this.managerThread = new NetCheckThread(this);
					this.managerThread.start();
				}
			}
		}
	}

	/**
	 * Any exception, including the IllegalArgumentException Android throws for a receiver that is
	 * not registered, is silently dropped.
	 */
	public void unRegisterReceiver() {
		if (context != null) {
			try {
				IntentFilter filter = new IntentFilter(
						ConnectivityManager.CONNECTIVITY_ACTION);
				if (context != null) {
					context.unregisterReceiver(networkReceiver);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 向后台上传文件，先要通过认证，然后进行文件传输认证，然后开始文件传输
	 * 
	 * @return -1:参数为空或者参数错误 -2：网络连接失败 -3：连接参数获取失败 -4：文件传输用户连接认证失败 -5：文件传输失败 0：上传成功
	 */
	@SuppressLint("SimpleDateFormat")
	public int upload(File file) {
		// Runs in three phases on one socket to the manager host. First a type 50 request carries
		// the credentials and file details. Then a reply with subtype 0 grants the transfer.
		// Finally the raw file bytes go out, followed by a reply whose subtype 0 confirms receipt.
		// Each failure point returns its own REP_UPLOAD code, and with no managerInfo the call
		// returns REP_UPLOAD_NO_SERVICE.
		if (managerInfo != null) {
			SimpleDateFormat date = new SimpleDateFormat("yyy-MM-dd");
			String terminalId = "";
			if (context != null) {
				// The terminal id stays empty without a context, and a null serial is sent as
				// empty as well.
				terminalId = DeviceUtil.getDeviceSerial(context);
			}
			Socket socket = null;
			DataInputStream in = null;
			DataOutputStream out = null;
			FileInputStream fis = null;
			try {
				// the size announced; today's log grows while it is uploaded
				long fileSize = file.length();
				JsonPacket request = new JsonPacket()
						.putBodyValue("ACCESS_ACCOUNT",
								managerInfo.accessAccount())
						.putBodyValue("ACCESS_PASSWORD",
								managerInfo.accessPassword())
						.putBodyValue("FILE_NAME", file.getName())
						.putBodyValue("FILE_SIZE", fileSize)
						.putBodyValue("FILE_DATE", date.format(new Date()))
						.putBodyValue("TERMINAL_ID", terminalId == null ? ""
								: terminalId)
						.putBodyValue("TERMINAL_TYPE", "Android");
				request.setType((byte) 50).setSubType((byte) 0);
				Connection connection;
				try {
					// A failed connect returns REP_UPLOAD_CONN_FAILURE; every later failure
					// returns REP_UPLOAD_ERROR, REP_UPLOAD_NOT_ALLOWED or
					// REP_UPLOAD_RECEIVE_FAILURE.
					socket = new Socket(managerInfo.host(), managerInfo.port());
				} catch (Exception e) {
					e.printStackTrace();
					return ReaderManager.REP_UPLOAD_CONN_FAILURE;
				}
				try {
					out = new DataOutputStream(socket.getOutputStream());
				} catch (Exception e) {
					e.printStackTrace();
					return ReaderManager.REP_UPLOAD_ERROR;
				}
				try {
					in = new DataInputStream(socket.getInputStream());
				} catch (Exception e) {
					e.printStackTrace();
					return ReaderManager.REP_UPLOAD_ERROR;
				}
				try {
					// Wrapping the streams already opened keeps the handshake packets and the raw
					// bytes that follow on one output stream, in order.
					connection = Connection.wrap(in, out);
					connection.send(request);
					Packet p = connection.receiveAny();
					if (p.getSubType() != 0) {
						ReaderLog.writeLog("认证失败，服务端不允许进行文件传输");
						return ReaderManager.REP_UPLOAD_NOT_ALLOWED;
					} else {
						ReaderLog.writeLog("认证成功，服务端准备接受文件传输");
					}
					// The file is opened only after authorisation, so a refused transfer never
					// touches it; a missing file returns REP_UPLOAD_ERROR.
					fis = new FileInputStream(file);
				} catch (Exception e) {
					e.printStackTrace();
					return ReaderManager.REP_UPLOAD_ERROR;
				}
				// 进行文件传输
				int len = 0;
				try {
					byte[] buffer = new byte[1024];
					// Sends exactly the announced FILE_SIZE bytes even if the file grows
					// meanwhile: with 2500 bytes, reads of at most 1024, 1024 and 452 bring the
					// count to 0 and end the loop. If the file shrinks, read returns -1 and fewer
					// bytes go out.
					while (fileSize > 0 && (len = fis.read(buffer, 0, (int) Math.min(buffer.length, fileSize))) != -1) {
						out.write(buffer, 0, len);
						fileSize -= len;
					}
					// Flushing before the blocking receive pushes any buffered bytes out before
					// the server's verdict is awaited.
					out.flush();
					/** 服务端接收结果 */
					Packet p = connection.receiveAny();
					if (p.getSubType() == 0) {
						ReaderLog.writeLog("服务端文件接收成功");
					} else {
						ReaderLog.writeLog("服务端文件接收失败");
						return ReaderManager.REP_UPLOAD_RECEIVE_FAILURE;
					}
				} catch (Exception e) {
					e.printStackTrace();
					return ReaderManager.REP_UPLOAD_ERROR;
				}
				return ReaderManager.REP_UPLOAD_SUCESS;
			} catch (Exception e) {
				e.printStackTrace();
				return ReaderManager.REP_UPLOAD_ERROR;
			} finally {
				if (socket != null) {
					try {
						out.close();
						in.close();
						socket.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (fis != null) {
					try {
						fis.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return ReaderManager.REP_UPLOAD_NO_SERVICE;
	}

}
