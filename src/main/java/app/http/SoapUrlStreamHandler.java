/*
 * Opens HTTP connections for SOAP calls to the destination given at creation, not to the URL
 * passed in. Each connection gets the stored connect and read timeout, a User-Agent built from the
 * local host name, and a SOAPACTION header. That header is the quoted namespace and action joined
 * by '#', such as "ns#Act" for namespace ns and action Act.
 */
package app.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.text.MessageFormat;

public final class SoapUrlStreamHandler extends URLStreamHandler {
	private int timeout = 10*1000;
	private String userAgent = "";
	private String url = "";
	private String action = "";
	private String namespace = "";

	private SoapUrlStreamHandler(String dest,String user, String act,String name,int connTimeout){
		url = dest;
		userAgent = user;
		action = act;
		timeout = connTimeout;
		namespace = name;
	}
	
	public static SoapUrlStreamHandler create(String dest,String user, String act,String name,int connTimeout){
		return new SoapUrlStreamHandler(dest,user,act,name,10*1000);
	}

	@Override
	protected final URLConnection openConnection(URL param) throws IOException {
		URL url=null;
		URLConnection con;
        String localName = InetAddress.getLocalHost().getHostName();
        // Replaces the stored user agent on each call with one that embeds this machine's host
        // name.
        userAgent = MessageFormat.format("SEC_HHP_[PC]{0}/1.0", localName);
        System.setProperty("file.encoding", "UTF-8");
		url = new URL(this.url.toString());
		con = (HttpURLConnection)url.openConnection();
        con.setConnectTimeout(timeout);
        con.setReadTimeout(timeout);
        con.setRequestProperty("User-Agent", userAgent);
        con.setRequestProperty("SOAPACTION", MessageFormat.format("\"{0}#{1}\"", namespace,action));
        return con;
	}


}
