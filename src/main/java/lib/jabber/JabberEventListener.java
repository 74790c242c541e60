package lib.jabber;

import lib.xml.XMLNode;
import lib.xml.XMLTransport;

/** Gets the stanzas a JabberClient receives, and sends through it. */
public abstract class JabberEventListener {

    /** A message with a body, from the sender's full JID. */
    public abstract void eventMessage(String message, String from);

    public abstract void eventIq(XMLNode node);

    public abstract void eventPresence(XMLNode node);

    private XMLTransport transport;

    void setTransport(XMLTransport transport) {
        this.transport = transport;
    }

    public void sendMessage(String body, String to) throws Exception {
        send(new XMLNode("message").setAttr("to", to).setAttr("type", "chat").addChild(new XMLNode("body").setValue(body)));
    }

    /** Sends an iq holding an empty query of the namespace xmlns. */
    public void sendIq(String type, String xmlns, String to) throws Exception {
        send(new XMLNode("iq").setAttr("type", type).setAttr("to", to).setAttr("id", "iq" + System.currentTimeMillis())
                .addChild(new XMLNode("query").setAttr("xmlns", xmlns)));
    }

    /** With type and to empty, a plain available presence. */
    public void sendPresence(String type, String to) throws Exception {
        XMLNode presence = new XMLNode("presence");

        if (type.length() > 0) {
            presence.setAttr("type", type);
        }
        if (to.length() > 0) {
            presence.setAttr("to", to);
        }
        send(presence);
    }

    private void send(XMLNode node) throws Exception {
        XMLTransport t = transport;

        if (t == null) {
            throw new Exception("Not connected");
        }
        t.sendXML(node);
    }

    public void close() {
        transport = null;
    }
}
