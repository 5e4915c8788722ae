/*
 * Callback contract that maps an integer failure code to an integer result.
 */
package pcloud.conn;

public abstract interface CodeMapper
{
	public abstract int onNtsFailure(int code);
}
