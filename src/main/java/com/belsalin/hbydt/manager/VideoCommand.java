/*
 * Recycles start and stop video commands through a static pool guarded by a lock. acquire takes a
 * pooled command or creates one, and always hands it back reset to UNKNOWN with zero fields.
 * release returns a command to the pool unless 64 are already kept.
 */
package com.belsalin.hbydt.manager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Pooled command for starting or stopping video
 */
final class VideoCommand {
	// largest number of commands kept in the pool
	private final static int MIN_CAPACITY = 64;
	private static final List<VideoCommand> smPool = new ArrayList<>();
	private static final ReentrantLock smLockPool = new ReentrantLock();
	private VideoCommand() {
		reset();
	}

	public enum CMD_ID {
		UNKNOWN, START_VIDEO, STOP_VIDEO
	}

	public CMD_ID cmdId  = CMD_ID.UNKNOWN;
	/**
	 * time of start or stop video
	 */
	public long startTime;
	public int videoType;

	private void reset() {
		cmdId  = CMD_ID.UNKNOWN;
		startTime = 0;
		videoType = 0;
	}

	static public VideoCommand acquire() {
		VideoCommand cmd;
		smLockPool.lock();
		try {
			if (smPool.isEmpty()) {
				cmd = null;
			} else {
				// Takes the oldest pooled command, so the list works first-in, first-out.
				cmd = smPool.remove(0);
			}
		} finally {
			smLockPool.unlock();
		}
		// Creation and reset happen after the lock is released; only the list access is
		// serialized.
		if (cmd == null) {
			cmd = new VideoCommand();
		} else {
			cmd.reset();
		}
		return cmd;
	}

	static public void release(VideoCommand buf) {
		if (buf == null) return;
		smLockPool.lock();
		try {
			// Beyond 64, released commands are left to garbage collection. Nothing checks for
			// duplicates, so a caller must not use or release a command again after releasing it.
			if (smPool.size() < MIN_CAPACITY) {
				smPool.add(buf);
			}
		} finally {
			smLockPool.unlock();
		}
	}
}
