package app.http;

import app.event.Event;
import app.event.EventDispatcher;
import app.event.Listener;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceSubscriber implements Listener {
	private static Logger log=LoggerFactory.getLogger(ServiceSubscriber.class);

	private RequestHandler handler = null;
	public EventDispatcher dispatcher = new EventDispatcher();
	private boolean initialized = false;
	private String serviceName = "";
	private String name = "";
	private String sid = null;
	private volatile boolean stopped = false;
	/**
	 * One client is shared by every instance, with a 5-second connect timeout.
	 */
	private static HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
	
	final private Object lock = new Object();
	
	
	public ServiceSubscriber(String svrAddr,String svrName) {
		serviceName = svrAddr;
		initialized = false;
		handler = new RequestHandler();
		handler.dispatcher.addListener(this);
		// Other addresses start no thread, so no subscription is ever made for them.
		if (serviceName.startsWith("http://")) {
			Thread subscriber = new Thread(this::keepSubscribed, "GENA " + serviceName);
			subscriber.setDaemon(true);
			subscriber.start();
		}
	}

	// SUBSCRIBE to the event URL with the handler's callback, then renew before the subscription times out
	private void keepSubscribed() {
		while (!stopped) {
			// This value applies when a round fails, giving a retry after 30 seconds.
			long timeout = 60;
			try {
				HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(serviceName)).timeout(Duration.ofSeconds(10))
						.method("SUBSCRIBE", HttpRequest.BodyPublishers.noBody()).header("TIMEOUT", "Second-1800");
				// Only the first subscription sends CALLBACK and NT; renewals send just the SID.
				if (sid == null)
					request.header("CALLBACK", "<" + handler.bind(serviceName) + ">").header("NT", "upnp:event");
				else
					request.header("SID", sid);
				HttpResponse<Void> response = client.send(request.build(), HttpResponse.BodyHandlers.discarding());
				synchronized (lock) {
					if (response.statusCode() == 200 && response.headers().firstValue("SID").isPresent()) {
						sid = response.headers().firstValue("SID").get();
						initialized = true;
						String value = response.headers().firstValue("TIMEOUT").orElse("Second-1800");
						// The check ignores case, and substring(7) drops the seven-character
						// "second-" prefix; for example, "Second-300" gives 300, while a value
						// such as "infinite" falls back to 1800.
						timeout = value.toLowerCase().matches("second-\\s*\\d+\\s*") ? Long.parseLong(value.substring(7).trim()) : 1800;
					} else {
						log.error("SUBSCRIBE " + serviceName + " failed: " + response.statusCode());
						sid = null;
						initialized = false;
					}
				}
			} catch (Exception e) {
				log.error("SUBSCRIBE " + serviceName + " failed: " + e.getMessage());
				sid = null;
			}
			try {
				// Sleeps half the granted timeout, at least 1 second; for example, 300 gives 150
				// seconds, and 1 gives 1 second because 1/2 is 0.
				Thread.sleep(Math.max(1, timeout / 2) * 1000);
			} catch (InterruptedException e) {
				// An interrupt ends the subscription thread for good.
				return;
			}
		}
	}
	
	public final boolean isReady(){
		synchronized (lock) {
			return true;
		}	
	}
	
	@Override
	public void finalize(){
		isReady();
		// The loop sees this flag only after its current sleep ends.
		stopped = true;
		synchronized (lock) {
			this.handler.isReady();
			this.handler.dispatcher.removeListener(this);
			// Unsubscribes only when a subscription is active.
			if (sid != null) {
				try {
					client.send(HttpRequest.newBuilder(URI.create(serviceName)).timeout(Duration.ofSeconds(5))
							.method("UNSUBSCRIBE", HttpRequest.BodyPublishers.noBody()).header("SID", sid).build(), HttpResponse.BodyHandlers.discarding());
				} catch (Exception e) {
					log.error(e.getMessage());
				}
				sid = null;
			}
			this.handler.stop();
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
		// The handler's dispatcher carries only TextMessage events built in handle, so this cast
		// holds for them.
		TextMessage msg = (TextMessage)event;
		if(dispatcher!=null){
			dispatcher.dispatch(source, msg);
		}
	}

	

}
