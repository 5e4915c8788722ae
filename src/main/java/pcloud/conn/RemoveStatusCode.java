/*
 * Removal status codes; only the second constructor argument is kept and returned.
 */
package pcloud.conn;

public enum RemoveStatusCode
{
	SCS_NO_MORE_REMOVE(0, -114),
	;

	private final int code;

	private RemoveStatusCode(int platformCode, int code) {
		this.code = code;
	}
	
	public final int getCode() {
		return code;
	}
}
