package com.renletro.reader;

import android.util.Log;

import com.renletro.protocol.Packet;
import com.renletro.tools.HexUtil;

/**
 * Runs one ID-card read on a daemon thread. It opens the card and connects to the server, then
 * relays packets between the server and the card until a final packet, cancellation or an error.
 * The outcome is left in resultCode.
 */
class ReaderTransThread extends Thread {
  /**
   * Every other assignment is followed by a return, so a run ended by cancellation or an exception
   * reports -6.
   */
  int resultCode = -6;
  private ServerConnection settings;
  final ReadIDCardDriver driver;
  private CardReader cardOperator;
  private long delay = -1;
  private long basePriority = -1;

  public ReaderTransThread(ReadIDCardDriver driver, CardReader operator, ServerConnection dev) {
    this.driver = driver;
    this.setName("Reader-Trans");
    this.basePriority = dev.getServerInfo().priority();
    this.setDaemon(true);
    this.cardOperator = operator;
    this.settings = dev;
  }

  private void setDelay(long delay) {
    this.delay = delay;
  }

  /**
   * With no measured delay, this uses the server priority plus 150, e.g. 40 gives 190. It stays -1
   * when the priority was -1. The value is cached, and a delay later measured by run replaces it.
   */
  final long getDelay() {
    if (this.delay == -1L) {
      if (this.basePriority == -1L) {
        this.delay = -1L;
      } else {
        // Add base delay
        this.delay = this.basePriority + 150;
      }
    }

    return this.delay;
  }

  int getResultCode() {
    return this.resultCode;
  }

  @Override
  public void run() {
    try {
      Packet ticket;
      Packet cmdPkt;
      try {
        this.driver.stateListener.stateChanged(10);

        // The card ticket must have sub type 0 and a non-empty body; otherwise the read fails with
        // -8 before the server is contacted.
        ticket = this.cardOperator.openId();
        if (ticket == null || ticket.getSubType() != 0 || ticket.getBody() == null || ticket.getBody().length == 0) {
          this.resultCode = -8;
          ReaderLog.writeLog("打开身份证: 失败");
          return;
        }
        ReaderLog.writeLog("打开身份证: 成功");

        // A positive result is passed through as the result code. A negative one becomes -9 and is
        // reported to the manager as a server error. Only 0 continues.
        int connectResult = this.settings.connect(this.driver.managerInfo);
        ReaderLog.writeLog("connect sam result: " + connectResult);
        if (connectResult > 0) {
          this.resultCode = connectResult;
          return;
        }
        if (connectResult < 0) {
          this.resultCode = -9;
          this.driver.managerService.serverError(this.settings.getServerInfo(), 0);
          return;
        }

        // Begin authentication loop
        while (!this.driver.cancelled) {
          this.driver.stateListener.stateChanged(11);
          // Taken before transceive, so the delay stored for a -92 reply covers just that server
          // round trip.
          long rpcInvokeStart = System.currentTimeMillis();

          Packet tmpPacket = this.settings.transceive(ticket);
          if (tmpPacket == null) {
            this.resultCode = -3; // Network error
            ReaderLog.writeLog("服务器处理失败：ERR_NET_ERROR");
            return;
          }

          ReaderLog.writeLog("CMD:" + Integer.toHexString(tmpPacket.getType() & 0xFF) + ","
                  + "SAM resStatus:" + (tmpPacket != null ? Byte.valueOf(tmpPacket.getSubType()) : null));
          Log.i("BTReaderDriver", "CMD:" + Integer.toHexString(tmpPacket.getType() & 0xFF) + "," + "SAM resStatus:" + tmpPacket.getSubType());

          if (tmpPacket.getSubType() != 0) {
            this.resultCode = -5; // SAM error
            ReaderLog.writeLog("服务器处理失败：ERR_SAM_ERROR");
            return;
          }

          if (tmpPacket.getType() == -1) {
            this.resultCode = -5;
            return;
          }

          if (tmpPacket.getType() == -92) {
            long rpcCost = System.currentTimeMillis() - rpcInvokeStart;
            this.setDelay(rpcCost);
            ReaderLog.writeLog("服务器延迟：" + rpcCost + "ms");
            this.driver.stateListener.stateChanged(12);
            ReaderLog.writeLog("服务器处理：STATE_AUTH_ID");
            cmdPkt = this.cardOperator.authId(tmpPacket);
          } else {
            cmdPkt = tmpPacket;
          }

          // authId may return a -91 packet, which is then read in the same round.
          if (cmdPkt.getType() == -91) {
            this.driver.stateListener.stateChanged(14);
            ReaderLog.writeLog("服务器处理：STATE_READ_INFO");
            cmdPkt = this.cardOperator.readInfo(cmdPkt);
          }

          if (cmdPkt.getType() == -14) {
            this.driver.stateListener.stateChanged(16);
            if (cmdPkt.getSubType() != 0) {
              ReaderLog.writeLog("身份证识别失败:SAM处理失败");
              this.resultCode = -5;
              return;
            }

            ReaderLog.writeLog("身份证识别成功");
            this.driver.idReturned(cmdPkt);
            this.resultCode = 0;
            return;
          }

          // Unlike -14 and -12, the -13 body is decoded as UTF-8 text and stored in dianxinData
          // instead of going to idReturned.
          if (cmdPkt.getType() == -13) {
            this.driver.stateListener.stateChanged(16);
            if (cmdPkt.getSubType() != 0) {
              ReaderLog.writeLog("身份证识别失败:SAM处理失败");
              this.resultCode = -5;
              return;
            }

            ReaderLog.writeLog("身份证识别成功");
            String jsonData = new String(cmdPkt.getBody(), "UTF-8");
            this.driver.dianxinData = jsonData;
            this.resultCode = 0;
            return;
          }

          if (cmdPkt.getType() == -12) {
            this.driver.stateListener.stateChanged(16);
            if (cmdPkt.getSubType() != 0) {
              ReaderLog.writeLog("身份证识别失败:SAM处理失败");
              this.resultCode = -5;
              return;
            }

            ReaderLog.writeLog("身份证识别成功");
            this.driver.idReturned(cmdPkt);
            this.resultCode = 0;
            return;
          }

          ReaderLog.writeLog(HexUtil.toHexGrouped(cmdPkt.toBytes(), 0, 0, cmdPkt.toBytes().length));

          if (cmdPkt == null || cmdPkt.getSubType() != 0) {
            this.resultCode = -6;
            ReaderLog.writeLog("其他阅读器错误");
            return;
          }

          ReaderLog.writeLog("CMD:" + Integer.toHexString(cmdPkt.getType() & 0xFF) + ","
                  + "Reader resStatus:" + (cmdPkt != null ? Byte.valueOf(cmdPkt.getSubType()) : null));
          Log.i("BTReaderDriver", "CMD:" + Integer.toHexString(cmdPkt.getType() & 0xFF) + "," + "Reader resStatus:" + cmdPkt.getSubType());

          if (cmdPkt.getType() == -92) {
            ReaderLog.writeLog("服务器处理：STATE_AUTH_ID_SAM");
            this.driver.stateListener.stateChanged(13);
          }

          if (cmdPkt.getType() == -91) {
            ReaderLog.writeLog("服务器处理：STATE_READ_INFO_SAM");
            this.driver.stateListener.stateChanged(15);
          }

          // The card's packet becomes the request for the next server round.
          ticket = cmdPkt;
        }

      } catch (Exception e) {
        e.printStackTrace();
        return;
      }
    } finally {
      // Runs on every exit path, including the early returns, so threads waiting on readLock
      // always wake.
      synchronized (this.driver.readLock) {
        this.driver.readLock.notifyAll();
      }
    }
  }
}
