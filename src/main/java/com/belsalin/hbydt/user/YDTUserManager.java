/*
 * Keeps one YDT account session through YdtSDK and mirrors the account's device list locally.
 * loginYDT pulls Code, UserID and AccessToken out of the SDK's reply text and stores the last two
 * in fields, which every later SDK call sends. A Timer re-runs loginYDT every 110 minutes.
 * refreshAndgetAllDevice fetches the server's device list, parseDeviceOfUser merges it into
 * mDeviceList, and updateDeviceList removes devices the server stopped reporting and updates
 * DataBaseManager. The add, delete and modify methods call the SDK first and change the local list
 * only when the server's Code allows it.
 */
package com.belsalin.hbydt.user;

import android.util.Log;

import com.belsalin.hbydt.device.Device;
import com.belsalin.hbydt.service.YDTService;
import com.belsalin.ydtsdk.CommonMethod;
import com.belsalin.ydtsdk.YdtSDK;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/* 
 * YDT用户管理类，继承UserManager基类，重写父类的loginYDT，logoutYDT和refreshAndgetAllDevice补充丰富了业务流程，
 * TIMER_TOKEN_DURATION -> token 刷新周期，每次loginYDT时启动定时器，定期重新登录以刷新token
 *
 * */

public class YDTUserManager extends UserManager
{
		/**
		 * 6,600,000 ms is 110 minutes. setTimer uses it as both the first delay and the period, so
		 * the first refresh runs 110 minutes after login, not right away.
		 */
		private static final int TIMER_TOKEN_DURATION = 6600000;	// token 刷新周期（毫秒），login时启动定时器
		/**
		 * Replaced on every successful login. The timer task compares this field with its own
		 * timer under the object's monitor, so a timer that has been cancelled or replaced does
		 * nothing.
		 */
		private Timer mRefreshTokenTimer;							// 定期重新登录以刷新token
		/**
		 * Set together with mUserID only after a successful login and cleared in logoutYDT. Both
		 * are null before login, and the SDK calls below pass them as they are.
		 */
		private String mAccessToken;								// 获取设备时请求服务器要携带Token
		private String mUserID;										// YDT用户ID
		
		private final String TAG = "YDTUserManager";
		/**
		 * Makes the full channel-table update in updateDeviceList run only once per manager
		 * instance, on the first device list that is not empty.
		 */
		private boolean mbFirstGetDeviceList = true;
		/**
		 * Set by parseDeviceOfUser when the server reports a serial missing from mDeviceList. It
		 * is passed to loginAllDevice and reset after each successful refresh.
		 */
		private boolean mbHasNewDevice = false;						// 是否有新设备加入
	
		public YDTUserManager(AccountInfo userInfo, YDTService ydtService)
		{
			super(userInfo, ydtService);
			// The manager starts with an empty list. Devices are added only by parsing server
			// replies or by successful add calls.
			mDeviceList = new ArrayList<Device>();
		}
		
		// 登录YDT
		public int loginYDT()
		{
			// Returns -20 for an empty reply or a missing Code, UserID or AccessToken. Returns -12
			// for a non-zero Code and -22 for any exception, including a Code that parseInt
			// rejects.
			int nRet = -20;
	
			try {
				String pLoginInfo = null;
				
				// accountType 2 uses loginYDTByQQ. Every other value uses loginYDTByYDTAccount.
				if(2 == mUserInfo.accountType)
				{
					pLoginInfo = YdtSDK.getInstance().loginYDTByQQ(mUserInfo.userName, mUserInfo.password);
				}
				else
				{
					pLoginInfo = YdtSDK.getInstance().loginYDTByYDTAccount(mUserInfo.userName, mUserInfo.password);
				}
				
				if(pLoginInfo == null || pLoginInfo.equals(""))
				{
					return nRet;
				}
				
				String pStrSearch1 = "<Code>";
				String pStrSearch2 = "</Code>";
				
				// Takes the text between the given start and end tags. The reply is searched as a
				// string, not parsed as XML.
				String pStrRet = CommonMethod.getValueOfKey(pLoginInfo, pStrSearch1, pStrSearch2);
				
				if(pStrRet == null || pStrRet.length() == 0)
				{
					return nRet;
				}
				int nReturnValue = Integer.parseInt(pStrRet);
				
				if (nReturnValue == 0) 
				{
					
					pStrSearch1 = "<UserID>";
					pStrSearch2 = "</UserID>";
					String pUserID = null;
					pUserID = CommonMethod.getValueOfKey(pLoginInfo, pStrSearch1, pStrSearch2);
					
					if(pUserID == null || pUserID.length() == 0)
					{
						return nRet;
					}
					
					pStrSearch1 = "<AccessToken>";
					pStrSearch2 = "</AccessToken>";
					String pAccessToken = null;
					pAccessToken = CommonMethod.getValueOfKey(pLoginInfo, pStrSearch1, pStrSearch2);
					
					if(pAccessToken == null || pAccessToken.length() == 0)
					{
						return nRet;
					}
					
					// The fields change only after both values are present, so a failed timer
					// re-login keeps the previous token. setTimer then cancels the timer and
					// starts a new one, even when this login came from that timer's task, so the
					// 110-minute period restarts after each success.
					mUserID = pUserID;
					mAccessToken = pAccessToken;
					
					// 设置定时器
					setTimer();
		
					// YDT账号：标记为最后登录用户并写入账号表
					if(mUserInfo.accountType == 1)
					{
						// Only accountType 1 accounts are marked as the last login user and saved
						// to the account table.
						mUserInfo.isLastLoginUser = true;
						DataBaseManager.getInstance(null).addUser(mUserInfo);
					}
					
					// 从本地数据库读取该账号下的所有通道
					DataBaseManager.getInstance(null).getAllChannelByAccount(mUserInfo.userName);
					
					nRet = 0; 
				} 
				else 
				{
					nRet = -12;
				} 
			} catch (Exception e)
			{
				Log.e(TAG, "loginYDT: " + e.getClass().toString());
				nRet = -22;
			}
			
			return nRet;
		}
	
		// 登出，成功或出现异常之后，都要把「当前登录用户」标志位置false
		public int logoutYDT()
		{

			// The timer is cancelled inside the same monitor the timer task holds while it runs
			// loginYDT. A refresh already under way therefore finishes before the field is
			// cleared, and no later refresh starts.
			super.logoutYDT();
			
			if (mDeviceList != null)				// 清空设备列表
			{
				mDeviceList.clear();
			}
			
			synchronized (this)
			{
				cancelTimer();
			}
			
			// The SDK logout and the cleanup run only if a user ID is set. The finally block
			// clears the token and the last-login flag even when the SDK call throws. The method
			// always returns 0.
			if(mUserID != null && mUserID.length() != 0)
			{
				try
				{
					YdtSDK.getInstance().logoutYDT(mUserID, mAccessToken);
				} catch (Exception e)
				{
					Log.e(TAG, "logoutYDT: " + e.getClass().toString());
				} finally
				{
					mUserID = null;
					mAccessToken = null;
					
					mUserInfo.isLastLoginUser = false;
					if(mUserInfo.accountType == 1)
					{
						DataBaseManager.getInstance(null).modifyUser(mUserInfo);
					}
				}
			}
			
			return 0;
		}
		
		// 更新设备列表 ->1.远程删除，将设备从列表中删除 2.添加新设备->将该设备加入设备列表
		public int refreshAndgetAllDevice()
		{
			// Returns -20 for an empty reply, a missing Code, a parse failure or a non-zero Code
			// other than -3. Returns -13 for Code -3 and -22 for an exception.
			int nRet = -20;
			
			try 
			{
				// 发送获取用户设备的请求 
				String pDevices = YdtSDK.getInstance().getDevicesBelongsToAccount(mUserID, mAccessToken);

				if(pDevices == null || pDevices.length() == 0) 
				{
					return nRet;
				}
				
				String pStrSearch1 = "<Code>";
				String pStrSearch2 = "</Code>";
				String pStrReturn = CommonMethod.getValueOfKey(pDevices, pStrSearch1, pStrSearch2);
				if(pStrReturn == null || pStrReturn.length() == 0)
				{
					return nRet;
				}
				
				int nReturnValue = Integer.parseInt(pStrReturn);
						
				if (nReturnValue == 0) 
				{
					// When parsing fails, the method returns before updateDeviceList runs, so
					// devices still marked for deletion are not removed this round.
					if(!parseDeviceOfUser(pDevices))			// 解析xml，解析完成后，设备列表已经刷新
					{
						return nRet;
					}
					// Must run after parseDeviceOfUser, which clears mbDelete on every device the
					// server reported.
					updateDeviceList();							// 设备列表刷新完毕之后，更新数据库
					// Receives the new-device flag built up while parsing. The flag is cleared
					// only on this success path.
					loginAllDevice(mbHasNewDevice);				// 登录设备
					mbHasNewDevice = false;
					nRet = 0;
				}
				else if (nReturnValue == -3) 
				{
					// Only server Code -3 maps to -13. Other non-zero codes keep -20.
					nRet = -13;
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, "refreshAndgetAllDevice: " + e.getClass().toString());
				nRet = -22;
			}
			
			return nRet;
		}
		
		// 更新数据库：移除已标记删除的设备，其余设备重新置删除标记，等待下次刷新确认
		private void updateDeviceList()
		{
			// An empty list removes every channel stored for the account and also ends the
			// first-fetch state.
			if (mDeviceList != null && mDeviceList.size() > 0)
			{
				if(mbFirstGetDeviceList)
				{
					// The flag is cleared before the database update, so updateChannelByAccount
					// runs at most once even if later refreshes fail.
					mbFirstGetDeviceList = false;
					// 首次获取设备列表时，用当前设备列表更新该账号的通道记录
					DataBaseManager.getInstance(null).updateChannelByAccount(null, mDeviceList);
				}

				// Mark and sweep. A device reported in refresh 1 has mbDelete cleared by parsing,
				// survives here and is set back to true. If refresh 2 does not report it, the flag
				// stays true and the device is removed.
				Iterator<Device> it = mDeviceList.iterator();
				while (it.hasNext()) 
				{
					Device device = it.next();
					if (device.mbDelete == true) 					// 如果是删除的，清除通道列表该设备的记录，从用户设备列表中取出
					{									
						// Logged out before its channels are deleted and it is dropped from the
						// list.
						device.logoutDevice();
						DataBaseManager.getInstance(null).deleteAllChannelByDevice(mUserInfo.userName, device.mSerialNo);
						it.remove();
					}
					else 
					{							// mbDelete 置为true
						device.mbDelete = true;
					}
				}
			} 
			else 
			{
				DataBaseManager.getInstance(null).deleteAllChannelByAccount(mUserInfo.userName);
				mbFirstGetDeviceList = false;
			}
		}
		
		// 通过序列号添加设备
		@Override
		protected int addDeviceBySerialNo(String pSerialNo, String pUserName, String pPassword, String pLocalIP, int nPort)
		{
			int nRet;
			// The empty Device is filled by getDeviceFromYDTWithoutLogin. On a non-zero result
			// that code is returned and the device is never logged in.
			Device device = new Device();
			nRet = getDeviceFromYDTWithoutLogin(pSerialNo, device);
			
			if(nRet == 0)
			{
				
				// Only non-null input overwrites what the server lookup filled in. The password is
				// copied together with the user name.
				if(pUserName != null)
				{
					// 用户添加的时候，可能没有输入设备的帐号密码，所以这里增加此判断
					device.mUserName = pUserName;
					device.mPassword = pPassword;
				}
				
				if(pLocalIP != null)
				{
					// 用户添加的时候，可能添加设备为局域网添加，所以这里增加此判断
					device.mLocalIP = pLocalIP;
					device.mnPort = nPort;
				}
				
				// A device-login result of -20 is returned as -24, so the caller can tell a
				// device-login failure from an SDK failure that returns -20.
				nRet = device.loginDevice(true);
				if(nRet != 0)
				{
					if(nRet == -20)
					{
						nRet = -24;
					}
					device.logoutDevice();
				}
				else
				{ 
					try {
						// The request carries the device ID, the password and the channel count as
						// they stand after the device login.
						String pAddDeviceRet = YdtSDK.getInstance().addDeviceBySerialNo(mUserID, mAccessToken, device.mDeviceId,
								null, device.mPassword, "", 0, device.mnChannelNum);
						if(pAddDeviceRet == null || pAddDeviceRet.equals(""))
						{
							nRet = -20;
						}
						else
						{			
							String strCode = CommonMethod.getValueOfKey(pAddDeviceRet, "<Code>", "</Code>");
							// A missing Code makes parseInt throw, which the catch turns into -22.
							// Codes map as -3 to -13, 0 to success, 1 to -11, 2 to -14, and
							// anything else to -20.
							int nRetsult = Integer.parseInt(strCode);
							switch (nRetsult) 
							{
							case -3:
							{
								nRet = -13;
								break;
							}
							case 0:
							{
								device.setService(mService);
								
								// New entries are added to the shared list while holding
								// mDeviceLocker, as parseDeviceOfUser also does.
								mDeviceLocker.lock();
								mDeviceList.add(device);
								mDeviceLocker.unlock();
								
								nRet = 0;
								break;
							}
							case 1:
							{
								nRet = -11;
								break;
							}
							case 2:
							{
								nRet = -14;
								break;
							}
							default:
							{
								nRet = -20;
								break;
							}
							}
							
							// Any outcome other than success logs the temporary device out, so
							// only devices that were added stay logged in.
							if(nRet != 0)
							{
								device.logoutDevice();		
							}
						}
					}catch (Exception e)
					{
						Log.e(TAG, "addDeviceBySerialNo: " + e.getClass().toString());
						nRet = -22;
						device.logoutDevice();
					}
				}
			}
			
			return nRet;
		}
	
		// domain添加设备
		@Override
		protected int addDeviceByDomain(String doIP, String userName, String password, int nDevicePort)
		{
			// isLocalIP decides whether the address and port go into mLocalIP and mnPort or into
			// mDomain and mnMapPort.
			boolean bIP = isLocalIP(doIP);
			
			int nRet;
			
			Device device = new Device();
			if(bIP)				// 局域网添加设备
			{
				device.mLocalIP = doIP;
				device.mnPort = nDevicePort;
			}
			else				// 域名添加设备
			{
				device.mDomain = doIP;
				device.mnMapPort = nDevicePort;
			}
			
			device.mUserName = userName;
			device.mPassword = password;
			
			// Logging in first gives the device's serial number, which is used for the duplicate
			// check and the server lookup below.
			nRet = device.loginDevice(true);
			if(nRet != 0)
			{
				if(nRet == -20)
				{
					nRet = -24;
				}
				
				device.logoutDevice();
			}
			else
			{ 
				// If the serial is already in the list, the new login is closed and 0 is returned.
				// The existing entry stays unchanged.
				Device addDevice = getDeviceBySerialNum(device.mSerialNo);
				
				// 设备已在列表中，不重复添加
				if(addDevice != null)
				{
					device.logoutDevice();
					nRet = 0;
					return nRet;
				}
				else
				{
					// The server lookup fills the same Device object. The user's credentials and,
					// for a domain, the address and port are written back afterwards.
					nRet = getDeviceFromYDTWithoutLogin(device.mSerialNo, device);
					if(nRet != 0)
					{
						device.logoutDevice();
					}
					else
					{
						device.mUserName = userName;
						device.mPassword = password;
						
						// 非局域网地址时，恢复用户输入的域名和端口
						if(!bIP)
						{
							device.mDomain = doIP;
							device.mnMapPort = nDevicePort;
						}
						
						try
						{
							String strRet = YdtSDK.getInstance().addDeviceByDomain(mUserID, mAccessToken, device.mSerialNo,
									device.mYDTDeviceName, device.mDomain, device.mUserName, device.mPassword, device.mnMapPort, device.mnChannelNum);
							
							if (strRet == null || strRet.equals("")) 
							{
								nRet = -20;
							} 
							else
							{
								String strCode = CommonMethod.getValueOfKey(strRet, "<Code>", "</Code>");
								// Unlike the serial-number path, Code 1 maps to -14 here and there
								// is no case for Code 2.
								switch (Integer.parseInt(strCode)) 
								{
								case -3:
								{
									nRet = -13;
									break;
								}
								case 0:
								{
									device.setService(mService);
									
									mDeviceLocker.lock();
									mDeviceList.add(device);
									mDeviceLocker.unlock();
									
									nRet = 0;
									break;
								}
								case 1:
								{
									nRet = -14;
									break;
								}
								default:
								{
									nRet = -20;
									break;
								}
								}
								
								if(nRet != 0)
								{
									device.logoutDevice();
								}
							}
						
						} catch (Exception e) 
						{
							Log.e(TAG, "addDeviceByDomain: " + e.getClass().toString());

							nRet = -22;
							device.logoutDevice();
						}
					}
				}
			}
			
			return nRet;
		}
	
		// 删除设备
		public int deleteDevice(Device device)
		{
			int nRet;
			
			// 这里判断device是否存在在列表中
			if(device != null && mDeviceList.contains(device))
			{
				// With no session, the method returns -12 without calling the SDK.
				if(mUserID == null || mAccessToken == null 
						|| mUserID.length() == 0 || mAccessToken.length() == 0)
				{
					return -12;
				}
				
				String strDeleteDevice = null; 
				try 
				{
					strDeleteDevice = YdtSDK.getInstance().deleteDevice(mUserID, mAccessToken, device.mDeviceId);
					
					// Only null is checked here. An empty reply gives no Code, parseInt throws,
					// and the method returns -22.
					if(strDeleteDevice == null)
					{
						nRet = -20;
					}
					else
					{
						String pStrSearch1 = "<Code>";
						String pStrSearch2 = "</Code>";
						
						String pStrRet = CommonMethod.getValueOfKey(strDeleteDevice, pStrSearch1, pStrSearch2);
						int nReturnValue = Integer.parseInt(pStrRet);
						
						// Any Code other than -3, not only 0, takes the removal path.
						if(nReturnValue == -3)
						{
							nRet = -13;
						}
						else
						{
							nRet = 0;
							// 删除设备的时候，将该设备登出
							device.logoutDevice();
							
							DataBaseManager.getInstance(null).deleteAllChannelByDevice(mUserInfo.userName, device.mSerialNo);
							mDeviceList.remove(device);
						}
					}
				} catch (Exception e) 
				{
					Log.e(TAG, "deleteDevice: " + e.getClass().toString());
					nRet = -22;

				} 
			}
			else
			{
				nRet = -12;
			}
			
			return nRet;
		}
		
		// 修改设备
		public int modifyDevice(String serialNo, String deviceUserName, String devicePassword, String deviceName)
		{
			int nRet;
			
			// A null or empty serial returns -12. A serial not found in the local list returns
			// -11.
			if(serialNo == null || serialNo.equals("")) 
			{
				// 序号为空
				return -12;
			}
			else
			{
				// 这里作出限制，修改设备，该用户必须有此设备
				Device modifyDevice = getDeviceBySerialNum(serialNo);
				if(modifyDevice == null)
				{
					nRet = -11;
				}
				else
				{
					try 
					{
						String pModifyRet = YdtSDK.getInstance().modifyDevice(mUserID, mAccessToken, modifyDevice.mDeviceId, deviceName, 
								deviceUserName, devicePassword, 0);
						
						if(pModifyRet == null || pModifyRet.equals(""))
						{
							nRet = -20;
						}
						else
						{
							String pStrSearch1 = "<Code>";
							String pStrSearch2 = "</Code>";
						
							String pStrRet = CommonMethod.getValueOfKey(pModifyRet, pStrSearch1, pStrSearch2);
							if(pStrRet == null || pStrRet.equals(""))
							{
								nRet = -20;
							}
							else
							{
								int nReturnValue = Integer.parseInt(pStrRet);
								
								switch (nReturnValue) 
								{
								case 0:
								{
									// Local fields change only after the server returns Code 0. If
									// modifyDeviceInfo returns false, the method returns -20 even
									// though the server accepted the change.
									boolean bIsSuccess = modifyDevice.modifyDeviceInfo(deviceUserName, devicePassword, deviceName);
									if(bIsSuccess)
									{
										nRet = 0;
									}
									else
									{
										nRet = -20;
									}
									
									break;
								}
								case -3:
								{
									nRet = -13;
									break;
								}
								default:
								{
									nRet = -20;
									break;
								}
								}
							}
						}
					}catch (Exception e) 
					{
						Log.e(TAG, "modifyDevice: " + e.getClass().toString());

						nRet = -22;
					} 
				}
			}
			
			return  nRet;
		}
		
		// user设备解析
		protected boolean parseDeviceOfUser(String devices) 
		{
			if (devices == null || devices.equals("")) 
			{
				return false;
			}
			
			try {
				// 字符串转成InputStream
				String pTemp = devices;
				// The reply string is encoded as UTF-8 bytes so the DOM parser can read it as a
				// stream.
				ByteArrayInputStream tInputStringStream = new ByteArrayInputStream(pTemp.getBytes("UTF-8"));
				
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				try {
					// 禁止 DOCTYPE，避免解析外部实体
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException ignored) {
					// 解析器不支持该特性时保持默认配置
				}
				// With disallow-doctype-decl set, a reply that contains a DOCTYPE makes parse
				// throw, and the method returns false. If the parser does not support the feature,
				// its default settings stay in place.
				DocumentBuilder docBuilder = factory.newDocumentBuilder();
				
				Document doc = docBuilder.parse(tInputStringStream);
				NodeList NodeDeviceAll = doc.getElementsByTagName("device");
				// dvcidstr elements come in document order and are paired with device elements
				// through a cursor instead of being looked up per device.
				NodeList NodeSerialList = doc.getElementsByTagName("dvcidstr");
				int nNumberOFDevice = NodeDeviceAll.getLength();
				
				// 序列号节点按顺序与设备节点匹配
				int nSerialPos = 0;
				for (int nDeviceChild = 0; nDeviceChild < nNumberOFDevice; ++nDeviceChild)
				{
					Node nodeChildNode = NodeDeviceAll.item(nDeviceChild);
					NodeList NodeDeviceOfTest = nodeChildNode.getChildNodes();
					
					// An empty device element is skipped without moving the serial cursor.
					if(NodeDeviceOfTest == null || NodeDeviceOfTest.getLength() == 0)
					{
						// 空设备节点，跳过
						continue;
					}
					
					// The cursor moves only when the next serial belongs to the current device.
					// For devices D0(S0), D1(no serial), D2(S2): D0 takes S0, D1 sees S2's parent
					// is D2 and is skipped, and D2 takes S2.
					Node nodeSerial = NodeSerialList.item(nSerialPos);
					
					// 序列号节点不属于当前设备时跳过
					if(nodeSerial == null || nodeSerial.getParentNode() != nodeChildNode)
					{
						continue;
					}
					++nSerialPos;

					Node nodeSerialChild = nodeSerial.getFirstChild();

					// A serial element with no text, or with empty text, skips the device.
					String pSerialNumber = null == nodeSerialChild ? null : nodeSerialChild.getNodeValue();
					
					if(pSerialNumber == null || pSerialNumber.equals(""))
					{
						continue;
					}
			
					boolean bHadExistDevice = true;
					Device pDevice = getDeviceBySerialNum(pSerialNumber);
				
					if(pDevice == null)
					{
						// 本地列表中没有的设备，新建
						pDevice = new Device();
						bHadExistDevice = false;
					}

					// 服务器列表中存在该设备，清除删除标记，再逐个解析设备的子节点
					pDevice.mbDelete = false;
					
					// mbDelete was cleared before the children are parsed, so a known device is
					// kept by updateDeviceList even if its fields fail to parse.
					boolean bIsSuccess = true;
					int nChild = NodeDeviceOfTest.getLength();
					for(int nIndex = 0; nIndex < nChild; ++nIndex)
					{
						Node nodeTemp = NodeDeviceOfTest.item(nIndex);
						String pNodeName = nodeTemp.getNodeName();
						
						Node nodeValue = nodeTemp.getFirstChild();
						// Children with no first child, such as empty elements or whitespace text
						// nodes, are skipped.
						if(nodeValue != null)
						{
							String pValue = nodeValue.getNodeValue();
							
							// The first child that parseDevice rejects stops parsing for this
							// device. A new device that fails this way is not added.
							bIsSuccess = parseDevice(pNodeName, pValue, pDevice);
							if(!bIsSuccess)
							{
								break;
							}
						}
					}
					
					// 服务器设备列表中有，但是本地列表中没有的设备，也就是新设备
					if(!bHadExistDevice && bIsSuccess)
					{
						mbHasNewDevice = true;
						
						pDevice.setService(mService);
						mDeviceLocker.lock();
						mDeviceList.add(pDevice);
						mDeviceLocker.unlock();
					}
				}	
			}catch (Exception e) 
			{
				// Any exception returns false. Devices handled before the failure keep their
				// changes and any list additions.
				Log.i(TAG, e.getClass().toString());
				return false;
			} 
			
			return true;
		}

		private void setTimer()
		{
			// Cancelling first means the field holds at most one timer.
			cancelTimer();
			
			// The final local lets the task tell its own timer apart from a later replacement.
			final Timer timer = new Timer();
			mRefreshTokenTimer = timer;
			TimerTask task = new  TimerTask()
			{
				
				@Override
				public void run()
				{
					synchronized (YDTUserManager.this)
					{
						// The task runs loginYDT only while its timer is still the current one. A
						// timer replaced or cleared in the meantime skips the refresh.
						if(mRefreshTokenTimer == timer)
						{
							loginYDT();
						}
					}
				}
			};
			// The task runs on the Timer's own thread, not the caller's.
			mRefreshTokenTimer.schedule(task, TIMER_TOKEN_DURATION, TIMER_TOKEN_DURATION);
		}

		private void cancelTimer() 
		{
			if(mRefreshTokenTimer != null)
			{
				mRefreshTokenTimer.cancel();
				mRefreshTokenTimer = null;
			}
		}
}
