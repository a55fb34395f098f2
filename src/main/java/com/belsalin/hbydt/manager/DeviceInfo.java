/*
 * Public holder for a device's identity, login and network address settings, prefilled with
 * defaults such as port 8101; toString prints every field except deviceId and channelCount.
 */
package com.belsalin.hbydt.manager;

public final class DeviceInfo {
	public String deviceSn = "";		//设备SN号
	public String deviceId = "";		//设备ID号
	public String deviceName = "";		//设备名字
	/**
	 * Package-private, unlike the fields around it, so only code in this package can read or set
	 * it.
	 */
	int channelCount = 0;	
	public String userName = "admin";	//设备验证用户名
	public String userPassword = "888888";//设备验证密码
	public String lanIp = "";	
	public int lanPort = 8101;
	public String domain = "";
	public int domainPort = 8101;
	
	@Override 
	public String toString(){
		
		return "DeviceInfo [deviceSn=" + deviceSn + ", deviceName=" + deviceName 
		+ ", userName=" + userName + ", userPassword=" + userPassword
		+ ", lanIp=" + lanIp + ", lanPort=" + lanPort		
		+ ", domain=" + domain + ", domainPort=" + domainPort 
		 + "]";
	}
	
}
