/*
 * Sorts the device's current connection into integer network classes and, on each
 * connectivity-change broadcast, reports that class to one registered listener. onReceive filters
 * for the connectivity action and then calls getNetworkClassState. That method reads the active
 * NetworkInfo from ConnectivityManager and maps its type, and for mobile networks its subtype, to
 * one of the constants below. The listener has to be set through setNetworkStateListener before
 * broadcasts arrive; with none set, a broadcast is only logged.
 */
package com.belsalin.hbydt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

public class NetworkStateReceiver extends BroadcastReceiver {

	protected static final String RECEIVER_TAG = "NETWORK_STATE_RECEIVER";
	
	/** 无网络 */
	public static final int NETWORK_DISCONNECTED = 0;
	/** 蓝牙网卡 */
	public static final int NETWORK_BLUETOOTH = 1;
	/** 2G网络 */
	public static final int NETWORK_2G = 2;
	/** 3G网络 */
	public static final int NETWORK_3G = 3;
	/** 4G网络 */
	public static final int NETWORK_4G = 4;
	/** WIFI网卡 */
	public static final int NETWORK_WIFI = NETWORK_BLUETOOTH + 9;
	/** WIMAX网卡 */
	public static final int NETWORK_WIMAX = NETWORK_BLUETOOTH + 10;
	/** 以太网, 即有线 */
	public static final int NETWORK_ETHERNET = NETWORK_BLUETOOTH + 19;
	/** 高速 */
	public static final int NETWORK_HIGH_SPEED = NETWORK_3G;
	/** 低速 */
	public static final int NETWORK_LOW_SPEED = NETWORK_2G;

	/**
	 * 网络状态改变接口
	 *
	 */
	public interface OnNetworkStateChanged {
		/** 接口函数 */
		void onNetworkStateChanged( int NetClass );
	}
	
	/** 接口变量 */
    protected OnNetworkStateChanged mListener;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction() == ConnectivityManager.CONNECTIVITY_ACTION){
			Log.d(RECEIVER_TAG, "receive android.net.conn.CONNECTIVITY_CHANGE");		
			if ( mListener != null ){
				// The class is looked up only when a listener is present, so without one no system
				// service is queried.
				int cls = getNetworkClassState(context);
				mListener.onNetworkStateChanged(cls);
			}
		}
	}
	
	/** 设置网络状态回调接口 */
	public void setNetworkStateListener( OnNetworkStateChanged listener ){
		// Replaces any earlier listener; passing null stops callbacks because onReceive checks for
		// null.
		mListener = listener;
	}
	
    /** 返回网络类型 */
    public int getNetworkClassState(Context context) {
    	// Stays 0 (NETWORK_DISCONNECTED) when there is no active network, when it is not
    	// connected, or when its type or mobile subtype matches none of the cases below.
    	int mSubtype = NETWORK_DISCONNECTED;
        ConnectivityManager mConnectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = mConnectivity.getActiveNetworkInfo();
        
        if (info == null || !info.isConnected()) {
            Log.d(RECEIVER_TAG, "网络：无连接");
        } else {
            switch (info.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
                int networkType = info.getSubtype();
                // Mobile subtypes are grouped by generation; for example, an HSDPA connection
                // falls into the second group and returns 3.
                switch (networkType) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:   // ~ 50-100 kbps
                    case TelephonyManager.NETWORK_TYPE_CDMA:    // ~ 14-64 kbps
                    case TelephonyManager.NETWORK_TYPE_EDGE:    // ~ 50-100 kbps
                    case TelephonyManager.NETWORK_TYPE_GPRS:    // ~ 100 kbps
                    	mSubtype = NETWORK_2G;
                        Log.d(RECEIVER_TAG, "网络：" + info.getTypeName() + "." + info.getSubtypeName());
                        break;
                	case TelephonyManager.NETWORK_TYPE_EHRPD:   // ~ 1-2 Mbps
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:  // ~ 400-1000 kbps
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:  // ~ 600-1400 kbps
                	case TelephonyManager.NETWORK_TYPE_EVDO_B:  // ~ 5 Mbps
                    case TelephonyManager.NETWORK_TYPE_HSDPA:   // ~ 2-14 Mbps 
                    case TelephonyManager.NETWORK_TYPE_HSPA:    // ~ 700-1700 kbps 
                    case TelephonyManager.NETWORK_TYPE_HSUPA:   // ~ 1-23 Mbps 
                    case TelephonyManager.NETWORK_TYPE_UMTS:    // ~ 400-7000 kbps
                        mSubtype = NETWORK_3G;
                        Log.d(RECEIVER_TAG, "网络：" + info.getTypeName() + "." + info.getSubtypeName());
                        break;
            	case TelephonyManager.NETWORK_TYPE_LTE:
                	mSubtype = NETWORK_4G;
                    Log.d(RECEIVER_TAG, "网络：" + info.getTypeName() + "." + info.getSubtypeName());
                    break;
                // A connected mobile subtype not listed above, for example HSPAP, leaves the
                // result at 0.
                default:
                    Log.d(RECEIVER_TAG, "网络：" + info.getTypeName());
                }
                break;
            case ConnectivityManager.TYPE_WIFI:
            	mSubtype = NETWORK_WIFI;
            	Log.d(RECEIVER_TAG, "网络：" + info.getTypeName());
                break;
            case ConnectivityManager.TYPE_ETHERNET:
            	mSubtype = NETWORK_ETHERNET;
            	Log.d(RECEIVER_TAG, "网络：" + info.getTypeName());
                break;
            case ConnectivityManager.TYPE_BLUETOOTH:
            	mSubtype = NETWORK_BLUETOOTH;
            	Log.d(RECEIVER_TAG, "网络：" + info.getTypeName());
                break;
            case ConnectivityManager.TYPE_WIMAX:
            	mSubtype = NETWORK_WIMAX;
            	Log.d(RECEIVER_TAG, "网络：" + info.getTypeName());
                break; 
            // Any other connection type also returns 0 even though it is connected.
            default:
            	Log.d(RECEIVER_TAG, "网络：" + info.getTypeName());
            }
        }
        return mSubtype;
    }
    
	
}
