/*
 * Greek language code and Unicode blocks mapped to the Greek script type.
 */
package pcloud.dao;

import java.lang.Character.UnicodeBlock;

final class GreekLocales
{
	static final String[] languages =
	{ "el" };

	static final Character.UnicodeBlock[] blocks =
	{ UnicodeBlock.GREEK, UnicodeBlock.GREEK_EXTENDED };
}
