/*
 * Kinds of database schema objects: table, trigger and index.
 */
package pcloud.dao;

public enum SchemaObjectType
{
	table, trigger, index
}
