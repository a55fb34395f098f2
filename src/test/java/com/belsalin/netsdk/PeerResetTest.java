/*
 * Checks that both of the SDK's network links notice when the far end resets the TCP connection.
 * In each test, a loopback server accepts the link and then closes it abortively. The first test
 * waits up to five seconds until no thread runs code of CNetClient's nested class Rec. The second
 * waits up to five seconds for SMSSocket to call onDisconnected on its callback.
 */
package com.belsalin.netsdk;

import net.majorkernelpanic.streaming.hbsms.SMSSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A device or streaming server that drops the link with a reset, as a power cut or a crash does. */
@RunWith(RobolectricTestRunner.class)
public class PeerResetTest {
    /**
     * With SO_LINGER on and a zero timeout, close() drops unsent data and sends a TCP RST instead
     * of the orderly FIN, so the client sees a connection reset rather than an end of stream.
     */
    static void reset(Socket peer) throws Exception {
        peer.setSoLinger(true, 0);
        peer.close();
    }

    /**
     * Takes a snapshot of every live thread's stack and returns true if any frame belongs to the
     * class, so a thread counts whether that class's method is at the top or deeper in the stack.
     */
    static boolean threadRuns(String className) {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(className)) return true;
            }
        }
        return false;
    }

    @Test
    public void deviceLinkStopsReadingAfterAReset() throws Exception {
        // Port 0 lets the system choose a free port, and binding to loopback keeps the test off
        // any real network.
        ServerSocket device = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        CNetClient client = new CNetClient();
        assertTrue(client.createConnect("127.0.0.1", device.getLocalPort()));
        // The reset comes before this side sends anything on the link.
        reset(device.accept());
        // The reader thread ends on its own after it hits the reset, so the test polls every 50 ms
        // for at most 5000 ms.
        long end = System.currentTimeMillis() + 5000;
        while (threadRuns(CNetClient.class.getName() + "$Rec") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // Asserted again after the loop, so a timeout fails the test instead of falling through.
        assertFalse(threadRuns(CNetClient.class.getName() + "$Rec"));
        client.close();
        device.close();
    }

    @Test
    public void streamLinkReportsAReset() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        SMSSocket socket = new SMSSocket();
        final CountDownLatch lost = new CountDownLatch(1);
        // The callback is set before the connect, so a reset that arrives right after it is not
        // missed.
        socket.mCallback = new BaseNetControl.NetDataCallback() {
            @Override
            public void onNetData(DataType type, byte[] pData, int nOffset, int nLen, long timestamp) {
            }

            @Override
            public void onDisconnected() {
                lost.countDown();
            }
        };
        assertTrue(socket.createTCPConnect("127.0.0.1", server.getLocalPort()));
        reset(server.accept());
        // await gives false when 5 seconds pass with no onDisconnected call; a single call is
        // enough to release the latch.
        assertTrue(lost.await(5, TimeUnit.SECONDS));
        socket.close();
        server.close();
    }
}
