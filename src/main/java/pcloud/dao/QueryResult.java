/*
 * Mutable holder for collected rows, current row, count, byte total and a done flag.
 */
package pcloud.dao;

import java.util.ArrayList;

final class QueryResult
{
	long totalBytes = 0L;
	ArrayList rows = new ArrayList();
	TypedMap row = null;
	int count = 0;
	boolean done = false;
}
