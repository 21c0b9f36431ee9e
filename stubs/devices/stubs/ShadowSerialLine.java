/*
 * Stand-in for the native library serial_port (SerialPort's open and close): the device node
 * /dev/ttyS1 is the serial line of the reader on the serial port (SerialReaderDevice). The real
 * constructor runs on that line's socket path instead of the node, open connects to it and hands
 * back the connection's file descriptor, close closes the connection.
 */
package stubs;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(value = SerialPort.class, isInAndroidSdk = false)
public class ShadowSerialLine {
    /** the connection of each open port, by the file descriptor open handed back */
    private static final Map<FileDescriptor, SocketChannel> CONNECTIONS = new ConcurrentHashMap<FileDescriptor, SocketChannel>();

    @RealObject
    private SerialPort port;

    @Implementation
    protected void __constructor__(File device, int baudrate, int flags) {
        SerialReaderDevice reader = SerialReaderDevice.current;
        File node = reader != null && device.getPath().equals(SerialReaderDevice.NODE) ? reader.line.toFile() : device;
        Shadow.invokeConstructor(SerialPort.class, port, ClassParameter.from(File.class, node),
                ClassParameter.from(int.class, baudrate), ClassParameter.from(int.class, flags));
    }

    /**
     * Here baudrate and flags are ignored and path is a socket, whereas the serial_port library's
     * open opens the device node with flags and sets its speed from baudrate.
     */
    @Implementation
    protected static FileDescriptor open(String path, int baudrate, int flags) throws IOException {
        SocketChannel channel = SocketChannel.open(UnixDomainSocketAddress.of(path));
        FileDescriptor fd = ReflectionHelpers.getField(channel, "fd");
        CONNECTIONS.put(fd, channel);
        return fd;
    }

    @Implementation
    protected void close() throws IOException {
        CONNECTIONS.remove(ReflectionHelpers.<FileDescriptor>getField(port, "fileDescriptor")).close();
    }
}
