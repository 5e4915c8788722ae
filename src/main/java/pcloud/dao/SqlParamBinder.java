/*
 * Rewrites SQL with named placeholders in three passes: #{name} becomes the raw parameter value,
 * ${name} that value as a single-quoted literal with quotes doubled, and :{name} a ? marker whose
 * name is recorded in order. The constructor runs every pass at once; getSql then holds the text
 * after the first two passes, and getParsedSql the text with ? markers, whose positions match
 * getParamNames.
 */
package pcloud.dao;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SqlParamBinder
{
	private String sql;
	private String parsedSql;
	private String[] paramNames;

	public SqlParamBinder(String sql, TypedMap params)
	{
		this.sql = sql;
		this.bind(params);
	}

	// #{param},${param}는 replace, :{param}는 bind처리
	private final void bind(TypedMap bindParams)
	{
		try
		{
			// Names may use only letters, underscore and hyphen, so a placeholder like #{id2} does
			// not match and stays in the text.
			Pattern pattern = Pattern.compile("(\\#\\{)([a-zA-Z_-]{1,})(\\})");
			Matcher matcher = pattern.matcher(this.sql);

			StringBuffer sb = new StringBuffer();
			while (matcher.find())
			{
				String key = matcher.group(2);
				String value = null;

				// A null map fails only once a placeholder is found; SQL without # or $
				// placeholders needs no map.
				if (bindParams == null)
				{
					throw new Exception("bindParams is null");
				}

				// Values must be Strings; any other type raises ClassCastException.
				value = (String) bindParams.get(key);

				// A missing or empty value removes a # placeholder, while a $ placeholder becomes
				// ''.
				if (value == null || value.isEmpty() == true)
				{
					matcher.appendReplacement(sb, "");
				}
				else
				{
					value = Matcher.quoteReplacement(value);
					matcher.appendReplacement(sb, value);
				}
			}
			matcher.appendTail(sb);
			this.sql = sb.toString();

			// $, string replace
			pattern = Pattern.compile("(\\$\\{)([a-zA-Z_-]{1,})(\\})");
			matcher = pattern.matcher(this.sql);

			sb = new StringBuffer();
			while (matcher.find())
			{
				String key = matcher.group(2);
				String value = null;

				if (bindParams == null)
				{
					throw new Exception("bindParams is null");
				}

				value = (String) bindParams.get(key);

				if (value == null || value.isEmpty() == true)
				{
					matcher.appendReplacement(sb, "''");
				}
				else
				{
					// Example: O'Neil becomes 'O''Neil'; quoteReplacement keeps $ and backslash
					// literal.
					value = Matcher.quoteReplacement(value.replace("'", "''"));
					matcher.appendReplacement(sb, "'" + value + "'");
				}
			}
			matcher.appendTail(sb);
			this.sql = sb.toString();

			// :, bind
			Vector list = new Vector();

			pattern = Pattern.compile("(\\:\\{)([a-zA-Z_-]{1,})(\\})");
			matcher = pattern.matcher(this.sql);

			sb = new StringBuffer();
			while (matcher.find())
			{
				String key = matcher.group(2);
				matcher.appendReplacement(sb, "?");
				list.add(key);
			}
			matcher.appendTail(sb);
			this.parsedSql = sb.toString();

			// A repeated name is listed once per occurrence, so :{a} twice gives [a, a].
			this.paramNames = (String[]) list.toArray(new String[list.size()]);

			return;
		}
		catch (Throwable t)
		{
			// Checked exceptions leave undeclared through sneakyThrow.
			throw sneakyThrow(t);
		}
	}

	public final String getSql()
	{
		return this.sql;
	}

	public final void setSql(String s)
	{
		this.sql = s;
	}

	public final String getParsedSql()
	{
		return this.parsedSql;
	}

	public final void setParsedSql(String s)
	{
		this.parsedSql = s;
	}

	public final String[] getParamNames()
	{
		return this.paramNames;
	}

	// rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
