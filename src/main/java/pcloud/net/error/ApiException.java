package pcloud.net.error;

import java.io.IOException;

/**
 * A request to a peer device's API failed on the peer's side (as opposed to the connection failing).
 */
public class ApiException extends IOException {
	private static final long serialVersionUID = 1L;

	public ApiException(String message) {
		super(message);
	}

	public ApiException(String message, Throwable cause) {
		super(message, cause);
	}
}
