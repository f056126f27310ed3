package com.SybeNex.ui;

import android.os.Build;

/**
 * The login server's link: the same framing, reader and dispatcher as the game link, on the
 * login port, and the account that logged in there.
 */
public class ServerConnection extends GameConnection
{
	/** The login server's port; the start fills it in. */
	public static int loginPort;

	public String loginName;
	public String loginPassword;

	public ServerConnection()
	{
		this.port = loginPort;
	}

	/** Changes the account's password and bound phone: [UTF-16 name][UTF-16 password][UTF-16 phone]. */
	public boolean updateAccount(String password, String phone)
	{
		return this.ensureOpen() && this.request(0x0206, texts(this.loginName, password, phone));
	}

	/** The device text that crash logs carry, ended by a comma. */
	public static String buildDeviceInfo()
	{
		return Build.MANUFACTURER + " " + Build.MODEL + ",OS=Android " + Build.VERSION.RELEASE + ",SDK=" + Build.VERSION.SDK_INT + ",";
	}
}
