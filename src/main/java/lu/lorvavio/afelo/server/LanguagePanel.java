/*
 * Settings tab that lists the available languages as clickable flag labels and records the chosen
 * code in PropertyStore under the language key. The name-to-locale map comes from a bundled
 * properties file. Labels are ordered English first and Deutsch second, with the rest in the map's
 * iteration order. A click rereads the language saved in the user's home properties file, stores
 * the new code and re-highlights it in italic. It also sets languageChanged, which
 * ConfigurationWindow reads to decide on a restart.
 */
package lu.lorvavio.afelo.server;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Scanner;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import lu.lorvavio.afelo.AfeloProperties;
import lu.lorvavio.afelo.ClickableLabel;
import lu.lorvavio.afelo.ResourceLoader;
import lu.lorvavio.files.GraphicsUtils;
import lu.lorvavio.files.ImageUtils;

public class LanguagePanel extends BasePanel {

	/** language list **/
	public static final String LANGLIST_PATH = "/langlist.properties";

	/**
	 * Display name to Locale, built by loadLanguageList; button texts are its keys, which
	 * highlightCurrentLanguage looks up.
	 */
	private HashMap<String, Locale> localeByName;

	private LinkedList<ClickableLabel> languageButtons;

	private Font normalFont;
	private Font selectedFont;

	private Color grayColor;
	private Color blackColor;

	/**
	 * Reused as the label under construction in the loop and as the iteration variable in
	 * highlightCurrentLanguage; it holds nothing meaningful between calls.
	 */
	private ClickableLabel languageButton;

	/**
	 * True when the last click chose a code that differs, ignoring case, from the saved one; false
	 * until the first click.
	 */
	private boolean languageChanged;

	// selected language and the language saved in the user's properties file
	private String currentLanguage;
	private String savedLanguage;

	public LanguagePanel() {

		super(AfeloProperties.translate("set-01-0001"));

		// Six fixed rows; with zero columns GridLayout adds columns as needed, so seven languages
		// fill two columns.
		final JPanel languagePanel = new JPanel(new GridLayout(6, 0));
		languagePanel.setOpaque(false);
		languageChanged = false;

		normalFont = new Font("Arial", Font.PLAIN, 18);
		selectedFont = new Font("Arial", Font.ITALIC, 18);

		grayColor = Color.GRAY;
		blackColor = Color.BLACK;

		// language list
		localeByName = loadLanguageList();

		final Iterator<String> it = localeByName.keySet().iterator();

		languageButtons = new LinkedList<ClickableLabel>();

		while (it.hasNext()) {

			final String langName = it.next();
			
			// A Locale built from a language key prints that key lowercased, so key de gives de.
			// That code names the flag /images/de.gif and is the value stored on click.
			final String localeCode = localeByName.get(langName).toString();

			ImageIcon flagIcon = null;
			// Any exception while loading the flag is swallowed and flagIcon stays null.
			try {
				flagIcon = ImageUtils.getIcon("/images/" + localeCode
						+ ".gif");
			} catch (Exception e) {
			}

			languageButton = new ClickableLabel(flagIcon, langName, blackColor, grayColor,
					normalFont) {

				@Override
				public void onClick() {
					
					try {
						// Rereads savedLanguage on every click; if the file is missing the trace
						// is printed and the previous value is kept.
						readSavedLanguage();
					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
					}
					
					// set language
					PropertyStore.getInstance().setProperty("language", localeCode);

					// highlight current language
					highlightCurrentLanguage();

					// check if language has changed since last session
					if (currentLanguage.equalsIgnoreCase(savedLanguage)) {
						languageChanged = false; // the languages are the same
					} else {
						languageChanged = true; // the languages have changed
					}
				}
			};

			languageButton.setOpaque(false);

			languageButton.setHorizontalAlignment(SwingConstants.LEFT);

			// reorder list
			if (languageButton.getText().equals("English")) {
				languageButtons.addFirst(languageButton); // English will be first

			} else if (languageButton.getText().equals("Deutsch")) {
				try {
					if (languageButtons.getFirst().getText()
							.equals("English")) {
						languageButtons.add(1, languageButton); // English is first, so German goes second
					} else {
						languageButtons.addFirst(languageButton); // English is not yet
																	// there
					}
				} catch (NoSuchElementException ex) {
					languageButtons.addFirst(languageButton); // list is still empty
				}

			} else {
				languageButtons.addLast(languageButton);
			}

		}

		// add list to panel
		final ListIterator<ClickableLabel> buttons = languageButtons.listIterator(0);
		while (buttons.hasNext()) {
			languagePanel.add(buttons.next());
		}

		// highlight currently selected
		highlightCurrentLanguage();

		// make it scrollable
		final JScrollPane pane = new JScrollPane(languagePanel);
		pane.setOpaque(false);
		pane.getViewport().setOpaque(false);
		pane.setBorder(null);
		pane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		// left align
		final FlowLayout leftAlignment = new FlowLayout();
		leftAlignment.setAlignment(FlowLayout.LEFT);
		final JPanel pnl = new JPanel(leftAlignment);
		pnl.setOpaque(false);
		pnl.add(pane);

		// put on panel
		setLayout(new BorderLayout());
		add(BorderLayout.CENTER, pnl);
		add(BorderLayout.NORTH, GraphicsUtils.createVerticalSpacer(30));
		add(BorderLayout.WEST, GraphicsUtils.createHorizontalSpacer(30));

	}

	/** read current saved application language from the properties file **/
	public void readSavedLanguage() throws FileNotFoundException {

		// Reads ~/.afelo.properties directly, not through the store; a missing file throws
		// FileNotFoundException to the caller.
		Scanner readLang = new Scanner(new File(System.getProperty("user.home"),
				".afelo.properties"));

		while (readLang.hasNextLine()) {

			final String line = readLang.nextLine();

			// Keeps the last two characters of any line containing language=, so language=de gives
			// de. A later matching line overrides an earlier one, and no match leaves
			// savedLanguage unchanged.
			if (line.contains("language=")) {
				savedLanguage = line
						.subSequence(line.length() - 2, line.length()).toString();
			}

		}
		readLang.close();

	}

	public boolean isLanguageChanged() {
		return languageChanged;
	}

	private void highlightCurrentLanguage() {
		currentLanguage = PropertyStore.getInstance().getProperty(
				"language");
		if (currentLanguage == null) {
			return;
		}

		final ListIterator<ClickableLabel> buttons = languageButtons.listIterator(0);
		while (buttons.hasNext()) {
			languageButton = buttons.next();
			// Button text is the display name, so the lookup yields that button's locale; the
			// match gets the italic font and every other button the plain one.
			if (localeByName.get(languageButton.getText()).toString()
					.equals(currentLanguage)) {
				languageButton.setFont(selectedFont);
			} else {
				languageButton.setFont(normalFont);
			}
		}
	}

	/** language list **/
	public static HashMap<String, Locale> loadLanguageList() {
		final Properties props = new Properties();
		try {
			// On an IOException the trace is printed and the map comes back empty, leaving no
			// language buttons.
			props.load(ResourceLoader.getResourceStream(LANGLIST_PATH));
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		final HashMap<String, Locale> map = new HashMap<String, Locale>();

		final Enumeration keys = props.keys();
		while (keys.hasMoreElements()) {
			final String key = keys.nextElement().toString();
			// The file maps locale codes to display names, so the map is inverted here; two codes
			// with the same display name keep only one entry.
			map.put(props.getProperty(key), new Locale(key));
		}

		return map;
	}
}
