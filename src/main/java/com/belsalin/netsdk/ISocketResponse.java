/*
 * Callback taking one string, named as an alarm source name.
 */
package com.belsalin.netsdk;

/**
 * Socket接入回调接口
 */
public interface ISocketResponse {

	public void OnSocketResponse(String strAlarmSrcName);
}
