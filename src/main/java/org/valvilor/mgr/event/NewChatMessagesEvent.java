/*
 * Carries a chat room and its new messages to listeners; the message list is kept as the same list
 * passed in.
 */
package org.valvilor.mgr.event;

import java.util.EventListener;
import java.util.List;

import org.valvilor.dto.ChatMessage;
import org.valvilor.dto.ChatRoom;

public class NewChatMessagesEvent implements EventListener {
    private ChatRoom chatRoom;
    private List<ChatMessage> chatMessages;

    public NewChatMessagesEvent(ChatRoom chatRoom, List<ChatMessage> chatMessages) {
        this.chatRoom = chatRoom;
        this.chatMessages = chatMessages;
    }

    public ChatRoom getChatRoom() {
        return chatRoom;
    }

    public List<ChatMessage> getChatMessages() {
        return chatMessages;
    }

}
