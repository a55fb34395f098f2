/*
 * Describes one start or stop video request and keeps a lock-guarded pool of reusable instances.
 * `acquire` takes the oldest pooled object and resets it, or makes a new one when the pool is
 * empty. `release` puts an object back while the pool is below its limit. After releasing a
 * command, a caller must stop using it, because a later `acquire` can hand the same object to
 * someone else.
 */
package com.belsalin.hbydt.manager.device;

import java.util.LinkedList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * VideoManager 的操作命令。静态函数acquire()返回对象池中的一个命令对象。
 */
final class VideoCommand {

    public enum CMD_ID {
        UNKNOWN, START_VIDEO, STOP_VIDEO,
    }

    public CMD_ID cmdId;
    public long startTime; // 开始时间，0表示实时预览，其它值回放
    public int videoType;

    private VideoCommand() {
        this.cmdId = CMD_ID.UNKNOWN;
        reset();
    }

    private void reset() {
        this.cmdId = CMD_ID.UNKNOWN;
        this.startTime = 0;
        this.videoType = Channel.VIDEO_TYPE_UNKNOWN;
    }

    static private final int MAX_CAPACITY = 64;

    // 对象池
    static private final Lock smLockPool = new ReentrantLock();
    static private final LinkedList<VideoCommand> smPool = new LinkedList<VideoCommand>();

    /**
     * 从对象池获取一个命令对象
     */
    static public VideoCommand acquire() {
        VideoCommand cmd;

        smLockPool.lock();
        try {
            if (smPool.isEmpty()) {
                cmd = new VideoCommand();
            }
            else {
                cmd = smPool.removeFirst();
                // Fields are cleared when an object is taken, not when it is released, so a pooled
                // object keeps its old values until it is reused.
                cmd.reset();
            }
        }
        finally {
            smLockPool.unlock();
        }

        return cmd;
    }

    /**
     * {@link #acquire()} 获取的命令，使用完成后应使用此函数释放缓存起来。
     */
    static public void release(VideoCommand cmd) {
        if (null != cmd) {
            smLockPool.lock();
            try {
                // The check is `<=`, so a pool already holding 64 entries still accepts one more
                // and can reach 65; objects released beyond that are left to the garbage
                // collector.
                if (smPool.size() <= MAX_CAPACITY) {
                    smPool.addLast(cmd);
                }
            }
            finally {
                smLockPool.unlock();
            }
        }
    }
}
