/*
 * Returns the JVM default locale, which Messages and AppConfig use for texts and word order.
 */
package link.util.system;

import java.util.Locale;

public class LocaleManager {

	public static Locale getLocale() {
		return Locale.getDefault();
	}
}
