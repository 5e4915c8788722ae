/*
 * Statement categories, from paged and plain selects to writes and generic execution.
 */
package pcloud.dao;

enum StatementKind
{
	selectListPage, selectList, select, insert, update, delete, execute;
}
