/*
 * Finds devices on the local network by broadcasting one UDP query and collecting replies on the
 * same port until they stop. searchDevice sends the query and loops on receive, handing each reply
 * to parseDVRResponse, which checks header and command byte, skips serials already listed, and
 * decodes serial, port, name and type. searchDeviceAndCheckAddible runs the search, then asks
 * YDTService whether each found device can be added. The caller's list is both the output and,
 * through deviceSearched, the duplicate filter.
 */
package com.belsalin.hbydt.common;

import android.util.Log;

import com.belsalin.hbydt.service.YDTService;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;

/**
 * 局域网设备搜索类
 */
public class LANSearch {
	public class LANDevice {
		public String serialNo;				// 序列号
		public String deviceName;			// 设备名
		public String localIP;  			// 设备IP
		public int nPort;                   // 设备端口
		public String deviceType;  			// 设备类型
		public boolean bAddible;            // 是否可添加
	};
	
	private static final String TAG = "LANSearch";
	
	private final String BROADCAST_ADDRESS = "255.255.255.255";
	private final int LISTEN_PORT = 27156;
	private final int RECEIVE_LENGTH = 89;
	private final static String CMD_HEAD = "HBneTautOf8inDp_@";
	
	/**
	 * Points at the caller's list during a search so the parser can reject serials already
	 * collected.
	 */
	private List<LANDevice> deviceSearched = null;
	
	public boolean searchDevice(List<LANDevice> deviceList) {
		if (deviceList == null) {
			return false;
		}
		
		deviceSearched = deviceList;
		DatagramSocket datagramSocket = null;
		try {
		     //构造socket
			datagramSocket = new DatagramSocket(LISTEN_PORT);
			//允许广播
			datagramSocket.setBroadcast(true);
			//设置接收超时时间5s
			datagramSocket.setSoTimeout(5*1000);

			// Query layout: 25 bytes, the header at the start, zeros after it, and the command
			// byte at offset 24.
			byte[] bytesToSend = new byte[25];
			byte[] cmdHead = CMD_HEAD.getBytes();
			System.arraycopy(cmdHead, 0, bytesToSend, 0, cmdHead.length);
			bytesToSend[24] = (byte)0xa8;
			
	         //发送数据
			DatagramPacket dp = new DatagramPacket(
					bytesToSend, bytesToSend.length,
					InetAddress.getByName(BROADCAST_ADDRESS), LISTEN_PORT);
			datagramSocket.send(dp);

			boolean bFlag = true;
			long lLastResponseTime = System.currentTimeMillis();
			// The loop breaks by itself only when an unusable reply arrives 3 s or more after the
			// last valid one; otherwise it ends when receive waits 5 s with nothing and throws,
			// which the catch logs before the method still returns true.
			while (bFlag) {
					// 收到有效响应后，如果3秒内没有其它合法响应，也认为搜索结束
					byte[] bytesToReceive = new byte[RECEIVE_LENGTH];
					DatagramPacket receivedPacket = new DatagramPacket(
							bytesToReceive, bytesToReceive.length);
					datagramSocket.receive(receivedPacket);
					LANDevice device = parseDVRResponse(
							Arrays.copyOf(bytesToReceive, receivedPacket.getLength()),
							(byte)0x8a);
					if (device == null) {
						if (System.currentTimeMillis() - lLastResponseTime >= 3000) {
							break;
						} else {
							continue;
						}
					}

					lLastResponseTime = System.currentTimeMillis();
					// 获取客户端IP地址
					device.localIP = receivedPacket.getAddress().toString().substring(1);
					deviceList.add(device);
			}

		} catch (Exception e) {
			Log.e(TAG, "LANSearch: " + e.getClass().toString());
            if (e.getClass() == SocketTimeoutException.class) {
            }
		} finally {
			if (datagramSocket != null) {
				datagramSocket.close();
				datagramSocket = null;
			}
		}

		return true;
	}
	
	public boolean searchDeviceAndCheckAddible(YDTService ydtService, List<LANDevice> deviceList) {
		if (ydtService == null || deviceList == null) {
			return false;
		}
		
		boolean bResult = searchDevice(deviceList);
		if (bResult) {
			for (LANDevice lanDevice : deviceList) {
				lanDevice.bAddible = ydtService.isDeviceAddible(lanDevice.serialNo);
			}
		}
		
		return bResult;
	}
	
	/**
	 * Returns null for a reply under 73 bytes, a wrong header, a byte at offset 24 other than
	 * nCmd, or a serial already listed. The serial is bytes 27-30 as eight hex digits, e.g. 01 02
	 * ab cd gives "0102abcd"; the port is bytes 39-40, low byte first; the name is bytes 41-72 up
	 * to the first zero, as UTF-8. A 73-byte reply gets the fixed type "8000T"; longer ones read
	 * the type from bytes 73-88 up to a zero, as GBK.
	 */
	private LANDevice parseDVRResponse(byte[] payload, byte nCmd) throws UnsupportedEncodingException {
		LANDevice retDevice = null;
		int nDataLen = payload.length;
		if (payload == null || nDataLen < 73) {
			return retDevice;
		}
		
		int nHeadLen = CMD_HEAD.length();
		byte[] cmdHead = CMD_HEAD.getBytes();
		for(int nIndex=0; nIndex<nHeadLen; nIndex++) {
			if (payload[nIndex] != cmdHead[nIndex]) {
				return retDevice;
			}
		}

		if (payload[24] != nCmd) {
			return retDevice;
		}
		
		String strTmp = String.format("%02x%02x%02x%02x",
				payload[27], payload[28], payload[29], payload[30]);
		// 已搜索到的设备不重复添加
		for (LANDevice lanDevice : deviceSearched) {
			if (strTmp.equals(lanDevice.serialNo)) {
				return retDevice;
			}
		}

		retDevice = new LANDevice();
		retDevice.serialNo = strTmp;
		retDevice.nPort = byteToint(payload[39], payload[40]);
		int nCounts = 0;
		for(int nIndex=41; nIndex<73; nIndex++) {
			if (payload[nIndex] != 0) {
				nCounts++;
				continue;
			}
			
			break;
		}
		retDevice.deviceName = new String(payload, 41, nCounts, "UTF-8");
		
		if (nDataLen == 73) {
			retDevice.deviceType = "8000T";
			return retDevice;
		}

		nCounts = 0;
		for(int nIndex=73; nIndex<Math.min(89, nDataLen); nIndex++) {
			if (payload[nIndex] != 0) {
				nCounts++;
				continue;
			}
			
			break;
		}
		retDevice.deviceType = new String(payload, 73, nCounts, "gbk");
		
		return retDevice;
	}
	
	/**
	 * Joins two bytes as unsigned little-endian: low 0x10 and high 0x27 give 0x2710, which is
	 * 10000.
	 */
	private int byteToint(byte sourceLow, byte sourceHigh) {
		return ((sourceHigh & 0xff)<<8) | (sourceLow & 0xff);
	}

}
