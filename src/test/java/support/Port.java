package support;

import java.io.InputStream;

import io.COMConnection;
import io.COMProfile;

/** A real port, opened as the user's program opens it. */
public class Port extends COMConnection {

    public Port(String name) throws Exception {
        COMProfile cp = new COMProfile();
        cp.setCOMPort(name);
        // open reports failure by returning false, which this turns into an exception.
        if (!open(cp)) {
            throw new Exception("can't open " + name);
        }
    }

    public void send(String text) throws Exception {
        getOutputStream().write(text.getBytes());
        getOutputStream().flush();
    }

    /** What the port gives within the seconds, until it holds the text expected. */
    public String read(String expected, int seconds) throws Exception {
        InputStream is = getInputStream();
        // Each byte becomes one char, so only single-byte text compares as expected.
        StringBuffer buf = new StringBuffer();
        long end = System.currentTimeMillis() + seconds * 1000L;
        // Stops once the text is in or the time is up. What came so far is returned either way, so
        // the caller must check it.
        while (buf.indexOf(expected) == -1 && System.currentTimeMillis() < end) {
            while (is.available() > 0) {
                buf.append((char) is.read());
            }
            Thread.sleep(50);
        }
        return buf.toString();
    }
}
