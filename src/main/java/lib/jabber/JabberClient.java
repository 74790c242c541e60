/*
 * The constructor starts a thread that runs watch(). That thread calls login(), marks the client
 * online and tells the watchdog, then loops dispatch(receiveXML()) until a read throws. After a
 * failure it reports it, closes the socket, waits RETRY ms and tries again while active holds.
 * Only that thread assigns socket, out and parser, fresh on each attempt. Listener threads write
 * through sendXML(), which checks online and locks the current Writer. The watchdog is called
 * under the client's own lock.
 */
package lib.jabber;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ConnectException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Base64;
import java.util.Vector;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import lib.xml.XMLNode;
import lib.xml.XMLTransport;

/**
 * A Jabber (XMPP) client. It connects and logs in (SASL PLAIN, resource binding,
 * session, initial presence) in a thread of its own, hands each stanza it receives
 * to its event listeners, and tells its watchdog how the connection goes. A failed
 * or lost connection is tried again after a few seconds, until close().
 */
public class JabberClient implements XMLTransport {

    /**
     * The login thread starts here, before any listener or watchdog can be added, so stanzas
     * received before addJabberEventListener() reach no one; the thread is not a daemon and ends
     * only after close().
     */
    public JabberClient(JabberProfile profile) {
        this.profile = profile;

        new Thread(
            new Runnable() {
                public void run() {
                    watch();
                }
            }).start();
    }

    private static final int RETRY = 5000;    // ms between connection attempts

    private final JabberProfile profile;
    /**
     * Cleared only by close(); once it is false, watch() leaves its loop after the current sleep
     * and report() stays silent.
     */
    private volatile boolean active = true;
    /**
     * True from the end of login() until disconnect(); sendXML() refuses to write while it is
     * false, so listeners can't send during a login.
     */
    private volatile boolean online = false;
    private Socket socket;
    private Writer out;
    private XMLStreamReader parser;
    private JabberWatchdogListener watchdog;
    /**
     * Read by index in dispatch() and close(); Vector makes each single call synchronized.
     */
    private Vector<JabberEventListener> listeners = new Vector<JabberEventListener>();

    /** Adds a listener of the stanzas received, and lets it send through this client. */
    public void addJabberEventListener(JabberEventListener jel) {
        // The transport is set before the listener is listed, so it can already send when its
        // first stanza comes.
        jel.setTransport(this);
        listeners.addElement(jel);
    }

    /**
     * Shares the lock with the block in watch() that sets online, so a watchdog set while login()
     * runs gets online() exactly once, either here or there.
     */
    public synchronized void setWatchdogEventListener(JabberWatchdogListener watchdog) {
        this.watchdog = watchdog;

        if (online) {
            watchdog.online();
        }
    }

    /** Drops the connection; it is logged in again (connecting(), then online()). */
    public void reconnect() {
        // Closing the socket makes the blocked read in watch() fail; that failure is reported to
        // the watchdog like any other before the retry.
        disconnect();
    }

    /** Ends the stream, stops retrying and closes the event listeners. */
    public void close() {
        // Cleared first, so that the failed read the closing causes is not reported and watch()
        // does not log in again.
        active = false;

        try {
            // Any failure is ignored, as when no connection was made yet and out is still null.
            write("</stream:stream>");
        } catch (Exception x) {
        }

        disconnect();

        // Each listener loses its transport, so later sends from it throw "Not connected".
        for (int i = 0; i < listeners.size(); ++i) {
            listeners.elementAt(i).close();
        }
    }

    private void watch() {
        while (active) {
            try {
                login();

                synchronized (this) {
                    online = true;

                    if (watchdog != null) {
                        watchdog.online();
                    }
                }

                // Left only by an exception: receiveXML() throws once the server ends the stream
                // or the socket is closed.
                while (true) {
                    dispatch(receiveXML());
                }
            } catch (Throwable t) {
                report(t);
            }

            // Runs also after a login that failed midway, so a half-open socket is closed before
            // the next attempt.
            disconnect();

            try {
                Thread.sleep(RETRY);
            } catch (InterruptedException x) {
            }

            synchronized (this) {
                // A closed client waits one last RETRY and then exits without calling
                // connecting().
                if (active && watchdog != null) {
                    watchdog.connecting();
                }
            }
        }
    }

    /**
     * ConnectException and UnknownHostException mean the server can't be reached; an Error goes to
     * errorOccured, and anything else is cast to Exception.
     */
    private synchronized void report(Throwable t) {
        if (!active || watchdog == null) {
            return;
        }
        if (t instanceof ConnectException || t instanceof UnknownHostException) {
            watchdog.connectionNotPossible();
        } else if (t instanceof Error) {
            watchdog.errorOccured((Error) t);
        } else {
            watchdog.exceptionOcured((Exception) t);
        }
    }

    private void login() throws Exception {
        // The JID is split at its first '@': "evtanor@localhost" gives user "evtanor" and domain
        // "localhost"; without an '@' substring throws, and watch() reports it and retries.
        String user = profile.user.substring(0, profile.user.indexOf('@'));
        String domain = profile.user.substring(profile.user.indexOf('@') + 1);

        if (profile.ssl) {
            SSLSocket ssl = (SSLSocket) SSLSocketFactory.getDefault().createSocket(profile.getHost(), profile.getPort());
            SSLParameters checks = ssl.getSSLParameters();
            checks.setEndpointIdentificationAlgorithm("HTTPS");    // the certificate must name the host
            ssl.setSSLParameters(checks);
            socket = ssl;
        } else {
            socket = new Socket(profile.getHost(), profile.getPort());
        }
        out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");

        // The steps follow XMPP's order: stream, SASL, a restarted stream, resource bind, session,
        // presence; each waits for the server's reply except the last.
        openStream(domain);
        // SASL PLAIN carries base64 of an empty authorization id, a NUL, the user name, a NUL and
        // the password.
        write(new XMLNode("auth").setAttr("xmlns", "urn:ietf:params:xml:ns:xmpp-sasl").setAttr("mechanism", "PLAIN")
                .setValue(Base64.getEncoder().encodeToString(("\0" + user + "\0" + profile.password).getBytes("UTF-8"))));
        // Any first reply but success, such as a failure element, aborts this attempt.
        if (!receiveXML().getName().equals("success")) {
            throw new Exception("Authentication failed for " + profile.user);
        }

        // After SASL success the stream is started anew, so a new header and a new parser are
        // needed.
        openStream(domain);
        request(new XMLNode("iq").setAttr("type", "set").setAttr("id", "bind").addChild(
                new XMLNode("bind").setAttr("xmlns", "urn:ietf:params:xml:ns:xmpp-bind").addChild(
                new XMLNode("resource").setValue(profile.resource))));
        request(new XMLNode("iq").setAttr("type", "set").setAttr("id", "session").addChild(
                new XMLNode("session").setAttr("xmlns", "urn:ietf:params:xml:ns:xmpp-session")));
        // Initial presence is sent before online is set; until then sendXML() refuses the
        // listeners' stanzas.
        write(new XMLNode("presence"));
    }

    /** Opens a stream to the domain, with a new parser, and reads the server's features. */
    private void openStream(String domain) throws Exception {
        // The domain is escaped because it sits inside a quoted attribute.
        write("<?xml version='1.0'?><stream:stream to='" + XMLNode.escape(domain)
                + "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);    // a stream has no DTD, nor entities of its own
        // Each stream is a new XML document, so a new parser on the same socket input is made for
        // it.
        parser = factory.createXMLStreamReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));

        // Skips the prolog up to the stream:stream start tag, leaving the parser inside it so that
        // receiveXML() returns its children one by one.
        while (parser.next() != XMLStreamConstants.START_ELEMENT) {
        }

        // The first child is the server's stream features, read and dropped.
        receiveXML();
    }

    /** Sends an iq and waits for its answer, failing unless it is a result. */
    private void request(XMLNode iq) throws Exception {
        XMLNode answer;

        write(iq);
        // Stanzas with another id are read and dropped here, not dispatched.
        do {
            answer = receiveXML();
        } while (!iq.getAttr("id").equals(answer.getAttr("id")));

        // An answer of type "error" fails the login with, for example, "bind refused".
        if (!"result".equals(answer.getAttr("type"))) {
            throw new Exception(iq.getAttr("id") + " refused");
        }
    }

    private void dispatch(XMLNode node) {
        for (int i = 0; i < listeners.size(); ++i) {
            JabberEventListener jel = listeners.elementAt(i);

            // Messages without a body or of type "error" are skipped; names other than message, iq
            // and presence reach no listener.
            if (node.getName().equals("message")) {
                if (node.getChild("body") != null && !"error".equals(node.getAttr("type"))) {
                    jel.eventMessage(node.getChild("body").getValue(), node.getAttr("from"));
                }
            } else if (node.getName().equals("iq")) {
                jel.eventIq(node);
            } else if (node.getName().equals("presence")) {
                jel.eventPresence(node);
            }
        }
    }

    private void disconnect() {
        // The socket field is not cleared; closing it makes a read in progress fail.
        online = false;

        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException x) {
        }
    }

    private void write(Object xml) throws IOException {
        // A local copy keeps the lock and the write on the same Writer while login() may replace
        // out.
        Writer w = out;

        // Locking the Writer keeps whole stanzas from the watch thread and from listener threads
        // from interleaving.
        synchronized (w) {
            w.write(xml.toString());
            w.flush();
        }
    }

    public void sendXML(XMLNode node) throws IOException {
        if (!online) {
            throw new IOException("Not connected");
        }
        write(node);
    }

    /** Reads the next stanza of the stream. */
    public XMLNode receiveXML() throws IOException {
        try {
            while (true) {
                // readNode() consumes each child up to its own end tag, so an END_ELEMENT seen
                // here closes stream:stream; whitespace and other events are skipped.
                switch (parser.next()) {
                    case XMLStreamConstants.START_ELEMENT:
                        return readNode();

                    case XMLStreamConstants.END_ELEMENT:
                    case XMLStreamConstants.END_DOCUMENT:
                        throw new IOException("Stream closed");
                }
            }
        } catch (XMLStreamException x) {
            throw new IOException(x);
        }
    }

    private XMLNode readNode() throws XMLStreamException {
        // Recursive: each child element is read to its end and added, and text is gathered across
        // all text pieces, so a body holding "hi" inside a message becomes a body child of value
        // "hi".
        XMLNode node = new XMLNode(name(parser.getPrefix(), parser.getLocalName()));
        StringBuffer text = new StringBuffer();

        // Namespace declarations are kept as attributes: a default one becomes "xmlns", one with
        // prefix stream becomes "xmlns:stream".
        for (int i = 0; i < parser.getNamespaceCount(); ++i) {
            node.setAttr(name("xmlns", parser.getNamespacePrefix(i)), parser.getNamespaceURI(i));
        }
        for (int i = 0; i < parser.getAttributeCount(); ++i) {
            node.setAttr(name(parser.getAttributePrefix(i), parser.getAttributeLocalName(i)), parser.getAttributeValue(i));
        }

        while (true) {
            switch (parser.next()) {
                case XMLStreamConstants.START_ELEMENT:
                    node.addChild(readNode());
                    break;

                case XMLStreamConstants.CHARACTERS:
                case XMLStreamConstants.CDATA:
                    text.append(parser.getText());
                    break;

                case XMLStreamConstants.END_ELEMENT:
                    return node.setValue(text.toString());
            }
        }
    }

    /**
     * An empty or null part is dropped: ("xmlns", "") gives "xmlns", (null, "body") gives "body",
     * ("stream", "features") gives "stream:features".
     */
    private static String name(String prefix, String local) {
        if (prefix == null || prefix.length() == 0) {
            return local;
        }
        if (local == null || local.length() == 0) {
            return prefix;
        }
        return prefix + ":" + local;
    }
}
