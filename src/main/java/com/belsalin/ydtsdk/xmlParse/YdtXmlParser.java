/*
 * Parses XML replies into SDK result objects. Each static method takes the reply text and a
 * caller-owned result object, walks the document with an Android pull parser, and copies the text
 * of known elements into matching fields. The three methods share one shape: null or empty text
 * sets the bad-network error code and returns, any exception during parsing sets the parse-failure
 * code, and unknown elements are skipped. Elements are matched by name only, so nesting depth is
 * ignored and a repeated element overwrites the earlier value.
 */
package com.belsalin.ydtsdk.xmlParse;

import android.util.Xml;

import com.belsalin.ydtsdk.ParamClass.YdtVersionInfo;
import com.belsalin.ydtsdk.YdtGlobalConfigParam;
import com.belsalin.ydtsdk.YdtLocalCameraInfo;
import com.belsalin.ydtsdk.YdtSdkErrorCode;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * 云镜头XML信息解析类
 */
public class YdtXmlParser {
	
	//解析本地设备信息 
	public static void parseLocalCameraInfo(String xml, YdtLocalCameraInfo result) {
		//检查数据有效性
		if (null == xml || xml.length() == 0) {
			//无数据
			result.nErrorCode = YdtSdkErrorCode.ERR_BAD_NETWORK;
			// Nothing else in result is touched on this path, so the error code is the only change
			// the caller sees.
			return;
		}
		
		// A non-numeric code, chns or streamport text makes Integer.parseInt throw and lands in
		// the catch below; fields assigned before the failure keep their values.
		try {
			//将xml字符串转换为字节流
			InputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			
			int eventType = parser.getEventType();
			
			// Each pass handles the current event and then next() advances; only START_TAG events
			// are acted on, while text and end tags fall through.
			while (XmlPullParser.END_DOCUMENT != eventType) {
				switch (eventType) {
				case XmlPullParser.START_TAG: 
				{
					String name = parser.getName();
					switch (name) {
					case "code": 
					{
						// nextText returns the element's text and leaves the parser on its
						// END_TAG, so the next() at the bottom of the loop moves past the whole
						// element.
						String nErrorCode = parser.nextText();
						result.nErrorCode = Integer.parseInt(nErrorCode);
						break;
					}
					case "dvcid": 
					{
						result.deviceId = parser.nextText();
						break;
					}
					case "dvcsn": 
					{
						result.deviceSn = parser.nextText();
						break;
					}
					case "dvcname": 
					{
						result.deviceName = parser.nextText();
						break;
					}
					case "chns": 
					{
						String strChannelCount = parser.nextText();
						result.nChannelCount = Integer.parseInt(strChannelCount);
						break;
					}
					case "streamip":
					{
						result.streamIp = parser.nextText();
						break;
					}
					case "streamport":
					{
						String strStreamPort = parser.nextText();
						result.streamPort = Integer.parseInt(strStreamPort);
						break;
					}
					}
					break;
				}
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			//解析失败
			result.nErrorCode = YdtSdkErrorCode.ERR_PARSE_XML_FAILED;
		}
	}	
	
	//解析新版本信息 
	public static void parseNewVersion(String xml, YdtVersionInfo result) {
		//检查数据有效性
		if (null == xml || xml.length() == 0) {
			//无数据
			result.nErrorCode = YdtSdkErrorCode.ERR_BAD_NETWORK;
			return;
		}
		
		try {
			//将xml字符串转换为字节流
			InputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			
			int eventType = parser.getEventType();
			
			while (XmlPullParser.END_DOCUMENT != eventType) {
				switch (eventType) {
				case XmlPullParser.START_TAG: 
				{
					String name = parser.getName();
					switch (name) {
					case "code": 
					{
						String nErrorCode = parser.nextText();
						// The code is parsed as a number while the other version fields are stored
						// as raw strings, so a versionCode such as 1.2.3 does not cause a parse
						// failure.
						result.nErrorCode = Integer.parseInt(nErrorCode);
						break;
					}
					case "LastVer": 
					{
						result.versionCode = parser.nextText();
						break;
					}
					case "LastUrl": 
					{
						result.downloadUrl = parser.nextText();
						break;
					}
					case "LastDesc": 
					{
						result.versionDescription = parser.nextText();
						break;
					}
					case "Check": 
					{
						result.checkCode = parser.nextText();
						break;
					}
					}
					break;
				}
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			//解析失败
			result.nErrorCode = YdtSdkErrorCode.ERR_PARSE_XML_FAILED;
		}
	}
	
	//解析全局配置信息 
	public static void parseGlobalConfigParameters(String xml, YdtGlobalConfigParam result) {
		//检查数据有效性
		if (null == xml || xml.length() == 0) {
			//无数据
			result.nErrorCode = YdtSdkErrorCode.ERR_BAD_NETWORK;
			return;
		}
		
		try {
			//将xml字符串转换为字节流
			InputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			
			int eventType = parser.getEventType();
			
			while (XmlPullParser.END_DOCUMENT != eventType) {
				switch (eventType) {
				case XmlPullParser.START_TAG: 
				{
					String name = parser.getName();
					// Only code and playDuration are read; playDuration must be an integer string,
					// or the whole call reports a parse failure.
					switch (name) {
					case "code": 
					{
						String nErrorCode = parser.nextText();
						result.nErrorCode = Integer.parseInt(nErrorCode);
						break;
					}
					case "playDuration": 
					{
						String duration = parser.nextText();
						result.playDuration = Integer.parseInt(duration);
						break;
					}
					}
					break;
				}
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			//解析失败
			result.nErrorCode = YdtSdkErrorCode.ERR_PARSE_XML_FAILED;
		}
	}
}
