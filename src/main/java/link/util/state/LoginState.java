package link.util.state;

/**
 * Sign-in state of this server as SignInManager reports it.
 */
public enum LoginState {
	SIGNED_OUT, SIGNED_IN, SERVER_ERROR, NTS_ERROR, INVALID_TOKEN, FAILED
}
