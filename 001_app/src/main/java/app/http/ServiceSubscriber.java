package app.http;

import app.event.Event;
import app.event.EventDispatcher;
import app.event.Listener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceSubscriber implements Listener {
	private static Logger log=LoggerFactory.getLogger(ServiceSubscriber.class);

	private RequestHandler handler = null;
	public EventDispatcher dispatcher = new EventDispatcher();
	private boolean initialized = false;
	private String serviceName = "";
	private String name = "";
	
	final private Object lock = new Object();
	
	
	public ServiceSubscriber(String svrAddr,String svrName) {
		serviceName = svrAddr;
		initialized = false;
		handler = new RequestHandler();
		handler.dispatcher.addListener(this);
	}
	
	public final boolean isReady(){
		synchronized (lock) {
			return true;
		}	
	}
	
	@Override
	public void finalize(){
		isReady();
		synchronized (lock) {
			this.handler.isReady();
			this.handler.dispatcher.removeListener(this);
		}
		if(dispatcher!=null){
			dispatcher.clear();
		}
		try {
			super.finalize();
		} catch (Throwable e) {
			log.error(e.getMessage());
		}
	
		
	}
	@Override
	public final void onEvent(Object source, Event event) {
		TextMessage msg = (TextMessage)event;
		if(dispatcher!=null){
			dispatcher.dispatch(source, msg);
		}
	}

	

}
