/*
 * Orders conversations newest first: a larger mLastMsgTime, such as 200 against 100, compares as
 * -1 and sorts earlier, and equal times compare as 0.
 */
package com.belsalin.hbydt.manager.communication;

import java.util.Comparator;

/**
 * session比较类
 */
public class ConversationComparator implements Comparator<Conversation> {

    @Override
    public int compare(Conversation lhs, Conversation rhs) {
        return lhs.mLastMsgTime == rhs.mLastMsgTime ? 0 : lhs.mLastMsgTime > rhs.mLastMsgTime ? -1 : 1;
    }
}
