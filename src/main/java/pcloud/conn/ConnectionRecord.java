package pcloud.conn;

import com.solvalor.seclib.ConnInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionRecord extends ConnInfo
{
	private static Logger logger = LoggerFactory.getLogger(ConnectionRecord.class);
	

	private String connId = null;
	
	private long createdTime = 0;
	private long lastActiveTime = 0;
	
	private boolean valid = true;
	
	public ConnectionRecord(String connId)
	{
		if(connId != null) {
			this.connId = connId;
		}
		createdTime = lastActiveTime = System.currentTimeMillis();
		valid = true;
	}
	
	public final String getConnId()
	{
		return connId;
	}

	public final void touch() 
	{
		lastActiveTime = System.currentTimeMillis();
	}


	public final boolean isExpired(long currentTimestamp)
	{
		if( createdTime < currentTimestamp ) // created before the given time
		{
			logger.info(" Connection - already disconnected");
			return true;
		}
		return false;
	}
	
	public final boolean isAlive(long currentTimestamp) 
	{
		if (!valid) {
			return false;
		}
		
		if ( isExpired(currentTimestamp) ) // expired connection
		{
			return false;
		}

		if( getConn_type() == '\u0001' )
		{
			return true;
		}
		if( getConn_type() == '\u0002' )
		{
			long temp = System.currentTimeMillis() - lastActiveTime;
			logger.debug("Delta = "+temp);
			if(temp <= 1000 * 15 ) //	15sec
			{
				return true;
			}
			return false;
		}		
		if( getConn_type() == '\u0004' )
		{
			long temp = System.currentTimeMillis() - lastActiveTime;
			logger.debug("Delta = "+temp);
			if(temp <= 1000 * 15 ) //	15sec
			{
				return true;
			}
			return false;
		}		

		
		return false;
	}


	public final void invalidate() 
	{
		valid = false;
		logger.info(" Connection - Set Invalidate : " + this.getConn_id());
	}
	public final boolean isValid()
	{
		return valid;
	}
}
