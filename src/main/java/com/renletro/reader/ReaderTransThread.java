/*
 * Runs one ID-card read on a daemon thread by relaying packets between the card reader and a
 * server connection. run opens the card and connects to the server. It then loops, sending each
 * packet to the server and passing the server's reply to the reader for internal or external auth.
 * The loop ends when a final ID response arrives, an error occurs or the driver is cancelled. The
 * outcome is left in resultCode, every exit wakes threads waiting on driver.readLock, and getDelay
 * reports the measured server round trip or an estimate.
 */
package com.renletro.reader;

import android.util.Log;

import com.renletro.protocol.Packet;
import com.renletro.tools.HexUtil;

class ReaderTransThread extends Thread {
  /**
   * Stays at ERR_READER_ERROR when the loop ends through cancellation or an exception, since only
   * the explicit exits assign it.
   */
  int resultCode = ReadIDCardDriver.ERR_READER_ERROR;
  private ServerConnection server;
  final ReadIDCardDriver driver;
  private CardReader cardOperator;
  private long delay = -1;
  private long basePriority = -1;

  public ReaderTransThread(ReadIDCardDriver driver, CardReader operator, ServerConnection server) {
    this.driver = driver;
    this.setName("Reader-Trans");
    this.basePriority = server.getServerInfo().priority();
    this.setDaemon(true);
    this.cardOperator = operator;
    this.server = server;
  }

  private void setDelay(long delay) {
    this.delay = delay;
  }

  /**
   * With no measurement yet, it estimates basePriority + 150 and caches it, so priority 80 gives
   * 230; it stays -1 when the base is -1. A round trip measured in run replaces the estimate.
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
        this.driver.stateListener.stateChanged(ReadIDCardDriver.STATE_OPEN_ID);

        ticket = this.cardOperator.openId();
        // The opened ticket must have sub-type 0 and a non-empty body, because it is the first
        // packet sent to the server.
        if (ticket == null || ticket.getSubType() != 0 || ticket.getBody() == null || ticket.getBody().length == 0) {
          this.resultCode = ReadIDCardDriver.ERR_READER_OPENID;
          ReaderLog.writeLog("打开身份证: 失败");
          return;
        }
        ReaderLog.writeLog("打开身份证: 成功");

        int connectResult = this.server.connect(this.driver.managerInfo);
        ReaderLog.writeLog("connect sam result: " + connectResult);
        // A positive connect result is passed through as the result code; a negative one is
        // reported to the manager service as a server error before the read fails.
        if (connectResult > 0) {
          this.resultCode = connectResult;
          return;
        }
        if (connectResult < 0) {
          this.resultCode = ReadIDCardDriver.ERR_NET_CONNECT;
          this.driver.managerService.serverError(this.server.getServerInfo(), 0);
          return;
        }

        // Begin authentication loop
        while (!this.driver.cancelled) {
          this.driver.stateListener.stateChanged(ReadIDCardDriver.STATE_OPEN_ID_SAM);
          long rpcInvokeStart = System.currentTimeMillis();

          // Each pass sends the current ticket and works on the reply; the packet produced in this
          // pass becomes the next ticket.
          Packet serverReply = this.server.transceive(ticket);
          if (serverReply == null) {
            this.resultCode = ReadIDCardDriver.ERR_NET_ERROR; // Network error
            ReaderLog.writeLog("服务器处理失败：ERR_NET_ERROR");
            return;
          }

          ReaderLog.writeLog("CMD:" + Integer.toHexString(serverReply.getType() & 0xFF) + ","
                  + "SAM resStatus:" + (serverReply != null ? Byte.valueOf(serverReply.getSubType()) : null));
          Log.i("BTReaderDriver", "CMD:" + Integer.toHexString(serverReply.getType() & 0xFF) + "," + "SAM resStatus:" + serverReply.getSubType());

          if (serverReply.getSubType() != 0) {
            this.resultCode = ReadIDCardDriver.ERR_SAM_ERROR; // SAM error
            ReaderLog.writeLog("服务器处理失败：ERR_SAM_ERROR");
            return;
          }

          // The server ending the read before an ID response arrives counts as a SAM error.
          if (serverReply.getType() == ReadIDCardDriver.CMD_READ_END) {
            this.resultCode = ReadIDCardDriver.ERR_SAM_ERROR;
            return;
          }

          if (serverReply.getType() == ReadIDCardDriver.CMD_RF_INT_AUTH) {
            // Only the server's internal-auth reply is timed, covering a single transceive call,
            // and that time becomes the thread's delay.
            long rpcCost = System.currentTimeMillis() - rpcInvokeStart;
            this.setDelay(rpcCost);
            ReaderLog.writeLog("服务器延迟：" + rpcCost + "ms");
            this.driver.stateListener.stateChanged(ReadIDCardDriver.STATE_AUTH_ID);
            ReaderLog.writeLog("服务器处理：STATE_AUTH_ID");
            cmdPkt = this.cardOperator.authId(serverReply);
          } else {
            cmdPkt = serverReply;
          }

          // External auth reaches readInfo either straight from the server or from the reader's
          // authId answer.
          if (cmdPkt.getType() == ReadIDCardDriver.CMD_RF_EXT_AUTH) {
            this.driver.stateListener.stateChanged(ReadIDCardDriver.STATE_READ_INFO);
            ReaderLog.writeLog("服务器处理：STATE_READ_INFO");
            cmdPkt = this.cardOperator.readInfo(cmdPkt);
          }

          if (cmdPkt.getType() == ReadIDCardDriver.CMD_RF_ID_RESPONSE) {
            this.driver.stateListener.stateChanged(ReadIDCardDriver.STATE_READ_INFO_SUCCESS);
            if (cmdPkt.getSubType() != 0) {
              ReaderLog.writeLog("身份证识别失败:SAM处理失败");
              this.resultCode = ReadIDCardDriver.ERR_SAM_ERROR;
              return;
            }

            ReaderLog.writeLog("身份证识别成功");
            // Standard responses hand the whole packet to the driver.
            this.driver.idReturned(cmdPkt);
            this.resultCode = 0;
            return;
          }

          if (cmdPkt.getType() == ReadIDCardDriver.CMD_RF_ID_RESPONSE_DX) {
            this.driver.stateListener.stateChanged(ReadIDCardDriver.STATE_READ_INFO_SUCCESS);
            if (cmdPkt.getSubType() != 0) {
              ReaderLog.writeLog("身份证识别失败:SAM处理失败");
              this.resultCode = ReadIDCardDriver.ERR_SAM_ERROR;
              return;
            }

            ReaderLog.writeLog("身份证识别成功");
            // This response type is not passed to idReturned; its body is stored as UTF-8 text in
            // dianxinData instead.
            this.driver.dianxinData = new String(cmdPkt.getBody(), "UTF-8");
            this.resultCode = 0;
            return;
          }

          if (cmdPkt.getType() == ReadIDCardDriver.CMD_RF_ID_RESPONSE_YD) {
            this.driver.stateListener.stateChanged(ReadIDCardDriver.STATE_READ_INFO_SUCCESS);
            if (cmdPkt.getSubType() != 0) {
              ReaderLog.writeLog("身份证识别失败:SAM处理失败");
              this.resultCode = ReadIDCardDriver.ERR_SAM_ERROR;
              return;
            }

            ReaderLog.writeLog("身份证识别成功");
            this.driver.idReturned(cmdPkt);
            this.resultCode = 0;
            return;
          }

          // Any other packet is logged in hex and must carry sub-type 0 for the read to continue.
          ReaderLog.writeLog(HexUtil.toHexGrouped(cmdPkt.toBytes(), 0, 0, cmdPkt.toBytes().length));

          if (cmdPkt == null || cmdPkt.getSubType() != 0) {
            this.resultCode = ReadIDCardDriver.ERR_READER_ERROR;
            ReaderLog.writeLog("其他阅读器错误");
            return;
          }

          ReaderLog.writeLog("CMD:" + Integer.toHexString(cmdPkt.getType() & 0xFF) + ","
                  + "Reader resStatus:" + (cmdPkt != null ? Byte.valueOf(cmdPkt.getSubType()) : null));
          Log.i("BTReaderDriver", "CMD:" + Integer.toHexString(cmdPkt.getType() & 0xFF) + "," + "Reader resStatus:" + cmdPkt.getSubType());

          if (cmdPkt.getType() == ReadIDCardDriver.CMD_RF_INT_AUTH) {
            ReaderLog.writeLog("服务器处理：STATE_AUTH_ID_SAM");
            this.driver.stateListener.stateChanged(ReadIDCardDriver.STATE_AUTH_ID_SAM);
          }

          if (cmdPkt.getType() == ReadIDCardDriver.CMD_RF_EXT_AUTH) {
            ReaderLog.writeLog("服务器处理：STATE_READ_INFO_SAM");
            this.driver.stateListener.stateChanged(ReadIDCardDriver.STATE_READ_INFO_SAM);
          }

          // The reader's packet is sent to the server in the next pass.
          ticket = cmdPkt;
        }

      } catch (Exception e) {
        e.printStackTrace();
        return;
      }
    } finally {
      // notifyAll runs on every exit, including exceptions and cancellation, so a thread waiting
      // on readLock is always woken.
      synchronized (this.driver.readLock) {
        this.driver.readLock.notifyAll();
      }
    }
  }
}
