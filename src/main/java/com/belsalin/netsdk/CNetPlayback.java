/*
 * Requests playback of recorded video over the inherited connection and forwards the returned
 * stream. play connects, sends command 74 and waits for the reply. netRecv recognises that reply
 * by scanning for the SDVR frame tag, and the reply sets mbConnect and mnErrorCode. Once playing,
 * netRecv passes every further byte to the callback as type 2, preceded once by a header of type
 * 64.
 */
package com.belsalin.netsdk;

import android.util.Log;

import java.nio.ByteBuffer;

public class CNetPlayback extends Vod {
	
	public CNetPlayback(final CNetClient dev) {
		super(dev);
	}
	
	@Override
	public byte getVodType() {
		return 1;
	}

	@Override
	public byte[] getStopCmdData() {
		byte[] byCmdData = null;
		if(mnErrorCode != 0) {
			return null;
		}
		
		byCmdData = new byte[4];
		final ByteBuffer byBuf = ByteBuffer.wrap(byCmdData);
		byBuf.order(null);
		byBuf.putInt(mnVodID);
		return byCmdData;
	}

	/**
	 * Throws an Exception whose message is the error code whenever playback did not start: -7 when
	 * connecting failed, -10 when no reply came in time, otherwise the device's error code.
	 */
	@Override
	public boolean play(final byte nChannel, final byte nFileType, final byte nStreamType, int nStartime, int nStopTime, IStreamDataCallback realCB) throws Exception {
		if(!createConnect()) {
			mbConnect = false;
			mnErrorCode = -7;
		} else {
			mVodDataCallback = realCB;
			// The body uses 11 bytes in order: channel, file type, start time, stop time, stream
			// type; the twelfth byte stays zero.
			final byte[] cmdData = new byte[12];
			// user defined
			final ByteBuffer byBuf = ByteBuffer.wrap(cmdData);
			byBuf.order(null);
			byBuf.put(nChannel);
			byBuf.put(nFileType);
			byBuf.putInt(nStartime);
			byBuf.putInt(nStopTime);
			byBuf.put(nStreamType);
			
			ans.create(nLoginId, (short) 74, cmdData);
			CPacket packet = new CPacket();
			packet.pack(ans.getByteArrayData(), ans.getLen());
			send(packet);
			if(!waitCmd((short) 74)){
				mnErrorCode = -10;
			}
		}
		if(!mbConnect) {
			stop();
			throw new Exception(Integer.toString(mnErrorCode));
		}
		
		return mbConnect;
	}
	
	@Override
	public boolean getFrame(int nStartime, int count, int flag) {
		return false;
	}

	@Override
	public void stop() {
		close();
		mbConnect = false;
	}

	@Override
	protected int netRecv(byte[] dataBuf, final int nDataLen) {
		int nOffset = 0;
		int nRemainLength = nDataLen;
		if(!mbConnect) {
			// Until the reply arrives, bytes are scanned one at a time for the frame tag; a
			// complete frame with another command skips only its 4-byte tag.
			if(nRemainLength >= 16) {
				final ByteBuffer byBuf = ByteBuffer.wrap(dataBuf, nOffset, nRemainLength);
				byBuf.order(null);
				
				while(nRemainLength >= 16) {
					if(byBuf.getInt(nOffset) == (('S') | ('D' << 8) | ('V' << 16) | ('R' << 24))) {
						ans.parse(dataBuf, nOffset, nRemainLength, false);
						if(nRemainLength >= ans.getLen()) {
							if(ans.getCmd() == 74) {
								// 此处添加获取是否播放的标识
								mbConnect = ans.getResult() != 0;
								mnErrorCode = ans.getErrorCode();
								Log.d("CNetPlayback", "get playback result is " + mbConnect + ", error code is " + mnErrorCode);
								bResult = true;
								curCmd = -1;
								synchronized(cmdLock){//唤醒等待命令应答的线程
									cmdLock.notifyAll(); 
								}
								// Example: 20 bytes holding a 16-byte reply leave offset 16 and 4
								// bytes, which the playing branch below forwards as stream data.
								nRemainLength -= ans.getLen();
								nOffset += ans.getLen();
								break;
							}
						} else { //不足一条命令长度时，结束循环，把剩余数据前移
							break;
						}
					} else {
						// 未找到起始标志，逐字节查找
						nRemainLength--;
						nOffset++;
						byBuf.get();
						continue;
					}
					nRemainLength -= 4;
					nOffset += 4;
					byBuf.getInt();
				}
			}
		}
		
		if(mbConnect && nRemainLength > 0) {
			// 是否先传递了文件头数据
			if(devType==DEV_NVR){
				if(nRemainLength >= 16) {
					final ByteBuffer byBuf = ByteBuffer.wrap(dataBuf, nOffset, nRemainLength);
					byBuf.order(null);
					if(byBuf.getInt(nOffset) == (('S') | ('D' << 8) | ('V' << 16) | ('R' << 24))) {
						ans.parse(dataBuf, nOffset, nRemainLength, true);
						if(ans.getCmd() == 192) {
							// An incomplete header frame is moved to index 0 and its length
							// returned, so the receiver appends the rest before the next call.
							if(ans.getLen() > nRemainLength) {
								//头部未完全接收，把剩余数据前移
								if(nOffset > 0) {
									System.arraycopy(dataBuf, nOffset, dataBuf, 0, nRemainLength);
								}
								return nRemainLength;
							} 
							
							if(mVodDataCallback != null && mbFirstCallback){
								mbFirstCallback = false;
								// 第一个数据做数据头回调
					        	mVodDataCallback.dataCallback(64, ans.getLparam()
					        			, 0, ans.getDataLen());
							}
							nRemainLength -= ans.getLen();
							nOffset += ans.getLen();
						} 
					}
				}
			}
			
			if(mVodDataCallback != null) {
				// 第一个数据头则回调给APP
				if(mbFirstCallback && devType != DEV_NVR) {
					mbFirstCallback = false;
					// 第一个数据做数据头回调
		        	mVodDataCallback.dataCallback(64, mFileHead
		        			, 0, mFileHead.length);
				}
				
				if(nRemainLength > 0){
					mVodDataCallback.dataCallback(2, dataBuf, nOffset, nRemainLength);
				}
			}
			// Everything remaining has been handed to the callback, so nothing is kept.
			nRemainLength = 0;
		}
		
		// 剩余未处理的数据前移到缓冲区开头
		if(nOffset > 0 && nRemainLength > 0) {
			System.arraycopy(dataBuf, nOffset, dataBuf, 0, nRemainLength);
		}
		return nRemainLength;
	}
}
