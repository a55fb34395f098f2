/*
 * Manages devices for a browse session that does not log in to a cloud account. On construction it
 * pulls the demo device list from the SDK once, tracked by a database flag, and stores those
 * devices. It then loads the database's device list into mDeviceList and hands each device the
 * service. Devices added later are looked up in the cloud by serial number, logged in, written to
 * the database and appended to the shared list under mDeviceLocker. Deletion and modification
 * update both the database and the in-memory list, and results are integer codes with 0 for
 * success.
 */
package com.belsalin.hbydt.user;

import com.belsalin.hbydt.device.Device;
import com.belsalin.hbydt.service.YDTService;
import com.belsalin.ydtsdk.CommonMethod;
import com.belsalin.ydtsdk.YdtSDK;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BrowseUserManager extends UserManager
{
	public BrowseUserManager( AccountInfo userInfo, YDTService service )
	{
		super( userInfo, service );

		// The flag is set only after a reply with Code 0 has been parsed. An empty reply, a
		// nonzero or non-numeric Code, or any exception leaves it unset, so the next construction
		// fetches again.
		if ( !DataBaseManager.getInstance(null).isGetDemoDevices() )
		{
			try
			{
				String strXML = YdtSDK.getInstance().getDemoDevices();
				if ( null != strXML && 0 != strXML.length() )
				{
					String strCode = CommonMethod.getValueOfKey(strXML, "<Code>", "</Code>");
					if ( null != strCode && 0 != strCode.length() )
					{
						int nCode = Integer.parseInt(strCode);
						if (0==nCode )
						{
							parseDeviceAndAddtoDatabase( strXML );
							DataBaseManager.getInstance(null).setGetDemoDevicesSuccessfully();
						}
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		// This runs after the demo import, so imported devices are part of the list; each device
		// is given mService here, as devices added later are.
		mDeviceList = DataBaseManager.getInstance(null).getAllDevice();
		for ( Device dev : mDeviceList )
		{
			dev.setService( mService );
		}
	}

	@Override
	public int loginYDT()
	{
		// The channel query's result is discarded and the method reports success.
		DataBaseManager.getInstance(null).getAllChannelByAccount(mUserInfo.userName);
		return 0;
	}


	@Override
	protected int addDeviceBySerialNo( String serialNo, String name, String psw, String localIp, int nPort )
	{
		int nRet = 0;
		Device device = new Device();
		// The cloud lookup by serial fills the device, including any user and password stored
		// there; its error codes (-11, -14, -20 and so on) are returned unchanged.
		nRet = getDeviceFromYDTWithoutLogin( serialNo, device );
		if ( 0 == nRet )
		{
			// Caller credentials replace the cloud ones only when a name is given; the password is
			// then taken as is, even if empty.
			if ( null!=name && !name.equals("") )
			{
				device.mUserName = name;
				device.mPassword = psw;
			}
			// A non-empty local IP overrides together with its port; without one, the address
			// fields from the cloud stay as filled.
			if ( null!=localIp && !localIp.equals("") )
			{
				device.mLocalIP = localIp;
				device.mnPort = nPort;
			}

			nRet = device.loginDevice(true);
			if ( 0 == nRet )
			{
				DataBaseManager.getInstance(null).addDevice( device );
				device.setService( mService );
				mDeviceLocker.lock();
				mDeviceList.add( device );
				mDeviceLocker.unlock();
			}
			else
			{
				// A login result of -20 becomes -24, which keeps it apart from the -20 that a
				// failed cloud lookup returns.
				if ( -20 == nRet )
					nRet = -24;
				device.logoutDevice();
			}
		}
		return nRet;
	}

	@Override
	protected int addDeviceByDomain(String strDomain, String name, String password, int port)
	{
		// A dotted four-number address goes into mLocalIP/mnPort. Anything else, such as a host
		// name, goes into mDomain with the port as mnMapPort.
		boolean bLocalIP = isLocalIP( strDomain );
		int nRet = 0;
		Device device = new Device();
		if ( bLocalIP )
		{
			device.mLocalIP = strDomain;
			device.mnPort = port;
		}
		else
		{
			device.mDomain = strDomain;
			device.mnMapPort = port;
		}
		device.mUserName = name;
		device.mPassword = password;
		// The duplicate check and cloud lookup below read mSerialNo after this login, as nothing
		// earlier in this method sets it.
		nRet = device.loginDevice(true);
		if ( 0 != nRet )
		{
			if ( -20 == nRet )
				nRet = -24;
			device.logoutDevice();
		}
		else
		{
			Device dev = getDeviceBySerialNum(device.mSerialNo);
			if ( null != dev )
			{
				nRet = -21;		// 该设备已被添加，不能重复添加。
				device.logoutDevice();
			}
			else
			{
				// The cloud lookup can overwrite fields, including svruser/svrpwd, so the caller's
				// credentials are applied again after it.
				nRet = getDeviceFromYDTWithoutLogin( device.mSerialNo, device );
				if ( 0 != nRet )
				{
					device.logoutDevice();
				}
				else
				{
					device.mUserName = name;
					device.mPassword = password;

					DataBaseManager.getInstance(null).addDevice( device );
					device.setService( mService );
					mDeviceLocker.lock();
					mDeviceList.add( device );
					mDeviceLocker.unlock();
				}
			}
		}
		return nRet;
	}

	@Override
	public int deleteDevice(Device device)
	{
		int nRet;
		// Membership is tested by Device equality against the list, outside mDeviceLocker.
		if ( !mDeviceList.contains(device) )
		{
			nRet = -11;		// 设备信息不存在
			return nRet;
		}

		device.logoutDevice();
		DataBaseManager.getInstance(null).deleteDevice( device.mSerialNo );
		// Channels are deleted under the fixed key "Browser" together with the serial number.
		DataBaseManager.getInstance(null).deleteAllChannelByDevice( "Browser", device.mSerialNo );
		mDeviceLocker.lock();
		mDeviceList.remove( device );
		mDeviceLocker.unlock();
		nRet = 0;

		return nRet;
	}

	@Override
	public int modifyDevice( String serialNo, String deviceUser, String devicePwd, String name )
	{
		int nRet = 0;
		if ( null==serialNo || serialNo.equals("") )
		{
			nRet = -12;		// 设备序列号不能为空
			return nRet;
		}

		Device device = getDeviceBySerialNum( serialNo );
		if ( null==device )
		{
			nRet = -11;		// 设备不存在
		}
		else
		{
			// Only the in-memory device found case-insensitively by serial is changed and then
			// written back; a missing device gives -11 and nothing is stored.
			device.modifyDeviceInfo( deviceUser, devicePwd, name );
			DataBaseManager.getInstance(null).modifyDevice( device );
			nRet = 0;
		}
		return nRet;
	}

	/**
	 * Maps each <device> element of the demo-list XML onto a Device and stores it. Because the
	 * catch sits outside the loop, an exception such as a non-numeric channel count stops
	 * processing of all remaining devices.
	 */
	private void parseDeviceAndAddtoDatabase( String strXML )
	{
		if ( null==strXML || 0==strXML.length() )
			return;

		try
		{
			InputStream inputStream = new ByteArrayInputStream(strXML.getBytes("UTF-8"));
	        DocumentBuilderFactory docFac = DocumentBuilderFactory.newInstance();
	        try
	        {
	        	docFac.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	        }
	        catch (Exception ignored)
	        {
	        	// 解析器不支持该特性时忽略
	        }
	        DocumentBuilder docBuilder = docFac.newDocumentBuilder();
	        Document doc = docBuilder.parse(inputStream);

	        NodeList nodeDeviceList = doc.getElementsByTagName("device");
	        // Serial elements are collected across the whole document and matched to devices
	        // through a separate cursor, index.
	        NodeList nodeSerialList = doc.getElementsByTagName("dvcidstr");

	        int nDeviceCounts = nodeDeviceList.getLength();
	        int index = 0;
	        for ( int i=0; i<nDeviceCounts; i++ )
	        {
	        	Node deviceNode = nodeDeviceList.item(i);
	        	NodeList childNodes = deviceNode.getChildNodes();
	        	if ( null==childNodes || 0==childNodes.getLength() )
	        		continue;

	        	// The cursor advances only when the next serial element is a direct child of this
	        	// device. Example: devices A, B, C, where B lacks dvcidstr, give serials [sA, sC].
	        	// At B the cursor points at sC, whose parent is C, so B is skipped, and C then
	        	// matches sC.
	        	Node nodeSerial = nodeSerialList.item( index );
	        	if ( null==nodeSerial || nodeSerial.getParentNode() != deviceNode )
	        		continue;

	        	index++;
	        	String strSerial = null==nodeSerial.getFirstChild() ? null : nodeSerial.getFirstChild().getNodeValue();
	        	if ( null==strSerial || strSerial.equals("") )
	        		continue;

	        	// During construction mDeviceList has not been assigned yet, so this lookup
	        	// returns null and a fresh Device is filled.
	        	Device device = getDeviceBySerialNum(strSerial);
	        	if ( null==device )
	        	{
	        		device = new Device();
	        	}
	        	boolean bAvailableDev = true;
	        	int nChildNodes = childNodes.getLength();
	        	for ( int j=0; j<nChildNodes; j++ )
	        	{
	        		Node node = childNodes.item(j);
	        		String strNodeName = node.getNodeName();
	        		Node nodeChild = node.getFirstChild();
	        		if ( null!=nodeChild )
	        		{
	            		String strValue = nodeChild.getNodeValue();
	            		// parseDevice returns false for an empty svrid, svruser or svrpwd, and
	            		// that drops the whole device. Child elements with no first child are
	            		// skipped.
	            		if ( parseDevice(strNodeName, strValue, device) == false )
	            		{
	            			bAvailableDev = false;
	            			break;
	            		}
	        		}
	        	}

	        	if ( bAvailableDev )
	        	{
	        		// Multi-channel devices are stored with at most 2 channels (16 becomes 2);
	        		// single-channel ones have their VV id cleared.
	        		if ( device.mnChannelNum > 1 )
	        			device.mnChannelNum = 2;
	        		else
		        		device.mVVId = "";
	            	DataBaseManager.getInstance(null).addDevice( device );
	        	}
	        }
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
