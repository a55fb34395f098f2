/*
 * Runs a talkback audio session on its own connection, reusing the address, port and login id of
 * dev. start connects, sends a command-27 packet built through ans and waits for it, then returns
 * bConnect, which netRecv sets from the reply's result. Until then netRecv scans incoming bytes
 * for that reply. Afterwards every received byte goes to the callback, preceded once by fileHead,
 * and sendAudioData forwards caller packets only while connected.
 */
package com.belsalin.netsdk;

import android.util.Log;

import java.nio.ByteBuffer;

@SuppressWarnings("unused")
public class Voice  extends CNetClient{
	private final String TAG = "Voice";
	private IStreamDataCallback mAudioDataCallback = null;
	private boolean mbFirstCallback = true;
	/**
	 * Header sent once ahead of the audio; its leading bytes hold a tag chosen by devType and the
	 * rest stay zero.
	 */
	protected byte[] fileHead = new byte[64];
	private boolean bConnect = false;
	
	public Voice(CNetClient dev, IStreamDataCallback voiceCB){
		mnRecvBufferLen = 1024*8;
		mnWaitTime = 12000;
		strIP = dev.strIP;
		nConnPort = dev.nConnPort;
		nLoginId = dev.nLoginId;
		
		mAudioDataCallback = voiceCB;
		
		if(dev.devType == 0){
			System.arraycopy("HBGK7KT ".getBytes(), 0, fileHead, 0, "HBGK7KT ".getBytes().length);
		}else{
			System.arraycopy("HBGKSTREAMV30".getBytes(), 0, fileHead, 0, "HBGKSTREAMV30".getBytes().length);
		}
		
		bConnect = false;
	}
	
	public boolean start(){
		if(!createConnect()){
			return false;
		}
		
		ans.create(nLoginId, (short)27, null);
		CPacket pkt = new CPacket();
		pkt.pack(ans.getByteArrayData(), ans.getLen());
		send(pkt);
		
		waitCmd((short)27);
		
		return bConnect;
	}
	
	public boolean sendAudioData(byte[] voiceData){
		if(!bConnect){
			return false;
		}
		
		CPacket pkt = new CPacket();
		pkt.pack(voiceData, voiceData.length);
		send(pkt);
		
		return true;
	}
	
	public void stop(){
		close();
		bConnect = false;
		// Resetting mbFirstCallback makes the next session send fileHead again.
		mbFirstCallback = true;
	}
	
	@Override
	protected int netRecv(byte[] recvBuf, int nRecvLen) {
		int nRemainLength = nRecvLen;
		int nOffset = 0;
		if(!bConnect){
			// Fewer than 16 bytes cannot be checked, so they are all kept.
			if(nRemainLength < 16){
				return nRemainLength;
			}
			
			ByteBuffer byBuf = ByteBuffer.wrap(recvBuf, nOffset, nRemainLength);
			byBuf.order(null);
			// scan for the protocol tag, then wait for the talkback reply
			while (nRemainLength >= 16) {
				// Reads the marker at an absolute offset; on a mismatch the scan moves on by one
				// byte.
				int nTMP = byBuf.getInt(nOffset);
				if(nTMP != 1381385299){
					++nOffset;
					--nRemainLength;
					byBuf.get();
					continue;
				}else{
					ans.parse(recvBuf, nOffset, nRemainLength, false);
					// A reply split across reads is kept, moved to the buffer start, until it is complete.
					if(nRemainLength < ans.getLen()){
						System.arraycopy(recvBuf, nOffset, recvBuf, 0, nRemainLength);
						return nRemainLength;
					}
					
					if(ans.getCmd() == 27){
						// A result of 0 means refused; any other value connects.
						bConnect = (ans.getResult() == 0 )?false: true;
						Log.d(TAG, "get talkback cmd result:"+ans.getResult());
						bResult = true;
						curCmd = -1;
						synchronized (cmdLock) {
							cmdLock.notifyAll();
						}
						nRemainLength -= ans.getLen();
						nOffset += ans.getLen();
						break;
					}else{
						// Replies to other commands are skipped four bytes at a time and the scan
						// resumes.
						nOffset += 4;
						nRemainLength -= 4;
						byBuf.getInt();
					}
				}
			}
		}
		
		if(bConnect){
			// Bytes after the reply in the same read are delivered as audio, and returning 0 marks
			// the whole read as consumed.
			if(mAudioDataCallback != null && nRemainLength>0){
				if(mbFirstCallback){
					mbFirstCallback = false;
					mAudioDataCallback.dataCallback(64, fileHead, 0, fileHead.length);
				}
				mAudioDataCallback.dataCallback(2, recvBuf, nOffset, nRemainLength);
			}
			nRemainLength = 0;
		} else if (nOffset > 0 && nRemainLength > 0) {
			System.arraycopy(recvBuf, nOffset, recvBuf, 0, nRemainLength);
		}
		
		return nRemainLength;
	}

}
