/*
 * Serializable holder for a host and port, both kept as strings and read back through plain
 * getters.
 */
package pcloud.endpoint;

import java.io.Serializable;

public final class Endpoint implements Serializable
{
	/**
	 * Defaults to the loopback address and port 80 until setHost or setPort replaces them; neither
	 * value is checked.
	 */
	private String host = "127.0.0.1";
	private String port = "80";
	

	/**
	 * Set Host
	 */
	public final void setHost(String host)
	{
		this.host = host;
	}
	
	/**
	 * Get Host
	 */
	public final String getHost()
	{
		return host;
	}
	
	/**
	 * Set Port
	 */
	public final void setPort(String port)
	{
		this.port = port;
	}
	
	/**
	 * Get Port
	 */
	public final String getPort()
	{
		return port;
	}
	
	public final void setWidth(String value)
	{		
	}
	
	public final void setFileId(String value)
	{
	}
	
	public final void setHeight(String value)
	{
	}
	
	public final void setBitrate(String value)
	{		
	}
}
