/*
 * Receives a type code and a byte range, given as offset and size, of a buffer.
 */
package com.belsalin.netsdk;

// 码流数据回调接口
public interface IStreamDataCallback {
	 void dataCallback(int dataType, byte[] pBuffer, int offset, int size);
}
