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

	/** Logs the account in: [UTF-16 name][UTF-16 password]; the zone list answers. */
	public boolean login(String name, String password, Element waiting)
	{
		this.loginName = name;
		this.loginPassword = password;
		byte[] body = new byte[name.length() * 2 + 2 + password.length() * 2 + 2];
		writeUnicode(name, body, 0);
		writeUnicode(password, body, name.length() * 2 + 2);
		return this.login(0x0235, body, waiting);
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
