/*
 * Tests Terminal reading a fixed input stream. In text mode each line reaches listeners through
 * newLine with backspaces applied, and echo repeats the input to the output stream; in data mode a
 * burst of bytes reaches newData as one block. The listener records its events in a blocking
 * queue, so each check waits for them.
 */
package lib.term;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TerminalTest {

    final BlockingQueue<String> got = new LinkedBlockingQueue<String>();

    final TerminalEventListener listener = new TerminalEventListener() {
        public void newLine(String ln) {
            got.add("line " + ln);
        }

        public void newData(byte[] data) {
            got.add("data " + new String(data));
        }
    };

    @Test
    void textModeGivesLinesWithBackspaceAndEcho() throws Exception {
        ByteArrayOutputStream echo = new ByteArrayOutputStream();
        // The x and the backspace after it cancel out, so ATx\bD1 gives the line ATD1; CRLF and a
        // bare LF both end a line.
        Terminal term = new Terminal(new ByteArrayInputStream("ATx\bD1\r\nAT\n".getBytes()), echo, Terminal.TEXT_MODE);
        term.setEcho(true);
        term.addListener(listener);
        assertEquals("line ATD1", got.poll(5, TimeUnit.SECONDS));
        assertEquals("line AT", got.poll(5, TimeUnit.SECONDS));
        // The echo holds the input as sent, except that the CR ending the first line comes out as
        // LF then CR.
        assertEquals("ATx\bD1\n\r\nAT\n", echo.toString());
        term.close();
    }

    @Test
    void dataModeGivesABurstAsOneBlock() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Terminal term = new Terminal(new ByteArrayInputStream("12345".getBytes()), out, Terminal.DATA_MODE);
        term.addListener(listener);
        assertEquals("data 12345", got.poll(5, TimeUnit.SECONDS));
        // Half a second with no further event shows that the five bytes came as one block, not
        // several.
        assertNull(got.poll(500, TimeUnit.MILLISECONDS));
        listener.println("OK");
        // println on the added listener writes the text followed by LF then CR to the terminal's
        // output.
        assertEquals("OK\n\r", out.toString());
        term.close();
    }
}
