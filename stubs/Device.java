/*
 * Stand-in for the remote GSM device, whose firmware can't be had here. It logs in as
 * IMEI@domain through EvtaNor's JabberClient and answers as EvtaNor expects a device to:
 *   "version?"  -> "EvtaNor device stand-in"
 *   "setbr N"   -> "setbr N ok"
 *   "in HEX"    -> "out HEX", the same bytes, as a device whose serial line loops back.
 * Run with the built classes: java -cp target/classes stubs/Device.java IMEI@localhost PASSWORD [HOST [PORT]]
 */
import lib.jabber.JabberClient;
import lib.jabber.JabberEventListener;
import lib.jabber.JabberProfile;
import lib.xml.XMLNode;

public class Device {

    public static void main(String[] args) {
        JabberProfile jp = new JabberProfile();
        jp.setHost(args.length > 2 ? args[2] : "127.0.0.1");
        jp.setPort(args.length > 3 ? Integer.parseInt(args[3]) : 5222);
        jp.setJabberUser(args[0]);
        jp.setJabberPassword(args[1]);
        jp.setJabberResource("device");

        new JabberClient(jp).addJabberEventListener(new JabberEventListener() {
            public void eventMessage(String message, String from) {
                System.out.println(message + " <- " + from);
                String reply = null;
                if (message.equals("version?")) {
                    reply = "EvtaNor device stand-in";
                } else if (message.startsWith("setbr ")) {
                    reply = message + " ok";
                } else if (message.startsWith("in ")) {
                    reply = "out " + message.substring(3);
                }
                try {
                    if (reply != null) {
                        sendMessage(reply, from);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            public void eventIq(XMLNode node) {
            }

            public void eventPresence(XMLNode node) {
            }
        });
    }
}
