/*
 * Runs one ID-card read on a background daemon thread, relaying between the USB reader and the
 * back-end SAM server. The outcome goes into owner.lastResult, and whoever waits on
 * owner.managerLock is woken when the thread ends. It first opens the card on the reader, then
 * connects the ServerConnection and loops. In each round the server reply is checked for a
 * terminal or error type, then passed to the reader, or to the Reader.read_cmcc helpers when
 * owner.validLicense is set; the reader's answer becomes the next server request. Progress is
 * reported through owner.stateListener, and getDelay exposes a timing taken from the server
 * priority or from the measured auth round trip.
 */
package com.renletro.reader;

import android.util.Log;

import com.renletro.bluetooth.Reader;
import com.renletro.tools.HexUtil;
import com.renletro.protocol.Packet;

import java.io.IOException;

class TransThread extends Thread {
    final ReaderController owner;
    private UsbCardReader reader;
    private ServerConnection server;
    /**
     * -1 means not yet known; it is set from a measurement after an internal-auth step, or filled
     * lazily by getDelay.
     */
    private long elapsed = -1L;
    private long basePriority = -1L;

    public TransThread(ReaderController owner, UsbCardReader reader, ServerConnection server) {
        super();
        this.owner = owner;

        setName("Reader-Trans");
        setDaemon(true);

        this.reader = reader;
        this.server = server;
        // Read once here, so server info must already be set on the ServerConnection; with a null
        // info the constructor throws a NullPointerException.
        this.basePriority = server.getServerInfo().priority();
    }

    private void setElapsed(long elapsed) {
        this.elapsed = elapsed;
    }

    /**
     * When no measurement exists, fills elapsed from the server priority plus 150, so a priority
     * of 200 gives 350; with no priority it stays -1. Once filled, the value is cached, but a
     * later setElapsed after internal auth still replaces it.
     */
    final long getDelay() {
        if (elapsed == -1L) {
            if (basePriority != -1L) {
                elapsed = basePriority + 150L;
            } else {
                elapsed = -1L;
            }
        }

        return elapsed;
    }

    /**
     * Reads the shared field that run writes; it reflects this read only after run has finished
     * and notified managerLock.
     */
    int getStatus() {
        return owner.lastResult;
    }

    @Override
    public void run() {
        Packet packet = null;

        try {
            this.owner.stateListener.stateChanged(ReadIDCardDriver.STATE_OPEN_ID);
            // Without a valid license the open-ID command goes through the USB packet protocol;
            // with one, the raw bytes from Reader.read_cmcc0 are parsed into a fresh Packet
            // instead.
            if (!this.owner.validLicense) {
                packet = this.reader.transceive(new Packet().setType(ReadIDCardDriver.CMD_RF_OPEN_ID).setSubType(((byte) 0)));
            } else {
                packet = new Packet();
                packet.parse(Reader.read_cmcc0(this.reader));
            }

            // Every outcome that sets its own result leaves this block with break done; reaching
            // the code after the nested ifs means the open-ID step failed.
            done: {
                if (packet != null && packet.getSubType() == 0) {
                    byte[] body = packet.getBody();
                    // The card counts as opened only for subtype 0 with a body that is neither
                    // empty nor exactly 2 bytes long.
                    if (body != null && body.length != 0 && body.length != 2) {
                        System.out.println("打开身份证: 成功");
                        ReaderLog.writeLog("打开身份证: 成功");
                        int ret = this.server.connect(this.owner.managerInfo);
                        ReaderLog.writeLog("connect sam result: " + ret);
                        // connect gives 0 on success and a negative code on argument or socket
                        // failure; otherwise it passes on the handshake's own code. Negative
                        // results are reported to managerService as a server error, and positive
                        // ones map to ERR_NET_AUTHFAIL below.
                        if (ret <= 0) {
                            if (ret < 0) {
                                this.owner.lastResult = ReadIDCardDriver.ERR_NET_CONNECT;
                                this.owner.managerService.serverError(this.server.getServerInfo(), 0);
                                break done;
                            }

                            if (this.owner.connector != null) {
                                this.owner.connector.onServerConnect(server.getServerInfo().host(), server.getServerInfo().port());
                            }

                            // At most 21 relay rounds run (index 0 to 20), and the open-ID reply
                            // is the first request sent to the server; if no round reaches a
                            // terminal reply, the loop ends without setting lastResult.
                            int index = 0;
                            Packet prev = packet;
                            while (index <= 20) {
                                this.owner.stateListener.stateChanged(ReadIDCardDriver.STATE_OPEN_ID_SAM);
                                long time_stamp = System.currentTimeMillis();
                                // time_stamp is taken before the server call, so the elapsed value
                                // recorded on internal auth covers the server round trip plus the
                                // reader step.
                                packet = this.server.transceive(prev);
                                String trace_msg = "CMD:" +
                                        (packet != null ? Integer.toHexString((packet.getType() & 255)) : null) +
                                        "," + "SAM resStatus:" + (packet != null ? Byte.valueOf(packet.getSubType()) : null);
                                ReaderLog.writeLog(trace_msg);

                                if (packet != null) {
                                    trace_msg = "CMD:" + Integer.toHexString((packet.getType() & 255)) +
                                            "," +
                                            "SAM resStatus:" + packet.getSubType() +
                                            ",pkgLen:" + packet.getBodyLength();
                                    Log.i("OTGReaderDrvier", trace_msg);
                                }

                                // Checks run in order: a missing reply, a non-zero subtype and
                                // CMD_READ_END end the read as errors; the two auth types only
                                // report progress and fall through to the reader; the three ID
                                // response types end the loop.
                                if (packet == null) {
                                    this.owner.lastResult = ReadIDCardDriver.ERR_NET_ERROR;
                                    ReaderLog.writeLog("服务器处理失败：ERR_NET_ERROR");
                                    break;
                                } else if (packet.getSubType() != 0) {
                                    this.owner.lastResult = ReadIDCardDriver.ERR_SAM_ERROR;
                                    ReaderLog.writeLog("服务器处理失败：ERR_SAM_ERROR");
                                    break;
                                } else if (packet.getType() == ReadIDCardDriver.CMD_READ_END) {
                                    this.owner.lastResult = ReadIDCardDriver.ERR_SAM_ERROR;
                                    break;
                                } else if (packet.getType() == ReadIDCardDriver.CMD_RF_INT_AUTH) {
                                    this.owner.stateListener.stateChanged(ReadIDCardDriver.STATE_AUTH_ID);
                                    ReaderLog.writeLog("服务器处理：STATE_AUTH_ID");
                                } else if (packet.getType() == ReadIDCardDriver.CMD_RF_EXT_AUTH) {
                                    this.owner.stateListener.stateChanged(ReadIDCardDriver.STATE_READ_INFO);
                                    ReaderLog.writeLog("服务器处理：STATE_READ_INFO");
                                } else if (packet.getType() == ReadIDCardDriver.CMD_RF_ID_RESPONSE) {
                                    ReaderLog.writeLog("身份证识别成功");
                                    this.owner.stateListener.stateChanged(ReadIDCardDriver.STATE_READ_INFO_SUCCESS);
                                    if (packet.getSubType() == 0) {
                                        this.owner.parseIdCard(packet);
                                        this.owner.lastResult = 0;
                                    } else {
                                        this.owner.lastResult = ReadIDCardDriver.ERR_SAM_ERROR;
                                    }

                                    break;
                                } else if (packet.getType() == ReadIDCardDriver.CMD_RF_ID_RESPONSE_DX) {
                                    this.owner.stateListener.stateChanged(ReadIDCardDriver.STATE_READ_INFO_SUCCESS);
                                    if (packet.getSubType() == 0) {
                                        ReaderLog.writeLog("身份证识别成功");
                                        this.owner.statusMessage = new String(packet.getBody(), "UTF-8");
                                        this.owner.lastResult = 0;
                                        if (this.owner.validLicense && !this.owner.readerSerial.equals("") && !this.owner.readerSerial.equalsIgnoreCase("X-SR")) {
                                            byte[] cmd = new byte[]{0x0b, 0x00, 0x00, 0x05, 0x00};
                                            this.reader.send_cmd_to_reader(cmd);
                                        }
                                    } else {
                                        ReaderLog.writeLog("身份证识别失败:SAM处理失败");
                                        this.owner.lastResult = ReadIDCardDriver.ERR_SAM_ERROR;
                                    }

                                    break;
                                } else if (packet.getType() == ReadIDCardDriver.CMD_RF_ID_RESPONSE_YD) {
                                    this.owner.stateListener.stateChanged(ReadIDCardDriver.STATE_READ_INFO_SUCCESS);
                                    if (packet.getSubType() == 0) {
                                        ReaderLog.writeLog("身份证识别成功");
                                        this.owner.parseIdCard(packet);
                                        this.owner.lastResult = 0;
                                    } else {
                                        ReaderLog.writeLog("身份证识别失败:SAM处理失败");
                                        this.owner.lastResult = ReadIDCardDriver.ERR_SAM_ERROR;
                                    }

                                    break;
                                }

                                // Without a license every non-terminal server reply is forwarded
                                // to the USB reader and the reader's reply replaces packet; a
                                // missing or non-zero-subtype reply ends the read with
                                // ERR_READER_ERROR.
                                if (!this.owner.validLicense) {
                                    packet = this.reader.transceive(packet);
                                    trace_msg = "CMD:" +
                                            (packet != null ? Integer.toHexString((packet.getType() & 255)) : null) +
                                            "," +
                                            "Reader resStatus:" + (packet != null ? Byte.valueOf(packet.getSubType()) : null);
                                    ReaderLog.writeLog(trace_msg);
                                    if (packet != null) {
                                        trace_msg = "CMD:" + Integer.toHexString((packet.getType() & 255)) +
                                                "," +
                                                "Reader resStatus:" + packet.getSubType() +
                                                ",pkgLen:" + packet.getBodyLength();
                                        Log.i("OTGReaderDrvier", trace_msg);
                                    }

                                    if (packet == null || packet.getSubType() != 0) {
                                        this.owner.lastResult = ReadIDCardDriver.ERR_READER_ERROR;
                                        ReaderLog.writeLog("其他阅读器错误");
                                        break;
                                    }
                                }

                                // With a license the reader was not called above, so the auth
                                // packets are rewritten in place from the Reader.read_cmcc2 and
                                // read_cmcc3 results before going back to the server.
                                if (packet.getType() == ReadIDCardDriver.CMD_RF_INT_AUTH) {
                                    if (this.owner.validLicense) {
                                        packet.parse(Reader.read_cmcc2(this.reader, packet.toBytes()));
                                    }

                                    // Stores the measured round trip, which getDelay then returns
                                    // instead of the priority-based estimate.
                                    this.setElapsed(System.currentTimeMillis() - time_stamp);
                                    ReaderLog.writeLog("服务器处理：STATE_AUTH_ID_SAM");
                                    this.owner.stateListener.stateChanged(ReadIDCardDriver.STATE_AUTH_ID_SAM);
                                }

                                if (packet.getType() == ReadIDCardDriver.CMD_RF_EXT_AUTH) {
                                    if (this.owner.validLicense) {
                                        packet.parse(Reader.read_cmcc3(this.reader, packet.toBytes()));
                                    }

                                    ReaderLog.writeLog("服务器处理：STATE_READ_INFO_SAM");
                                    this.owner.stateListener.stateChanged(ReadIDCardDriver.STATE_READ_INFO_SAM);
                                }

                                ++index;
                                // The reader's reply, or the rewritten auth packet, becomes the
                                // next request to the server.
                                prev = packet;
                            }

                            break done;
                        } else {
                            this.owner.lastResult = ReadIDCardDriver.ERR_NET_AUTHFAIL;
                            break done;
                        }
                    }
                }

                // Reached only when the open-ID reply failed its checks; any reply is logged both
                // as grouped hex and as a raw string.
                this.owner.lastResult = ReadIDCardDriver.ERR_READER_OPENID;
                System.out.println("打开身份证: 失败");
                ReaderLog.writeLog("打开身份证: 失败");
                if (packet != null && packet.toBytes().length > 0) {
                    Log.e("OTGReaderDrvier", HexUtil.toHexGrouped(packet.toBytes(), 0, 0, packet.toBytes().length));
                    ReaderLog.writeLog(new String(packet.toBytes()));
                } else {
                    Log.e("OTGReaderDrvier", "OPENID REUTN NULL");
                    ReaderLog.writeLog("OPENID REUTN NULL");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            this.owner.lastResult = ReadIDCardDriver.ERR_READER_ERROR;
        } catch (Exception e) {
            e.printStackTrace();
            this.owner.lastResult = ReadIDCardDriver.ERR_READER_ERROR;
        } finally {
            // Waiters on managerLock are woken on every path, including exceptions; the monitor
            // has to be held here, or notifyAll throws IllegalMonitorStateException.
            synchronized (this.owner.managerLock) {
                this.owner.managerLock.notifyAll();
            }
        }
    }
}
