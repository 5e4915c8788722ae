/*
 * Direction of an action argument, either In or Out.
 */
package app.upnp;

public enum Direction
{
	In, Out;
}
