package pcloud.web.asfsetting;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import link.util.rest.ResponseBuilder;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sec.allshare.ERROR;
import com.sec.allshare.ServiceConnector;
import com.sec.allshare.ServiceProvider;
import com.sec.allshare.local.LocalProvider;

/**
 * The program's connection to the "DMS ASF" service: made once, on the first request to /setting/asf, with
 * ServiceConnector.createServiceProvider; the ServiceProvider of onCreated is kept until onDeleted. While there is none,
 * a request waits at most three seconds and gets 503 with a short JSON reason.
 */
public final class AsfService implements ServiceConnector.IServiceConnectEventListener {
	private static Logger log = LoggerFactory.getLogger(AsfService.class);
	private static final AsfService instance = new AsfService();
	private boolean connecting;
	private ServiceProvider provider;

	static LocalProvider dms() {
		return instance.provider().getLocalProvider();
	}

	private synchronized ServiceProvider provider() {
		if (!connecting) {
			connecting = true;
			ServiceConnector.createServiceProvider(this);
		}
		long end = System.currentTimeMillis() + 3000;
		try {
			while (provider == null && System.currentTimeMillis() < end) {
				wait(100);
			}
		} catch (InterruptedException e) {
		}
		if (provider == null) {
			throw new NotConnected();
		}
		return provider;
	}

	static Response error(Status status, ERROR result, String reason) {
		return ResponseBuilder.status(status, new JSONObject().put("result", result).put("reason", reason), MediaType.APPLICATION_JSON).build();
	}

	static Response ok(String name, Object value) {
		return ResponseBuilder.ok(new JSONObject().put(name, value), MediaType.APPLICATION_JSON).build();
	}

	public synchronized void onCreated(ServiceProvider provider, ServiceConnector.ServiceState state) {
		log.info("DMS ASF service connected: " + state);
		this.provider = provider;
		notifyAll();
	}

	public synchronized void onDeleted(ServiceProvider provider) {
		log.info("DMS ASF service disconnected");
		this.provider = null;
	}

	/** Thrown while the service is not connected; answered 503 (mapped, so Jersey does not log it as a server fault). */
	@Provider
	public static class NotConnected extends RuntimeException implements ExceptionMapper<NotConnected> {
		public Response toResponse(NotConnected e) {
			return error(Status.SERVICE_UNAVAILABLE, ERROR.SERVICE_NOT_CONNECTED, "not connected to the DMS ASF service (no registry entry, or not yet connected)");
		}
	}
}
