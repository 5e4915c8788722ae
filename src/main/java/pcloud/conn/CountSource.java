/*
 * Single-method callback contract that reports a connection and returns an integer.
 */
package pcloud.conn;

public abstract interface CountSource
{
	public abstract int onNtsConnected();
}
