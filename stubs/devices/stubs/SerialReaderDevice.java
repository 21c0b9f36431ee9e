/*
 * Stand-in for the ID-card reader on the phone's serial port /dev/ttyS1 (SerialPortReader): its
 * serial line is a UNIX-domain socket in a temp folder, which ShadowSerialLine connects the port
 * to. It answers the packet frames the port sends as the USB and Bluetooth readers do. lines
 * counts the connections the phone holds open.
 */
package stubs;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

public class SerialReaderDevice extends CardReaderDevice implements Closeable {
    static final String NODE = "/dev/ttyS1";
    /** the reader on the serial port, reached by every SerialPort opened on NODE */
    static volatile SerialReaderDevice current;

    final Path line;
    private final ServerSocketChannel server;
    public final AtomicInteger lines = new AtomicInteger();

    public SerialReaderDevice(String serial, String name) throws IOException {
        super(null, serial, name, null);
        line = Files.createTempDirectory("serial").resolve("ttyS1");
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(line));
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    SocketChannel channel = server.accept();
                    lines.incrementAndGet();
                    Thread connection = new Thread(() -> serve(channel), "serial-line");
                    connection.setDaemon(true);
                    connection.start();
                }
            } catch (IOException e) {
                // closed
            }
        }, "serial-reader");
        acceptor.setDaemon(true);
        acceptor.start();
        current = this;
    }

    private void serve(SocketChannel channel) {
        try (channel) {
            InputStream in = Channels.newInputStream(channel);
            OutputStream out = Channels.newOutputStream(channel);
            for (byte[] frame; (frame = Frames.read(in)) != null; ) {
                out.write(answer(frame));
            }
        } catch (IOException e) {
            // the phone went away
        }
        lines.decrementAndGet();
    }

    @Override
    public void close() throws IOException {
        current = null;
        server.close();
        Files.delete(line);
        Files.delete(line.getParent());
    }
}
