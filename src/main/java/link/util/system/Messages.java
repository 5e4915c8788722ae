package link.util.system;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

// texts shown to the user, from the "messages" bundle of the current locale; a key without text is shown as is
public class Messages {

	public static String get(String key) {
		try {
			return ResourceBundle.getBundle("messages", LocaleManager.getLocale()).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
