/*
 * A TCPProfile for a Jabber connection that holds the SSL choice, JID, password and resource.
 * getProfile picks the xmpps or xmpp scheme from ssl, and package-private getters expose the
 * inherited host and port.
 */
package lib.jabber;

import io.TCPProfile;

public class JabberProfile extends TCPProfile {

    public String getProfile() {
        return profile(ssl ? "xmpps" : "xmpp");
    }

    public void setSSL(boolean ssl) {
        this.ssl = ssl;
    }

    boolean ssl = false;

    /** @param user the JID, user@domain */
    public void setJabberUser(String user) {
        this.user = user;
    }

    String user;

    public void setJabberPassword(String password) {
        this.password = password;
    }

    String password;

    public void setJabberResource(String resource) {
        this.resource = resource;
    }

    String resource;

    String getHost() {
        return host;
    }

    int getPort() {
        return port;
    }
}
