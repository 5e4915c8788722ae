package link.util.rest;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

/**
 * Builds the JAX-RS responses of the REST handlers: a status, a body (JSON objects are sent as their text) and its media type.
 */
public final class ResponseBuilder {
	private ResponseBuilder() {
	}

	public static Response.ResponseBuilder status(Status status, Object entity, String mediaType) {
		return Response.status(status).entity(entity == null ? null : entity.toString()).type(mediaType);
	}

	public static Response.ResponseBuilder ok(Object entity, String mediaType) {
		return status(Status.OK, entity, mediaType);
	}
}
