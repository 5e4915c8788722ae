/*
 * Sends one seek request to a transcoder on the loopback address and reports the outcome as an
 * integer status. sendSeekRequest writes a SeekMessage carrying the position and the local port to
 * send output to. readResponseCode then collects reply bytes until the first CRLF, and
 * parseResponseCode takes the token between that line's first and last space. A 200 reply gives 0,
 * any other parsed code is returned as it is, and -2 marks a connection, read or parse failure.
 */
package pcloud.seek;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import pcloud.manifest.SeekMessage;
import app.upnp.DeviceXmlParser;

public final class SeekClient
{
	/**
	 * Send to transcoder to request seek 
	 */
	public final int sendSeekRequest(int transcoderListeningPort, int localPort, int startPos)
	{	
		int statusCode = 0;
		
		Socket socket = null;
		SeekMessage seekMsg = null;
		
		DeviceXmlParser.logWithCaller("seeking start pos - " + startPos);

	    try
	    {
	    	// make a socket to connect transcoder
	    	socket = new Socket("127.0.0.1", transcoderListeningPort);
	    	
	    	DeviceXmlParser.logWithCaller("transcoderListningPort : " + transcoderListeningPort);
	    	
			seekMsg = new SeekMessage();
			// The position arrives in seconds and is sent in milliseconds, so 12 becomes 12000.
			seekMsg.setPosition(startPos * 1000);
			seekMsg.setOutputPort(localPort); 
			
	    	OutputStream os = socket.getOutputStream();
	    	
	    	DeviceXmlParser.logWithCaller(new String(seekMsg.toBytes()));
	    	
	    	os.write(seekMsg.toBytes());
	    	os.flush();
	 	    	
	    	InputStream is = socket.getInputStream();
		   
	    	int responseCode = readResponseCode(is);
		    
		    // Only 200 counts as success and leaves 0; a -1 or -2 from reading is passed on
		    // unchanged as the failure code.
		    if(responseCode != 200)
		    {
		    	statusCode = responseCode;
		    	DeviceXmlParser.logWithCaller("check Seek request message");
		    }
		    
		    socket.close();
		}
	    catch(Exception e)
	    {
	    	statusCode = -2;
	    	DeviceXmlParser.logWithCaller(e.toString());
	    } 
	    finally
	    {
	    	// Closing again after a normal close may throw; that is swallowed so the final socket
	    	// close is still attempted.
	    	if(socket != null)
	    	{
	    		try
	    		{
	    			socket.getInputStream().close();
	    			socket.getOutputStream().close();
	    		}
	    		catch(Exception e)
	    		{
	    			// socket may already be closed
	    		}
	    		finally
	    		{
	    			try
	    			{
	    				socket.close();
	    			}
	    			catch(IOException e)
	    			{
	    				e.printStackTrace();
	    			}
	    		}
	    	}
	    }
	    
	    DeviceXmlParser.logWithCaller("seeking end pos - " + startPos);
	  	
		return statusCode;
	}
	
	
	/**
	 * Read response code
	 */
	private int readResponseCode(InputStream is) throws IOException
	{	
		if(is == null)
			return -1;
		
		int byteIndex = 0;
		byte[] line = null;
		int bytesRead = 0;		
		byte[] reply = new byte[10240];
		byte[] read = new byte[1024];
	
    	// append input stream to byte array
    	while((bytesRead = is.read(read, 0, read.length)) != -1)
    	{
    		// The reply buffer is fixed at 10240 bytes; if no CRLF arrives within that much data,
    		// the result is -2.
    		if(bytesRead + byteIndex > reply.length)
    		{				
				DeviceXmlParser.logWithCaller("A response message is too long");
				return -2;
			}
    		
    		System.arraycopy(read, 0, reply, byteIndex, bytesRead);
    		byteIndex += bytesRead;
    		
			// The whole buffer is rescanned after each read, so a CR and LF split across two reads
			// are still matched.
			for(int i = 0; i < byteIndex; i++)
			{
				if(i > 0 && reply[i] == '\n' && reply[i - 1] == '\r')
				{	
					// Except '\r'
					int lineSize = i - 1;
					
					// A reply that starts with CRLF has an empty first line and is rejected.
					if(lineSize <= 0)
						return -2;
					
					line = new byte[lineSize];
					System.arraycopy(reply, 0, line, 0, lineSize);
					
					// reads only first line
					return parseResponseCode(new String(line));
				}
			}
    	}	    	
		
		// The stream ended before any CRLF arrived.
		return -2;
	}
	
	
	/**
	 * Parse response message
	 */
	private static int parseResponseCode(String line)
	{
		DeviceXmlParser.logWithCaller("line : [" + line + "]");
		
		int responseCode = 0;
		
		byte delim = (byte) ' ';
		
		int firstDelimIndex = line.indexOf(delim);
		
		if(-1 == firstDelimIndex)
		{
			DeviceXmlParser.logWithCaller("cannot find space at : [" + line + "]");
			return -2;
		}
		
		int lastDelimIndex = line.lastIndexOf(delim);
		
		if(lastDelimIndex <= firstDelimIndex)
		{
			DeviceXmlParser.logWithCaller("cannot find last space at : [" + line + "]");
			return -2;
		}
		
		// For "HTTP/1.1 200 OK" the first space is at 8 and the last at 12, giving "200"; a line
		// with fewer than two spaces was already rejected above.
		String strCode = (String) line.subSequence(firstDelimIndex + 1, lastDelimIndex);
		
		try
		{	
			responseCode = Integer.parseInt(strCode);
		}
		catch(Exception e)
		{
			responseCode = -2;
			
			DeviceXmlParser.logWithCaller("response code : [" + strCode + "] - error msg : [" + e.toString());
		}
		
		return responseCode;
	}
}
