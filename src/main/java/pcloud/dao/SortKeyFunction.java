/*
 * SQLite user function building sort keys: integers pass through as numbers, text becomes
 * "order|initial|text" so rows group by category before initial and text, and any other type or
 * failure returns the argument as text.
 */
package pcloud.dao;

import org.sqlite.Function;

import pcloud.cache.KoreanInitials;

final class SortKeyFunction extends Function
{
	SortKeyFunction(GenericDao dao)
	{
	}

	protected final synchronized void xFunc() throws java.sql.SQLException
	{
		try
		{
			switch (value_type(0))
			{
			case 1: // SQLITE_INTEGER
			{
				result(this.value_long(0));
				break;
			}
			case 3: // SQLITE_TEXT
			{
				String content = value_text(0);
				String jamo = KoreanInitials.getInitials(content).toUpperCase();
				// If the initials string is empty, charAt throws and the catch returns the raw
				// text.
				char seat = jamo.charAt(0);
				// sort key "group|initial|text": '#' initials first, then the user's script, Latin and the rest
				int order;
				// For a '#' initial, digits get 12, ASCII punctuation 11 and anything else 10, so
				// all these keys sort ahead of the 2x groups.
				if (seat == '#')
				{
					char head = content.charAt(0);
					if ('0' <= head && head <= '9')
						order = 12;
					else if (('!' <= head && head <= '/') || (':' <= head && head <= '@') || ('[' <= head && head <= '`') || ('{' <= head && head <= 127))
						order = 11;
					else
						order = 10;
				}
				else
				{
					// Read on every call, so a change to user.language affects later keys.
					String userLocale = java.lang.System.getProperty("user.language");
					ScriptType userScript = LanguageScripts.scriptForLanguage(userLocale);
					ScriptType headScript = LanguageScripts.scriptForChar(seat);

					// 21 for the user language's script, 22 for other ASCII letters, 23 for the
					// rest.
					if (userScript.equals(headScript))
						order = 21;
					else if (('A' <= seat && seat <= 'Z') || ('a' <= seat && seat <= 'z'))
						order = 22;
					else
						order = 23;
				}
				StringBuilder b = new StringBuilder();
				// Example: order 22, initial 'A' and content "apple" yield "22|A|apple".
				result(b.append(order).append('|').append(seat).append('|').append(content).toString());
				break;
			}
			default:
			{
				result(this.value_text(0));
			}
			}
		}
		catch (Exception e)
		{
			result(this.value_text(0));
		}
	}
}
