/*
 * Packs and unpacks a date-time in 32 bits: seconds and minutes take six bits each, hour and day
 * five, month four, and year six as an offset from 2000. parse reverses getTime bit for bit.
 */
package com.belsalin.netsdk;

import android.util.Log;

import java.nio.ByteBuffer;

public class ProtTime{
	public byte sec;                    // 00~59
	public byte min;                    // 00~59
	public byte hour;                   // 00~23
	public byte day;                    // 01~31
	public byte mon;                    // 01~12
	public byte year;                   // 00~63  start:2000
	
	/**
	 * Also stores each narrowed component in the public fields as a side effect.
	 */
	public int getTime(int y,int m,int d,int h,int min_,int s){
		byte[] byTime = new byte[4];
		year = (byte)(y -2000);
		mon = (byte)m;  
		day = (byte)d;
		hour = (byte)h;
		min = (byte)min_;
		sec = (byte)s;
		// Example 12:30:45: byte 0 is 0xAD (seconds 45 plus the minute's low bits 10), and byte 1
		// is 0xC7 (the minute's upper bits 0111 plus hour 1100).
		byTime[0] = (byte)((0x3f & sec) | ((0x03 & min) << 6));
		byTime[1] = (byte)(((0x3c & min) >> 2) | ((0x0f & hour) << 4));
		byTime[2] = (byte)(((0x10 & hour) >> 4) | ((0x1f & day) << 1) | ((0x03 & mon) << 6));
		byTime[3] = (byte)(((0x0c & mon) >> 2) | ((0x3f & year) << 2));
		ByteBuffer byBuf=ByteBuffer.wrap(byTime);
		byBuf.order(null);
		Log.d("time",">>"+y+"/"+m+"/"+d+" "+h+" "+min_+" "+s );
		return byBuf.getInt();
	}
	
	/**
	 * The masks mirror getTime; fewer than 4 bytes returns false without touching the fields.
	 */
	public boolean parse(byte[] time){
		if (time.length < 4) {
			return false;
		}
		sec = (byte)(time[0] & 0x3f);   
		min = (byte)(((time[0] & 0xc0) >> 6)|((time[1] & 0x0f) << 2));  
		hour = (byte)(((time[1] & 0xf0) >> 4) | ((time[2] & 0x01) << 4));  
		day = (byte)((time[2] & 0x3e) >> 1);  
		mon = (byte)(((time[2] & 0xc0) >> 6)|((time[3] & 0x03) << 2));          
		year = (byte)((time[3] & 0xfc) >> 2);
		return true;
	}
}
