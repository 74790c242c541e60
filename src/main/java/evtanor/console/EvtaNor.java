/*
 * Bridges local serial ports to XMPP messaging so that devices reachable by Jabber appear as
 * serial devices or dial-up modems. start() reads evtanor.conf, builds a SIM-to-JID address book
 * from the device table, opens one COM connection per active device (a modem port only once),
 * wraps each in a Terminal with a listener, and then creates the JabberClient. Bytes arriving on a
 * port are hex-encoded and sent as "in ..." messages to the peer JID, and "out ..." messages from
 * a peer are hex-decoded and written to that peer's terminal. Modem ports emulate an AT command
 * set, where ATD looks a number up in the address book and pings the peer before answering
 * CONNECT. Everything is shared through static fields that start() fills, so start() must run
 * before stop() and before any traffic.
 */
package evtanor.console;

import io.COMConnection;
import io.COMProfile;
import io.FILEConnection;
import io.FILEProfile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import lib.ini.IniFileReader;
import lib.jabber.JabberClient;
import lib.jabber.JabberEventListener;
import lib.jabber.JabberProfile;
import lib.jabber.JabberWatchdogListener;
import lib.msg.MessageBus;
import lib.term.Terminal;
import lib.term.TerminalEventListener;
import lib.xml.XMLNode;

import evtanor.DeviceTable;

import util.Debug;
import util.Hex;
import util.Log;

public class EvtaNor
{
	public static final String VERSION = "EvtaNor v.0.2.0 build 2010.06.02\n(c) Acme Controls, Springfield";
        
	/**
	 * Loaded in start(); the listeners read it later for JDomain, ping, maxpings and the
	 * port-name-to-JID entries.
	 */
	private static IniFileReader ini;
	/**
	 * Rows are read by column (SIM, IMEI, ACTIV, HIDDEN_COM, TIP) to build the address book and
	 * decide which ports to open.
	 */
	private static DeviceTable devices;
	/**
	 * Assigned at the end of start() and set to null in stop(); each ping thread keeps running
	 * only while its own copy equals this field.
	 */
	private static JabberEventListener jel;
	private static JabberClient jc;
	/**
	 * Set in start() only after the ports are opened; the MessageBus handlers append it to bare
	 * IMEIs to form JIDs.
	 */
	private static String jabber_domain;

	/**
	 * Keyed by port name, so modem rows sharing one port reuse a single connection entry.
	 */
	private static Hashtable<String, COMConnection> vcom;//table with serial port
	//terminals -> one terminal for each open serial port(COM Connection)
	private static Vector<Terminal> terminals;
        

	/**
	 * The constructor only registers MessageBus handlers; they do nothing useful until start() has
	 * created jel.
	 */
	public EvtaNor()
	{
		MessageBus.subscribe("jabber send", new MessageBus.MessageBusListener()
		{
                    public void onMessage(String message, Object data)
                    {
                        // The payload is a bare IMEI; the JID is built as IMEI@jabber_domain.
                        String imei = (String) data;

                        if (jel != null)
                        {
                            try
                            {
                                int i = 0;

                                // Polls once a second, up to 20 times (about 20 s), for any server
                                // reply flagged by the listener, and then sends the request
                                // whether or not a reply came; every failure is swallowed.
                                while ((!((JabberEventListenerImpl) jel).isConnected()) && (i < 20))
                                {
                                    Thread.sleep(1000);
                                    i++;
                                }

                                Log.add2Log("requesting presence from " + imei, getClass());

                                jel.sendMessage("version?", imei + "@" + jabber_domain);
                            }
                            catch (Exception e)
                            {
                            }
                        }
                    }
		});
		//used for setting baudrate from the mobile device
		MessageBus.subscribe("setbr", new MessageBus.MessageBusListener()
		{
                    public void onMessage(String message, Object data)
                    {
                        // The payload is expected as "<imei> <baud>"; for example, "123456 9600"
                        // sends "setbr 9600" to 123456@jabber_domain. A payload without a space
                        // throws on parameters[1], and the catch below ignores it.
                        String[] parameters = ((String) data).split(" ");
                        if (jel != null)//set baudrate of a device
                        {
                            try
                            {
                                jel.sendMessage("setbr " + parameters[1], parameters[0] + "@" + jabber_domain);
                            }
                            catch (Exception e)
                            {
                            }
                        }
                    }
		});
	}

	public void start() throws Exception
	{
                // Maps SIM phone numbers to device JIDs; modem listeners use it to resolve ATD
                // numbers.
                Hashtable<String, String> addressBook = new Hashtable<String, String>(); //phone number -> JID

                //read conf file
                Log.add2Log("Reading conf file", EvtaNor.class);
                // Relative path, so the file is looked up in the process working directory.
                ini = new IniFileReader("evtanor.conf");

                devices = new DeviceTable();
                try
                {
                    ini.readINIFile();
                }
                catch (Exception e)
                {
                    // Any read failure is reported as a missing file, and the original cause is
                    // dropped.
                    throw new Exception("File evtanor.conf not found");
                } //for debuging
                // Defaults to "true", so file logging is on unless the key is set to some other
                // value; only the exact lowercase "true" enables it.
                if (ini.getParamValue("filedump", "true").equals("true"))
                {
                    Log.addDebugImplementation(new DebugImpl());
                }
                for (int i = 0; i < devices.getRows(); i++)
                {
                    // If two rows share a SIM, the later row overwrites the earlier JID.
                    addressBook.put(devices.get(i, DeviceTable.SIM), devices.get(i, DeviceTable.IMEI) + '@' + ini.getParamValue("JDomain", "jabber.example"));
                }
                vcom = new Hashtable<String, COMConnection>();
                terminals = new Vector<Terminal>();
                
                // create a COM connection for each serial device and add then to terminals
                COMProfile cp = new COMProfile();
                // One profile is reused for every port, and only the port name changes, so all
                // ports open at 115200.
                cp.setBaudrate(115200);
                for (int i = 0; i < devices.getRows(); i++)
                {
                    // Any value other than "false" (case-insensitive), including an empty one,
                    // counts as enabled.
                    if (!devices.get(i, DeviceTable.ACTIV).equalsIgnoreCase("false")) //enabled
                    {
                        String hidden_com = devices.get(i, DeviceTable.HIDDEN_COM); //like COM40.
                        //a modem port is opened only once
                        if (!devices.get(i, DeviceTable.TIP).equalsIgnoreCase("modem") || vcom.get(hidden_com) == null)
                        {
                            cp.setCOMPort(hidden_com);
                            Log.add2Log("Opening Port: " + cp.getCOMPort(), EvtaNor.class);
                            COMConnection com = new COMConnection();
                            // A port that fails to open gets no terminal and no vcom entry; apart
                            // from the log line above, the row is silently skipped.
                            if (com.open(cp))
                            {
                                Terminal term = new Terminal(com.getInputStream(), com.getOutputStream(), Terminal.DATA_MODE);
                                TerminalEventListenerImpl tel = new TerminalEventListenerImpl();
                                tel.setCOMConnection(com);
                                // Only TIP "serial" gets the fixed-peer behaviour; every other TIP
                                // value becomes an AT-command modem emulator.
                                if (devices.get(i, DeviceTable.TIP).equalsIgnoreCase("serial"))
                                {
                                    tel.setDeviceType(TYPE_SERIAL_PORT);
                                    // A serial port's peer is fixed at startup to the row's
                                    // IMEI@JDomain.
                                    tel.setPeerAddress(devices.get(i, DeviceTable.IMEI) + '@' + ini.getParamValue("JDomain", "jabber.example"));
                                }
                                else
                                {
                                    tel.setDeviceType(TYPE_MODEM);
                                    // All modem listeners share the same address book instance.
                                    tel.setAddressBook(addressBook);
                                }
                                term.addListener(tel);
                                terminals.add(term);
                                vcom.put(hidden_com, com);
                            }
                        }
                    }
                }

                JabberProfile jp = new JabberProfile();
                jp.setHost(ini.getParamValue("JHost", "jabber.example"));
                jabber_domain = ini.getParamValue("JDomain", "jabber.example");
                jp.setPort(Integer.parseInt(ini.getParamValue("JPort", "5222")));
                jp.setSSL(Boolean.parseBoolean(ini.getParamValue("JSSL", "false")));
                jp.setJabberUser(ini.getParamValue("JUser", "evtanor@jabber.example"));
                jp.setJabberPassword(ini.getParamValue("JPassword", "CHANGE_ME"));
                // The millisecond suffix gives each run a distinct resource, so a new login is not
                // mistaken for an earlier session.
                jp.setJabberResource("EvtaNor" + System.currentTimeMillis());

                jc = new JabberClient(jp);
                // Constructing the listener immediately starts its 60-second presence thread.
                jc.addJabberEventListener(jel = new JabberEventListenerImpl());
                // The same object serves as the watchdog listener, so connection state and message
                // events update the same static flags.
                jc.setWatchdogEventListener((JabberWatchdogListener) jel);
	}

	/**
	 * Closes Jabber first so no more "out" data is written to the ports, then closes each terminal
	 * and its COM connection.
	 */
	public void stop()
	{
            Log.add2Log("Closing jabber connection", EvtaNor.class);
            jc.close();
            // Clearing jel ends every ping thread after its current sleep and makes the MessageBus
            // handlers skip sending.
            jel = null;
            active = false;
            Log.add2Log("Closing COM ports", EvtaNor.class);
            for (int i = 0; i < EvtaNor.terminals.size(); i++) {
                // The connection is fetched from the listener before the terminal is closed, so
                // the port can still be closed afterwards.
                COMConnection cc = ((TerminalEventListenerImpl) EvtaNor.terminals.elementAt(i).getListener()).getCOMConnection();
                EvtaNor.terminals.elementAt(i).close();
                cc.close();
            }
        
            Log.add2Log("Closing done", EvtaNor.class);
        }

	/**
	 * Reads only bytes that are already available and never blocks waiting for more; it returns ""
	 * when nothing is pending.
	 */
	private String readLine(InputStream is) throws IOException
	{
            StringBuffer sb = new StringBuffer();
            // Control bytes (below 32) before the text are skipped; the first control byte after
            // the text ends the line and is consumed.
            if (is.available() > 0)
            {
                int c;
                //skip leading control characters
                for (c = is.read(); is.available() > 0 && c < 32; c = is.read())
                {
                }
                for (; is.available() > 0 && c >= 32; c = is.read())
                {
                    sb.append((char) c);
                }
            }
            return sb.toString();
	}

	/**
	 * Receives Jabber events for the whole bridge; its static flags are shared with the terminal
	 * listeners and the MessageBus handlers.
	 */
	private static class JabberEventListenerImpl extends JabberEventListener implements JabberWatchdogListener
	{
            public JabberEventListenerImpl()
            {
                // Every 60 s the background thread calls presence(), which checks that the server
                // is alive and sends presence; it loops until close() clears this class's own
                // active flag.
                new Thread(new Runnable()
                {
                    public void run() {
                        while (active) {
                            try {
                                Thread.sleep(60000);
                                presence();
                            }
                            catch (Exception e)
                            {
                            }
                        }
                    }

                }).start();
            } 
        
            /**
             * Set by any incoming message, iq or presence; presence() clears it before timing a
             * server reply.
             */
            private static boolean server_reply = false;
            public boolean isConnected()
            {
                return server_reply;
            }
            
            /**
             * Separate from EvtaNor.active and cleared only by close(); it controls only the
             * presence thread.
             */
            private static boolean active = true;

            @Override
            public void close()
            {
                active = false;
                super.close();
            } 

            @Override
            public void eventMessage(String message, String from)
            {
                server_reply = true;
                try {
                    Log.add2Log(message + " <- " + from, getClass());
                    // Strips the resource so the sender can be compared with bare peer addresses;
                    // a sender without '/' throws here, and the catch then triggers a reconnect.
                    from = from.substring(0, from.indexOf('/'));
                    // The text after "out " is hex, decoded to bytes and written to the first
                    // terminal whose peer matches the sender; write() also marks that peer online.
                    if (message.startsWith("out "))	// for devices like "out AT+[TAB]+."
                    {
                        message = message.substring(message.indexOf(" ") + 1);
                        for (int i = 0; i < terminals.size(); i++) {
                            if (((TerminalEventListenerImpl) terminals.elementAt(i).getListener()).getPeerAddress().equals(from)) {
                                terminals.elementAt(i).getListener().write(Hex.doHexBytesArray(message));
                                break;
                            }
                        }
                    } 
                    else	//can be either a response or asincron data from a device
                    {	
                        // Marking the peer online also sets done, which releases a
                        // checkPeerOnline() wait on that terminal.
                        for (int i = 0; i < terminals.size(); i++) {
                            if (((TerminalEventListenerImpl) terminals.elementAt(i).getListener()).getPeerAddress().equals(from)) {
                                ((TerminalEventListenerImpl) terminals.elementAt(i).getListener()).setPeerOnline();
                                break;
                            }
                        }

                        // Replies to "version?" start with "EvtaNor" and are republished as
                        // "device version" with the sender prepended.
                        if (message.startsWith("EvtaNor")) {
                            MessageBus.publish("device version", from + " " + message);
                        } else if (message.startsWith("setbr")) { //a device confirms its baudrate was set
                            MessageBus.publish("brset", from + " " + message);
                        }
                    }
                    // Published for every message from a peer, including "out" messages.
                    MessageBus.publish("equipment", from);  //send from, the JID without resource
                }
                catch (Exception e) {
                    Log.add2Log("Event message exception", getClass());
                    e.printStackTrace();
                    // The reconnect is skipped while a connection attempt is already under way, so
                    // errors during connecting do not stack reconnects.
                    if (!isConnecting && jc != null) {
                        jc.reconnect();
                    }
                }
            }

            @Override
            public void eventIq(XMLNode node)
            {
                server_reply = true;
                try {
                    // Reformats a jabber:iq:time reply's utc value: "yyyyMMddTHH:mm:ss" loses its
                    // first two characters, 'T' at index 6 becomes ',', and '/' is inserted at 2
                    // and 5, giving "yy/MM/dd,HH:mm:ss".
                    if (node.getChild("query").getAttr("xmlns").equals("jabber:iq:time")) {
                        StringBuffer buf = new StringBuffer();
                        String time = node.getChild("query").getChild("utc").getValue();
                        buf.append(time.substring(2));
                        buf.setCharAt(6, ',');
                        buf.insert(2, '/');
                        buf.insert(5, '/');
                    }
                }
                catch (Exception e) {
                    Log.add2Log("Event iq exception", getClass());
                    e.printStackTrace();
                    if (!isConnecting && jc != null) {
                        jc.reconnect();
                    }
                }
            }

            @Override
            public void eventPresence(XMLNode node)
            {
                server_reply = true;
            }

            @Override
            public void sendMessage(String body, String to) throws Exception
            {
                Log.add2Log(body + " -> " + to, getClass());
                super.sendMessage(body, to);
            }

            /**
             * Works as a liveness check: it sends an iq time request and waits for any server
             * traffic before announcing presence.
             */
            public void presence() throws Exception
            {
                try {
                    if (jc != null) {
                        Log.add2Log("Seting time", getClass());
                        sendIq("get", "jabber:iq:time", jabber_domain);
                        int i = 0;
                        // Polls every 100 ms up to 300 times (about 30 s); on timeout the
                        // exception is caught below and triggers a reconnect instead of a
                        // presence.
                        server_reply = false;
                        while (!server_reply) {
                            Thread.sleep(100);
                            if (++i > 300) {
                                throw new Exception("Server not replying");
                            }
                        }
                        sendPresence("", "");
                    }
                }
                catch (Exception e)
                {
                    Log.add2Log("Send presence exception" + e.getMessage(), getClass());
                    e.printStackTrace();
                    if (!isConnecting && jc != null) {
                        jc.reconnect();
                    }
                }
            }

            /**
             * Sends presence directly, without the time round trip that presence() uses.
             */
            public void presenceBulk() throws Exception
            {
                try {
                    if (jc != null) {
                        super.sendPresence("", "");
                    }
                }
                catch (Exception e) {
                    if (!isConnecting && jc != null) {
                        jc.reconnect();
                    }
                    e.printStackTrace();
                }
            }
            /**
             * Starts true, so errors before the first online() never trigger a reconnect.
             */
            private static boolean isConnecting = true;

            @Override
            public void connecting()
            {
                isConnecting = true;
                MessageBus.publish("jabber offline", this);
                Log.add2Log("Jabber status connectiong", getClass());
            }

            @Override
            public void online()
            {
                isConnecting = false;
                MessageBus.publish("jabber online", this);
                Log.add2Log("Jabber status online", getClass());
                // Every config key beginning with "COM" (any case) is treated as a port mapped to
                // a JID, and each of those JIDs is sent a version query.
                for (String param : ini.getParams())//send requests to all devices from the list
                {
                    if (param.toUpperCase().startsWith("COM"))
                    {
                        try
                        {
                            jel.sendMessage("version?", ini.getParamValue(param, ""));
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
                // Hands the live listener to every terminal; on the first call this also starts
                // each terminal's ping thread.
                for (int i = 0; i < terminals.size(); i++)
                {
                    ((TerminalEventListenerImpl) terminals.elementAt(i).getListener()).setJEL(jel);
                }
            }

            @Override
            public void connectionNotPossible()
            {
                // Each failure callback publishes "jabber offline" so subscribers can update their
                // state; it does not reset isConnecting.
                MessageBus.publish("jabber offline", this);
                Log.add2Log("Jabber connection not possible", getClass());
            }

            @Override
            public void exceptionOcured(Exception ex)
            {
                MessageBus.publish("jabber offline", this);
                Log.add2Log("Jabber exception ocured", getClass());
            }

            @Override
            public void errorOccured(Error er)
            {
                MessageBus.publish("jabber offline", this);
                Log.add2Log("Jabber error ocured", getClass());
            }
	}

	//polling thread
	private static class COMPolling implements Runnable
	{
            /**
             * For each port with pending bytes, it collects everything that arrives within Te ms
             * of the first byte and then sends the batch as one "in <hex>" message.
             */
            public void run()
            {
                Log.add2Log("Polling COM ports", getClass());
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                while (active)
                {
                    try
                    {
                        Enumeration<String> e = vcom.keys();
                        while (e.hasMoreElements())
                        {
                            String com_port = e.nextElement();
                            COMConnection c = vcom.get(com_port);
                            InputStream is = c.getInputStream();
                            if (is.available() > 0)
                            {
                                T0 = System.currentTimeMillis();
                                // Busy-waits for the whole Te window, so a burst split over a few
                                // milliseconds still goes out as one message.
                                while (System.currentTimeMillis() - T0 < Te)
                                {
                                    while (is.available() > 0)
                                    {
                                        baos.write(is.read());
                                    }
                                }
                                if (jel != null) {
                                    // The JID is the config value stored under the port name; a
                                    // port with no such key gets an empty address.
                                    jel.sendMessage("in " + Hex.doHexCharsArray(baos.toByteArray()), ini.getParamValue(com_port, ""));
                                }
                            }
                            // Resetting after each port keeps one port's bytes out of the next
                            // port's message.
                            baos.reset();
                        }
                        Thread.sleep(10);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
	}

	/**
	 * Controls only the COMPolling loop in this class and is cleared by stop(); the Jabber
	 * listener keeps its own flag of the same name.
	 */
	private static boolean active = true;

	/**
	 * T0 marks the start of the current collection window; with Te at 100, bytes within 100 ms of
	 * the first one are batched.
	 */
	private static long T0, Te = 100; //Te is how long incoming data is collected, in ms


	/**
	 * Synchronized on the class, so writes from different threads do not interleave on a port; an
	 * unknown port name is ignored.
	 */
	private static synchronized void write2COM(byte[] stream, String com_port)
	{
            COMConnection c = vcom.get(com_port);
            if (c != null)
            {
                OutputStream os = c.getOutputStream();
                try
                {
                    os.write(stream);
                    os.flush();
                }
                catch (IOException ex)
                {
                    Log.add2Log("Can't write to: " + com_port, EvtaNor.class);
                }
            }
	} private static final int TYPE_MODEM = 0;
	/**
	 * Port kinds stored in a terminal listener's type field and chosen in start() from the TIP
	 * column.
	 */
	private static final int TYPE_SERIAL_PORT = 1;

	/**
	 * Mirrors each log line to stdout and appends it to log.txt; if the file can't be opened, os
	 * stays null and every message is dropped, console output included.
	 */
	private static class DebugImpl implements Debug
	{

            public DebugImpl()
            {
                FILEProfile fp = new FILEProfile();
                fp.setPATH("log.txt");
                fp.setAppend(true);
                FILEConnection fc = new FILEConnection();
                if (fc.open(fp)) {
                    os = fc.getOutputStream();
                }
            }
            OutputStream os;

            public void add2Log(String message, Class source)
            {
                if (os != null)
                {
                    try {
                        // Lines look like "<class> @ <Date.toString()>: <message>" and end with
                        // CRLF in the file; getBytes() uses the platform default charset.
                        String raw = source.getName() + " @ " + new Date().toString() + ": " + message;
                        System.out.println(raw);
                        os.write((raw + '\r' + '\n').getBytes());
                        os.flush();
                    }
                    catch (IOException ex)
                    {
                    }
                }
            }
	}

	/**
	 * One listener per terminal: a serial port forwards all data to its fixed peer, while a modem
	 * port emulates an AT-command modem whose peer is chosen by ATD.
	 */
	private static class TerminalEventListenerImpl extends TerminalEventListener
	{

            /**
             * Null until online() calls setJEL(), and no data is forwarded before then; its value
             * also tells the ping thread when to exit.
             */
            private JabberEventListener jel;
            private int mode = DATA_MODE;		//mode ca modem - 0 = DATA mode ; 1 = Command mode
            /**
             * "" means no peer; the code treats any address of 6 or more characters as assigned.
             */
            private String peerAddress = "";
            private int type = TYPE_SERIAL_PORT;
            private Hashtable<String, String> addressBook;			//used only by modems

            /**
             * A modem starts in COMMAND_MODE so its first input is parsed as AT commands; a serial
             * port stays in DATA_MODE.
             */
            private void setDeviceType(int type)
            {
                this.type = type;
                if (type == TYPE_MODEM)
                {
                    mode = COMMAND_MODE;										//in Command mode
                }
            } 
            private void setJEL(JabberEventListener jel)
            {
                boolean pinging = this.jel != null;	//the ping thread starts at the first online only
                this.jel = jel;
                if (pinging)
                {
                    return;
                }
                // The ping thread re-checks the peer every pingInterval minutes and backs off
                // after maxpings consecutive failures.
                new Thread(new Runnable()
                {
                    public void run() {
                        int pingCnt = 0;
                        //pingInterval is in minuts
                        int pingInterval = Integer.parseInt(ini.getParamValue("ping", "5"));
                        int maxpings = Integer.parseInt(ini.getParamValue("maxpings", "40"));
                        // Values outside 5..60 minutes fall back to 20; for example, ping=3 gives
                        // a 20-minute interval.
                        if (pingInterval < 5 || pingInterval > 60) {
                            pingInterval = 20;
                        }
                        Log.add2Log("ping = " + pingInterval, getClass());
                        Log.add2Log("maxpings = " + maxpings, getClass());

                        // online() passes EvtaNor.jel itself, so the loop keeps going until stop()
                        // clears that field.
                        while (jel == EvtaNor.jel)	//until the service stops or starts again
                        {
                            // Once the counter reaches maxpings, pinging stops and the thread only
                            // wakes every 3 s; it resumes when the peer is marked online by
                            // write() or setPeerOnline().
                            if (pingCnt < maxpings) {
                                boolean isPeerOnlineOld = isPeerOnline;
                                Log.add2Log("Sending ping", getClass());
                                checkPeerOnline();
                                // "set offline" is published only on a change from online to
                                // offline, not on every failed ping.
                                if (isPeerOnline != isPeerOnlineOld && !isPeerOnline) {
                                    MessageBus.publish("set offline", peerAddress);
                                }
                                if (isPeerOnline) {
                                    Log.add2Log("Peer " + peerAddress + " is online", getClass());
                                } else {
                                    Log.add2Log("Peer " + peerAddress + " is offline", getClass());
                                }
                                try {
                                    Thread.sleep(pingInterval * 60 * 1000);                            
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } 
                            else
						{
                                Log.add2Log("Max pings", getClass());
                                try {
                                    Thread.sleep(3000);
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                            // A peer that is online resets the count; each offline pass adds one,
                            // capped at maxpings. With defaults of 40 and 20 minutes, pinging
                            // pauses after about 800 minutes of silence.
                            if (isPeerOnline)
                            {
                                pingCnt = 0;
                            }
                            else
                            {
                                if (pingCnt < maxpings)
                                {
                                    pingCnt++;
                                }
                            }
                            Log.add2Log("pingCnt = " + pingCnt, getClass());
                        }
                    }
                }).start();
            } 
            private void setPeerAddress(String peerAddress)
            {
                this.peerAddress = peerAddress;
            } 
            private String getPeerAddress()
            {
                return peerAddress;
            } 
            private void setAddressBook(Hashtable<String, String> addressBook)
            {
                this.addressBook = addressBook;
            } 
            private void setCOMConnection(COMConnection cc)
            {
                this.cc = cc;
            } 
            private COMConnection getCOMConnection()
            {
                return cc;
            } 
            /**
             * Also sets done, which ends any checkPeerOnline() wait in progress.
             */
            private void setPeerOnline()
            {
                Log.add2Log("Peer is online: " + peerAddress, getClass());
                isPeerOnline = true;
                done = true;
            } 
            private COMConnection cc;
            /**
             * Volatile because the Jabber thread, the ping thread and ATD handling all read or
             * write it.
             */
            private volatile boolean isPeerOnline = false;

            /**
             * Synchronized so the ping thread and ATD handling don't run overlapping checks that
             * both reset done.
             */
            private synchronized boolean checkPeerOnline()
            {
                done = false;
                if (jel != null) {
                    try {
                        jel.sendMessage("version?", peerAddress);
                        int i = 0;
                        // Any message from the peer sets done through setPeerOnline(), not only a
                        // version reply. If jel is null or the send fails, the earlier
                        // isPeerOnline value is returned unchanged.
                        while (i < 8 && !done)	//wait up to 8 sec to receive message back
                        {
                            i++;
                            Thread.sleep(1000);
                        }
                        isPeerOnline = done;
                    }
                    catch (Exception ex)
                    {
                        Log.add2Log("Exception while sending data to device", getClass());
                    }
                }
                return isPeerOnline;
            }

            @Override
            public void newData(byte[] data) 
            {
                sDataTimeStamp = System.currentTimeMillis();
                if (type == TYPE_SERIAL_PORT) 
                {
                    // Data from a serial port is sent only once Jabber is online and a peer
                    // address is set; otherwise it is dropped.
                    if (jel != null && peerAddress.length() >= 6)
                    {
                        try 
                        {
                            if (isPeerOnline) {
                                jel.sendMessage("in " + Hex.doHexCharsArray(data), peerAddress);
                            } else {
                                Log.add2Log("Can't send, peer " + peerAddress + " is Offline ", getClass());
                            }
                        }
                        catch (Exception ex)
                        {
                            Log.add2Log("Exception while sending data to device", getClass());
                        }
                    }
                } 
                else   //type == TYPE_MODEM
                {
                    if (mode == DATA_MODE) 
                    {
                        Log.add2Log("Got data: " + new String(data), getClass());
                        // "+++" escapes only in a chunk shorter than 6 bytes: "+++\r\n" (5 bytes)
                        // switches to command mode, while "+++AT\r\n" (7 bytes) is forwarded as
                        // data.
                        if (data.length < 6 && new String(data).startsWith("+++")) {
                            mode = COMMAND_MODE;                //keep state
                            try {
                                println(response(RESPONSE_OK));
                            }
                            catch (IOException ioex) {
                            }
                            return;
                        }
                        if (jel != null) {
                            try {
                                if (isPeerOnline) {
                                    jel.sendMessage("in " + Hex.doHexCharsArray(data), peerAddress);
                                } else {
                                    Log.add2Log("Can't send, peer " + peerAddress + " is Offline ", getClass());
                                }
                            }
                            catch (Exception ex)
                            {
                                Log.add2Log("Exception while sending data to device", getClass());
                            }
                        }
                    } 
                    else if (mode == COMMAND_MODE)
                    {
                        // Commands are lowercased and trimmed so the matching below is
                        // case-insensitive and ignores line endings.
                        String strData = new String(data).toLowerCase().trim();
                        Log.add2Log("Got new command: " + strData, getClass());
                        handleATCommand(strData);
                    }
                }
            }

            /**
             * The checks run in order and the first match wins: the exact "at", then specific
             * prefixes, then "v0" anywhere, then any other "at" prefix. Input that matches none of
             * them gets no reply.
             */
            private void handleATCommand(String strData)
            {
                if (strData.equals("at"))		//respond OK to "AT"
                {
                    try
                    {
                        println(response(RESPONSE_OK));
                    }
                    catch (IOException ioex)
                    {
                    }
                } 
                else if (strData.startsWith("at+ipr="))	// baudrate change
                {
                    // The baud request is acknowledged but the port speed is not changed here.
                    try
                    {
                        println(response(RESPONSE_OK));
                    }
                    catch (Exception ex)
                    {
                    }
                } 
                else if (strData.startsWith("atd"))			// ATD command
                {
                    // Quotes become spaces and are trimmed away; for example, atd"5551234" looks
                    // up "5551234". A dial modifier such as the 't' in "atdt" stays in the number.
                    String phone = strData.substring(3).replace('"', ' ').trim();
                    Log.add2Log("Looking for " + phone + " in the address book", getClass());
                    String jid = addressBook.get(phone);
                    if (jid != null)
                    {
                        // The peer is assigned before the check so that replies from the dialled
                        // JID are matched to this listener.
                        peerAddress = jid;
                        isPeerOnline = false;				//reset flag
                        if (checkPeerOnline())
                        {
                            mode = DATA_MODE;			//get in DATA mode
                            try
                            {
                                println(response(RESPONSE_CONNECT));
                                // DTR is raised only after CONNECT has been sent.
                                cc.setDTR(true);
                            }
                            catch (IOException ioex)
                            {
                            }
                        } 
                        else 
                        {
                            try
                            {
                                println(response(RESPONSE_NO_CARRIER));
                            }
                            catch (IOException ioex)
                            {
                            }
                        } 
                    } 
                    else 
                    {
                        try
                        {
                            println(response(RESPONSE_NO_CARRIER));
                        }
                        catch (IOException ioex)
                        {
                        }
                    }
                }
                else if (strData.startsWith("ath"))		// hang up
                {
                    // Hanging up clears the peer and drops DTR but keeps command mode, so a later
                    // "ato" answers NO CARRIER.
                    peerAddress = "";
                    cc.setDTR(false);
                    try
                    {
                        println(response(RESPONSE_OK));
                    }
                    catch (IOException ioex)
                    {
                    }
                } 
                else if (strData.startsWith("ato"))		// return to data mode from command mode
                {
                    // Returns to data mode only if an earlier ATD left a peer address assigned.
                    if (peerAddress.length() >= 6)
                    {										// if there is a peer address assigned
                        mode = DATA_MODE;				// change to data mode
                        try 
                        {
                            println(response(RESPONSE_OK));
                        }
                        catch (IOException ioex)
                        {
                        }
                    } 
                    else 
                    {
                        try
                        {
                            println(response(RESPONSE_NO_CARRIER));
                        }
                        catch (IOException ioex)
                        {
                        }
                    }
                }
                else if (strData.indexOf("v0") != -1)				//ATV0 - for using zedem with smsd
                {
                    responseMode = NUMERIC_MODE;			//send result code
                    try
                    {
                        println(response(RESPONSE_OK));
                    }
                    catch (IOException ex)
                    {
                    }
                } 
                else if (strData.startsWith("at\\q")
                 || strData.startsWith("at+csns")
                 || strData.startsWith("atx4")
                 || strData.startsWith("ats")
                 || strData.startsWith("at+cbst=")
                 || strData.startsWith("at+cr")
                 )		//smsd protocol specific... do nothing!
                {
                    // These commands are acknowledged with OK and change no state.
                    try
                    {
                        println(response(RESPONSE_OK));
                    }
                    catch (IOException ioex)
                    {
                    }
                } 
                else if (strData.startsWith("at")) 
                {						//ans OK to any other unknown AT command (bypasses zedem)
                    try
                    {
                        println(response(RESPONSE_OK));
                    }
                    catch (IOException ioex)
                    {
                    }
                }
            }

            @Override
            public void newLine(String line) 
            {
            }
            /**
             * Updated on every newData() call with the time of the latest chunk.
             */
            private volatile long sDataTimeStamp = 0; //tells when data was last received on the port
            private final static int DATA_MODE = 0;
            private final static int COMMAND_MODE = 1;
            private volatile boolean done = false;

            /**
             * Any "out" data from the peer marks it online; in command mode the bytes are dropped
             * silently.
             */
            public void write(byte[] data) throws IOException 
            {
                isPeerOnline = true;
                if (mode == DATA_MODE)
                {				//only write if in data mode
                    super.write(data);
                }
            }

            @Override
            public void println(String line) throws IOException 
            {
                // Numeric results end with CR only; text results use the parent's println line
                // ending.
                if (responseMode == NUMERIC_MODE)
                {
                    super.print(line + "\r");
                }
                else
                {
                    super.println(line);
                }
                Log.add2Log("Sending: " + line, getClass());
            }

            /**
             * Looks the code up in the array for the current response mode; for example,
             * RESPONSE_NO_CARRIER (4) gives "NO CARRIER" in text mode and "3" in numeric mode.
             */
            private String response(int index) 
            {
                String[] responseArray = new String[0];
                if (responseMode == TEXT_MODE)
                {
                    responseArray = responseArrayText;
                }
                else if (responseMode == NUMERIC_MODE)
                {
                    responseArray = responseArrayNumeric;
                }
                return responseArray[index];
            }
            private final int TEXT_MODE = 0;
            private final int NUMERIC_MODE = 1;
            private int responseMode = TEXT_MODE;
            //<CR><LF>OK<CR><LF> 
            private final int RESPONSE_OK = 0;
            //<CR><LF>ERROR<CR><LF> 
            private final int RESPONSE_ERROR = 1;
            //<CR><LF>CONNECT<CR><LF> <CR><LF>NO CARRIER<CR><LF>                               
            private final int RESPONSE_CONNECT = 2;
            //<CR><LF>RING<CR><LF>                                                             
            private final int RESPONSE_RING = 3;
            //<CR><LF>NO CARRIER<CR><LF>                                                       
            private final int RESPONSE_NO_CARRIER = 4;
            //<CR><LF>NO DIALTONE<CR><LF>                                                      
            private final int RESPONSE_NO_DIALTONE = 5;
            //<CR><LF>BUSY<CR><LF>                                                             
            private final int RESPONSE_BUSY = 6;
            //<CR><LF>CONNECT 9600/RLP <CR><LF>        
            private final int RESPONSE_CONNECT9600 = 7;
            /**
             * Both arrays are indexed by the RESPONSE_ constants above and must keep the same
             * order.
             */
            private String[] responseArrayText = {"OK", "ERROR", "CONNECT", "RING", "NO CARRIER", "NO DIALTONE", "BUSY", "CONNECT 9600/RLP"};
            private String[] responseArrayNumeric = {"0", "4", "1", "2", "3", "6", "7", "49"};

	}//TerminalEventListenerImpl
}//EvtaNor
