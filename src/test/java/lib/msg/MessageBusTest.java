/*
 * Checks MessageBus routing: a published name reaches the listeners subscribed to it and those
 * subscribed to *, which also get the name, while jabber offline has no listener of its own and
 * reaches only *.
 */
package lib.msg;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MessageBusTest {

    @Test
    void aMessageReachesItsSubscribersAndThoseOfEverything() {
        List<String> got = new ArrayList<String>();
        MessageBus.subscribe("equipment", (msg, arg) -> got.add("equipment: " + arg));
        MessageBus.subscribe("*", (msg, arg) -> got.add("*: " + msg + " " + arg));

        MessageBus.publish("equipment", "a@localhost");
        MessageBus.publish("jabber offline", "x");
        assertEquals(List.of("equipment: a@localhost", "*: equipment a@localhost", "*: jabber offline x"), got);
    }
}
