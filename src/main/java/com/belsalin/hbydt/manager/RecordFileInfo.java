/*
 * Holds one recorded video file's start and stop time, its type and its size in bytes, and prints
 * them as one line. The type constants are single bits, with RECORD_FILE_ALL setting the low eight
 * bits, so they can be combined as a mask.
 */
package com.belsalin.hbydt.manager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class RecordFileInfo {
	public static final int RECORD_FILE_UNKNOWN		= 0x00000000;
	public static final int RECORD_FILE_MANUAL		= 0x00000001;		// 手动录像
	public static final int RECORD_FILE_TIME		= 0x00000002; 		// 时间段录像
	public static final int RECORD_FILE_MOTION		= 0x00000004; 		// 移动侦测录像
	public static final int RECORD_FILE_ALARM		= 0x00000008; 		// 告警录像
	public static final int RECORD_FILE_ALL			= 0x000000ff;  		// 所有录像

	/**
	 * Shared by every instance. Locale.US keeps the printed digits and layout the same whatever
	 * the device's locale is.
	 */
	static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

	public Calendar startTime = null;
	public Calendar stopTime = null;
	public int fileType = RECORD_FILE_UNKNOWN;
	public long fileSize = 0;


	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		// Only an exact single-bit value gets its own name. A combined mask such as 3 or
		// RECORD_FILE_ALL prints as RECORD_FILE_UNKNOWN.
		switch(fileType){
		case RECORD_FILE_MANUAL:
			s.append("RECORD_FILE_MANUAL ");
			break;
		case RECORD_FILE_TIME:
			s.append("RECORD_FILE_TIME ");
			break;
		case RECORD_FILE_MOTION:
			s.append("RECORD_FILE_MOTION ");
			break;
		case RECORD_FILE_ALARM:
			s.append("RECORD_FILE_ALARM ");
			break;
		default:
			s.append("RECORD_FILE_UNKNOWN ");
			break;
		}
		if (startTime == null) {
			s.append("null");
		} else {
			s.append(timeFormat.format(startTime.getTime()));
		}
		s.append(" ==> ");
		if (stopTime == null) {
			s.append("null");
		} else {
			s.append(timeFormat.format(stopTime.getTime()));
		}
		// A record with no times and no size prints as "RECORD_FILE_UNKNOWN null ==> null 0bytes".
		s.append(" ").append(fileSize).append("bytes");
		return s.toString();
	}

}
