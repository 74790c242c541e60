/*
 * Tests UDPConnection against a local DatagramSocket. Output written to the connection is sent
 * when flushed, and datagrams that come back are buffered so that available and read see them. The
 * first test uses a thread that echoes one datagram; the second has the peer answer with two
 * datagrams and reads both in one read. Polling loops give the network up to five seconds before
 * the checks.
 */
package io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.jupiter.api.Test;

class UDPConnectionTest {

    @Test
    void aFlushGoesOutAsOneDatagramAndTheAnswerIsRead() throws Exception {
        // Port 0 lets the system pick a free port, which getLocalPort then gives to the profile.
        DatagramSocket echo = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try {
                // The echo thread answers a single datagram of up to 256 bytes and then ends.
                DatagramPacket p = new DatagramPacket(new byte[256], 256);
                echo.receive(p);
                echo.send(p);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }).start();

        UDPProfile up = new UDPProfile();
        up.setHost("127.0.0.1");
        up.setPort(echo.getLocalPort());
        UDPConnection uc = new UDPConnection();
        assertTrue(uc.open(up));
        uc.getOutputStream().write("hel".getBytes());
        uc.getOutputStream().write("lo".getBytes());
        // The two writes reach the echo as one datagram, since it answers only one and all five
        // bytes must come back.
        uc.getOutputStream().flush();

        InputStream is = uc.getInputStream();
        // Up to 50 waits of 100 ms each, five seconds in all, for the echoed bytes to arrive; the
        // loop ends early once five are there.
        for (int i = 0; i < 50 && is.available() < 5; i++) {
            Thread.sleep(100);
        }
        assertEquals(5, is.available());
        assertEquals("hello", new String(is.readNBytes(5)));
        uc.close();
        echo.close();
    }

    @Test
    void datagramsNotReadYetAreKeptAndNoneReadsAsNothing() throws Exception {
        DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        UDPProfile up = new UDPProfile();
        up.setHost("127.0.0.1");
        up.setPort(peer.getLocalPort());
        UDPConnection uc = new UDPConnection();
        assertTrue(uc.open(up));
        InputStream is = uc.getInputStream();
        // Before anything has arrived, available gives zero rather than blocking.
        assertEquals(0, is.available());

        // A first datagram is sent so the peer learns the connection's address from the packet it
        // receives.
        uc.getOutputStream().write('?');
        uc.getOutputStream().flush();
        DatagramPacket p = new DatagramPacket(new byte[16], 16);
        peer.receive(p);
        for (String answer : new String[] {"first ", "second"}) {
            peer.send(new DatagramPacket(answer.getBytes(), answer.length(), p.getSocketAddress()));
        }
        for (int i = 0; i < 50 && is.available() < 12; i++) {
            Thread.sleep(100);
        }
        byte[] buf = new byte[20];
        // A single read returns the bytes of both datagrams, 6 plus 6 = 12, in arrival order, so
        // the first was not dropped when the second came.
        assertEquals(12, is.read(buf));
        assertEquals("first second", new String(buf, 0, 12));
        uc.close();
        peer.close();
    }
}
