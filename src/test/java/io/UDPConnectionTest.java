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
        DatagramSocket echo = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try {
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
        uc.getOutputStream().flush();

        InputStream is = uc.getInputStream();
        for (int i = 0; i < 50 && is.available() < 5; i++) {
            Thread.sleep(100);
        }
        assertEquals(5, is.available());
        assertEquals("hello", new String(is.readNBytes(5)));
        uc.close();
        echo.close();
    }
}
