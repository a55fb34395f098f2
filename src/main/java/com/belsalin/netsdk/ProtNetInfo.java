/*
 * Extracts a serial number from a network-information reply as eight lowercase hex digits from
 * bytes 20-23.
 */
package com.belsalin.netsdk;

public class ProtNetInfo{
	private String mstrSerialNo;
	
	public void parse(byte[] byBuf) throws Exception{
		mstrSerialNo = String.format("%02x%02x%02x%02x",byBuf[20],byBuf[21],byBuf[22],byBuf[23]);
	}
	public String getSerialNo(){
		return mstrSerialNo;
	}
}
