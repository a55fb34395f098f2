/*
 * Package-internal holder for a device's identity, credentials, location and per-network
 * connection settings, with networkType saying which NETWORK_ constant applies.
 */
package com.belsalin.hbydt.manager;

final class DeviceParam {
	final static int NETWORK_UNKNOWN = 0;	
	final static int NETWORK_LAN = 1;
	final static int NETWORK_VVEYE = 2;
	final static int NETWORK_DOMAIN = 3;	
	final static int NETWORK_SMS = 100;
	

	String deviceSn = "";		//设备SN号
	String deviceId = "";		
	String deviceType = "";
	String deviceVersionName = "";
	String deviceName = "";		//设备名字
	int channelCount = 0;	
	int deviceOrder = 0;		//设备在列表中的顺序号
	String userName = "admin";	//设备验证用户名
	String userPassword = "888888";//设备验证密码
	
	/**
	 * Starts as NETWORK_UNKNOWN and takes one of the NETWORK_ constants; the fields below hold the
	 * address and port for each of those network kinds.
	 */
	int networkType = NETWORK_UNKNOWN;
	String lanIp = "";	
	int lanPort = 0;
	String vveyeId = "";
	int vveyeLocalPort = 0;
	int vveyeRemotePort = 0;
	String domain = "";
	int domainPort = 0;
	String smsIp = "";
	int smsPort = 0;
	int nShareType = 0;
	
	String city = "";
	String longitude = "";
	String latitude = "";
	int mErrorCodeOfAlarm = 0;
}
