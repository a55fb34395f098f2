/*
 * Builds and reads command frames. Each frame has a 16-byte header of a 4-byte tag and a 4-byte
 * user id, then 2-byte command, data length, result and error code, followed by the data. create
 * writes a frame into mSendDataBuf. parse fills the fields from received bytes, optionally copying
 * the data into mCmdDataBuf.
 */
package com.belsalin.netsdk;

/**
 * 网络通讯命令帧
 */
public class NetDataCommand {

	private String CMDTAG = "SDVR"; // 起始标志位
	private int userid = 0; // 用户编号ID
	private short cmd = 0; // 命令类型
	private short mDataLen = 0; // 命令数据长度
	private short result = 0; // 结果
	private short errorCode = 0; // 错误码
	/**
	 * Sized to the largest data saved so far, so it may hold bytes beyond the current frame's data
	 * length.
	 */
	private byte[] mCmdDataBuf = null;
	public byte[] mSendDataBuf = null; // 发送的数据缓存

	public void create(final int nUserID, final short nCmd, final byte[] byVal) {
		final int nBufferLength = (byVal == null ? 16 : (16 + byVal.length));
		int nRealLen = 0;
		// The send buffer is reused and grows only when too small, so once a short frame follows a
		// longer one it is longer than getLen; callers copy getLen bytes.
		if (mSendDataBuf == null || nBufferLength > mSendDataBuf.length) {
			mSendDataBuf = new byte[nBufferLength];
		}
		userid = nUserID;
		cmd = nCmd;

		nRealLen = 0;
		final byte[] flag = NetDataTypeTransform.String2ByteArray(CMDTAG, null);
		System.arraycopy(flag, 0, mSendDataBuf, nRealLen, flag.length);
		nRealLen += flag.length;
		final byte[] byID = NetDataTypeTransform.Int2ByteArray(userid);
		System.arraycopy(byID, 0, mSendDataBuf, nRealLen, byID.length);
		nRealLen += byID.length;
		final byte[] byCmd = NetDataTypeTransform.short2ByteArray(cmd);
		System.arraycopy(byCmd, 0, mSendDataBuf, nRealLen, byCmd.length);
		nRealLen += byCmd.length;
		if (byVal == null) {
			mDataLen = 0;
		} else {
			mDataLen = (short) byVal.length;
		}
		final byte[] byLen = NetDataTypeTransform.short2ByteArray(mDataLen);
		System.arraycopy(byLen, 0, mSendDataBuf, nRealLen, byLen.length);
		nRealLen += byLen.length;
		// Result and error code are always sent as zero.
		result = 0;
		errorCode = 0;
		final byte[] byResult = NetDataTypeTransform.short2ByteArray(result);
		System.arraycopy(byResult, 0, mSendDataBuf, nRealLen, byResult.length);
		nRealLen += byResult.length;
		final byte[] byError = NetDataTypeTransform.short2ByteArray(errorCode);
		System.arraycopy(byError, 0, mSendDataBuf, nRealLen, byError.length);
		nRealLen += byError.length;
		
		if (mDataLen > 0){
			System.arraycopy(byVal, 0, mSendDataBuf, nRealLen, mDataLen);
		}
	}

	public void parse(final byte[] dataArray, final int nOffset,
			final int nLength, final boolean bSaveData) {
		
		int nRealLen = 0;
		nRealLen = nOffset;
		CMDTAG = NetDataTypeTransform.ByteArray2String(dataArray,
				nRealLen, 4, null);
		nRealLen += 4;
		userid = NetDataTypeTransform.ByteArray2Int(dataArray, nRealLen);
		nRealLen += 4;
		cmd = (short) NetDataTypeTransform.ByteArray2short(dataArray,
				nRealLen);
		nRealLen += 2;
		mDataLen = (short) NetDataTypeTransform.ByteArray2short(dataArray,
				nRealLen);
		nRealLen += 2;
		result = (short) NetDataTypeTransform.ByteArray2short(
				dataArray, nRealLen);
		nRealLen += 2;

		errorCode = (short) NetDataTypeTransform.ByteArray2short(
				dataArray, nRealLen);
		nRealLen += 2;
		// Data is saved only when asked and when the whole array reaches past the data end;
		// otherwise getLparam keeps the previous data.
		final int nDataLen = getDataLen();
		//接收到的数据不足命令数据长度时不保存，防止越界
		if(bSaveData && nDataLen > 0 && dataArray.length >= (nDataLen + nRealLen)){ 
			if (mCmdDataBuf == null || nDataLen > mCmdDataBuf.length) {
				mCmdDataBuf = new byte[nDataLen];
			}
			System.arraycopy(dataArray, nRealLen, mCmdDataBuf, 0, nDataLen);
		}
	}
	
	public byte[] getByteArrayData() {
		return mSendDataBuf;
    }
	
	public int getUsrID() {
		return userid;
	}

	public short getCmd() {
		return cmd;
	}

	public int getDataLen() {
		// Treats the stored length as unsigned, so 0xFFFF gives 65535 rather than -1.
		return mDataLen & 0xFFFF;
	}
	
	public int getLen() {
		// Full frame size: a 12-byte body gives 28.
		return getDataLen() + 16;
	}
	
	public int getResult() {
		return result;
	}
	
	public short getErrorCode(){
		return errorCode;
	}

	public byte[] getLparam() {
		return mCmdDataBuf;
	}
}
