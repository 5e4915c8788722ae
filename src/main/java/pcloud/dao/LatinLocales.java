/*
 * Groups the languages and Unicode blocks treated as Latin script: twenty-eight language codes,
 * including both "no" and "nb", and five blocks from Basic Latin to Latin Extended Additional.
 */
package pcloud.dao;

import java.lang.Character.UnicodeBlock;

final class LatinLocales
{
	static final String[] languages =
	{ "en", "de", "fr", "es", "it", "pt", "nl", "sv", "da", "no", "nb", "fi", "is", "pl", "cs", "sk", "sl", "hr", "hu", "ro", "tr", "et", "lv", "lt", "ca", "id", "ms", "vi" };

	static final Character.UnicodeBlock[] blocks =
	{ UnicodeBlock.BASIC_LATIN, UnicodeBlock.LATIN_1_SUPPLEMENT, UnicodeBlock.LATIN_EXTENDED_A, UnicodeBlock.LATIN_EXTENDED_B, UnicodeBlock.LATIN_EXTENDED_ADDITIONAL };
}
