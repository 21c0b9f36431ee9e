/*
 * Stand-in for the native library serialPortReader (SerialPortReader's native methods): each
 * sends its command as one packet frame through the serial port (SerialPort.sendCmd) and hands
 * back the reader's answer frame. A missing answer or a failed one (subtype not 0) is kept for
 * getFailCode: -8 on open, -6 on any other command.
 */
package stubs;

import android_serialport_api.SerialPort;

import com.renletro.reader.serialport.SerialPortReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = SerialPortReader.class, isInAndroidSdk = false)
public class ShadowSerialReaderNatives {
    private int failCode;

    private byte[] send(SerialPort port, byte[] frame, int failure) {
        byte[] answer = port.sendCmd(frame);
        if (answer == null || answer.length < 7 || answer[5] != 0) {
            failCode = failure;
        }
        return answer;
    }

    @Implementation
    protected byte[] openId(SerialPort port) {
        return send(port, Frames.build(0x90, 0, new byte[0]), -8);
    }

    @Implementation
    protected byte[] authId(SerialPort port, byte[] packet) {
        return send(port, packet, -6);
    }

    @Implementation
    protected byte[] readInfo(SerialPort port, byte[] packet) {
        return send(port, packet, -6);
    }

    @Implementation
    protected byte[] transmitAPDU(SerialPort port, byte[] packet) {
        return send(port, packet, -6);
    }

    @Implementation
    protected byte[] cardPowerOn(SerialPort port) {
        return send(port, Frames.build(0x11, 0, new byte[0]), -6);
    }

    @Implementation
    protected byte[] cardPowerOff(SerialPort port) {
        return send(port, Frames.build(0x13, 0, new byte[0]), -6);
    }

    @Implementation
    protected int getFailCode() {
        return failCode;
    }
}
