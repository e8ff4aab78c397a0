/*
 * Settings page that lets the user edit a working copy of the application properties in language,
 * server list and licence tabs. populate copies the application properties into the shared
 * PropertyStore, then builds the buttons and the tab pane, and the tab panels write their edits
 * into that store. The quit button saves the store back to the application properties. It then
 * restarts the program when the language panel reports a change, and otherwise calls reset. The
 * back button calls reset without saving, so edits stay only in the store until the next populate
 * copies over them.
 */
package lu.lorvavio.afelo.server;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import lu.lorvavio.afelo.Afelo;
import lu.lorvavio.afelo.AfeloProperties;
import lu.lorvavio.afelo.IndexedItem;
import lu.lorvavio.afelo.TitledPage;
import lu.lorvavio.files.FileUtils;
import lu.lorvavio.files.GraphicsUtils;

public class ConfigurationWindow extends TitledPage {

	private JTabbedPane tabs;
	private JButton backButton;
	private JButton quitButton;

	private LanguagePanel languagePanel;

	public ConfigurationWindow(Afelo app) {
		super(app);
		setTitle(AfeloProperties.translate("set-title-01"));
	}

	@Override
	public void populate() {
		// copy the application properties into the editable store
		PropertyStore.getInstance().copyFromAppProperties();

		// create elements
		JPanel content = new JPanel(new BorderLayout());
		content.setOpaque(false);

		JPanel cornerButtons = new JPanel();
		JPanel corner = new JPanel(new BorderLayout());
		cornerButtons.setOpaque(false);
		corner.setOpaque(false);

		corner.add(BorderLayout.EAST, cornerButtons);

		createBackButton();
		cornerButtons.add(backButton);

		createQuitButton();
		cornerButtons.add(quitButton);

		// Built after the store copy at the top of populate, since LanguagePanel reads the
		// language from the store while it is constructed.
		createTabs();
		content.add(BorderLayout.CENTER, tabs);
		
		content.add(BorderLayout.SOUTH, corner);
		
		// Fixed 50-pixel spacers on both sides keep the tabs away from the window edges.
		content.add(BorderLayout.WEST, GraphicsUtils.createHorizontalSpacer(50));
		content.add(BorderLayout.EAST, GraphicsUtils.createHorizontalSpacer(50));
		// add content
		setContent(content);
	}

	private void createQuitButton() {
		quitButton = new JButton(AfeloProperties.translate("b-0005"));
		quitButton.setToolTipText(AfeloProperties.translate("set-0001"));
		quitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// save properties
				try {
					// On a save failure the page stays open after a notice; no restart or reset.
					PropertyStore.getInstance().saveToAppProperties();
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
					JOptionPane.showMessageDialog(ConfigurationWindow.this, AfeloProperties.translate("err-0028") + e1.getMessage(),
							AfeloProperties.translate("err-01-003"), JOptionPane.INFORMATION_MESSAGE);
					return;
				} catch (IOException e1) {
					e1.printStackTrace();
					JOptionPane.showMessageDialog(ConfigurationWindow.this, AfeloProperties.translate("err-0028") + e1.getMessage(),
							AfeloProperties.translate("err-01-003"), JOptionPane.INFORMATION_MESSAGE);
					return;
				}

				// restart if language has changed
				if (languagePanel.isLanguageChanged()) {
					restartApplication();
					System.exit(0);
				}

				// Language unchanged: leave the page through reset, with the saved settings now in
				// the application properties.
				reset();
			}
		});
	}

	/**
	 * Restart the application. Determine OS and use shell script.
	 * **/
	public static void restartApplication() {
		// check if OS is Windows
		if (FileUtils.isWindows()) {
			// Windows: the notice blocks until dismissed, then the batch file is launched by name;
			// failures are only printed.
			try {
				JOptionPane.showMessageDialog(null,
						AfeloProperties.translate("err-0027"),
						AfeloProperties.translate("err-01-003"),
						JOptionPane.INFORMATION_MESSAGE);
				Runtime.getRuntime().exec("restartAFELO_WIN.bat");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// check if OS is Mac
		else if (FileUtils.isMac()) {
			try {

				String macCommand = "";
				String macScriptPath = "";
				String currentPath = "";
				String appPath = "";

				// Decoded disk path of this class's code source; URL decoding turns escapes such
				// as %20 back into spaces.
				currentPath = URLDecoder.decode(ConfigurationWindow.class.getProtectionDomain()
						.getCodeSource().getLocation().getPath(), "utf-8");

				// The script path is the code-source path with its last 10 characters dropped plus
				// /restartAFELO_MAC.sh. appPath drops the last 34 characters and appends the stub
				// path, so both depend on the exact tail of the code-source path.
				macScriptPath = URLDecoder.decode(
						(currentPath.substring(0, currentPath.length() - 10) + "/restartAFELO_MAC.sh"), "utf-8");

				appPath = URLDecoder
						.decode((currentPath.substring(0, currentPath.length()
								- 34) + "/Contents/MacOS/JavaApplicationStub"), "utf-8");

				File macScript = new File(macScriptPath);

				// A missing script is created empty and made executable with chmod +x, so the
				// later exec of its path can run it.
				if (!macScript.exists()) {
					macScript.createNewFile();
					Runtime.getRuntime().exec(
							new String[] { "chmod", "+x", macScriptPath });
				}

				// read script
				BufferedReader in = new BufferedReader(new FileReader(macScript));
				String line = null;
				while ((line = in.readLine()) != null) {
					macCommand += line + "\r\n";
				}
				in.close();

				// change path
				macCommand = macCommand.replace(macCommand, "'"
						+ appPath + "'");

				// write script
				FileWriter out = new FileWriter(macScriptPath);
				out.write(macCommand);
				out.close();

				// script
				String[] cmd = new String[] { macScriptPath };

				// disallow illegal formats in paths
				if (isSafePath(macScriptPath)) {
					JOptionPane.showMessageDialog(null,
							AfeloProperties.translate("err-0027"),
							AfeloProperties.translate("err-01-003"),
							JOptionPane.INFORMATION_MESSAGE);
					Runtime.getRuntime().exec(cmd);
				} else {
					JOptionPane.showMessageDialog(null,
							AfeloProperties.translate("err-0029"),
							AfeloProperties.translate("err-01-003"),
							JOptionPane.INFORMATION_MESSAGE);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// OS is Linux or UNIX
		else {
			try {
				JOptionPane.showMessageDialog(null,
						AfeloProperties.translate("err-0027"),
						AfeloProperties.translate("err-01-003"),
						JOptionPane.INFORMATION_MESSAGE);
				// Other systems: a command named afelo is launched, and any failure is dropped
				// silently.
				Runtime.getRuntime().exec("afelo");
			} catch (Exception e) {
				
			}
		}
	}

	/** disallow illegal formats in paths **/
	public static boolean isSafePath(String path) {

		boolean safe = true;

		// only letters, digits, underscores, forward slashes, periods, space, dash
		Pattern regex = Pattern.compile("^[\\w\\./ -]+$");
		Matcher matchstr = regex.matcher(path);

		if (!(matchstr.matches())) {
			safe = false;
		}

		return safe;
	}

	private void createBackButton() {
		backButton = new JButton(AfeloProperties.translate("b-0004"));
		backButton.setToolTipText(AfeloProperties.translate("set-0002"));
		backButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				reset();
			}
		});
	}

	private void createTabs() {

		tabs = new JTabbedPane();
		tabs.setOpaque(false);
		tabs.setBorder(null);
		tabs.setBounds(20, 20, 20, 20);

		// Kept in a field because the quit handler asks this panel whether the language changed.
		tabs.add(languagePanel = new LanguagePanel());
		tabs.add(new ServerListPanel(getApp()));
		tabs.add(new LicenceSettingsPanel(getApp()));

	}

	@Override
	public void reset() {
		// Listeners receive the IndexedItem with index 0 before clearListeners detaches them, then
		// the content is emptied so the next populate builds fresh components.
		fireEvent(new IndexedItem(this, 0));
		clearListeners();
		getContent().removeAll();
	}
}
