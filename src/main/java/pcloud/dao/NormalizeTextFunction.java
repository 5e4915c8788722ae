/*
 * SQLite user function that returns its first text argument after DateFormatter.format.
 */
package pcloud.dao;

import org.sqlite.Function;

import link.util.date.DateFormatter;

final class NormalizeTextFunction extends Function
{
	NormalizeTextFunction(GenericDao dao)
	{
	}

	protected final synchronized void xFunc() throws java.sql.SQLException
	{
		try
		{
			String content = value_text(0);

			String result = DateFormatter.format(content);

			result(result);
		}
		catch (Exception e)
		{
			// Any failure in formatting returns the input unchanged instead of raising an SQL
			// error.
			result(this.value_text(0));
		}
	}
}
