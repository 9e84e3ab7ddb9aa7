package org.valvilor.mgr.event;

/**
 * Implemented by anything that wants to be told when a chat room has new messages.
 */
public interface NewChatMessagesListener {
    /**
     * Called when new chat messages are available for a chat room.
     * 
     * @param e the event holding the chat room and its new messages
     */
    public void newChatMessages(NewChatMessagesEvent e);
}
