/*
 * Runs one live preview over its own connection to the parent's address. play sends a StartStream
 * request for a channel and stream type and waits for the reply, then acknowledges it and asks for
 * a key frame. Stream data then arrives through the inherited receive path and reaches the
 * callback held in dataCB.
 */
package com.belsalin.netsdk;

import android.util.Xml;

import java.io.ByteArrayOutputStream;

import org.xmlpull.v1.XmlSerializer;

public class StreamMediaPreview extends StreamMedia {
	private int mnChannelNo;
	private int mnStreamType;
	/**
	 * Copies only the address and port from dev and sets larger inherited buffer-length and
	 * wait-time values; the connection opens later in play.
	 */
	public StreamMediaPreview(CNetClient dev, int nChannel, int nStreamType, IStreamDataCallback realCB){
		mnRecvBufferLen = 256*1024;
		mnWaitTime = 12000;
		strIP = dev.strIP;
		nConnPort = dev.nConnPort;
		
		mnChannelNo = nChannel;
		mnStreamType = nStreamType;
		
		dataCB = realCB;
	}

	public boolean play(String strDevName) {
		boolean bRet = false;
		
		if(!createConnect()){
			return bRet;
		}
		
		XmlSerializer xmlnew;
		xmlnew=Xml.newSerializer();
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();  
			xmlnew.setOutput(os, "GB2312");
			xmlnew.startDocument("GB2312",true);  
			
			xmlnew.startTag(null, "TYPE");
			xmlnew.text("StartStream");
			xmlnew.endTag(null, "TYPE");
			
			xmlnew.startTag(null, "DVRName");
			xmlnew.text(strDevName);
			xmlnew.endTag(null, "DVRName");
			
			xmlnew.startTag(null, "ChnNo");
			xmlnew.text(Integer.toString(mnChannelNo));
			xmlnew.endTag(null, "ChnNo");

			xmlnew.startTag(null, "StreamType");
			xmlnew.text(Integer.toString(mnStreamType));
			xmlnew.endTag(null, "StreamType");
			
			xmlnew.endDocument();
			
			byte[] sendBuf = os.toByteArray();
			send(sendBuf, 12);
			// The request goes out on sub-command 12 but the reply is awaited on 9; play succeeds
			// only when that reply contains both linkreturn and success, in any case.
			if(waitCmd((short)0x09)){
				String str = new String(recvBuf, 0, recvLen, "GB2312");
				if(str.toLowerCase().contains("linkreturn") && str.toLowerCase().contains("success")){
					answer();
					askKeyFrame();
					bRet = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return bRet;
	}

	@Override
	public void stop() {
		close();
		// With dataCB cleared, any later 0x0D data is dropped rather than delivered.
		dataCB = null;
	}

	public int getChannelNo() {
		return mnChannelNo;
	}

	private void askKeyFrame() {
		XmlSerializer xmlnew;
		xmlnew=Xml.newSerializer();
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();  
			xmlnew.setOutput(os, "GB2312");
			xmlnew.startDocument("GB2312",true);  
			
			xmlnew.startTag(null, "TYPE");
			xmlnew.text("MakeKeyFrame");
			xmlnew.endTag(null, "TYPE");
			
			xmlnew.endDocument();
			
			byte[] sendBuf = os.toByteArray();
			send(sendBuf, 12);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
