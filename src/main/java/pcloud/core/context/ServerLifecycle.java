/*
 * Callback through which the server is halted, given an integer code.
 */
package pcloud.core.context;

public interface ServerLifecycle {
	void haltServer(int code);
}
