/*
 * Builds the 14-byte record search request: channel, record type, start and end time ints, first
 * record index and record count.
 */
package com.belsalin.netsdk;

import java.nio.ByteBuffer;

public class ProtRecFind{	
	public byte[] create(byte channel,byte byRecType,int startTime,int endTime,int nStartRecord,int nRecordCounts){
		byte[] buf = new byte[14];
		ByteBuffer byBuf=ByteBuffer.wrap(buf);
		byBuf.order(null);
		byBuf.put(channel);
		byBuf.put(byRecType);
		byBuf.putInt(startTime);
		byBuf.putInt(endTime);
		// Both values are truncated to 16 bits; 70000 becomes 4464.
		byBuf.putShort((short)nStartRecord);
		byBuf.putShort((short)nRecordCounts);	
		return buf;
	}
}
