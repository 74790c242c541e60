/*
 * Connects one Jabber account to the test's Prosody through JabberClient and keeps what arrives in
 * three blocking queues, which tests poll with timeouts: messages as body and sender, iq nodes,
 * and watchdog states as words. The constructor builds the profile, creates the client and
 * registers this object as both its event and its watchdog listener; awaitOnline then waits for
 * the first watchdog state to be online. As a device it also replies to version? and setbr
 * requests, so tests can check what the program sends and gets.
 */
package support;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import lib.jabber.JabberClient;
import lib.jabber.JabberEventListener;
import lib.jabber.JabberProfile;
import lib.jabber.JabberWatchdogListener;
import lib.xml.XMLNode;

/** A Jabber account on the test's Prosody that keeps what it gets; as a device, it answers as one does. */
public class Peer extends JabberEventListener implements JabberWatchdogListener {

    /**
     * next cuts at the last " <- ", so a body that itself holds that separator stays whole.
     */
    public final BlockingQueue<String> messages = new LinkedBlockingQueue<String>();  // "body <- from"
    public final BlockingQueue<XMLNode> iqs = new LinkedBlockingQueue<XMLNode>();
    /**
     * The watchdog callbacks in the order they came, as connecting, online, connectionNotPossible,
     * exception or error.
     */
    public final BlockingQueue<String> watchdog = new LinkedBlockingQueue<String>();
    public final JabberClient client;
    private final boolean device;

    public Peer(Prosody prosody, String user, String password, boolean device) {
        this.device = device;
        JabberProfile jp = new JabberProfile();
        jp.setHost("127.0.0.1");
        jp.setPort(prosody.port);
        jp.setJabberUser(user + "@localhost");
        jp.setJabberPassword(password);
        // The resource peer makes the full JID user@localhost/peer, which tests can address
        // directly.
        jp.setJabberResource("peer");
        client = new JabberClient(jp);
        client.addJabberEventListener(this);
        client.setWatchdogEventListener(this);
    }

    /** A device that answers, logged in. */
    public static Peer device(Prosody prosody, String imei) throws Exception {
        // The IMEI is both the user name and the password, matching the accounts Prosody writes.
        Peer peer = new Peer(prosody, imei, imei, true);
        peer.awaitOnline();
        return peer;
    }

    public void awaitOnline() throws Exception {
        // Only the first watchdog state counts: if connecting or exception comes first, this fails
        // even if online would follow within the ten seconds.
        if (!"online".equals(watchdog.poll(10, TimeUnit.SECONDS))) {
            throw new Exception("not online");
        }
    }

    /** The next message's body, waiting up to the seconds given, or null. */
    public String next(int seconds) throws Exception {
        String m = messages.poll(seconds, TimeUnit.SECONDS);
        // For example, "version? <- a@localhost/peer" gives "version?".
        return m == null ? null : m.substring(0, m.lastIndexOf(" <- "));
    }

    public void eventMessage(String message, String from) {
        messages.add(message + " <- " + from);
        try {
            // Only a device replies, and each reply goes to the sender's full JID; a non-device
            // Peer only records.
            if (device && message.equals("version?")) {
                sendMessage("EvtaNor test device", from);
            } else if (device && message.startsWith("setbr ")) {
                sendMessage(message + " ok", from);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void eventIq(XMLNode node) {
        iqs.add(node);
    }

    /**
     * Presences are ignored; tests wait on watchdog states instead.
     */
    public void eventPresence(XMLNode node) {
    }

    public void connecting() {
        watchdog.add("connecting");
    }

    public void online() {
        watchdog.add("online");
    }

    public void connectionNotPossible() {
        watchdog.add("connectionNotPossible");
    }

    public void exceptionOcured(Exception x) {
        watchdog.add("exception");
    }

    public void errorOccured(Error e) {
        watchdog.add("error");
    }
}
