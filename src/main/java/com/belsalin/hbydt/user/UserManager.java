/*
 * Base manager for one account's device list. It holds the account, the service and mDeviceList,
 * and supplies shared helpers, while a subclass fills the list and overrides the add, delete and
 * modify hooks, whose defaults here return fixed codes. getDeviceFromYDTWithoutLogin queries the
 * cloud SDK by serial and maps its XML into a Device through parseDevice. loginAllDevice can
 * refresh local IPs from a LAN search and starts one login thread per offline device;
 * logoutAllDevices logs devices out, and the two coordinate through mbLogoutDevice under
 * mLockerDeviceState.
 */
package com.belsalin.hbydt.user;

import android.util.Log;

import com.belsalin.hbydt.common.LANSearch;
import com.belsalin.hbydt.device.Device;
import com.belsalin.hbydt.service.YDTService;
import com.belsalin.ydtsdk.CommonMethod;
import com.belsalin.ydtsdk.YdtSDK;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UserManager
{
	private static final String TAG = "UserManager";

	protected AccountInfo mUserInfo;
	protected YDTService mService;

	protected Lock mDeviceLocker;
	protected static UserManager mUserManager;
	protected List<Device> mDeviceList;
	/**
	 * Cleared by loginAllDevice and set by logoutAllDevices. Each per-device logout re-checks it
	 * under mLockerDeviceState, so a login pass that starts midway stops the remaining logouts.
	 */
	private boolean mbLogoutDevice;

	private Lock mLockerDeviceState;


	public UserManager( AccountInfo userInfo, YDTService service )
	{
		mUserInfo = userInfo;
		mService = service;

		mDeviceLocker = new ReentrantLock();
		mLockerDeviceState = new ReentrantLock();
	}

	public AccountInfo getAccountInfo()
	{
		return mUserInfo;
	}

	public int loginYDT()
	{
		return 0;
	}

	public int logoutYDT()
	{
		// Logs out every listed device without taking mDeviceLocker, and reports 0 in every case.
		if ( null==mDeviceList || 0==mDeviceList.size() )
			return 0;

		for ( Device dev : mDeviceList )
		{
			dev.logoutDevice();
		}
		return 0;
	}

	public int getDeviceCounts()
	{
		return (null==mDeviceList) ? 0 : mDeviceList.size();
	}

	public Device getDevice( int nIndex )
	{
		Device dev = null;

		mDeviceLocker.lock();
		// An index at or past the end yields null rather than an exception.
		if ( null!=mDeviceList && mDeviceList.size()>nIndex )
		{
			dev = mDeviceList.get(nIndex);
		}
		mDeviceLocker.unlock();
		return dev;
	}

	public int refreshAndgetAllDevice()
	{
		// Re-logs offline devices without a LAN search.
		loginAllDevice( false );
		return 0;
	}

	public int addDevice( String name, String psw, String serialNo, String ip, int nPort )
	{
		int nRet = 0;

		// A serial number takes priority: it is checked for duplicates (-21) before the subclass
		// lookup. With no serial, a non-empty ip is treated as an address or domain; with neither,
		// the result is -12.
		if ( null!=serialNo && !serialNo.equals("") )
		{
			Device dev = getDeviceBySerialNum( serialNo );
			if ( null != dev )
				nRet = -21;		// 该设备已被添加，不能重复添加。
			else
				nRet = addDeviceBySerialNo( serialNo, name, psw, ip, nPort );
		}
		else if ( null==ip || ip.equals("") )
		{
			nRet = -12;		// 设备序列号不能为空
		}
		else
		{
			nRet = addDeviceByDomain( ip, name, psw, nPort );
		}
		return nRet;
	}

	/**
	 * Default for managers that don't support adding by serial; it reports -20, as
	 * addDeviceByDomain does.
	 */
	protected int addDeviceBySerialNo( String serialNo, String name, String psw, String localIp, int nPort )
	{
		return -20;
	}

	protected int addDeviceByDomain( String strDomain, String name, String psw, int port )
	{
		return -20;
	}

	public int deleteDevice( Device device )
	{
		return 0;
	}

	public int modifyDevice( String serialNo, String deviceUser, String devicePwd, String name )
	{
		return -15;
	}

	public boolean isDeviceAddible( String serialNo )	// 判断设备是否可以添加，包含该设备是否已被添加以及设备是否存在于云端服务器中
	{
		// Any nonzero lookup code, including -12 for an empty serial, makes the result false.
		// Passing a null device means only the Code is checked and no XML is parsed.
		Device device = getDeviceBySerialNum(serialNo);
		if ( null != device )
			return false;

		if ( 0 != getDeviceFromYDTWithoutLogin( serialNo, null ) )
			return false;

		return true;
	}

	/**
	 * Maps the SDK's <Code> to this package's codes: 3→-14, 2→-11, -3→-13, and any other
	 * nonzero→-20. An empty reply or missing Code also gives -20. On 0 with a non-null device, the
	 * first <device> element's children are copied in through parseDevice, whose false results are
	 * ignored here. Any exception, including a non-numeric Code or malformed XML, yields -22.
	 */
	protected int getDeviceFromYDTWithoutLogin( String strSerialNo, Device device )
	{
		int nRet;
		if ( null==strSerialNo || strSerialNo.equals("") )
		{
			nRet = -12;		// 设备序列号不能为空
			return nRet;
		}

		try
		{
			String strXml = YdtSDK.getInstance().getDeviceWithoutAccount(strSerialNo);
			if ( null == strXml || strXml.equals("") )
			{
				nRet = -20;
				return nRet;
			}

			String strValue = CommonMethod.getValueOfKey(strXml, "<Code>", "</Code>");
			if ( null == strValue || strValue.equals("") )
			{
				nRet = -20;
				return nRet;
			}

			nRet = Integer.parseInt(strValue);
	        if ( 3==nRet )
	        	nRet = -14;
	        else if ( 2==nRet )
	        	nRet = -11;
	        else if ( -3==nRet )
	        	nRet = -13;
	        else if ( 0 != nRet )
	        	nRet = -20;
	        else if ( null==device || 0 != nRet )
	        {
	        	return nRet;
	        }
	        else
	        {
	        	InputStream inputStream = new ByteArrayInputStream(strXml.getBytes("UTF-8"));
		        DocumentBuilderFactory docFac = DocumentBuilderFactory.newInstance();
		        try
		        {
		        	// This feature makes the parser reject documents that contain a DOCTYPE
		        	// declaration.
		        	docFac.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		        }
		        catch (Exception ignored)
		        {
		        	// 解析器不支持该特性时忽略
		        }
		        DocumentBuilder docBuilder = docFac.newDocumentBuilder();
		        Document doc = docBuilder.parse(inputStream);

		        NodeList nodeList = doc.getElementsByTagName("device");
		        // Only the first <device> is used; if it is absent or has no children, the result
		        // is -11.
		        Node nodeDevice = nodeList.item(0);
		        if ( null == nodeDevice )
		        {
		        	nRet = -11;
		        	return nRet;
		        }
		        NodeList childNodes = nodeDevice.getChildNodes();
		        int nChildCounts = childNodes.getLength();
		        if ( null == childNodes || nChildCounts <= 0 )
		        {
		        	nRet = -11;
		        	return nRet;
		        }
	        	for ( int i=0; i<nChildCounts; i++ )
	        	{
	        		Node node = childNodes.item(i);
	        		String strNodeName = node.getNodeName();
	        		Node nodeChild = node.getFirstChild();
	        		if ( null!=nodeChild )
	        		{
	            		strValue = nodeChild.getNodeValue();
	            		parseDevice( strNodeName, strValue, device );
	        		}
	        	}
	        }
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getClass().toString());
			nRet = -22;
		}
		return nRet;
	}

	public void loginAllDevice( boolean bHasNewDevice )
	{
		if ( null==mDeviceList || mDeviceList.size()<=0 )
			return;

		mLockerDeviceState.lock();
		// Clearing the flag under the state lock makes any logoutAllDevices loop still running
		// skip its remaining devices.
		mbLogoutDevice = false;
		mLockerDeviceState.unlock();

		if ( bHasNewDevice )
		{
			LANSearch	search = new LANSearch();
			List<LANSearch.LANDevice> deviceSearched = new ArrayList<LANSearch.LANDevice>();
			long lTimeBegin = System.currentTimeMillis();
			search.searchDevice( deviceSearched );
			long lDuration = System.currentTimeMillis() - lTimeBegin;
			Log.d(TAG, "搜索设备耗时: " + lDuration + " ms");

			for ( Device dev : mDeviceList )
			{
				// Serials are compared ignoring case. A matched LAN entry is removed so it can't
				// be given to a second device, and unmatched devices keep their previous local IP.
				Iterator<LANSearch.LANDevice> it = deviceSearched.iterator();
				while ( it.hasNext() )
				{
					LANSearch.LANDevice devLan = it.next();
					if ( dev.mSerialNo.equalsIgnoreCase(devLan.serialNo) )
					{
						dev.mLocalIP = devLan.localIP;
						it.remove();
						break;
					}
				}
				loginSingleDevice( dev );
			}
		}
		else
		{
			for ( Device dev : mDeviceList )
			{
				loginSingleDevice( dev );
			}
		}
	}

	/**
	 * Skips null or already-online devices. Otherwise each call starts its own thread, so logins
	 * run in parallel, the caller does not wait, and login results are discarded.
	 */
	protected void loginSingleDevice( final Device device )
	{
		if ( null==device || device.isOnline() )
			return;

		new Thread(new Runnable(){
			@Override
			public void run() {
				device.loginDevice( false );
			}
		}).start();
	}

	public void logoutAllDevices()
	{
		mbLogoutDevice = true;
		if ( null == mDeviceList )
			return;
		for ( Device dev : mDeviceList )
		{
			mLockerDeviceState.lock();
			if ( mbLogoutDevice )
				dev.logoutDevice();
			mLockerDeviceState.unlock();
		}
	}

	/**
	 * Case-insensitive, and the first match wins; a null list, null serial or no match gives null.
	 */
	protected Device getDeviceBySerialNum( String strSerialNo )
	{
		Device device = null;
		if ( null == mDeviceList )
			return device;

		for ( Device dev : mDeviceList )
		{
			if ( dev.mSerialNo.equalsIgnoreCase(strSerialNo) )
			{
				device = dev;
				break;
			}
		}
		return device;
	}

	/**
	 * Copies one XML element's text into the Device field picked by tag name. Returns false for
	 * null input and for an empty svrid, svruser or svrpwd; unknown tags are ignored and return
	 * true. Numeric tags go through Integer.parseInt, so a non-numeric value throws to the caller.
	 */
	protected boolean parseDevice( String strItem, String strValue, Device device )
	{
		boolean bResult = false;
		if ( null==strItem || null==strValue || null==device )
							return bResult;

		if ( strItem.equals("svrid") )//设备ID
		{
			if ( null==strValue || strValue.equals("") )
				return bResult;
			device.mDeviceId = strValue;
		}
		else if ( strItem.equals("depart") )//设备别名
		{
			device.mYDTDeviceName = strValue;
		}
		else if ( strItem.equals("svrname") )//设备名称
		{
			device.mYDTSvrName = strValue;
		}
		else if ( strItem.equals("svrip") )//VV检测地址
		{
			// svrip fills both the virtual IP and the VV id, and a vntype element then clears
			// whichever doesn't apply. The result therefore depends on vntype coming after svrip
			// in the XML.
			device.mVirtualIP = strValue;
			device.mVVId = strValue;
		}
		else if ( strItem.equals("vntype") )
		{
			// VV keeps the VV id, GN keeps the virtual IP, and any other type clears both.
			device.mVNType = strValue;	//VV/GN
			if ( strValue.equals("VV") )
				device.mVirtualIP = "";
			else if ( strValue.equals("GN") )
				device.mVVId = "";
			else
			{
				device.mVirtualIP = "";
				device.mVVId = "";
			}
		}
		else if ( strItem.equals("svruser") )//设备用户名
		{
			if ( null==strValue || strValue.equals("") )
				return bResult;
			device.mUserName = strValue;
		}
		else if ( strItem.equals("svrpwd") )//设备密码
		{
			if ( null==strValue || strValue.equals("") )
				return bResult;
			device.mPassword = strValue;
		}
		else if ( strItem.equals("svrchns") )//设备通道数
		{
			if ( null!=strValue && !strValue.equals("") )
				device.mnChannelNum = Integer.parseInt(strValue);
		}
		else if ( strItem.equals("svrtype") )//设备类型
		{
			if ( null!=strValue && !strValue.equals("") )
				device.mnDevType = Integer.parseInt( strValue );
		}
		else if ( strItem.equals("svrport") )//设备端口
		{
			if ( null!=strValue && !strValue.equals("") )
				device.mnPort = Integer.parseInt( strValue );
		}
		else if ( strItem.equals("domain") )//FV检测地址
		{
			device.mDomain = strValue;
		}
		else if ( strItem.equals("mediaport") )// 媒体流port
		{
			if ( null!=strValue && !strValue.equals("") )
				device.mnMediaPort = Integer.parseInt( strValue );
		}
		else if ( strItem.equals("streamip") )// 媒体流地址
		{
			device.mStreamIP = strValue;
		}
		else if ( strItem.equals("streamport") )// 媒体流端口
		{
			if ( null!=strValue && !strValue.equals("") )
				device.mnStreamPort = Integer.parseInt( strValue );
		}
		else if ( strItem.equals("fvport") ) // FV tcp映射端口
		{
			if ( null!=strValue && !strValue.equals("") )
				device.mnMapPort = Integer.parseInt( strValue );
		}
		else if ( strItem.equals("dvcidstr") )// 字符型 序列号
		{
			device.mSerialNo = strValue;
		}

		bResult = true;
		return bResult;
	}

	protected boolean isLocalIP( String strAddress )
	{
		boolean bResult = false;
		if ( null==strAddress || 0==strAddress.length() )
			return bResult;

		String[] strTmp = strAddress.split("\\.");
		if ( 4== strTmp.length )
		{
			for ( int i=0; i<4; i++ )
			{
				try
				{
					Integer.parseInt(strTmp[i] );
				}
				catch( NumberFormatException e )
				{
					return bResult;
				}
			}
			return true;
		}
		return bResult;
	}
}
