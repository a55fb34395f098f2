/*
 * Pairs another party's id with a mutable chat message list that starts empty.
 */
package com.belsalin.hbydt.manager.communication;

import com.talnorix.ydtimsdk.ChatMessageInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * OpenChater内容
 */
public class OpenChater {
    public String otherId;

    public List<ChatMessageInfo> mChatMessageInfos = new ArrayList<>();
}
