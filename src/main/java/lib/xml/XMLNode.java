/*
 * Builds an XML element tree and writes it out as text; each setter returns the node so calls can
 * be chained. toString writes the element and its children recursively, escaping attribute values
 * and text.
 */
package lib.xml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/** An XML element: its name, attributes, text and child elements. */
public class XMLNode {

    public XMLNode(String name) {
        this.name = name;
    }

    private String name;

    public String getName() {
        return name;
    }

    /**
     * Insertion order is kept when written out; setting a name again replaces its value but keeps
     * its first position.
     */
    private Map<String, String> attrs = new LinkedHashMap<String, String>();

    public XMLNode setAttr(String attr, String value) {
        attrs.put(attr, value);
        return this;
    }

    public String getAttr(String attr) {
        return attrs.get(attr);
    }

    /**
     * Starts as "" and not null, so toString's length check works when setValue is never called.
     */
    private String value = "";

    public XMLNode setValue(String value) {
        this.value = value;
        return this;
    }

    public String getValue() {
        return value;
    }

    private Vector<XMLNode> children = new Vector<XMLNode>();

    public XMLNode addChild(XMLNode child) {
        children.addElement(child);
        return this;
    }

    /** @return the first child element with that name, or null */
    public XMLNode getChild(String name) {
        // Only direct children are searched, and the first match wins.
        for (XMLNode child : children) {
            if (child.name.equals(name)) {
                return child;
            }
        }
        return null;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer("<").append(name);

        for (Map.Entry<String, String> attr : attrs.entrySet()) {
            buf.append(' ').append(attr.getKey()).append("=\"").append(escape(attr.getValue())).append('"');
        }
        // For example, new XMLNode("presence") with no text or children is written as <presence/>.
        if (value.length() == 0 && children.isEmpty()) {
            return buf.append("/>").toString();
        }
        // Text is always written before the children.
        buf.append('>').append(escape(value));
        for (XMLNode child : children) {
            buf.append(child);
        }
        return buf.append("</").append(name).append('>').toString();
    }

    public static String escape(String text) {
        // & is replaced first so the entities added by later replacements are not escaped again:
        // "<" becomes "&lt;", not "&amp;lt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }
}
