/*
 * Groups the languages and Unicode blocks treated as CJK: only "zh", plus three ideograph blocks
 * and the CJK symbols and punctuation block.
 */
package pcloud.dao;

import java.lang.Character.UnicodeBlock;

final class CjkLocales
{
	static final String[] languages =
	{ "zh" };

	static final Character.UnicodeBlock[] blocks =
	{ UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS, UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A, UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS, UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION };
}
