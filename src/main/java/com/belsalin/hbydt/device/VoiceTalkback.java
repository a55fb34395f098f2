/*
 * Runs two-way voice with one device through a single shared instance. startVoiceTalkback opens
 * the device voice channel with mCallback, opens a local playback stream and an audio encoder,
 * then starts a thread that records the microphone, encodes it and sends it. mCallback plays the
 * sound coming from the device. The volatile mbTalking flag tells the thread to stop.
 * stopVoiceTalkback waits for that thread before it closes the device channel, encoder and stream.
 * mLockOpen keeps startVoiceTalkback and the callback from opening the stream at the same time.
 */
package com.belsalin.hbydt.device;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.belsalin.netsdk.CDevCtrl;
import com.belsalin.netsdk.IStreamDataCallback;
import com.belsalin.playsdk.PlaySDK;

import java.io.FileOutputStream;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class VoiceTalkback {
	private final String TAG = "VoiceTalkback";
	/**
	 * 640 bytes of 16-bit mono PCM at 8000 Hz is 320 samples, which is 40 ms of audio per encoded
	 * packet.
	 */
	private final int PACKET_SIZE = 640; 
	private final int SAMPLE_RATE = 8000; //设置采样率
	private static VoiceTalkback TalkInstance;
	private CDevCtrl	mDevNetCtrl;
	private volatile boolean mbTalking = false;
	private Thread mthreadCollect;
	/**
	 * Default encoder type; it is replaced when the device accepts setVoiceEncode(0).
	 */
	private int mnEncodeType = 1211249207;
	private PlaySDK mPlaySdk = new PlaySDK();
	private Lock  mLockOpen = new ReentrantLock();
	private VoiceTalkback()
	{
		;
	}
	
	public static VoiceTalkback getInstance() {
		if (null == TalkInstance) {
			TalkInstance = new VoiceTalkback();
		}
		return TalkInstance;
	}
	
	public boolean getIsTalking() {
		return mbTalking; 
	}
	public CDevCtrl getTalkingLoginId() {
		return mDevNetCtrl;
	}
	/**
	 * Returns true at once if this same control is already talking. Otherwise it stops any current
	 * session before starting a new one.
	 */
	public synchronized boolean startVoiceTalkback(CDevCtrl devNetCtrl) {
		
		boolean bRet = false;
		if (devNetCtrl == null) {
			return false;
		}
		if (null != mDevNetCtrl) {
			if (mDevNetCtrl.equals(devNetCtrl)) {
				return true;
			}
		}
		stopVoiceTalkback();
		mnEncodeType = 1211249207;
		if (devNetCtrl.setVoiceEncode(0) == true) {
			mnEncodeType = 1093742903;
		}
		if (devNetCtrl.startVoice(mCallback)) {
			
			mLockOpen.lock();
			if (!mPlaySdk.isOpenStream()) {
				// The stream is opened with a 64-byte header that holds this text followed by
				// zeros, unless the callback has already opened it.
				String strHeader = "HBGK7000T";
				byte[] fileHeader = new byte[64];
				System.arraycopy(strHeader.getBytes(), 0, fileHeader, 0, strHeader.getBytes().length);		
				mPlaySdk.openStream(fileHeader);
			}
			mLockOpen.unlock();
			// One channel, 16-bit, 8000 Hz, matching how collectVoice records.
			if (mPlaySdk.openAudioEncoder(mnEncodeType,1,16,8000)) {
				// The control is stored only on success, and stopVoiceTalkback uses it to decide
				// whether there is anything to tear down.
				mDevNetCtrl = devNetCtrl;
				mbTalking = true;
				mthreadCollect = new Thread(new Runnable(){
					public void run(){
						collectVoice();
					}
					});
				mthreadCollect.start(); //音频下发线程开启
				bRet = true;
			}
			else {
				devNetCtrl.stopVoice();//编码器打开失败，停止语音
			}
		}
		return bRet;
	}
	public synchronized boolean stopVoiceTalkback() {
		
		if (null != mDevNetCtrl) {
			
			// The flag is cleared before the join so the recording loop can exit.
			mbTalking = false;
			 // 等待音频采集线程退出
			if (null != mthreadCollect && mthreadCollect.isAlive()) {//判断采集线程是否还在运行
				try {
					mthreadCollect.join();
				} catch (InterruptedException e) {
					Log.e(TAG, e.getClass().toString());
				} 
			}
			// The thread has been joined first, so no sendVoiceData call can follow stopVoice or
			// the encoder close.
			mDevNetCtrl.stopVoice();
			mDevNetCtrl = null;
			mPlaySdk.closeAudioEncoder();
			mPlaySdk.closeStream();
		}
		
		return true;
	}
	
	//麦克风采集
	FileOutputStream  foutPcm;
	FileOutputStream  foutG711;
	private void collectVoice() {
		
		 AudioRecord record = null;
		 try {
				//根据定义好的几个配置，来获取合适的缓冲大小
				int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);	
				//实例化AudioRecord
				record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
				
				//开始采集
				record.startRecording();
				
				// The read buffer is twice the platform's minimum record buffer.
				byte[] ad = new byte[bufferSize * 2];
				byte[] pcmBuffer = new byte[PACKET_SIZE];
				byte[] audioBuffer = null;
				
				int boufferReadResult;
				int nCounts = 0;
				while (mbTalking) {
					boufferReadResult = record.read(ad, 0, bufferSize * 2);
					// Only whole packets are sent; if a read returns 1500 bytes, 2 packets go out
					// and 220 bytes are dropped. A negative read result gives no packets.
					nCounts = boufferReadResult / PACKET_SIZE;
					for (int i = 0; i < nCounts; ++i) {
						System.arraycopy(ad, i * PACKET_SIZE, pcmBuffer, 0,
								PACKET_SIZE);
						mPlaySdk.inputAudioRawData(pcmBuffer);
						// One raw packet may give zero or more encoded frames, so the encoder is
						// drained until it returns null.
						do
						{
							audioBuffer = mPlaySdk.getAudioEncodedData();
							// mbTalking is checked again so no data is sent once a stop has been
							// requested.
							if ((mbTalking == true) && (null != audioBuffer))
							{   
								//编码后的音频数据下发网络模块
								mDevNetCtrl.sendVoiceData(audioBuffer);
							}
							
						}
						while (audioBuffer != null);
					}
					
				}
				

				//停止采集
				record.stop();
				record.release();
			} catch (Exception e) 
			{
				Log.e(TAG, "collectVoice:" + e.getClass().toString());
				if (null != record) {
					record.release();
				}
			}
		 
	}
	// 设置对讲接口回调函数
	private IStreamDataCallback mCallback = new IStreamDataCallback() {

		@Override
		public void dataCallback(int nDataType, byte[] byDataBuf, int nOffset,
				int nDataLen) {
			// Type 64 marks the device's audio stream header. It opens the playback stream if
			// needed and starts playing.
			if (64 == nDataType) { //接收到设备端的声音数据，进行播放
				mLockOpen.lock();
				if (!mPlaySdk.isOpenStream()) {
					if (mPlaySdk.openStream(byDataBuf, nOffset, nDataLen)) {
						mPlaySdk.play(); //开始播放
					}
				}
				mLockOpen.unlock();
				
				mPlaySdk.play();
				Log.e(TAG, "播放语音对讲声音");
				int flag = mPlaySdk.getEnableFlag();//获取当前声音播放的状态
				int voiceFlag = flag | 0x4000;
			}
			else {
				Log.d(TAG, "voice input data " + nDataLen);//收到的语音数据的大小
				// Any other type is treated as audio payload and fed to the decoder.
				mPlaySdk.inputData(byDataBuf, nOffset, nDataLen);
			}
		}
		
	};
}
