/*
 * Runs EvtaNor with two Serial devices. It checks that bytes written to COM5 reach the device as
 * "in" plus their hex, and that the device's "out" hex comes out of the port. It also checks that
 * the device that never answered "version?" gets nothing, and that a server restart leaves the
 * count of ping lines unchanged.
 */
package evtanor.console;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import support.Gui;
import support.Pair;
import support.Peer;
import support.Port;
import support.Prosody;

class SerialDeviceTest {

    static final String IMEI = "353235026315745", QUIET = "353235026315746";

    @Test
    void portBytesReachTheDeviceAndItsBytesComeOutOfThePort() throws Exception {
        Prosody prosody = new Prosody("evtanor", IMEI, QUIET);
        Pair pair = new Pair("COM5", "COM133"), quietPair = new Pair("COM6", "COM134");
        prosody.configure("Meter,Serial," + IMEI + ",0723456789,S1,COM5,COM133,115200,true",
                "Quiet,Serial," + QUIET + ",0723456780,S2,COM6,COM134,115200,true");
        Peer device = Peer.device(prosody, IMEI);
        Peer quiet = new Peer(prosody, QUIET, QUIET, false);
        quiet.awaitOnline();

        // log.txt is deleted first so that logLines() counts only this run's lines.
        new File("log.txt").delete();
        EvtaNor evtanor = new EvtaNor();
        evtanor.start();
        assertEquals("version?", device.next(10));
        assertEquals("version?", quiet.next(10));
        Thread.sleep(1000);

        Port port = new Port("COM5");
        port.send("hello");
        assertEquals("in 68656C6C6F", device.next(10));
        device.sendMessage("out 776F726C640D0A", "evtanor@localhost");
        assertEquals("world\r\n", port.read("\n", 10));

        // a device that never answered "version?" is sent nothing
        Port quietPort = new Port("COM6");
        quietPort.send("hello");
        assertNull(quiet.next(3));

        // the connection drops and comes back: each port keeps the one ping thread it had
        assertEquals(2, logLines(": ping = "));
        prosody.restart();
        Gui.until(() -> logLines("Jabber status online") == 2, 20);
        Thread.sleep(1000);
        assertEquals(2, logLines(": ping = "));

        evtanor.stop();
        port.close();
        quietPort.close();
        pair.close();
        quietPair.close();
        prosody.stop();
    }

    /**
     * Counts the lines of log.txt that contain text anywhere in them.
     */
    static long logLines(String text) throws Exception {
        return Files.readAllLines(Path.of("log.txt")).stream().filter(line -> line.contains(text)).count();
    }
}
