/*
 * Counts viewers of one channel under the object's lock and holds its comments, of which
 * getComments hands out a copy. onDestroy turns counting off and clears the current viewer count
 * and the comments but keeps the total.
 */
package com.belsalin.hbydt.manager.device;

import com.belsalin.hbydt.util.Log;
import com.belsalin.ydtsdk.YdtCommentsParam;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Live-video audience of one channel: how many watch it now, how many have watched it in all, and
 * its comments. Counting runs only while enabled (the public demo devices).
 */
public class LiveComment {
    static final String TAG = LiveComment.class.getSimpleName();

    /**
     * Weak, so this object does not keep its channel alive; it is read only for log text and may
     * be null there.
     */
    private final WeakReference<Channel> mParentChannel;
    private final List<YdtCommentsParam> mComments = new ArrayList<>();
    /**
     * Volatile because enable and isEnabled run without the lock.
     */
    private volatile boolean mEnabled = false;
    private int mViewingNumber = 0;
    private int mTotalViewedNumber = 0;

    LiveComment(Channel channel) {
        mParentChannel = new WeakReference<>(channel);
    }

    public void enable(boolean enable) {
        if (mEnabled != enable) {
            mEnabled = enable;
            Log.i(TAG, mParentChannel.get() + (enable ? " live comment on" : " live comment off"));
        }
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public synchronized void increaseViewingNumber() {
        mViewingNumber++;
        mTotalViewedNumber++;
    }

    public synchronized void decreaseViewingNumber() {
        // Never goes below zero, so an extra decrease is harmless.
        if (mViewingNumber > 0) {
            mViewingNumber--;
        }
    }

    public synchronized int getTotalViewedNumber() {
        return mTotalViewedNumber;
    }

    public synchronized List<YdtCommentsParam> getComments() {
        return new ArrayList<>(mComments);
    }

    void onDestroy() {
        enable(false);
        synchronized (this) {
            mViewingNumber = 0;
            mComments.clear();
        }
    }
}
