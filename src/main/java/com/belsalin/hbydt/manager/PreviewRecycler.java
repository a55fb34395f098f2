/*
 * Keeps parked sub-stream previews alive for a while so a quick return can reuse them. Entries
 * hold each preview weakly with the time it was parked; add appends, re-adding moves it to the
 * end, and remove drops it on recovery. A timer tick every second pauses entries parked at least 3
 * s, stops and drops those parked 12 s or more, then stops the oldest until at most 10 remain.
 * List access is under mLockRecycler, and pause and stop run on the account thread pool.
 */
package com.belsalin.hbydt.manager;

import com.belsalin.hbydt.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 预览回收器
 */
class PreviewRecycler
{
	static final String TAG = PreviewRecycler.class.getSimpleName();
	
	/**
	 * Period and initial delay of the fixed-delay timer, which starts when the recycler is
	 * constructed.
	 */
	static final int RECYCLE_PRERIOD = 1000;  // 回收周期(毫秒)
	
	static final int MAX_PREVIEW_COUNT = 10;  // 最大预览数
	
	/**
	 * 3 s in nanoseconds: parked longer, playback is paused while the network stays open.
	 */
	static final long KEEP_NETWORK_AND_PLAY = 3 * 1000000000L;
	
	/**
	 * 12 s: parked this long, the network session is stopped too.
	 */
	static final long KEEP_NETWORK_ONLY = 12 * 1000000000L;
	
	final List<RecyclerItem> mRecyclerList = new ArrayList<RecyclerItem>();
	
	final ReentrantLock mLockRecycler = new ReentrantLock();
	
	// 回收器句柄
	final ScheduledFuture<?> mRecyclerFuture = 
			Account.getTimerPool().scheduleWithFixedDelay(new Runnable()
	{
		@Override
		public void run()
		{
			PreviewRecycler.this.onRecycle();
		}
	}, RECYCLE_PRERIOD, RECYCLE_PRERIOD, TimeUnit.MILLISECONDS);
	
	
	/**
	 * 添加预览
	 * @param preview 预览
	 * @return true成功，false失败
	 */
	boolean add(Preview preview)
	{
		if (null == preview)
			return false;
		
		mLockRecycler.lock();
		try
		{
			// Any existing entry is removed first, so each preview is listed once and its park
			// time restarts.
			Iterator<RecyclerItem> iter = mRecyclerList.iterator();
			while(iter.hasNext())
			{
				RecyclerItem item = iter.next();
				if (item.refPreview.get() == preview)
				{
					iter.remove();
					break;
				}
			}

			RecyclerItem item = new RecyclerItem();
			item.refPreview = new WeakReference<Preview>(preview);
			item.timestamp = System.nanoTime();

			mRecyclerList.add(item);
			
			Channel channel = preview.mParentChannel.get();
			Log.d(TAG, "回收" + channel + "预览");
		}
		finally
		{
			mLockRecycler.unlock();
		}
		return true;
	}
	
	/**
	 * 移除预览
	 * @param preview 预览
	 * @return true成功，false失败
	 */
	boolean remove(Preview preview)
	{   
		if (null == preview)
			return false;
		
		mLockRecycler.lock();
		try
		{
			Iterator<RecyclerItem> iter = mRecyclerList.iterator();
			while(iter.hasNext())
			{
				RecyclerItem item = iter.next();
				if (item.refPreview.get() == preview)
				{
					iter.remove();
					
					Channel channel = preview.mParentChannel.get();
					Log.d(TAG, "恢复" + channel + "预览");
					return true;
				}
			}
		}
		finally
		{
			mLockRecycler.unlock();
		}
		return false;
	}

	
	// 定时回收
	void onRecycle()
	{
		// A tick that finds add or remove holding the lock is skipped until the next second.
		if (mLockRecycler.tryLock())
		{
			try
			{
				Iterator<RecyclerItem> iter = mRecyclerList.iterator();
				while (iter.hasNext())
				{
					RecyclerItem item = iter.next();
					final Preview preview = item.refPreview.get();
					if (null == preview)
					{
						iter.remove();
						continue;
					}
					
					// 超过3秒则停止播放，超过12秒则停止网络
					long duration = System.nanoTime() - item.timestamp;
					if (duration >= KEEP_NETWORK_ONLY)
					{   // 超过12秒的视频回收器，则停止网络
						// Pause and stop run on the pool, outside this lock, taking the preview's
						// own locks there; entries between 3 and 12 s get a pause request on every
						// tick.
						Account.getThreadPool().submit(new Runnable()
						{
							@Override
							public void run()
							{
								preview.performStopVideo();
							}
						});
						//从表单移除
						iter.remove();
					}
					else if (duration >= KEEP_NETWORK_AND_PLAY)
					{   //超过三秒暂停播放
						Account.getThreadPool().submit(new Runnable()
						{
							@Override
							public void run()
							{
								preview.pauseVideo();
							}
						});
					}
				}
				
				// 控制总的预览子码流数量(超过数量则停止网络)
				while (mRecyclerList.size() > MAX_PREVIEW_COUNT)
				{
					// Index 0 is the longest parked, e.g. 12 entries stop the two oldest.
					RecyclerItem item = mRecyclerList.remove(0);
					final Preview preview = item.refPreview.get();
					if (null != preview)
					{
						Account.getThreadPool().submit(new Runnable()
						{
							@Override
							public void run()
							{
								preview.performStopVideo();
							}
						});
					}
				}
			}
			finally
			{
				mLockRecycler.unlock();
			}
		}
	}
	
	/**
	 * 回收器子项
	 */
	class RecyclerItem
	{
		WeakReference<Preview> refPreview;
		
		long timestamp;  // 时间戳(纳秒)
	}
}
