package com.belsalin.netsdk;

public class SMSNetLayer{
	private int headFlag;	// 帧头
	private int totalPacks;	// 总包数
	private int curPack;	// 当前包数
	private int actLen;		// 实际数据长度
	private int endFlag;	// 帧尾
	private byte type;  // 信息类型
	
	public byte[] packet(int len,int type){
		return null;
	}
}
