/*
 * Arabic-script language codes and Unicode blocks that the script lookup tables map to
 * ScriptType.ARABIC.
 */
package pcloud.dao;

import java.lang.Character.UnicodeBlock;

final class ArabicLocales
{
	static final String[] languages =
	{ "ar", "fa" };

	static final Character.UnicodeBlock[] blocks =
	{ UnicodeBlock.ARABIC, UnicodeBlock.ARABIC_PRESENTATION_FORMS_A, UnicodeBlock.ARABIC_PRESENTATION_FORMS_B };
}
