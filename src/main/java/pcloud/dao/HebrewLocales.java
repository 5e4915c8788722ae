/*
 * Hebrew language code and block mapped to the Hebrew script type.
 */
package pcloud.dao;

import java.lang.Character.UnicodeBlock;

final class HebrewLocales
{
	static final String[] languages =
	{ "he" };

	static final Character.UnicodeBlock[] blocks =
	{ UnicodeBlock.HEBREW };
}
