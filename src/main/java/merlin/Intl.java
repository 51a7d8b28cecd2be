package merlin;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Every user-visible string goes through {@link #intl(String)}. The English text is the key: a
 * translation bundle "merlin.intl" for the current locale, where present, maps it to the local
 * text; otherwise the English text is shown as it is.
 */
public class Intl {
	private static final ResourceBundle s_bundle = loadBundle();

	private static ResourceBundle loadBundle() {
		try {
			// The bundle is looked up once, when the class loads. A later change of the default
			// locale has no effect.
			return ResourceBundle.getBundle("merlin.intl", Locale.getDefault());
		} catch (MissingResourceException e) {
			return null;
		}
	}

	public static String intl(String text) {
		// A null text comes back as null. A text with no entry in the bundle comes back unchanged.
		if (s_bundle == null || text == null || !s_bundle.containsKey(text))
			return text;
		return s_bundle.getString(text);
	}
}
