package pcloud.dao;

/**
 * 문자열 체계를 정의한 enum
 *
 */
public enum ScriptType
{
	/**
	 * LanguageScripts returns DEFAULT when no language or block matches.
	 */
	DEFAULT, LATIN, CYRILLIC, GREEK, // Spell-By-Letter scripts
	HANGUL, CJK, JAPANESE, // no spaces, 1 char = 1 syllable (or more)
	ARABIC, HEBREW, HAF // Others: Arabic, Hebrew, half/full-width forms
}
