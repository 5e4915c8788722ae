/*
 * Language codes and Unicode blocks that the script lookup maps to the Cyrillic script type.
 */
package pcloud.dao;

import java.lang.Character.UnicodeBlock;

final class CyrillicLocales
{
	static final String[] languages =
	{ "bg", "kk", "mk", "ru", "uk" };

	static final Character.UnicodeBlock[] blocks =
	{ UnicodeBlock.CYRILLIC, UnicodeBlock.CYRILLIC_SUPPLEMENTARY };
}
