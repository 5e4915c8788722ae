/*
 * Japanese language code and the kana Unicode blocks mapped to the Japanese script type.
 */
package pcloud.dao;

import java.lang.Character.UnicodeBlock;

final class JapaneseLocales
{
	static final String[] languages =
	{ "ja" };

	static final Character.UnicodeBlock[] blocks =
	{ UnicodeBlock.HIRAGANA, UnicodeBlock.KATAKANA, UnicodeBlock.KATAKANA_PHONETIC_EXTENSIONS, };
}
