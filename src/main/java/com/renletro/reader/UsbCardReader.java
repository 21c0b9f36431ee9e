/*
 * Talks to one USB card reader through Android's host API using fixed 64-byte interrupt transfers.
 * openDevice finds the device by vendor and product id and asks for permission if needed;
 * setupDevice then picks the in and out endpoints and claims the interface. Only after that can
 * transceive, readCardId and send_cmd_to_reader reach the device. Outgoing data is split into
 * 64-byte writes, and replies are reassembled from 64-byte reads using a length field in the first
 * chunk: readPacket serves the Packet protocol and readResponse serves raw commands. release drops
 * the connection and endpoints, so openDevice must run again before further I/O.
 */
package com.renletro.reader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.renletro.tools.HexUtil;
import com.renletro.protocol.Packet;

import java.io.IOException;
import java.util.Iterator;

public class UsbCardReader {
    private ReaderStateListener listener;
    private Context context;
    private UsbManager mUsbManager;
    private PendingIntent permissionIntent;
    private UsbDeviceConnection deviceConnection;
    private UsbEndpoint epIN = null;
    private UsbEndpoint epOUT = null;
    /**
     * Changed only through setState, which also logs and notifies the listener; the I/O methods
     * never update it.
     */
    private int state = 0;

    public UsbCardReader(Context base, ReaderStateListener stateListener) {
        context = base;
        listener = stateListener;
    }

    /**
     * Always sends full 64-byte transfers with a 100 ms timeout, so data shorter than 64 bytes
     * goes out zero-padded. Longer data is sent from offsets 0, 64, 128 and so on; 150 bytes takes
     * three transfers, the last copying the remaining 22 bytes. Returns -1 when there is no
     * connection or a transfer fails, and 0 otherwise.
     */
    private int writeBytes(byte[] data) {
        byte[] chunk = new byte[64];

        int remaining = data.length;
        if(deviceConnection == null)
            return -1;

        if (data.length >= 64) {
            for (int idx = 0; idx < data.length; idx += 64) {
                if (remaining < 64) {
                    System.arraycopy(data, idx, chunk, 0, remaining);
                } else {
                    System.arraycopy(data, idx, chunk, 0, 64);
                }

                if (deviceConnection == null)
                    return -1;
                // In the chunked path any positive byte count is accepted, while the
                // single-transfer path below requires all 64 bytes.
                if (deviceConnection.bulkTransfer(epOUT, chunk, chunk.length, 100) <= 0) {
                    return -1;
                }

                remaining -= 64;
            }
        } else {
            System.arraycopy(data, 0, chunk, 0, data.length);
            if (deviceConnection.bulkTransfer(epOUT, chunk, chunk.length, 100) != 64) {
                return -1;
            }
        }

        return 0;
    }

    /**
     * Uses interface 0 and its first two endpoints. Type 3 is UsbConstants.USB_ENDPOINT_XFER_INT,
     * and directions 0x80 and 0 are USB_DIR_IN and USB_DIR_OUT, so only interrupt endpoints are
     * taken. Both directions must be found before the device is opened.
     */
    private boolean setupDevice(UsbDevice usbDev) {
        boolean result = true;
        UsbInterface usbInterface = null;

        usbInterface = usbDev.getInterface(0);

        UsbEndpoint ep0 = usbInterface.getEndpoint(0);
        UsbEndpoint ep1 = usbInterface.getEndpoint(1);

        if (ep0 == null) {
            return false;
        }

        // An interface without a second endpoint is rejected through the else branch below.
        if (ep1 != null) {
            if (ep0.getType() == 3) {
                if (ep0.getDirection() == 0x80) {
                    epIN = ep0;
                }

                if (ep0.getDirection() == 0) {
                    epOUT = ep0;
                }
            }

            if (ep1.getType() == 3) {
                if (ep1.getDirection() == 0x80) {
                    epIN = ep1;
                } else if (ep1.getDirection() == 0) {
                    epOUT = ep1;
                }
            }

            if (epIN == null || epOUT == null) {
                return false;
            }

            if (usbDev != null) {
                UsbDeviceConnection conn = mUsbManager.openDevice(usbDev);
                // The connection is kept only if claiming the interface, with force set, also
                // succeeds; otherwise it is closed and cleared.
                if (conn != null && conn.claimInterface(usbInterface, true)) {
                    Log.d("hidreader", "open SUCCESS");
                    deviceConnection = conn;
                    return result;
                }

                Log.d("hidreader", "open FAIL");
                if (conn != null)
                    conn.close();
                deviceConnection = null;
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Polls the in endpoint up to 10000 times with 5000 ms each until a transfer returns anything
     * but 0; a negative result or a short first chunk gives null. The total length is the
     * little-endian 16-bit value in bytes 2 and 3 plus 5, and further 64-byte chunks are read
     * until that length is covered.
     */
    private byte[] readPacket() {
        int received = 0;
        byte[] firstChunk = new byte[64];

        int idx = 0;
        while (idx < 10000) {
            if (deviceConnection == null)
                return null;

            received = deviceConnection.bulkTransfer(epIN, firstChunk, firstChunk.length, 5000);
            if (received != 0) {
                break;
            }

            ++idx;
        }

        if (received != 64) {
            return null;
        }

        // length field in bytes 2-3 (little-endian), plus 5 extra bytes
        int data_len = ((firstChunk[2] & 0xFF) + ((firstChunk[3] & 0xFF) << 8)) + 5;
        byte[] result = new byte[data_len];
        // A length of exactly 64 skips the read loop, because idx starts at 64.
        if (data_len < 64) {
            System.arraycopy(firstChunk, 0, result, 0, data_len);
            return result;
        }

        System.arraycopy(firstChunk, 0, result, 0, 64);
        idx = 64;
        while (idx < data_len) {
            if (deviceConnection == null)
                return null;

            byte[] chunk = new byte[64];
            // A short or failed continuation read abandons the whole packet.
            if (deviceConnection.bulkTransfer(epIN, chunk, chunk.length, 5000) != 64) {
                return null;
            }

            if (data_len - idx < 64) {
                System.arraycopy(chunk, 0, result, idx, data_len - idx);
            } else {
                System.arraycopy(chunk, 0, result, idx, 64);
            }

            idx += 64;
        }

        return result;
    }

    /**
     * Uses the same polling and chunking as readPacket, but the length is big-endian in bytes 2
     * and 3 and is taken as the whole response size, with no extra bytes. A lost connection or a
     * short continuation read ends the inner loop, and the method then returns null rather than a
     * partial result.
     */
    private byte[] readResponse() {
        int offset;
        byte[] result;
        int length;
        int received = 0;

        byte[] firstChunk = new byte[64];
        int idx = 0;

        while (true) {
            if (idx < 10000) {
                if (deviceConnection == null)
                    return null;

                received = this.deviceConnection.bulkTransfer(this.epIN, firstChunk, firstChunk.length, 5000);
                if (received != 0) {
                    break;
                }

                ++idx;
                continue;
            }

            break;
        }

        if (received == 64) {
            // length field in bytes 2-3 (big-endian)
            length = ((firstChunk[3] & 255) + ((firstChunk[2] & 255) << 8));
            result = new byte[length];
            if (length < 64) {
                System.arraycopy(firstChunk, 0, result, 0, length);
                return result;
            }

            System.arraycopy(firstChunk, 0, result, 0, 64);

            offset = 64;
            while (true) {
                if (offset < length) {
                    if (this.deviceConnection == null) {
                        break;
                    }

                    byte[] chunk = new byte[64];
                    if (this.deviceConnection.bulkTransfer(this.epIN, chunk, chunk.length, 5000) != 64) {
                        break;
                    }

                    if ((length - offset) < 64) {
                        System.arraycopy(chunk, 0, result, offset, length - offset);
                    } else {
                        System.arraycopy(chunk, 0, result, offset, 64);
                    }

                    offset += 64;
                    continue;
                }
                return result;
            }
        }

        return null;
    }

    public int getState() {
        return this.state;
    }

    /**
     * Requests with a non-zero subtype or a type outside the fixed set below are rejected without
     * any I/O. Requests over 64 bytes are cut into fresh zero-padded 64-byte buffers, each passed
     * to writeBytes, and shorter ones are padded by writeBytes. The writeBytes results are
     * ignored, so a failed send shows up only through what readPacket returns.
     */
    public Packet transceive(Packet request) {
        Packet result = null;
        byte[] buffer = null;
        try {
            if (request.getSubType() != 0) {
                return null;
            }

            if (request.getType() != -112 &&
                    request.getType() != -92 &&
                    request.getType() != -91 &&
                    request.getType() != -111 &&
                    request.getType() != 17 &&
                    request.getType() != 18 &&
                    request.getType() != 38 &&
                    request.getType() != 40 &&
                    request.getType() != 25) {
                return null;
            }

            if (request.toBytes().length > 64) {
                int idx = 0;

                while (idx < request.toBytes().length) {
                    buffer = new byte[64];
                    if (request.toBytes().length - idx < 64) {
                        System.arraycopy(request.toBytes(), idx, buffer, 0, request.toBytes().length - idx);
                        this.writeBytes(buffer);
                    } else {
                        System.arraycopy(request.toBytes(), idx, buffer, 0, buffer.length);
                        this.writeBytes(buffer);
                    }

                    idx = (idx + 64);
                }
            } else {
                this.writeBytes(request.toBytes());
            }

            // Null from readPacket leaves result null; an IOException while building or parsing
            // the packet is logged and also gives null.
            buffer = this.readPacket();
            if (buffer != null) {
                result = new Packet();
                result.parse(buffer);
            }
        } catch (IOException e) {
            Log.d("OTGCardReader", Log.getStackTraceString(e));
        }

        return result;
    }

    public void setState(int st) {
        ReaderLog.writeLog("READER_STATE:" + st);
        this.state = st;
        if (listener != null) {
            this.listener.stateChanged(st);
        }
    }

    /**
     * After this every I/O method sees a null connection and returns -1 or null until openDevice
     * succeeds again.
     */
    public void release() {
        if (deviceConnection != null)
            deviceConnection.close();
        deviceConnection = null;

        epIN = null;
        epOUT = null;
    }

    /**
     * Only a device with vendor id 8213 and product id 8 is used. Without permission, a broadcast
     * PendingIntent is passed to the request and false is returned at once, so the caller has to
     * call openDevice again after access is granted. Any exception, and the lack of a matching
     * device, also give false.
     */
    public boolean openDevice() {
        Iterator<UsbDevice> devices = null;

        try {
            mUsbManager = (UsbManager) context
                    .getSystemService(Context.USB_SERVICE);
            devices = mUsbManager.getDeviceList().values().iterator();

            while (devices.hasNext()) {
                UsbDevice usbDevice = devices.next();
                // 厂 VendorId "8213",产品ProductId "8"
                if (usbDevice.getVendorId() == 8213
                        && usbDevice.getProductId() == 8) {
                    if (mUsbManager.hasPermission(usbDevice)) {
                        return setupDevice(usbDevice);
                    } else {
                        // 打开usb授权
                        permissionIntent = PendingIntent
                                .getBroadcast(
                                        context,
                                        0,
                                        new Intent(
                                                UsbManager.ACTION_USB_DEVICE_ATTACHED),
                                        0);
                        mUsbManager.requestPermission(usbDevice,
                                permissionIntent);
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return false;
    }

    /**
     * (byte) 145 is -111, one of the types transceive accepts. A null reply makes toBytes throw a
     * NullPointerException, which is caught, so the method returns null on any failure.
     */
    public byte[] readCardId() {
        byte[] result = null;
        Packet response = null;
        try {
            response = this.transceive(new Packet()
                    .setType(((byte) 145))
                    .setSubType(((byte) 0))
                    .setChecksum(((byte) 145)));

            result = response.toBytes();
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * Sends raw bytes rather than a Packet, so no type check applies, and reads the reply using
     * readResponse's big-endian length rule. Null means no complete reply arrived, and in that
     * case the command is logged as hex.
     */
    public byte[] send_cmd_to_reader(byte[] cmd) {
        byte[] response = null;
        try {
            this.writeBytes(cmd);
            response = this.readResponse();
            if (response == null) {
                ReaderLog.writeLog("recive from reader fail:" + HexUtil.toHexGrouped(cmd, 0, 0, cmd.length));
                return response;
            }

            return response;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
