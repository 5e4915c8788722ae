/*
 * Runs a small embedded HTTP server that receives notifications pushed by a device and passes each
 * request body on as a TextMessage event. bind finds the local address that routes to the device,
 * starts the server on a port the system picks, and returns the callback URL. stop shuts the
 * server down, so a later bind starts a new one. bind, stop and the dispatch in handle all hold
 * the same lock, so a notification is never dispatched while the server is being started or
 * stopped.
 */
package app.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;

import app.event.EventDispatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//HTTP请求处理
public class RequestHandler implements HttpHandler{
	private static Logger log=LoggerFactory.getLogger(RequestHandler.class);
	
	public EventDispatcher dispatcher = new EventDispatcher();
	private HttpServer server = null;
	private final Object lock = new Object();
	
	public final boolean isReady(){
		synchronized (lock) {
            return true;
		}	
	}

	// starts the server on the local address that reaches the device and returns its callback URL
	public final String bind(String deviceUrl) throws IOException {
		synchronized (lock) {
			// Later calls reuse the running server and return the same URL, even when given a
			// different device URL.
			if (server == null) {
				URL url = new URL(deviceUrl);
				InetAddress local;
				// Connecting a UDP socket sends no packet; it only makes the system pick the local
				// interface used to reach the device host.
				DatagramSocket probe = new DatagramSocket();
				try {
					// getPort returns -1 when the URL has no explicit port, so port 80 is used
					// then.
					probe.connect(InetAddress.getByName(url.getHost()), url.getPort() < 0 ? 80 : url.getPort());
					local = probe.getLocalAddress();
				} finally {
					probe.close();
				}
				// Port 0 lets the system pick a free port; the URL built below reads back the
				// actual port.
				server = HttpServer.create(new InetSocketAddress(local, 0), 0);
				server.createContext("/", this);
				server.start();
			}
			return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
		}
	}

	public final void stop() {
		synchronized (lock) {
			if (server != null) server.stop(0);
			server = null;
		}
	}
	
	@Override
	public void handle(HttpExchange exchange) {
		try{
			InputStream InStream = exchange.getRequestBody();
			BufferedReader bf = new BufferedReader(new InputStreamReader(InStream));
            String stmp="";
            String httpmsg = "";
            // readLine strips line terminators, so a multi-line body arrives as one string with
            // the lines joined together.
            while((stmp = bf.readLine()) != null) { 
            	httpmsg = httpmsg + stmp; 
            } 
            bf.close();
            synchronized (lock) {
            	dispatcher.dispatch(this, TextMessage.create(httpmsg));
			}   
            // A length of -1 sends a 200 status with no response body.
            exchange.sendResponseHeaders(200, -1);
		}catch (Exception e) {
			log.error(e.getMessage());
		}
		finally {
			// Runs on success and on failure, so every exchange is closed.
			exchange.close();
		}
	}

}
