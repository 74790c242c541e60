/*
 * Tests COMConnection against a socat pseudo-terminal pair. It covers port listing, line settings
 * as stty reads them, bytes in both directions, the state after close, and that a port absent from
 * the system fails to open.
 */
package io;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import support.Pair;
import support.Port;

class COMConnectionTest {

    @Test
    void bytesGoBothWaysBetweenTheEndsOfAPair() throws Exception {
        Pair pair = new Pair("COM5", "COM133");
        assertTrue(COMConnection.getCOMPorts().containsAll(java.util.List.of("COM5", "COM133")));
        Port real = new Port("COM5"), hidden = new Port("COM133");
        real.setDTR(true);
        real.setRTS(true);
        real.setBaudrate(9600);
        // stty reads the line settings of COM5 back from the system, so the 9600 set through Port
        // is checked outside the program.
        Process stty = new ProcessBuilder("stty", "-F", "COM5").start();
        assertTrue(new String(stty.getInputStream().readAllBytes()).startsWith("speed 9600 baud"));

        real.send("to hidden");
        assertEquals("to hidden", hidden.read("to hidden", 5));
        hidden.send("to real");
        assertEquals("to real", real.read("to real", 5));

        real.close();
        hidden.close();
        assertNull(real.getInputStream());
        pair.close();
    }

    @Test
    void aPortThatIsNotThereDoesNotOpen() {
        COMProfile cp = new COMProfile();
        cp.setCOMPort("COM6");
        // No Pair creates COM6 in this test, so open must report false instead of throwing.
        assertFalse(new COMConnection().open(cp));
    }
}
