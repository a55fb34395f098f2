/*
 * Decodes a device-information reply into alarm, disk, protocol and channel counts, the device
 * name and one name per channel. parse must run before the getters; until then the channel count
 * is zero and the name array is null.
 */
package com.belsalin.netsdk;

public class ProtDeviceInfo {	
	
	private static final String TAG = "deviceInfo";
	protected byte mEncodeType;
	private byte mAlarmInCounts;                // 报警输入个数
	private byte mAlarmOutCounts;               // 报警输出个数
	private byte mDiskCounts;
	private byte mProtocol;
	private byte mChannelCounts;                // 通道个数
	private String mDevName;
	private String[] mstrChannelName = null;
	private byte[] byName = new byte[32];
	private byte[] byDataBuf;
	protected static final int ENCODEGB2312 = 1;
	protected static final int ENCODEUTF8 = 2;
	
	public void parse(byte[] byCmdDataBuf) throws Exception {
		// Fixed fields start at offset 48; the device name occupies bytes 0-31 and channel names
		// follow the fixed fields at offset 86.
		int pos = 48;
		if (byCmdDataBuf == null || byCmdDataBuf.length < pos + 6) {
			throw new Exception("device info length invalid");
		}
		mAlarmInCounts = byCmdDataBuf[pos++];
		mAlarmOutCounts = byCmdDataBuf[pos++];
		mDiskCounts = byCmdDataBuf[pos++];
		mProtocol = byCmdDataBuf[pos++];
		mChannelCounts = byCmdDataBuf[pos++];
		mEncodeType = byCmdDataBuf[pos++];
		// Any encoding byte other than 2 is decoded as GB2312.
		if (mEncodeType != ENCODEUTF8) {
			// All 32 bytes are decoded, so trailing zero bytes remain in the name as NUL
			// characters.
			mDevName = new String(byCmdDataBuf, 0, 32, "GB2312");
		} else {
			mDevName = new String(byCmdDataBuf, 0, 32, "UTF-8");
		}
		pos += 32;
		
		// The count is a signed byte, so values above 127 read as negative and become zero
		// channels.
		if (mChannelCounts < 0) {
			mChannelCounts = 0;
		}
		// The array is reused when the count matches, so a caller already holding it sees it
		// overwritten.
		if (mstrChannelName == null
				|| mChannelCounts != mstrChannelName.length) {
			mstrChannelName = new String[mChannelCounts];
		}
		// 每个通道名称占32字节
		for (int i = 0; i < mChannelCounts; i++) {
			// Names end at the first zero byte; a slot running past the buffer yields length 0 and
			// an empty name. With 4 channels, names sit at 86, 118, 150 and 182.
			int nNameLength = getValidCharacterCounts(byCmdDataBuf, pos, 32);
			if (nNameLength == 0) {
				mstrChannelName[i] = "";
			} else {
				if (mEncodeType!=ENCODEUTF8) {
					mstrChannelName[i] = new String(byCmdDataBuf, pos,
							nNameLength, "GB2312");
				} else {
					mstrChannelName[i] = new String(byCmdDataBuf, pos,
							nNameLength, "UTF-8");
				}
			}
			pos += 32;
		}
	}

	public int getChannelCounts() {
		return mChannelCounts;
	}
	
	public String[] getAllChannelName() {
		return mstrChannelName;
	}
	
	private int getValidCharacterCounts(byte[] byData, int nOffset, int nLength) {
		if (byData == null || byData.length < nOffset + nLength) {
			return 0;
		}
		int nCounts = 0;
		for (int i = nOffset; i < nOffset + nLength; i++) {
			if (byData[i] == 0) {
				break;
			} else {
				nCounts++;
			}
		}
		return nCounts;
	}
	
}
