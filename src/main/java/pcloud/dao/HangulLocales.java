/*
 * Korean language code and the three Hangul blocks mapped to the Hangul script type.
 */
package pcloud.dao;

import java.lang.Character.UnicodeBlock;

final class HangulLocales
{
	static final String[] languages =
	{ "ko" };

	static final Character.UnicodeBlock[] blocks =
	{ UnicodeBlock.HANGUL_JAMO, UnicodeBlock.HANGUL_COMPATIBILITY_JAMO, UnicodeBlock.HANGUL_SYLLABLES, };
}
