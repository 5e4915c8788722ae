package app.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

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
	
	@Override
	public void handle(HttpExchange exchange) {
		try{
			InputStream InStream = exchange.getRequestBody();
			BufferedReader bf = new BufferedReader(new InputStreamReader(InStream));
            String stmp="";
            String httpmsg = "";
            while(bf.ready()) { 
            	stmp = bf.readLine();                	
            	httpmsg = httpmsg + stmp; 
            } 
            bf.close();
            synchronized (lock) {
            	dispatcher.dispatch(this, TextMessage.create(httpmsg));
			}   
		}catch (Exception e) {
			log.error(e.getMessage());
		}
		finally {
			exchange.close();
		}
	}

}
