/*
 * Builds the 56-byte login request from a user name and a password hashed with a one-byte key.
 */
package com.belsalin.netsdk;

public class ProtLogUser {
	String userName;
	String password;
	byte md5Key;
	private final static int nNameLen = 32;
	private final static int nPwdLen = 16;
	
	public ProtLogUser(String user,String pwd,byte md5Key){
		userName = user;
		password = pwd;
		this.md5Key = md5Key;
	}
	/**
	 * Returns 16 bytes filled by hbMD5; the password is converted with the platform default
	 * charset.
	 */
	private byte[] pwdEncode(){
		hbMD5 MD5Enc = new hbMD5();
		byte[] pwd = new byte[nPwdLen];
		byte[] pwdBytes = password.getBytes();
		MD5Enc.MD5enc(md5Key, pwdBytes, pwdBytes.length, pwd);
		return pwd;

	}
	public byte [] getData(){
		// Layout: name at 0-31, hash at 32-47, name length at 48-51, hash length at 52-55, which
		// is always 16.
		byte[] buf = new byte[56];
		int pos = 0;
		byte[] name = NetDataTypeTransform.String2ByteArray(userName,null);
		System.arraycopy(name, 0, buf, pos, name.length);
		pos+=nNameLen;
		byte[] pwd = pwdEncode();
		System.arraycopy(pwd, 0, buf, pos, pwd.length);
		pos+=nPwdLen;
		// This stores the name's character count, not its encoded byte count.
		byte[] byNameLen = NetDataTypeTransform.Int2ByteArray(userName.length());
		System.arraycopy(byNameLen, 0, buf, pos, byNameLen.length);
		pos+=4;
		
		byte[] byPwdLen = NetDataTypeTransform.Int2ByteArray(pwd.length);
		System.arraycopy(byPwdLen, 0, buf, pos, byPwdLen.length);
		pos+=4;
		return buf;
	}
	
}
