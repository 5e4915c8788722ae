/*
 * Empty marker interface with no members that types can implement.
 */
package pcloud.conn;

public abstract interface Tag
{
}
