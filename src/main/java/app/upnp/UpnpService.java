/*
 * Represents one remote UPnP service and talks to it over SOAP and an event subscription. Actions
 * become SOAP requests posted to controlUrl: invoke does this synchronously and returns an
 * ActionResponse, while invokeAsync hands the action and user id to an AsyncInvoker built with
 * this object as callback, and handle then publishes an ActionResult on actionEvents. Text
 * notifications from the ServiceSubscriber arrive in onEvent and are republished on stateEvents.
 * The description is fetched on first use and cached.
 */
package app.upnp;

import app.event.Event;
import app.event.EventDispatcher;
import app.event.Listener;
import app.http.ServiceSubscriber;
import app.http.SoapUrlStreamHandler;
import app.http.TextMessage;
import app.soap.SoapRequestBuilder;
import app.soap.SoapResponseParser;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UpnpService implements Listener, Service, Callback
{
	private static Logger logger = LoggerFactory.getLogger(app.upnp.UpnpService.class);

	/**
	 * Dispatches the results of asynchronous action calls
	 */
	public EventDispatcher actionEvents = new EventDispatcher();

	/**
	 * Dispatches the notifications received through the event subscription
	 */
	public EventDispatcher stateEvents = new EventDispatcher();

	private ServiceSubscriber eventClient;

	private String namespace = "";

	private String serviceType = "";

	private String descriptionUrl = "";

	private String controlUrl = "";

	private String eventUrl = "";

	@Override
	public final ServiceType getServiceType()
	{
		return type;
	}

	private ServiceType type = ServiceType.NoneService;

	@Override
	public final DeviceXmlParser getDescription()
	{
		// A null fetch result is not cached, so the next call fetches again.
		if (description == null)
			description = DeviceXmlParser.fetchServiceDescription(descriptionUrl);
		return description;
	}

	private String baseUrl = "";

	private DeviceXmlParser description = null;

	public UpnpService(String namespace, String serviceType, String descriptionUrl, String controlUrl, String eventUrl, String displayName, String baseUrl)
	{
		this.namespace = namespace;
		this.serviceType = serviceType;
		this.descriptionUrl = descriptionUrl;
		this.controlUrl = controlUrl;
		this.eventUrl = eventUrl;
		this.baseUrl = baseUrl;
		type = parseServiceType(this.serviceType);
		// The subscriber's callback path joins baseUrl and serviceType with a slash, e.g. "B" and
		// "S" give "B/S".
		eventClient = new ServiceSubscriber(this.eventUrl, (new StringBuilder()).append(baseUrl).append("/").append(serviceType).toString());
		eventClient.dispatcher.addListener(this);
	}

	@Override
	public final boolean invokeAsync(Action action, String userId)
	{
		AsyncInvoker worker = new AsyncInvoker(this);
		worker.setDaemon(true);
		worker.setName("InvokeAction");
		// handle expects exactly this two-element layout, with the action first and the user id
		// second. true is returned before the call has run.
		worker.execute(new Object[] { action, userId });
		return true;
	}

	@Override
	public final ActionResponse invoke(Action action, String userId)
	{
		SOAPMessage request;
		ActionResponse actionResponse;

		request = SoapRequestBuilder.buildRequest(action, namespace);
		try
		{
			SOAPMessage response = call(request, userId, action.getName());
			actionResponse = SoapResponseParser.parseResponse(response);
		}
		catch (MalformedURLException e)
		{
			// A control URL that cannot be parsed yields an empty response named after the action,
			// without logging.
			actionResponse = new ActionResponse(action.getName(), new ArrayList());
		}
		catch (SOAPException se)
		{
			logger.error((new StringBuilder()).append("[DLNA Service] invokeAction SOAPException ERROR Occurs: ").append(se.getMessage()).toString());
			// Here the response is named after the exception message rather than the action.
			actionResponse = new ActionResponse(se.getMessage(), new ArrayList());
		}

		return actionResponse;
	}

	@Override
	public final void finalize()
	{
		eventClient.isReady();
		// The listener is removed before the dispatchers are cleared, so subscriber events no
		// longer reach this service.
		eventClient.dispatcher.removeListener(this);
		eventClient.finalize();
		actionEvents.clear();
		stateEvents.clear();
		try
		{
			super.finalize();
		} 
		catch (Throwable e)
		{
			logger.error(e.getMessage());
		}
	}

	private SOAPMessage call(SOAPMessage request, String userId, String shortActionName) throws MalformedURLException, SOAPException
	{

		SOAPMessage response;
		SOAPConnectionFactory soapConnectionFactory = SOAPConnectionFactory.newInstance();
		SOAPConnection soapConnection = soapConnectionFactory.createConnection();
		try
		{
			// A null context means controlUrl must be an absolute URL. The stream handler receives
			// the user id, action name, namespace and 10000 for each request.
			response = soapConnection.call(request, new URL(null, controlUrl, SoapUrlStreamHandler.create(controlUrl, userId, shortActionName, namespace, 10000)));
		} 
		finally
		{
			// Closing in finally releases the connection even when the call throws.
			if (soapConnection != null)
				soapConnection.close();
		} 

		return response;
	}

	private static ServiceType parseServiceType(String value)
	{
		ServiceType result = ServiceType.Unknown;

		for (ServiceType type : ServiceType.values())
		{
			// The first enum constant whose name occurs in value, ignoring case, wins, so
			// declaration order decides overlaps. With no match the result is Unknown.
			if (value.toUpperCase().contains(type.name().toUpperCase()))
			{
				result = type;
				break;
			}
		}

		return result;
	}

	@Override
	public final void handle(Object arg)
	{
		ActionResponse response;
		Exception lastEx;
		String path;

		Object[] objArray;

		objArray = (Object[]) arg;

		// Arguments of any other shape are ignored silently, and no result is dispatched.
		if (objArray.length == 2 && objArray[0] instanceof Action)
		{

			Action action = (Action) objArray[0];
			path = (String) objArray[1];
			SOAPMessage _response;
			lastEx = null;
			response = null;

			try
			{
				_response = call(SoapRequestBuilder.buildRequest(action, namespace), path, action.getName());
				response = SoapResponseParser.parseResponse(_response);
			}
			catch (Exception ex)
			{
				lastEx = ex;
				response = null;
				logger.error(ex.getMessage());
			}
			finally
			{
				// Dispatching in finally means every valid request produces an ActionResult: on
				// failure it carries a null response and the exception.
				actionEvents.dispatch(this, new ActionResult(action.getName(), action, response, lastEx, false));
			}
		}
	}

	@Override
	public final void onEvent(Object sender, Event e)
	{
		// The cast assumes the subscriber only dispatches TextMessage events.
		TextMessage message = (TextMessage) e;
		UpnpService upnpService = this;
		logger.info((new StringBuilder()).append("[DLNA Service] event from ").append(eventUrl).append(": ").append(message.getText()).toString());
		if (upnpService.stateEvents != null)
			upnpService.stateEvents.dispatch(upnpService, EventMessage.create(upnpService.baseUrl, upnpService.type, message.getText()));
	}
}
