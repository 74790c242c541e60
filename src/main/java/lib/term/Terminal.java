/*
 * Reads an input stream on a background thread and hands what arrives to registered listeners,
 * which write back through the same output stream. The constructor picks the mode: TEXT_MODE
 * builds lines ended by the eol value, DATA_MODE gathers bytes that arrive close together into
 * blocks, and any other type starts no thread. Both loops poll about every 100 ms while
 * active_terminal is true; close() clears that flag and closes both streams, which ends the loop.
 */
package lib.term;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class Terminal {

    public Terminal(final InputStream is,final OutputStream os,final int type) {
        this.is		= is;
        this.os		= os;

        if (type == TEXT_MODE) {
            new Thread(
                new Runnable() {
                    public void run() {
                        StringBuffer		buf = new StringBuffer();

                        // The reader thread sets this flag itself; the loop runs until close()
                        // clears it, including the close() called after any exception below.
                        active_terminal		= true;

                        while (active_terminal) {
                            try {
                                while (is.available() > 0) {
                                    int	ch = is.read();

                                    // With echo on, each byte is written back, and a carriage
                                    // return (13) is preceded by a line feed (10).
                                    if (echo) {
                                        if (ch == 13) {
                                            os.write(10);
                                        }

                                        os.write((char) ch);
                                    }

                                    // A backspace drops the last buffered character and is never
                                    // stored itself; on an empty buffer deleteCharAt throws and
                                    // that exception is ignored. The break ends this read pass, so
                                    // any remaining bytes are read after the next sleep.
                                    if (ch == Terminal.this.BACKSPACE) {
                                        try {
                                            buf.deleteCharAt(buf.length() - 1);
                                        } catch (Exception x) {
                                        }

                                        break;
                                    }

                                    if (ch != eol) {
                                        buf.append((char) ch);
                                    } else {
                                        // Trimming strips whitespace at both ends, so a carriage
                                        // return before a '\n' eol never reaches listeners; each
                                        // listener gets the line in the order it was added.
                                        String	line	= buf.toString().trim();

                                        for (int i = 0; i < v.size(); ++i) {
                                            TerminalEventListener	tel = v.elementAt(i);

                                            tel.newLine(line);
                                        }

                                        buf = new StringBuffer();
                                    }
                                }

                                Thread.sleep(100);
                            } catch (Exception x) {
                                x.printStackTrace();
                                close();
                            }
                        }
                    }
                }).start();
        } else if (type == DATA_MODE) {
            new Thread(
                new Runnable() {
                    public void run() {
                        ByteArrayOutputStream	baos = new ByteArrayOutputStream();
                        long			Te   = 100;

                        active_terminal = true;

                        while (active_terminal) {
                            try {
                                // Collect bytes arriving within Te ms into one block
                                if (is.available() > 0) {
                                    // Once a byte is seen, reading continues until Te (100) ms
                                    // after this moment, so a burst split across reads becomes one
                                    // block; bytes at 0, 40 and 90 ms form one block, while one at
                                    // 120 ms waits for the next pass.
                                    long T0 = System.currentTimeMillis();

                                    while (System.currentTimeMillis() - T0 < Te) {
                                        while (is.available() > 0) {
                                            int	c = is.read();

                                            baos.write(c);

                                            if (echo) {
                                                os.write(c);
                                            }
                                        }
                                    }
                                }

                                if (baos.size() > 0) {
                                    for (int i = 0; i < v.size(); ++i) {
                                        TerminalEventListener	tel = v.elementAt(i);

                                        // toByteArray returns a new array on each call, so each
                                        // listener gets its own copy of the block.
                                        tel.newData(baos.toByteArray());
                                    }
                                }

                                baos.reset();
                                Thread.sleep(100);
                            } catch (Exception x) {
                                x.printStackTrace();
                                close();
                            }
                        }
                    }
                }).start();
        }
    }

    public static final int	TEXT_MODE	= 1;
    public static final int	DATA_MODE	= 0;

    boolean		active_terminal	= false;
    InputStream		is;
    OutputStream	os;

    /**
     * Both references are set to null after closing, so a second close() does nothing; an
     * IOException from is.close() skips closing os.
     */
    public void close() {
        active_terminal = false;

        try {
            if (is != null) {
                is.close();
                is = null;
            }

            if (os != null) {
                os.close();
                os = null;
            }
        } catch (IOException ix) {
        }
    }

    public void setEcho(boolean value) {
        echo = value;
    }

    private boolean	echo = false;

    /**
     * Only the TEXT_MODE thread reads eol.
     */
    public void setEOL(int c) {
        eol = c;
    }

    private int	eol	   = '\n';
    private int	BACKSPACE  = 8;

    /**
     * The listener gets the stream held at this moment; after close() that is null.
     */
    public void addListener(TerminalEventListener tel) {
        tel.setOutputStream(os);

        v.addElement(tel);
    }

    private Vector<TerminalEventListener>	v = new Vector<TerminalEventListener>();

    /**
     * Returns the earliest added listener; Vector.firstElement throws NoSuchElementException when
     * none is registered.
     */
    public TerminalEventListener getListener() {
        return v.firstElement();
    }

    public void removeListener(TerminalEventListener tel) {
        v.removeElement(tel);
    }
}
