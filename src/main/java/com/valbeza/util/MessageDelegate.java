/*
 * Passes each source and message to every registered MessageListener, in the order the listeners
 * were added, and logs each add and each send.
 */
package com.valbeza.util;

import com.valbeza.io.Log;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class MessageDelegate {

    private static Log log = new Log("messagedelegate");

    private List listeners;

    public void addListener(MessageListener listener) {
        listeners.add(listener);
        log.write("added listener for " + listener.getClass().getName() + " to " + getClass().getName());
    }

    /**
     * A listener added twice is called twice. Adding a listener from inside gotMessage makes the
     * Vector iterator throw ConcurrentModificationException.
     */
    public void sendMessage(Object source, Object message) {
        Iterator it = listeners.iterator();
        while (it.hasNext()) {
            MessageListener listener = (MessageListener) it.next();
            log.write("sending message \"" + message.toString() + "\" to " + source.getClass().getName());
            listener.gotMessage(source, message);
        }
    }

    private final void init() {
        listeners = new Vector();
    }

    public MessageDelegate() {
        init();
    }
}
