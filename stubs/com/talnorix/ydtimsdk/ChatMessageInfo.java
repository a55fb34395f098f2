// Stand-in: one chat message as the local chat replacement (YdtIMSdk) hands it to the app.
package com.talnorix.ydtimsdk;

public class ChatMessageInfo {
    /** Unique message id. */
    public String id;
    /** The conversation: the other account of a single chat, or the circle id. */
    public String chatId;
    public String fromUserId;
    /** Text, or the stored file's address for pictures (1) and voice (2); 11 is a system notice. */
    public String body;
    /** 0 single chat, 1 circle. */
    public int chatType;
    public int messageType;
    /** 0 read, 1 sent, 2 unread, 3 not sent. */
    public int state;
    public long timeStamp;
    /** Voice length in seconds. */
    public long recordingLength;
}
