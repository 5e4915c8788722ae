/*
 * Holds the three values ResponseParser.parseStorageList keeps from each provider element:
 * provider name, login status and token status, each as raw text or null when its element was
 * absent.
 */
package pcloud.sync;

/**
 * Storage information
 */

public final class StorageProviderInfo
{
	/** Service provider name */
	private String spName;

	  /** Login status */
	private String loginStatus;

	  /** Token status */
	private String tokenStatus;

	public final String getSpName()
	{
		return spName;
	}

	public final void setSpName(String spNameStr)
	{
		spName = spNameStr;
	}

	public final String getLoginStatus()
	{
		return loginStatus;
	}

	public final void setLoginStatus(String loginStr)
	{
		loginStatus = loginStr;
	}

	public final String getTokenStatus()
	{
		return tokenStatus;
	}

	public final void setTokenStatus(String tokenStr)
	{
		tokenStatus = tokenStr;
	}
}
