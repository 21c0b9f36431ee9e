/*
 * Acts as a JUnit rule and also as the callback, state listener and retry policy handed to the
 * readers under test. It records what they report in fields that tests assert on. before loads the
 * card and builds the decoding server with its accounts and reader key, then initialises the
 * manager service and sets up the device stubs with the same reader key. after tears down the
 * devices and closes the server. The helper methods build server and account descriptions that
 * point at that server.
 */
package com.renletro.reader;

import com.renletro.icardreader.model.IdentityCardZ;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import stubs.DecodingServer;
import stubs.Devices;
import stubs.IdCard;

/**
 * The outside world of a reader test: the decoding server knowing china_telecom, "acme" (with
 * a key) and unicom_china, and the readers with the card in their slot.
 */
class Fixture extends ExternalResource implements ReaderCallback, ReaderStateListener, RetryPolicy {
    static final String KEY = "00112233445566778899AABBCCDDEEFF";
    static final byte[] READER_KEY = "fedcba9876543210".getBytes();

    IdCard card;
    DecodingServer server;
    IdentityCardZ read;
    byte[] image;
    /**
     * Starts at -2, so a test can compare against it to see whether onNetDelayChange changed it.
     */
    long delay = -2;
    /**
     * Copy-on-write lets stateChanged append from another thread while the test thread checks the
     * list, without a ConcurrentModificationException.
     */
    final List<Integer> states = new CopyOnWriteArrayList<Integer>();

    @Override
    protected void before() throws Exception {
        card = IdCard.load(new File("stubs/cards/zhang-san.txt"));
        // The reader key is registered under Devices.READER_FLAG with the same bytes that
        // Devices.setUp gives the reader. TELECOM has no key, "acme" needs password "pw", and
        // UNICOM shares KEY.
        server = new DecodingServer().account(DecodingServer.TELECOM, "", null).account("acme", "pw", KEY)
                .account(DecodingServer.UNICOM, "", KEY).readerKey(Devices.READER_FLAG, READER_KEY);
        ReaderManagerService.iniManager(RuntimeEnvironment.getApplication());
        Devices.setUp(RuntimeEnvironment.getApplication(), card, READER_KEY);
    }

    @Override
    protected void after() {
        Devices.tearDown();
        try {
            server.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** A loopback port nothing listens on: a server that is down. */
    static int closedPort() throws IOException {
        // Binding port 0 takes a free port from the system. Closing it at once leaves a port that
        // refuses connections, though another process could claim it before the test uses it.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    ReaderServerInfo decoding() {
        return new ReaderServerInfo().host("127.0.0.1").port(server.port());
    }

    /**
     * Copies the servers into an ArrayList because Arrays.asList is fixed-size, and callers such
     * as checkNetwork reorder the list in place.
     */
    List servers(ReaderServerInfo... servers) {
        return new ArrayList(Arrays.asList(servers));
    }

    /** china_telecom as the cloud client sets it up: the server answers the card as JSON text. */
    ManagerInfo telecom() {
        return new ManagerInfo().accessAccount(DecodingServer.TELECOM).authorise(true).setServer(decoding());
    }

    ManagerInfo acme() {
        // Unlike telecom, acme carries no server, so tests supply servers separately.
        return new ManagerInfo().accessAccount("acme").accessPassword("pw").key(KEY).authorise(true);
    }

    @Override
    public void idInfoText(byte[] text) {
    }

    @Override
    public void idImage(byte[] image) {
        this.image = image;
    }

    @Override
    public void idInfo(IdentityCardZ card) {
        read = card;
    }

    @Override
    public void onNetDelayChange(long delay) {
        this.delay = delay;
    }

    @Override
    public void stateChanged(int state) {
        states.add(state);
    }

    @Override
    public boolean tryAgain(int attempt) {
        // Answers true up to attempt 4 and false from attempt 5 on.
        return attempt <= 4;
    }
}
