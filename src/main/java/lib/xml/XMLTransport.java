/*
 * Sends and receives XML nodes; each call may throw IOException.
 */
package lib.xml;

import java.io.IOException;

public interface  XMLTransport  {

    public void sendXML(XMLNode node) throws IOException;

    public XMLNode receiveXML() throws IOException;
}
