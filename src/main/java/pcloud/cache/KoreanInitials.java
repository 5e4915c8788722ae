/*
 * Picks an index letter for a string's first non-blank character: a Hangul initial consonant, a
 * bare jamo as is, a capitalised letter, or "#" for null, blank input and non-letters.
 */
package pcloud.cache;

import java.text.Normalizer;

/**
 * 문자열 첫 글자의 색인 문자(한글 초성, 라틴 대문자, 그 밖의 문자는 대문자 그대로, 숫자/기호는 "#")를 구한다.
 */
public final class KoreanInitials
{
	private static final char[] CHOSEONG =
	{ 'ㄱ', 'ㄲ', 'ㄴ', 'ㄷ', 'ㄸ', 'ㄹ', 'ㅁ', 'ㅂ', 'ㅃ', 'ㅅ', 'ㅆ', 'ㅇ', 'ㅈ', 'ㅉ', 'ㅊ', 'ㅋ', 'ㅌ', 'ㅍ', 'ㅎ' };

	private KoreanInitials()
	{
	}

	public static String getInitials(String text)
	{
		if (text == null)
			return "#";
		String trimmed = text.trim();
		if (trimmed.isEmpty())
			return "#";

		char ch = trimmed.charAt(0);
		if (ch >= 0xAC00 && ch <= 0xD7A3)
			return String.valueOf(CHOSEONG[(ch - 0xAC00) / (21 * 28)]);
		if (ch >= 0x3131 && ch <= 0x314E)
			return String.valueOf(ch);
		if (!Character.isLetter(ch))
			return "#";

		// NFD splits 'é' into 'e' plus an accent, so the letter is indexed under E.
		String base = Normalizer.normalize(String.valueOf(ch), Normalizer.Form.NFD);
		char head = base.charAt(0);
		if (head < 0x80 && Character.isLetter(head))
			return String.valueOf(Character.toUpperCase(head));
		return String.valueOf(Character.toUpperCase(ch));
	}
}
