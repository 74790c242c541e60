/*
 * Base for Terminal listeners: subclasses handle incoming lines or data blocks, and the output
 * helpers write to the stream that Terminal.addListener assigns, flushing after each write;
 * println ends text with "\n\r".
 */
package lib.term;

import java.io.IOException;
import java.io.OutputStream;

public abstract class TerminalEventListener {

    public abstract void newLine(String ln);

    public abstract void newData(byte[] data);

    OutputStream	os;

    protected void setOutputStream(OutputStream os) {
        this.os = os;
    }

    public void print(String stream) throws IOException {
        os.write(stream.getBytes());
        os.flush();
    }

    public void println(String stream) throws IOException {
        os.write((stream + "\n\r").getBytes());
        os.flush();
    }

    public void println() throws IOException {
        println("");
    }

    public void write(byte[] data) throws IOException {
        os.write(data);
        os.flush();
    }
}
