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
    private long elapsed = -1L;
    private long baseTime = -1L;

    public TransThread(ReaderController owner, UsbCardReader reader, ServerConnection server) {
        super();
        this.owner = owner;

        setName("Reader-Trans");
        setDaemon(true);

        this.reader = reader;
        this.server = server;
        this.baseTime = server.getServerInfo().priority();
    }

    private void setElapsed(long elapsed) {
        this.elapsed = elapsed;
    }

    final long getDeadline() {
        if (elapsed == -1L) {
            if (baseTime != -1L) {
                elapsed = baseTime + 150L;
            } else {
                elapsed = -1L;
            }
        }

        return elapsed;
    }

    int getStatus() {
        return owner.lastResult;
    }

    @Override
    public void run() {
        Packet CMD = null;

        try {
            this.owner.stateListener.stateChanged(10);
            if (!this.owner.validLicense) {
                CMD = this.reader.transceive(new Packet().setType(((byte) 144)).setSubType(((byte) 0)));
            } else {
                CMD = new Packet();
                CMD.parse(Reader.read_cmcc0(this.reader));
            }

            done: {
                if (CMD != null && CMD.getSubType() == 0) {
                    byte[] body = CMD.getBody();
                    if (body != null && body.length != 0 && body.length != 2) {
                        System.out.println("打开身份证: 成功");
                        ReaderLog.writeLog("打开身份证: 成功");
                        int ret = this.server.connect(this.owner.managerInfo);
                        ReaderLog.writeLog("connect sam result: " + ret);
                        if (ret <= 0) {
                            if (ret < 0) {
                                this.owner.lastResult = -9;
                                this.owner.managerService.serverError(this.server.getServerInfo(), 0);
                                break done;
                            }

                            if (this.owner.connector != null) {
                                this.owner.connector.onServerConnect(server.getServerInfo().host(), server.getServerInfo().port());
                            }

                            int index = 0;
                            Packet prev = CMD;
                            while (index <= 20) {
                                this.owner.stateListener.stateChanged(11);
                                long time_stamp = System.currentTimeMillis();
                                CMD = this.server.transceive(prev);
                                String trace_msg = "CMD:" +
                                        (CMD != null ? Integer.toHexString((CMD.getType() & 255)) : null) +
                                        "," + "SAM resStatus:" + (CMD != null ? Byte.valueOf(CMD.getSubType()) : null);
                                ReaderLog.writeLog(trace_msg);

                                if (CMD != null) {
                                    trace_msg = "CMD:" + Integer.toHexString((CMD.getType() & 255)) +
                                            "," +
                                            "SAM resStatus:" + CMD.getSubType() +
                                            ",pkgLen:" + CMD.getBodyLength();
                                    Log.i("OTGReaderDrvier", trace_msg);
                                }

                                if (CMD == null) {
                                    this.owner.lastResult = -3;
                                    ReaderLog.writeLog("服务器处理失败：ERR_NET_ERROR");
                                    break;
                                } else if (CMD.getSubType() != 0) {
                                    this.owner.lastResult = -5;
                                    ReaderLog.writeLog("服务器处理失败：ERR_SAM_ERROR");
                                    break;
                                } else if (CMD.getType() == -1) {
                                    this.owner.lastResult = -5;
                                    break;
                                } else if (CMD.getType() == -92) {
                                    this.owner.stateListener.stateChanged(12);
                                    ReaderLog.writeLog("服务器处理：STATE_AUTH_ID");
                                } else if (CMD.getType() == -91) {
                                    this.owner.stateListener.stateChanged(14);
                                    ReaderLog.writeLog("服务器处理：STATE_READ_INFO");
                                } else if (CMD.getType() == -14) {
                                    ReaderLog.writeLog("身份证识别成功");
                                    this.owner.stateListener.stateChanged(16);
                                    if (CMD.getSubType() == 0) {
                                        this.owner.parseIdCard(CMD);
                                        this.owner.lastResult = 0;
                                    } else {
                                        this.owner.lastResult = -5;
                                    }

                                    break;
                                } else if (CMD.getType() == -13) {
                                    this.owner.stateListener.stateChanged(16);
                                    if (CMD.getSubType() == 0) {
                                        ReaderLog.writeLog("身份证识别成功");
                                        this.owner.statusMessage = new String(CMD.getBody(), "UTF-8");
                                        this.owner.lastResult = 0;
                                        if (this.owner.validLicense && !this.owner.readerSerial.equals("") && !this.owner.readerSerial.equalsIgnoreCase("X-SR")) {
                                            byte[] cmd = new byte[]{0x0b, 0x00, 0x00, 0x05, 0x00};
                                            this.reader.send_cmd_to_reader(cmd);
                                        }
                                    } else {
                                        ReaderLog.writeLog("身份证识别失败:SAM处理失败");
                                        this.owner.lastResult = -5;
                                    }

                                    break;
                                } else if (CMD.getType() == -12) {
                                    this.owner.stateListener.stateChanged(16);
                                    if (CMD.getSubType() == 0) {
                                        ReaderLog.writeLog("身份证识别成功");
                                        this.owner.parseIdCard(CMD);
                                        this.owner.lastResult = 0;
                                    } else {
                                        ReaderLog.writeLog("身份证识别失败:SAM处理失败");
                                        this.owner.lastResult = -5;
                                    }

                                    break;
                                }

                                if (!this.owner.validLicense) {
                                    CMD = this.reader.transceive(CMD);
                                    trace_msg = "CMD:" +
                                            (CMD != null ? Integer.toHexString((CMD.getType() & 255)) : null) +
                                            "," +
                                            "Reader resStatus:" + (CMD != null ? Byte.valueOf(CMD.getSubType()) : null);
                                    ReaderLog.writeLog(trace_msg);
                                    if (CMD != null) {
                                        trace_msg = "CMD:" + Integer.toHexString((CMD.getType() & 255)) +
                                                "," +
                                                "Reader resStatus:" + CMD.getSubType() +
                                                ",pkgLen:" + CMD.getBodyLength();
                                        Log.i("OTGReaderDrvier", trace_msg);
                                    }

                                    if (CMD == null || CMD.getSubType() != 0) {
                                        this.owner.lastResult = -6;
                                        ReaderLog.writeLog("其他阅读器错误");
                                        break;
                                    }
                                }

                                if (CMD.getType() == -92) {
                                    if (this.owner.validLicense) {
                                        CMD.parse(Reader.read_cmcc2(this.reader, CMD.toBytes()));
                                    }

                                    this.setElapsed(System.currentTimeMillis() - time_stamp);
                                    ReaderLog.writeLog("服务器处理：STATE_AUTH_ID_SAM");
                                    this.owner.stateListener.stateChanged(13);
                                }

                                if (CMD.getType() == -91) {
                                    if (this.owner.validLicense) {
                                        CMD.parse(Reader.read_cmcc3(this.reader, CMD.toBytes()));
                                    }

                                    ReaderLog.writeLog("服务器处理：STATE_READ_INFO_SAM");
                                    this.owner.stateListener.stateChanged(15);
                                }

                                ++index;
                                prev = CMD;
                            }

                            break done;
                        } else {
                            this.owner.lastResult = -11;
                            break done;
                        }
                    }
                }

                this.owner.lastResult = -8;
                System.out.println("打开身份证: 失败");
                ReaderLog.writeLog("打开身份证: 失败");
                if (CMD != null && CMD.toBytes().length > 0) {
                    Log.e("OTGReaderDrvier", HexUtil.toHexGrouped(CMD.toBytes(), 0, 0, CMD.toBytes().length));
                    ReaderLog.writeLog(new String(CMD.toBytes()));
                } else {
                    Log.e("OTGReaderDrvier", "OPENID REUTN NULL");
                    ReaderLog.writeLog("OPENID REUTN NULL");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            this.owner.lastResult = -6;
        } catch (Exception e) {
            e.printStackTrace();
            this.owner.lastResult = -6;
        } finally {
            synchronized (this.owner.managerLock) {
                this.owner.managerLock.notifyAll();
            }
        }
    }
}
