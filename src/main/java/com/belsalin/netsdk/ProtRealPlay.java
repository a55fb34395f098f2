/*
 * Builds and decodes the 21-byte live-view request.
 */
package com.belsalin.netsdk;

import java.nio.ByteBuffer;

public class ProtRealPlay{
	private byte channel;
	private byte streamType;
	private byte multiCast;
	private int  multiCastIP;
	private byte osdcharEncode;
	private short multiPort;
	
	/**
	 * Both values are narrowed to one byte, so 300 becomes 44.
	 */
	public ProtRealPlay(int nChannel, int nStreamType){
		channel = (byte)nChannel;
		streamType = (byte)nStreamType;
	}
	
	public byte[] getData(){
		// Only channel and stream type are written; the other 19 bytes stay zero.
		byte[] buf = new byte[21];
		ByteBuffer byBuf=ByteBuffer.wrap(buf);
		byBuf.order(null);
		byBuf.put(channel);
		byBuf.put(streamType);
		return buf;
	}
	
	public int parse(byte[] buf){
		if (buf.length < 21) {
			return 0;
		}
		ByteBuffer byBuf=ByteBuffer.wrap(buf);
		byBuf.order(null);
		channel=byBuf.get();
		streamType=byBuf.get();
		multiCast=byBuf.get();
		multiCastIP = byBuf.getInt();
		osdcharEncode = byBuf.get();
		// Absolute read at offset 19, so bytes 8-18 are skipped and the buffer position is
		// unchanged.
		multiPort = byBuf.getShort(19);
		return 1;
	}
	
}
