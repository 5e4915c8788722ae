/*
 * Mutable bundle of a statement's SQL, parameters, names, kind and paging limits, with limits
 * defaulting to Integer.MAX_VALUE.
 */
package pcloud.dao;

final class QuerySpec
{
	long offset = 0L;
	StatementKind kind = null;
	SqlParamBinder binder = null;
	TypedMap params = null;
	String sql = null;
	String table = null;
	String alias = null;
	String name = null;
	int limit = Integer.MAX_VALUE;
	int maxRows = Integer.MAX_VALUE;
	int flags = 0;
}
