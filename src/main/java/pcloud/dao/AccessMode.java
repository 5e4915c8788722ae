/*
 * Two access levels, readable and writable, as enum constants.
 */
package pcloud.dao;

public enum AccessMode
{
    readable, writable
}
