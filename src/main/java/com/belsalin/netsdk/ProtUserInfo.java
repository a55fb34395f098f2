/*
 * Holds a copy of a device's user-table reply, decodes up to 16 user names and passwords from it,
 * and lets a password be rewritten in place. parseStructInfo must come first; modifyPassword then
 * edits the copied bytes, and getUserInfo returns that same edited array for sending back. Each
 * record is 378 bytes after a 4-byte header, with a 32-byte name followed by a 16-byte password.
 */
package com.belsalin.netsdk;

import java.io.UnsupportedEncodingException;

public class ProtUserInfo {

	private PerUserInfo[] mUserInfo = new PerUserInfo[16];    // 支持16个用户
	private int mnPerUserInfoLen = 378;   // 每个用户信息长度
	private int mnEncodeType;
	byte[] mbyStructInfo; 

	
	public ProtUserInfo(int nEncodeType) {
		super();
		mnEncodeType = nEncodeType;
	}

	public void parseStructInfo(byte[] byStructInfo, int nLength) {
		// The buffer is reused when the length matches; arraycopy throws if the source is shorter
		// than nLength.
		if (mbyStructInfo == null || mbyStructInfo.length != nLength) {
			mbyStructInfo = new byte[nLength];
		}
		System.arraycopy(byStructInfo, 0, mbyStructInfo, 0, nLength);
		mUserInfo = new PerUserInfo[16];
		// Parsing stops at the first record whose name is empty or runs past the buffer; that slot
		// and all later ones stay null. Example: user 2's name starts at 2*378+4 = 760 and its
		// password at 792.
		for (int i = 0; i < 16; i++) {
			mUserInfo[i] = new PerUserInfo(i);
			if (mUserInfo[i].parseStructInfo(mbyStructInfo) == false) {
				mUserInfo[i] = null;
				break;
			}
		}
	}

	public byte[] getUserInfo() {
		return mbyStructInfo;
	}

	public boolean modifyPassword(String strUserName, String strPassword) {
		boolean bResult = false;
		// Only the first record with a matching name is changed; no match, or a call before
		// parsing, gives false.
		for (int i = 0; i < 16; i++) {
			if (mUserInfo[i] != null && strUserName.equals(mUserInfo[i].mstrUserName)) {
				bResult = mUserInfo[i].modifyPassword(mbyStructInfo, strPassword);
				break;
			}
		}
		return bResult;
	}

	private int getValidCharacterCounts(byte[] byData, int nPos, int nLength) {
		if (byData == null || nPos + nLength > byData.length) {
			return 0;
		}
		int nCounts = 0;
		for (int i = nPos; i < nPos + nLength; i++) {
			if (byData[i] == 0)
				break;
			else
				nCounts++;
		}
		return nCounts;
	}

	private class PerUserInfo {

		public String mstrUserName;                       // 用户名
		private int mnIndex;                                        // 第几个用户
		public String mstrPassword;                  // 密码

		public PerUserInfo(int nIndex) {
			super();
			mnIndex = nIndex;
		}

		public boolean parseStructInfo(byte[] byStructInfo) {
			boolean bResult = false;
			// Decoding errors are swallowed and reported as false, which also ends the parse loop.
			try {
				int nStartPos = mnIndex * mnPerUserInfoLen + 4;
				int nValidCounts = getValidCharacterCounts(byStructInfo, nStartPos, 32);
				if (nValidCounts != 0) {
					if (mnEncodeType != ProtDeviceInfo.ENCODEUTF8) {
						mstrUserName = new String(byStructInfo, nStartPos, nValidCounts, "GB2312");
					} else {
						mstrUserName = new String(byStructInfo, nStartPos, nValidCounts, "UTF-8");
					}
					nStartPos += 32;
					nValidCounts = getValidCharacterCounts(byStructInfo, nStartPos, 16);
					// Passwords are always decoded as UTF-8, whatever the name encoding.
					mstrPassword = new String(byStructInfo, nStartPos, nValidCounts, "UTF-8");
					bResult = true;
				}
			} catch (Exception e) {

			}
			return bResult;
		}

		public boolean modifyPassword(byte[] byStructInfo, String strPassword) {
			boolean bResult = false;
			// The character count is checked first and the encoded byte count below; six CJK
			// characters pass this check but take 18 UTF-8 bytes and are rejected.
			if (byStructInfo == null || strPassword.length() == 0 || strPassword.length() > 16) {
				return bResult;
			}
			try {
				byte[] byName = null;
				if (mnEncodeType != ProtDeviceInfo.ENCODEUTF8) {
					byName = strPassword.getBytes("GB2312");
					if (byName.length > 16)
						return bResult;
					// Zero-padding to 16 bytes clears any longer old password left in the slot.
					byte[] tmpName = new byte[16];
					System.arraycopy(byName, 0, tmpName, 0, byName.length);
					byName = tmpName;						
				} else {
					byName = strPassword.getBytes("UTF-8");
					if (byName.length > 16)
						return bResult;
					byte[] tmpName = new byte[16];					
					System.arraycopy(byName, 0, tmpName, 0, byName.length);
					byName = tmpName;
				}

				int nStartPos = mnIndex * mnPerUserInfoLen + 4 + 32;
				System.arraycopy(byName, 0, byStructInfo, nStartPos, 16);
				bResult = true;
			} catch (UnsupportedEncodingException e) {

			}	
			return bResult;
		}

	}
}
