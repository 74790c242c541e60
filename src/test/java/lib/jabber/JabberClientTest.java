/*
 * Tests JabberClient against a Prosody run holding two accounts, each with its own name as
 * password. Peer objects connect and queue what their listeners get: messages as body and sender,
 * iqs as XML nodes, and watchdog states as words. The checks cover delivery with the sender's full
 * JID, an iq the server answers, a message to an unknown account, sending after close, and the
 * watchdog events for a wrong password.
 */
package lib.jabber;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import lib.xml.XMLNode;
import support.Peer;
import support.Prosody;

class JabberClientTest {

    /**
     * Shared by both tests; started once before them and stopped after them.
     */
    static Prosody prosody;

    @BeforeAll
    static void start() throws Exception {
        prosody = new Prosody("alice", "bob");
    }

    @AfterAll
    static void stop() throws Exception {
        prosody.stop();
    }

    @Test
    void messagesAndIqsReachTheListenersWithTheSendersFullJid() throws Exception {
        // The Peer arguments are user, password and whether to answer as a device; false keeps
        // these two from replying.
        Peer alice = new Peer(prosody, "alice", "alice", false);
        Peer bob = new Peer(prosody, "bob", "bob", false);
        alice.awaitOnline();
        bob.awaitOnline();

        alice.sendMessage("in 41<&>", "bob@localhost/peer");    // to the bound resource: bob's first presence may not be in yet
        // The sender shows as alice@localhost/peer, the resource Peer sets, and the <, & and > in
        // the body come through unchanged.
        assertEquals("in 41<&> <- alice@localhost/peer", bob.messages.poll(10, TimeUnit.SECONDS));

        alice.sendIq("get", "jabber:iq:time", "localhost");
        XMLNode iq = alice.iqs.poll(10, TimeUnit.SECONDS);
        assertEquals("jabber:iq:time", iq.getChild("query").getAttr("xmlns"));
        // The server's time answer has a utc value of eight digits, a T, then hh:mm:ss.
        assertTrue(iq.getChild("query").getChild("utc").getValue().matches("\\d{8}T\\d\\d:\\d\\d:\\d\\d"));

        // a message to nobody comes back as an error, which is no message
        alice.sendMessage("version?", "nobody@localhost");
        assertNull(alice.messages.poll(2, TimeUnit.SECONDS));

        alice.client.close();
        assertThrows(Exception.class, () -> alice.sendMessage("x", "bob@localhost"));
        bob.client.close();
    }

    @Test
    void aWrongPasswordIsReportedAndNeverOnline() throws Exception {
        Peer peer = new Peer(prosody, "alice", "wrong", false);
        // A wrong password is reported as an exception, then the client tries again through
        // connecting to another exception; none of these three events is online.
        assertEquals("exception", peer.watchdog.poll(10, TimeUnit.SECONDS));
        assertEquals("connecting", peer.watchdog.poll(10, TimeUnit.SECONDS));
        assertEquals("exception", peer.watchdog.poll(10, TimeUnit.SECONDS));
        peer.client.close();
        assertThrows(Exception.class, () -> peer.sendMessage("x", "bob@localhost"));
    }
}
