package com.valbeza.util;

/**
 * Interface implemented by classes that define an action method for
 * responding to a received message.
 */
public interface MessageListener {

    /**
     * Method which is automatically called when a message is received.
     * @param source Object which is sending a message.
     * @param message message object that was sent.
     */
    public void gotMessage(Object source, Object message);
}
