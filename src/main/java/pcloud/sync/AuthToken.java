/*
 * Holds token fields that ResponseParser.parseAuthToken fills from a gateway Response document,
 * plus an extra value with its own accessors. Each field is a plain string that stays null until
 * its setter runs; nothing here parses, converts or checks the values.
 */
package pcloud.sync;

/**
 * Authentication Token
 */

public final class AuthToken
{
	/** Access token string */
	private String accessToken;

	/** Token secret string */
	private String tokenSecret;

	/** Token expire time */
	private String expireTime;

	/** Account id string */
	private String accountId;

	/** Last login time */
	private String lastLoginTime;

	/** Extra value */
	private String extraValue;

	public final String getExtraValue()
	{
		return extraValue;
	}

	public final void setExtraValue(String v)
	{
		extraValue = v;
	}

	/**
	 * True only when a token string is present and non-empty; a token of only spaces still counts,
	 * since nothing trims it.
	 */
	public final boolean hasAccessToken()
	{
		return accessToken != null && !accessToken.isEmpty();
	}

	public final String getAccessToken()
	{
		return accessToken;
	}

	public final void setAccessToken(String str)
	{
		accessToken = str;
	}

	public final String getTokenSecret()
	{
		return tokenSecret;
	}

	public final void setTokenSecret(String str)
	{
		tokenSecret = str;
	}

	public final String getExpireTime()
	{
		return expireTime;
	}

	public final void setExpireTime(String str)
	{
		expireTime = str;
	}

	public final String getAccountId()
	{
		return accountId;
	}

	public final void setAccountId(String str)
	{
		accountId = str;
	}

	public final String getLastLoginTime()
	{
		return lastLoginTime;
	}

	public final void setLastLoginTime(String str)
	{
		lastLoginTime = str;
	}
}
