package com.belsalin.hbydt.device;

import android.view.Surface;

import com.belsalin.netsdk.ProtRecFile;
import com.belsalin.playsdk.PlaySDK;

import java.util.Calendar;
import java.util.List;

/**
 * Channel that allows only main-stream preview. Renaming, playback, record search and PTZ always
 * fail.
 */
public class ZeroChannel extends Channel {

	public ZeroChannel() {
	}
	
	@Override
	public String getChannelName(String strLanguageType) {
		
		/* 国际化 */
		if (strLanguageType.equals("zh")) {
			// Only "zh" and "en" set a name. Any other language keeps the current mChannelName.
			mChannelName = "复合通道";
		} else if (strLanguageType.equals("en")) {
			
			mChannelName = "Zero Channel";
		}
		
		return super.getChannelName(strLanguageType);
	}
	
	@Override
	public boolean setChannelName(String strName) {
		
		// Zero Channel cannot allow set name.
		return false;
	}
	
	@Override
	public int enablePreview(boolean bEnable, int nStreamType, Surface surface,
			PlaySDK.OnPictureSizeChangedListener l) {
		// Zero Channel cannot preview substream.
		return super.enablePreview(bEnable, 0, surface, l);
	}
	
	@Override
	public int enablePlayback(boolean bEnable, Surface surface, Calendar startTime,
			PlaySDK.OnPictureSizeChangedListener l) {
		
		// Zero Channel cannot allow playback.
		return -15;
	}
	
	@Override
	public boolean isPlaybacking() {
		
		// Zero Channel cannot allow playback.
		return false;
	}
	
	@Override
	public List<ProtRecFile> findRecordFile(Calendar startTime,
			Calendar stopTime) {
		
		// Zero Channel cannot allow search record file.
		return null;
	}
	
	@Override
	public boolean controlPTZ(Preview.PTZCtrlCmd cmd) {
		
		// Zero Channel cannot allow control the PTZ.
		return false;
	}
	
	@Override
	public boolean isZeroChannel(){
		
		return true;
	}

}
