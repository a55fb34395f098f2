/*
 * Plain holder for one account's login name, password, last-login flag and type.
 */
package com.belsalin.hbydt.user;

public class AccountInfo
{
	public String userName = "";
	public String password = "";
	public boolean isLastLoginUser = false;

	public int accountType=0;
}
