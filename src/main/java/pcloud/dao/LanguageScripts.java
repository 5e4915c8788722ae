package pcloud.dao;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * 지정한 Locale 문자열로 부터 문자열 체계(Latin, Cyrillic, CJK 등)를 추출하는 유틸리티 클래스
 *
 */
public final class LanguageScripts
{
	/** 언어 코드를 키로 사용하며 문자열 체계 종류를 값으로 갖는 HashMap 객체 */
	private static HashMap languageScripts = new LinkedHashMap();
	/** UnicodeBlock를 키로 사용하며 문자열 체계 종류를 값으로 갖는 HashMap 객체 */
	private static HashMap blockScripts;

	/**
	 * Later puts overwrite earlier ones, so a code or block listed by two locale classes keeps the
	 * script of the last loop that adds it.
	 */
	static
	{
		for (String language : LatinLocales.languages)
			languageScripts.put(language, ScriptType.LATIN);

		for (String language : CyrillicLocales.languages)
			languageScripts.put(language, ScriptType.CYRILLIC);
		for (String language : GreekLocales.languages)
			languageScripts.put(language, ScriptType.GREEK);

		for (String language : HangulLocales.languages)
			languageScripts.put(language, ScriptType.HANGUL);
		for (String language : CjkLocales.languages)
			languageScripts.put(language, ScriptType.CJK);
		for (String language : JapaneseLocales.languages)
			languageScripts.put(language, ScriptType.JAPANESE);

		for (String language : ArabicLocales.languages)
			languageScripts.put(language, ScriptType.ARABIC);

		for (String language : HebrewLocales.languages)
			languageScripts.put(language, ScriptType.HEBREW);

		// create a lookup table based on the Unicode Block of a character.
		blockScripts = new LinkedHashMap();

		for (Character.UnicodeBlock block : LatinLocales.blocks)
			blockScripts.put(block, ScriptType.LATIN);

		for (Character.UnicodeBlock block : CyrillicLocales.blocks)
			blockScripts.put(block, ScriptType.CYRILLIC);
		for (Character.UnicodeBlock block : GreekLocales.blocks)
			blockScripts.put(block, ScriptType.GREEK);

		for (Character.UnicodeBlock block : HangulLocales.blocks)
			blockScripts.put(block, ScriptType.HANGUL);
		for (Character.UnicodeBlock block : CjkLocales.blocks)
			blockScripts.put(block, ScriptType.CJK);
		for (Character.UnicodeBlock block : JapaneseLocales.blocks)
			blockScripts.put(block, ScriptType.JAPANESE);

		for (Character.UnicodeBlock block : ArabicLocales.blocks)
			blockScripts.put(block, ScriptType.ARABIC);

		for (Character.UnicodeBlock block : HebrewLocales.blocks)
			blockScripts.put(block, ScriptType.HEBREW);
		
		// Half/full-width forms have no language code, so they are added to the block table only.
		blockScripts.put(Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS, ScriptType.HAF);
	}


	/**
	 * 언어 코드에 해당하는 ScriptType 값을 리턴한다
	 *
	 * @param localeString 2-자리 언어 코드
	 * @return ScriptType 값
	 */
	public static ScriptType scriptForLanguage(String localeString)
	{
		// The lookup is exact, so "ko_KR" or "KO" gives DEFAULT, as does null or any unlisted
		// code.
		ScriptType scriptType = (ScriptType) languageScripts.get(localeString);
		if (scriptType == null)
			scriptType = ScriptType.DEFAULT;
		return scriptType;
	}


	/**
	 * 유니코드 문자에 해당하는 ScriptType 값을 리턴한다.
	 *
	 * @param ch 유니코드 문자
	 * @return ScriptType 값
	 */
	public static ScriptType scriptForChar(final char ch)
	{
		// UnicodeBlock.of returns null for a char outside every block; get(null) then finds
		// nothing and DEFAULT is returned.
		Character.UnicodeBlock unicodeBlock = Character.UnicodeBlock.of(ch);
		ScriptType scriptType = (ScriptType) blockScripts.get(unicodeBlock);
		if (scriptType == null)
			scriptType = ScriptType.DEFAULT;
		return scriptType;
	}
}
