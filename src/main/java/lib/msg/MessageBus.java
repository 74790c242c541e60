/*
 * Routes string-named messages to listeners held in one static map from message name to listener
 * list, shared by every caller. subscribe appends a listener to the list for a name and creates
 * that list on first use; publish calls the listeners under that exact name, then those under "*".
 */
package lib.msg;

import java.util.ArrayList;
import java.util.HashMap;

public class MessageBus {

    public static interface MessageBusListener {
        public void onMessage(String msg, Object arg);
    }

    public static void publish(String msg, Object arg) {
        ArrayList<MessageBusListener> l = postman.get(msg);

        if (l != null) {
            // The loop runs from the end, so listeners are called in reverse subscription order:
            // if A then B subscribed to a name, B runs first.
            for (int i = l.size() - 1; i >= 0; --i) {
                MessageBusListener m = l.get(i);

                m.onMessage(msg, arg);
            }
        }

        // Listeners registered under "*" receive every message
        l = postman.get("*");

        if (l != null) {
            for (int i = l.size() - 1; i >= 0; --i) {
                MessageBusListener m = l.get(i);

                m.onMessage(msg, arg);
            }
        } else {
            // When nothing is registered under "*", an empty list is stored for it.
            postman.put("*", new ArrayList<MessageBusListener>());
        }
    }

    public static void subscribe(String msg, MessageBusListener lsnr) {
        ArrayList<MessageBusListener> listeners = postman.get(msg);

        if (listeners == null) {
            listeners = new ArrayList<MessageBusListener>();

            listeners.add(lsnr);

            postman.put(msg, listeners);
        } else {
            listeners.add(lsnr);
        }
    }

    private static HashMap<String,ArrayList<MessageBusListener>>	postman = new HashMap<String,ArrayList<MessageBusListener>>();
}
