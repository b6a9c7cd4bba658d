package com.valbeza.util;

/**
 * Interface implemented by classes that need to allow other classes to 
 * listen in on the messages that they send.
 */
public interface MessageSender {

    /**
     * Adds a listener to the class.
     * @param listener Object implementing MessageListener that wants to receive
     * messages.
     */
    public void addListener(MessageListener listener);
}
