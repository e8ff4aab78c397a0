/*
 * Checks the translation bundles for each language that LanguagePanel lists. ResourceBundle must
 * resolve to that exact locale, and the language's properties file must have the English key set
 * with the same numbered placeholders per key. Values without placeholders must not contain a
 * doubled apostrophe. Values with placeholders must format through MessageFormat to the text with
 * doubled apostrophes halved and each {n} replaced.
 */
package lu.lorvavio.afelo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import lu.lorvavio.afelo.server.LanguagePanel;

public class LangkitTest {

	/**
	 * Captures only plain placeholders such as {0}; a form like {0,number} does not match, so the
	 * placeholder comparison leaves it out.
	 */
	private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\d+)\\}");

	@Test
	public void everyOfferedLanguageHasItsOwnBundleWithTheEnglishKeysAndPlaceholders() throws Exception {
		Properties english = load("/" + AfeloProperties.LANGKIT + ".properties");
		Collection<Locale> offered = LanguagePanel.loadLanguageList().values();
		assertFalse(offered.isEmpty());
		for (Locale locale : offered) {
			// the bundle AfeloProperties loads for this language is the language's own file
			assertEquals(locale, ResourceBundle.getBundle(AfeloProperties.LANGKIT, locale).getLocale());
			// English is the base bundle itself; langkit_en only names it
			Properties own = locale.getLanguage().equals("en") ? english
					: load("/" + AfeloProperties.LANGKIT + "_" + locale + ".properties");
			// Comparing whole key sets catches both missing and extra keys, and the message names
			// the locale.
			assertEquals(locale.toString(), english.stringPropertyNames(), own.stringPropertyNames());
			for (String key : english.stringPropertyNames()) {
				String value = own.getProperty(key);
				Set<String> placeholders = placeholders(value);
				assertEquals(locale + " " + key, placeholders(english.getProperty(key)), placeholders);
				if (placeholders.isEmpty()) {
					// read as it is, so a doubled apostrophe would show doubled
					assertFalse(locale + " " + key, value.contains("''"));
				} else {
					// formatted, only the doubled apostrophes and the placeholders change
					String expected = value.replace("''", "'");
					for (String p : placeholders) {
						expected = expected.replace("{" + p + "}", "#" + p + "#");
					}
					// The arguments are the literal texts #0#, #1# and #2#. For example, "It''s
					// {0}" must format to "It's #0#".
					assertEquals(locale + " " + key, expected,
							new MessageFormat(value, locale).format(new Object[] { "#0#", "#1#", "#2#" }));
				}
			}
		}
	}

	/**
	 * Returns the placeholder numbers as strings in a TreeSet, so order and repetition don't
	 * matter: "{1} of {0} {0}" gives [0, 1].
	 */
	private static Set<String> placeholders(String value) {
		Set<String> found = new TreeSet<String>();
		Matcher m = PLACEHOLDER.matcher(value);
		while (m.find()) {
			found.add(m.group(1));
		}
		return found;
	}

	private static Properties load(String resource) throws Exception {
		Properties props = new Properties();
		// A missing bundle file makes this stream null, and the test then fails at load.
		InputStream in = LangkitTest.class.getResourceAsStream(resource);
		props.load(in);
		in.close();
		return props;
	}
}
