/*
 * Talks to a stream media server over one connection by exchanging GB2312 XML messages. Each
 * message is cut into little-endian framed blocks. getDeviceInfo, addDev and getDeviceList connect
 * on demand, send with sub-command 9 and then call waitCmd for 9. Once the last block of a reply
 * is in, processRecv sets bResult, clears curCmd and notifies cmdLock, after which the caller
 * reads recvBuf and recvLen. Incoming bytes pass from netRecv to processRecv, which stitches
 * numbered blocks together. Live video uses a separate StreamMediaPreview connection per play
 * call, tracked in mPreviewList under its lock.
 */
package com.belsalin.netsdk;

import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.xmlpull.v1.XmlSerializer;

@SuppressWarnings("unused")
public class StreamMedia extends CNetClient {
	private final String TAG = "StreamMedia";

	/**
	 * Reassembly buffer for one multi-block message: block 0 restarts it at index 0, and a message
	 * that outgrows it swaps in a larger array, so keep no reference to the old one.
	 */
	protected byte recvBuf[] = new byte[8192];
	/**
	 * Count of valid bytes in recvBuf; readers must use it rather than recvBuf.length.
	 */
	protected int recvLen = 0;
	/**
	 * Receives complete sub-command 0x0D payloads as type 2; while null, such data is dropped.
	 */
	protected IStreamDataCallback dataCB = null;

	/**
	 * Whether createConnect last succeeded; stop resets it so the next request reconnects.
	 */
	private boolean mbConnect = false;

	private boolean bPlay = false;
	/**
	 * Last code passed to pzt, starting at the stop code, so a stop knows which motion to end.
	 */
	private int lastPTZCmd = 65576;

	private String xmlHead = "<?xml version='1.0' encoding='GB2312' standalone='yes' ?>";

	/**
	 * Previews started by play; every access goes through mLockPreviewList.
	 */
	private List<StreamMediaPreview> mPreviewList = new ArrayList<StreamMediaPreview>();
	private Lock mLockPreviewList = new ReentrantLock();

	public StreamMedia() {
	}

	public void connect(String strIP, int nPort) {
		mbConnect = createConnect(strIP, nPort);
	}

	public int getDeviceInfo(String strIP, int nPort, String strDevName, String strDevSerialNum) {
		int nChannelCount = 0;
		// A missing address or port zero returns 0 channels without touching the connection.
		if (strIP == null || strIP.length() == 0 || nPort == 0) {
			return nChannelCount;
		}

		if (!mbConnect) {
			mbConnect = createConnect(strIP, nPort);
		}

		if (!mbConnect) {
			return nChannelCount;
		}

		XmlSerializer xmlnew;
		xmlnew = Xml.newSerializer();
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			xmlnew.setOutput(os, "GB2312");
			xmlnew.startDocument("GB2312", true);

			xmlnew.startTag(null, "TYPE");
			xmlnew.text("GetDeviceInfo");
			xmlnew.endTag(null, "TYPE");

			xmlnew.startTag(null, "DVRName");
			xmlnew.text(strDevName);
			xmlnew.endTag(null, "DVRName");

			xmlnew.startTag(null, "DVCID");
			xmlnew.text(strDevSerialNum);
			xmlnew.endTag(null, "DVCID");

			xmlnew.endDocument();

			byte[] sendBuf = os.toByteArray();
			send(sendBuf, 9);

			// Only a reply containing "device" is parsed, and the count is the text between Chns='
			// and ' AIns, so ...Chns='16' AIns... gives 16. A non-numeric value throws, is caught
			// and leaves 0.
			if (waitCmd((short) 9)) {
				String str = new String(recvBuf, 0, recvLen, "GB2312");
				Log.e(TAG, "get: " + str);
				if (str.contains("device")) {
					nChannelCount = Integer.parseInt(SMSDef.getValueOfKey(str, "Chns='", "' AIns"));
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Zero channels, whether from no reply, a bad reply or an exception, closes the connection
		// and clears mbConnect.
		if (nChannelCount == 0) {
			stop();
		}

		return nChannelCount;
	}

	/**
	 * Acknowledges the server with ImOK on sub-command 12 without waiting for a reply.
	 */
	protected void answer() {
		XmlSerializer xmlnew;
		xmlnew = Xml.newSerializer();
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			xmlnew.setOutput(os, "GB2312");
			xmlnew.startDocument("GB2312", true);

			xmlnew.startTag(null, "TYPE");
			xmlnew.text("ImOK");
			xmlnew.endTag(null, "TYPE");

			xmlnew.endDocument();

			byte[] sendBuf = os.toByteArray();
			send(sendBuf, 12);
			Log.e(TAG, "answer...");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each call opens its own StreamMediaPreview connection to this object's address; only a
	 * preview whose play succeeds is kept for stopPreview.
	 */
	public boolean play(String strDevName, int nChannelNo, int nStreamType, IStreamDataCallback realCB) {
		boolean bRet = false;

		StreamMediaPreview streamMediaPreview = new StreamMediaPreview(this, nChannelNo, nStreamType, realCB);
		bRet = streamMediaPreview.play(strDevName);
		if (bRet) {
			mLockPreviewList.lock();
			mPreviewList.add(streamMediaPreview);
			mLockPreviewList.unlock();
		}

		return bRet;
	}

	/**
	 * Stops and removes only the first preview on the channel; the loop exits right after remove,
	 * since iterating on after an ArrayList removal throws ConcurrentModificationException.
	 */
	public void stopPreview(int nChannelNo) {
		mLockPreviewList.lock();
		for (StreamMediaPreview stmPreview : mPreviewList) {
			if (nChannelNo == stmPreview.getChannelNo()) {
				stmPreview.stop();
				mPreviewList.remove(stmPreview);
				break;
			}
		}
		mLockPreviewList.unlock();
	}

	/**
	 * Closes this control connection only; previews in mPreviewList have their own connections and
	 * are left alone.
	 */
	public void stop() {
		close();
		mbConnect = false;
	}

	/**
	 * Sends one PTZ message, only while bPlay is true. Codes 1–8 and 65548–65555 give the same
	 * eight moves, and 11/65557 and 12/65556 give focus. 9, 10, 13 and 14 exist only in the small
	 * form, and any other code leaves PtzID empty.
	 */
	public void pzt(int nPTZCmd, int nSpeed) {
		boolean bStart = true;
		String strPtzID = "";
		int speed = 6;
		if (bPlay) {
			// the stop command repeats the last command with its "Stop" variant
			int cmd = nPTZCmd;
			// Example: 65548 sends Up, and a following 65576 maps back to 65548 with bStart false
			// and sends UpStop.
			if (nPTZCmd == 65576) {
				bStart = false;
				cmd = lastPTZCmd;
			}

			switch (cmd) {
			case 1:
			case 65548:
				if (bStart) {
					strPtzID = "Up";
				} else {
					strPtzID = "UpStop";
				}
				break;
			case 2:
			case 65549:
				if (bStart) {
					strPtzID = "Down";
				} else {
					strPtzID = "DownStop";
				}
				break;
			case 3:
			case 65550:
				if (bStart) {
					strPtzID = "Left";
				} else {
					strPtzID = "LeftStop";
				}
				break;
			case 4:
			case 65551:
				if (bStart) {
					strPtzID = "Right";
				} else {
					strPtzID = "RightStop";
				}
				break;
			case 5:
			case 65552:
				if (bStart) {
					strPtzID = "LeftUp";
				} else {
					strPtzID = "LeftUpStop";
				}
				break;
			case 6:
			case 65553:
				if (bStart) {
					strPtzID = "LeftDown";
				} else {
					strPtzID = "LeftDownStop";
				}
				break;
			case 7:
			case 65554:
				if (bStart) {
					strPtzID = "RightUp";
				} else {
					strPtzID = "RightUpStop";
				}
				break;
			case 8:
			case 65555:
				if (bStart) {
					strPtzID = "RightDown";
				} else {
					strPtzID = "RightDownStop";
				}
				break;
			case 9:
				if (bStart) {
					strPtzID = "Aperture_Dec";
				} else {
					strPtzID = "Aperture_Dec_Stop";
				}
				break;
			case 10:
				if (bStart) {
					strPtzID = "Aperture_Add";
				} else {
					strPtzID = "Aperture_Add_Stop";
				}
				break;
			case 11:
			case 65557:
				if (bStart) {
					strPtzID = "Focus_Dec";
				} else {
					strPtzID = "Focus_Dec_Stop";
				}
				break;
			case 12:
			case 65556:
				if (bStart) {
					strPtzID = "Focus_Add";
				} else {
					strPtzID = "Focus_Add_Stop";
				}
				break;
			case 13:
				if (bStart) {
					strPtzID = "Zoom_Dec";
				} else {
					strPtzID = "Zoom_Dec_Stop";
				}
				break;
			case 14:
				if (bStart) {
					strPtzID = "Zoom_Add";
				} else {
					strPtzID = "Zoom_Add_Stop";
				}
				break;
			// Codes 15 to 17 send the same name on start and stop; for 17 the Open element carries
			// the difference.
			case 15:
				strPtzID = "Set_Reserved";
				break;
			case 16:
				strPtzID = "Call_Reserved";
				break;
			case 17:
				strPtzID = "Assistant";
				break;
			default:
				break;
			}

			// The raw code is stored, stop code included, so two stops in a row map 65576 to the
			// default case and send an empty PtzID.
			lastPTZCmd = nPTZCmd;

			XmlSerializer xmlnew;
			xmlnew = Xml.newSerializer();
			try {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				xmlnew.setOutput(os, "GB2312");
				xmlnew.startDocument("GB2312", true);

				xmlnew.startTag(null, "TYPE");
				xmlnew.text("PTZ");
				xmlnew.endTag(null, "TYPE");

				xmlnew.startTag(null, "PtzID");
				xmlnew.text(strPtzID);
				xmlnew.endTag(null, "PtzID");

				// 辅助
				if (cmd == 17) {
					xmlnew.startTag(null, "Speed_Pos_AssNo");
					xmlnew.text(Integer.toString(speed));
					xmlnew.endTag(null, "Speed_Pos_AssNo");

					xmlnew.startTag(null, "Open");
					if (bStart) {
						xmlnew.text("1");
					} else {
						xmlnew.text("0");
					}
					xmlnew.endTag(null, "Open");
				} else if (bStart) {
					// Other commands carry the speed only when starting; their stop messages hold
					// just TYPE and PtzID.
					xmlnew.startTag(null, "Speed_Pos_AssNo");
					xmlnew.text(Integer.toString(speed));
					xmlnew.endTag(null, "Speed_Pos_AssNo");
				}

				xmlnew.endDocument();

				byte[] sendBuf = os.toByteArray();

				send(sendBuf, 12);
				Log.e(TAG, "ptz ctrl...");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Registers a device in a YDTProxy message over a connection to strStreamIP and nStreamPort,
	 * which must be set; svrchns is always 1 and depart and udpip go out empty.
	 */
	public boolean addDev(String strDevID, String strDevName, String strDevIP, String strDevUser, String strDevPwd, int nDevType, int nDevPort, String strMulticastDomin, int nMediaPort, String strStreamIP,
			int nStreamPort, int nFVPort, String strSerialNum) {
		boolean bRet = false;
		if (strStreamIP == null || strStreamIP.length() == 0 || nStreamPort == 0) {
			return bRet;
		}

		if (!mbConnect) {
			mbConnect = createConnect(strStreamIP, nStreamPort);
		}

		if (!mbConnect) {
			return bRet;
		}

		XmlSerializer xmlnew;
		xmlnew = Xml.newSerializer();
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			xmlnew.setOutput(os, "GB2312");
			xmlnew.startDocument("GB2312", true);

			xmlnew.startTag(null, "TYPE");
			xmlnew.text("YDTProxy");
			xmlnew.endTag(null, "TYPE");

			xmlnew.startTag(null, "device");

			xmlnew.startTag(null, "svrid");
			xmlnew.text(strDevID);
			xmlnew.endTag(null, "svrid");

			xmlnew.startTag(null, "depart");
			xmlnew.endTag(null, "depart");

			xmlnew.startTag(null, "svrname");
			xmlnew.text(strDevName);
			xmlnew.endTag(null, "svrname");

			xmlnew.startTag(null, "svrip");
			xmlnew.text(strDevIP);
			xmlnew.endTag(null, "svrip");

			xmlnew.startTag(null, "svruser");
			xmlnew.text(strDevUser);
			xmlnew.endTag(null, "svruser");

			xmlnew.startTag(null, "svrpwd");
			xmlnew.text(strDevPwd);
			xmlnew.endTag(null, "svrpwd");

			xmlnew.startTag(null, "svrchns");
			xmlnew.text("1");
			xmlnew.endTag(null, "svrchns");

			xmlnew.startTag(null, "svrtype");
			xmlnew.text(Integer.toString(nDevType));
			xmlnew.endTag(null, "svrtype");

			xmlnew.startTag(null, "svrport");
			xmlnew.text(Integer.toString(nDevPort));
			xmlnew.endTag(null, "svrport");

			xmlnew.startTag(null, "domain");
			xmlnew.text(strMulticastDomin);
			xmlnew.endTag(null, "domain");

			xmlnew.startTag(null, "udpip");
			xmlnew.endTag(null, "udpip");

			xmlnew.startTag(null, "mediaport");
			xmlnew.text(Integer.toString(nMediaPort));
			xmlnew.endTag(null, "mediaport");

			xmlnew.startTag(null, "streamip");
			xmlnew.text(strStreamIP);
			xmlnew.endTag(null, "streamip");

			xmlnew.startTag(null, "streamport");
			xmlnew.text(Integer.toString(nStreamPort));
			xmlnew.endTag(null, "streamport");

			xmlnew.startTag(null, "fvport");
			xmlnew.text(Integer.toString(nFVPort));
			xmlnew.endTag(null, "fvport");

			xmlnew.startTag(null, "dvcidstr");
			xmlnew.text(strSerialNum);
			xmlnew.endTag(null, "dvcidstr");

			xmlnew.endTag(null, "device");

			xmlnew.endDocument();

			byte[] sendBuf = os.toByteArray();

			send(sendBuf, 9);

			if (waitCmd((short) 9)) {
				String str = new String(recvBuf, 0, recvLen, "GB2312");
				Log.e(TAG, "get: " + str);
				// Success needs both words somewhere in the reply, in any case; text with only
				// "success" fails.
				if (str.toLowerCase().contains("error") && str.toLowerCase().contains("success")) {
					bRet = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Any failure, including no reply, closes the connection so the next call reconnects.
		if (!bRet) {
			stop();
		}

		return bRet;
	}

	/**
	 * The list reply is only logged, neither parsed nor returned.
	 */
	public void getDeviceList() {
		XmlSerializer xml = Xml.newSerializer();
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			xml.setOutput(os, "GB2312");
			xml.startDocument("GB2312", true);

			xml.startTag(null, "TYPE");
			xml.text("GetDeviceList");
			xml.endTag(null, "TYPE");

			xml.endDocument();

			byte[] sendBuf = os.toByteArray();

			send(sendBuf, 9);
			Log.e(TAG, "send" + os.toString());
			if (waitCmd((short) 9)) {
				String str = new String(recvBuf, 0, recvLen, "GB2312");
				Log.e(TAG, "get: listinfo>> " + str);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// splits the payload into 8192-byte blocks, each behind a 28-byte header
	protected void send(byte[] buf, int nSubCMD) {
		// One frame is reused for every block: 8192 payload bytes plus 28 for the header.
		byte[] netLayer = new byte[8220];
		ByteBuffer byBuf = ByteBuffer.wrap(netLayer);
		// order(null) is not BIG_ENDIAN, so header ints are written little-endian, matching how
		// processRecv and netRecv read them.
		byBuf.order(null);
		Log.e(TAG, "send:>>" + buf.toString());

		int nSpliet = buf.length / 8192;
		int nLastBlockLen = buf.length % 8192;
		// Example: 20000 bytes gives 2 full blocks and 3616 left, so 3 blocks of 8192, 8192 and
		// 3616 bytes; 16384 bytes gives exactly 2; an empty array sends nothing.
		int nTotal = nSpliet + ((nLastBlockLen != 0) ? 1 : 0);

		for (int i = 0; i < nTotal; ++i) {
			int nLen = 8192;
			// Only the last block is short, and only when the length is not a multiple of 8192.
			if (!(nLastBlockLen == 0 || i < nTotal - 1)) {
				nLen = nLastBlockLen;
			}
			byBuf.position(0);
			// Header order: length counting payload plus 28, sub-command, block count, block
			// index, two zero ints and a zero byte, then the payload.
			byBuf.putInt(nLen + (4 * 7));
			byBuf.putInt(nSubCMD);
			byBuf.putInt(nTotal);
			byBuf.putInt(i);
			byBuf.putInt(0);
			byBuf.putInt(0);
			byBuf.put((byte) 0);
			byBuf.put(buf, i * 8192, nLen);

			CPacket pkt = new CPacket();
			pkt.pack(netLayer, nLen + (4 * 7));
			send(pkt);
		}
	}

	/**
	 * Handles one complete framed block; the parameter shadows the field, so this.recvBuf is the
	 * reassembly buffer.
	 */
	private void processRecv(byte[] recvBuf) {
		ByteBuffer byBuf = ByteBuffer.wrap(recvBuf);
		byBuf.order(null);
		int nCurDataLen = byBuf.getInt();
		int nSubCmd = byBuf.getInt();
		int nTotalPackages = byBuf.getInt();

		int nCurPackageNo = byBuf.getInt();
		byBuf.getInt();
		byBuf.getInt();
		byBuf.get();

		int nPayloadLen = nCurDataLen - 28;
		// Drops a block whose length is shorter than the header or longer than the bytes present,
		// or whose index is outside 0 to total-1.
		if (nPayloadLen < 0 || nPayloadLen > byBuf.remaining() || nTotalPackages <= 0 || nCurPackageNo < 0 || nCurPackageNo >= nTotalPackages) {
			return;
		}

		// Block 0 starts a new message, discarding any partial one.
		if (nCurPackageNo == 0) {
			recvLen = 0;
		}

		int nBuffLen = recvLen + nPayloadLen;
		// Growth keeps the bytes so far. Example: a buffer of 8192 holding 8000, plus an 8192-byte
		// payload, needs 16192, so the new array is max(16192, 16384) = 16384.
		if (nBuffLen > this.recvBuf.length) {
			byte[] temp = new byte[Math.max(nBuffLen, this.recvBuf.length * 2)];
			ByteBuffer byBuf2 = ByteBuffer.wrap(this.recvBuf);
			byBuf2.order(null);
			byBuf2.get(temp, 0, this.recvBuf.length);
			this.recvBuf = temp;
		}

		byBuf.get(this.recvBuf, recvLen, nPayloadLen);
		recvLen += nPayloadLen;

		switch (nSubCmd) {
		case 0x09:
			// A reply counts as complete at its last block index, and only then are waiters
			// released.
			if (nCurPackageNo + 1 == nTotalPackages) {
				bResult = true;
				curCmd = -1;
				synchronized (cmdLock) {
					cmdLock.notifyAll();
				}
			}
			break;
		case 0x0D:
			// Stream data goes out whole, as type 2 over recvLen bytes, only after its last block.
			if (dataCB != null) {
				if (nCurPackageNo + 1 == nTotalPackages) {
					dataCB.dataCallback(2, this.recvBuf, 0, recvLen);
				}
			}
			break;
		// Sub-command 0x0C and any other value are stored in recvBuf but trigger nothing.
		case 0x0C:
		default:
			break;
		}
	}

	@Override
	protected int netRecv(byte[] recvBuf, int nRecvLen) {
		int nRemainLength = nRecvLen;
		ByteBuffer byBuf = ByteBuffer.wrap(recvBuf);
		byBuf.order(null);

		// A block is examined only when more than 28 bytes remain, so exactly 28 bytes wait for
		// more data.
		while (nRemainLength > 28) {
			int nLen = byBuf.getInt();
			int nCMDMasSubCMD = byBuf.getInt();
			// A length outside 28 to 8220 or a sub-command outside 0 to 15 means the data is out
			// of step, and everything left is discarded by returning 0.
			if (nLen < 28 || nLen > 8220 || nCMDMasSubCMD < 0 || nCMDMasSubCMD >= 16) {
				nRemainLength = 0;
				break;
			}

			// Rewinds the two peeked ints so the copied block includes its header.
			byBuf.position(byBuf.position() - 8);

			// A block cut off by the end of the read stays for the next call.
			if (nRemainLength < nLen) {
				break;
			}

			byte[] buf = new byte[nLen];
			byBuf.get(buf);

			nRemainLength -= nLen;
			processRecv(buf);
		}

		// Moves the unprocessed tail to the array start; skipped when nothing was consumed,
		// because it already starts there.
		if (nRemainLength > 0 && nRemainLength != nRecvLen) {
			byBuf.compact();
		}

		return nRemainLength;
	}
}
