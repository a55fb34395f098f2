/*
 * Holds one recorded-file entry from a search reply: start and end times, length, channel, file
 * type and stream type. parse fills the fields from a 16-byte record, using ProtTime to unpack
 * each packed 4-byte time. The getters turn the times into Calendar objects, and compareTo orders
 * entries by start time alone, so a list can be sorted chronologically. modifyStopTime writes a
 * new end time back into the same fields.
 */
package com.belsalin.netsdk;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Calendar;

public class ProtRecFile implements Comparable<ProtRecFile>{
	/**
	 * Months are stored 1-12; the Calendar conversions subtract or add one because Calendar months
	 * count from 0.
	 */
	public int startYear;
	public int startMon;
	public int startDay;
	public int startHour;
	public int startMin;
	public int startSec;
	
	public int endYear;
	public int endMon;
	public int endDay;
	public int endHour;
	public int endMin;
	public int endSec;
	
	public int len;
	public byte channel;
	public byte fileType;
	public byte streamType;
	
	private final String TAG = "RecFile";
	
	public ProtRecFile(){
	}
	
	// 0~~23;0~~59;0~~59
	public boolean parse(byte[] buf){
		// Layout: start time at 0-3, end time at 4-7, length at 8-11, then channel, file type and
		// stream type at 12-14; byte 15 is not read.
		if (buf.length < 16) {
			return false;
		}
		ProtTime t = new ProtTime();
		byte[] byTime=new byte[4];
		ByteBuffer byBuf=ByteBuffer.wrap(buf);
		byBuf.order(null);
		byBuf.get(byTime, 0, 4);
		t.parse(byTime);
		// The packed year is a 6-bit offset, so 24 becomes 2024.
		startYear = 2000 + t.year;
		startMon = t.mon;
		startDay = t.day;
		startHour = t.hour;
		startMin = t.min;
		startSec = t.sec;
		
		byBuf.get(byTime, 0, 4);
		t.parse(byTime);
		endYear = 2000 + t.year;
		endMon = t.mon;
		endDay = t.day;
		endHour = t.hour;
		endMin = t.min;
		endSec = t.sec;
		len = byBuf.getInt();
		channel = byBuf.get();
		fileType = byBuf.get();
		streamType = byBuf.get();
		Log.d(TAG,"Get file: "+startYear+"/"+startMon+"/"+startDay+" "+startHour+":"+startMin+":"+startSec+"-"+endYear+"/"+endMon+"/"+endDay+" "+endHour+":"+endMin+":"+endSec);
		return true;
	}
	
	public void print(){
		Log.d("playback","Get file>>>>: "+startYear+"/"+startMon+"/"+startDay+" "+startHour+":"+startMin+":"+startSec+"-"+endYear+"/"+endMon+"/"+endDay+" "+endHour+":"+endMin+":"+endSec);
	}
	
	/**
	 * End times are ignored, so two files starting in the same second compare equal.
	 */
	@Override
	public int compareTo(ProtRecFile another) {
		// Milliseconds are cleared so entries with identical seconds compare equal instead of
		// differing by when each Calendar was created.
		Calendar calendar1=Calendar.getInstance();  
        calendar1.set(Calendar.YEAR,this.startYear);  
        calendar1.set(Calendar.MONTH, this.startMon-1);  
        calendar1.set(Calendar.DAY_OF_MONTH, this.startDay);
        calendar1.set(Calendar.HOUR_OF_DAY, this.startHour);
        calendar1.set(Calendar.MINUTE,this.startMin);
        calendar1.set(Calendar.SECOND,this.startSec);
        calendar1.set(Calendar.MILLISECOND,0);
        
        Calendar calendar2=Calendar.getInstance();  
        calendar2.set(Calendar.YEAR,another.startYear);  
        calendar2.set(Calendar.MONTH, another.startMon-1);  
        calendar2.set(Calendar.DAY_OF_MONTH, another.startDay);
        calendar2.set(Calendar.HOUR_OF_DAY, another.startHour);
        calendar2.set(Calendar.MINUTE,another.startMin);
        calendar2.set(Calendar.SECOND,another.startSec);
        calendar2.set(Calendar.MILLISECOND,0);
		
		return calendar1.compareTo(calendar2);
	}
	
	/**
	 * Milliseconds are not cleared here, so the result carries the millisecond value of the moment
	 * it was created.
	 */
	public Calendar getStartTime(){
		Calendar startCalendar = Calendar.getInstance();  
		startCalendar.set(Calendar.YEAR,this.startYear);  
		startCalendar.set(Calendar.MONTH, this.startMon-1);  
		startCalendar.set(Calendar.DAY_OF_MONTH, this.startDay);
		startCalendar.set(Calendar.HOUR_OF_DAY, this.startHour);
		startCalendar.set(Calendar.MINUTE,this.startMin);
		startCalendar.set(Calendar.SECOND,this.startSec);
		return startCalendar;
	}
	public Calendar getStopTime(){
		Calendar stopCalendar = Calendar.getInstance();  
		stopCalendar.set(Calendar.YEAR,this.endYear);  
		stopCalendar.set(Calendar.MONTH, this.endMon-1);  
		stopCalendar.set(Calendar.DAY_OF_MONTH, this.endDay);
		stopCalendar.set(Calendar.HOUR_OF_DAY, this.endHour);
		stopCalendar.set(Calendar.MINUTE,this.endMin);
		stopCalendar.set(Calendar.SECOND,this.endSec);
		return stopCalendar;
	}
	
	public int getType(){
		return fileType;
	}
	
	/**
	 * Only the end-time fields change; the length field keeps its parsed value.
	 */
	public void modifyStopTime(Calendar time){
		endYear = time.get(Calendar.YEAR);  
		endMon = time.get(Calendar.MONTH)+1;  
		endDay = time.get(Calendar.DAY_OF_MONTH);
		endHour = time.get(Calendar.HOUR_OF_DAY);
		endMin = time.get(Calendar.MINUTE);
		endSec = time.get(Calendar.SECOND);
	}
	
}
