/*
 * Defines the integer result codes of the YDT layer: zero is success and every failure code is
 * negative, so a sign check separates them.
 */
package com.belsalin.hbydt.common;

public class ErrorCode {
	/**
	 * Channel.enablePreview and enablePlayback return this value when they are asked only to stop.
	 */
	public static final int ERROR_YDT_SUCCESS            		= 0  ;  
	public static final int ERROR_YDT_WRONG_PSW          		= -1 ; 
	public static final int ERROR_YDT_LIMITS_OF_AUTHORITY 		= -2 ; 
	public static final int ERROR_YDT_NOINIT                    = -3  ;
	public static final int ERROR_YDT_CHANNEL_ERROR             = -4  ;
	public static final int ERROR_YDT_OVER_MAXLINK              = -5  ;
	public static final int ERROR_YDT_VERSIONNOMATCH            = -6  ;
	public static final int ERROR_YDT_NETWORK_FAIL_CONNECT      = -7  ;
	public static final int ERROR_YDT_NETWORK_SEND_ERROR        = -8  ;
	public static final int ERROR_YDT_NETWORK_RECV_ERROR        = -9  ;
	public static final int ERROR_YDT_NETWORK_RECV_TIMEOUT      = -10 ;
	public static final int ERROR_YDT_NOT_EXIST                 = -11 ;
	public static final int ERROR_YDT_INVALIDATE_PARAM          = -12 ;
	public static final int ERROR_YDT_INVALIDATE_TOKEN          = -13 ;	
	public static final int ERROR_YDT_HAS_OWNER                 = -14 ;
	/**
	 * Channel returns this when video is disabled for the channel, and enablePlayback also returns
	 * it for streaming-media logins.
	 */
	public static final int ERROR_YDT_NONSUPPORTED              = -15 ;
	public static final int ERROR_YDT_NO_RANDOMCODE             = -16 ;	
	/**
	 * Channel returns this when a start is requested while the channel is marked offline.
	 */
	public static final int ERROR_YDT_DEVICE_NOTONLINE          = -17 ;
	public static final int ERROR_YDT_CHAN_EXCEPTION            = -18 ;	
	public static final int ERROR_YDT_NO_DEVICE	                = -19 ;
	public static final int ERROR_YDT_UNKNOWN                 	= -20 ; 
	public static final int ERROR_YDT_ALREADY_EXIST             = -21 ;		
	public static final int ERROR_YDT_NET_ANOMALY	            = -22 ;	
	public static final int ERROR_YDT_AUTH_CODE_ERROR           = -23 ;	
	public static final int ERROR_YDT_LOGIN_FAILED              = -24 ;	
	public static final int ERROR_YDT_PHNOE_NUM_HAS_REGISTER       = -25 ;	
	/**
	 * Stands apart from the consecutive run -1 to -25, so a lookup that assumes consecutive values
	 * will not cover it.
	 */
	public static final int ERROR_YDT_USER_IS_FULL                 = -105 ;
	
}
