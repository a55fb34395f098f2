/*
 * Models a device's composite channel as a Channel that turns down renaming, PTZ control, record
 * queries and playback, so only live preview is left. Its config decides whether a sub stream may
 * be used and maps a point on the composite picture to a source channel through hitTest.
 */
package com.belsalin.hbydt.manager;

import com.belsalin.netsdk.ZeroChannelConfig;
import com.belsalin.playsdk.PlaySurfaceView;

import java.util.List;

import junit.framework.Assert;

class ZeroChannel extends Channel {
	final ZeroChannelConfig mConfig;
	
	ZeroChannel(Device parent, int channel, ZeroChannelConfig config) {
		super(parent, channel);
		Assert.assertNotNull(config);
		mConfig = config;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		Device device = mParentDevice.get();
		if(device != null) {
			builder.append(device.toString()).append("复合通道");
		}
		return builder.toString();
	}

	@Override
	public boolean isZeroChannel() {
		return true;
	}
	
	@Override
	public boolean isSupportZeroChannelSubStream() {
		return mConfig.isSupportSubStream();
	}

	@Override
	public List<RecordFileInfo> queryRecordFiles(long time) {
		return null;
	}

	@Override
	public void setName(String name, setNameCallback callback, Object tag) {
		// Renaming is refused with code -2, the same code startVideo reports when it turns down
		// playback.
		if(callback != null) {
			callback.onSetName(-2, tag);
		}
	}

	@Override
	public boolean startPtzControl() {
		return false;
	}

	@Override
	public void startVideo(PlaySurfaceView view, long playback, int streamType,
			StartVideoCallback callback, Object tag) {
		// Any positive playback time is refused, while zero or a negative time starts live video
		// with the playback argument forced to 0.
		if(playback > 0) {
			if(callback != null) {
				callback.onStartVideo(-2, 0, 0, tag);
			}
		} else {
			if(isSupportZeroChannelSubStream()) {
				super.startVideo(view, 0, streamType, callback, tag);
			} else {
				// Without sub stream support the zero channel falls back to stream type 10
				super.startVideo(view, 0, 10, callback, tag);
			}
		}
	}

	@Override
	public void setSound(boolean enabled) {
		// The requested value is ignored and sound stays off.
		mPreview.setSound(false);
	}

	@Override
	public int hitTest(float x, float y) {
		// Coordinates are clamped to 0..1 and scaled to a 0..10000 grid before lookup, so x=0.25
		// and y=1.3 become px=2500 and py=10000.
		x = Math.max(x, 0);
		x = Math.min(x, 1);
		y = Math.max(y, 0);
		y = Math.min(y, 1);
		int px = (int) (x * 10000);
		int py = (int) (y * 10000);
		return mConfig.getChannelByPoint(px, py);
	}

}
