package com.sec.allshare;

import com.sec.allshare.local.ClientInfo;

/**
 * Package-private constructor, so only classes in com.sec.allshare can create instances.
 */
public class ClientInfoImpl extends ClientInfo {
	private String	ipAddress;

	private int		port;

	private String	macAdress;

	private String	userAgent;

	private boolean	isAllowed;

	ClientInfoImpl(String ipAddress, int port, String macAdress,
			String userAgent, boolean isalllowed) {
		super();
		this.ipAddress = ipAddress;
		this.port = port;
		this.macAdress = macAdress;
		this.userAgent = userAgent;
		this.isAllowed = isalllowed;
	}

	/**
	 * @return ip address of client.
	 */
	@Override
	public String getAddress() {
		return ipAddress;
	}

	/**
	 * @return Port number for connecting to client.
	 */
	@Override
	public int getPort() {
		return port;
	}

	/**
	 * @return MAC address of client.
	 */
	@Override
	public String getMAC() {
		return macAdress;
	}

	/**
	 * @return User Agent, with '/', '<' and '>' replaced by spaces.
	 */
	@Override
	public String getUserAgent() {
		String user_agent = null;

		// A null agent stays null. Otherwise "a/b<c>" becomes "a b c ", and the stored field is
		// left unchanged.
		if (userAgent != null) {
			user_agent = userAgent;
			user_agent = user_agent.replace('/', ' ');
			user_agent = user_agent.replace('<', ' ');
			user_agent = user_agent.replace('>', ' ');
		}

		return user_agent;
	}

	/**
	 * @return Whether the remote client is allowed access.
	 */
	@Override
	public boolean isAllowed() {
		return isAllowed;
	}

}
