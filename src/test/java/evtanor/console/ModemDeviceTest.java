/*
 * Runs EvtaNor with one Modem device on the pair COM7/COM135 and drives COM7 as a modem would be
 * driven: AT commands, dialing by SIM number, data both ways as hex messages to and from the
 * device, then escape, hang-up and numeric replies.
 */
package evtanor.console;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import support.Pair;
import support.Peer;
import support.Port;
import support.Prosody;

class ModemDeviceTest {

    static final String IMEI = "353235026315747";

    @Test
    void thePortAnswersAtCommandsAndDialsADeviceBySimNumber() throws Exception {
        Prosody prosody = new Prosody("evtanor", IMEI);
        Pair pair = new Pair("COM7", "COM135");
        prosody.configure("Dialed,Modem," + IMEI + ",0723456781,S3,COM7,COM135,115200,true");
        Peer device = Peer.device(prosody, IMEI);

        EvtaNor evtanor = new EvtaNor();
        evtanor.start();
        Port port = new Port("COM7");

        port.send("AT\r");
        assertTrue(port.read("OK", 5).contains("OK"));
        // A number no configured device has gets NO CARRIER; the device's own SIM number connects,
        // and the device is asked for its version.
        port.send("ATD0700000000\r");
        assertTrue(port.read("NO CARRIER", 20).contains("NO CARRIER"));
        port.send("ATD0723456781\r");
        assertTrue(port.read("CONNECT", 20).contains("CONNECT"));
        assertEquals("version?", device.next(1));

        port.send("data");
        assertEquals("in 64617461", device.next(10));
        device.sendMessage("out 6261636B", "evtanor@localhost");
        assertEquals("back", port.read("back", 10));

        // The +++ escape returns to command mode; after ATV0 replies are numeric, so OK comes back
        // as 0 followed by a carriage return.
        port.send("+++");
        assertTrue(port.read("OK", 5).contains("OK"));
        port.send("ATH\r");
        assertTrue(port.read("OK", 5).contains("OK"));
        port.send("ATV0\r");
        port.read("0\r", 5);
        port.send("AT\r");
        assertEquals("0\r", port.read("0\r", 5));

        evtanor.stop();
        port.close();
        pair.close();
        prosody.stop();
    }
}
