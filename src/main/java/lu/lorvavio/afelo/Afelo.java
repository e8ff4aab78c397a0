/*
 * Starts the desktop application and keeps the page navigation for a single window. main installs
 * the look and feel, builds the static frame and the static BrowserWindow, then start picks the
 * first page: a welcome wizard when ~/.afelo.properties is absent, otherwise the home page, with a
 * changelog pushed over it when the stored version differs from VERSION. Pages are pushed on a
 * stack by showPage and popped by goBack, which ends the JVM once the stack empties. Pages report
 * back to this object through onEvent, where index 0 means go back.
 */
package lu.lorvavio.afelo;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.Stack;

import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.RootPaneContainer;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

import app.mac.menu.MacMenuBase;
import lu.lorvavio.afelo.lookandfeel.AfeloLookAndFeel;

import lu.lorvavio.afelo.imaging.BrowserWindow;
import lu.lorvavio.afelo.server.ConfigurationWindow;
import lu.lorvavio.afelo.welcome.ChangelogStep;
import lu.lorvavio.afelo.welcome.WelcomeWizard;
import lu.lorvavio.files.FileUtils;
import lu.lorvavio.files.GraphicsUtils;
import lu.lorvavio.files.ImageUtils;
import lu.lorvavio.files.NetworkUtils;

/**
 * Holds the model and shows the home page. The main controller class
 * of the application.
 * 
 */
public class Afelo implements EventHandler {

	/**
	 * Created on the first non-null showPage, so it stays null after the one-argument constructor
	 * until a page is shown.
	 */
	private Stack<BasePanel> pageStack;
	private BasePanel currentPage;
	private RootPaneContainer contentContainer;
	/**
	 * Assigned in main before start runs; createHomePage hands it to the first item, so building
	 * the home page before main sets it passes null.
	 */
	private static BrowserWindow controller;
	/**
	 * Set only by main; getFrame returns null until main has run.
	 */
	private static JFrame frame;
	public final static int WINDOW_WIDTH = 800;
	public final static int WINDOW_HEIGHT = 700;
	public static String VERSION = "11.10";

	/**
	 * Creates a new Afelo model.
	 */
	public Afelo(BasePanel homePage, RootPaneContainer container) {
		// Must be set before showPage, which installs the page into this container.
		contentContainer = container;
		showPage(homePage);
	}

	public Afelo(RootPaneContainer container) {
		// A null home page makes showPage return early, so nothing is shown and no stack exists
		// yet.
		this(null, container);
	}

	/**
	 * Shows the given page
	 */
	public void showPage(BasePanel page) {
		if (page == null)
			return;
		if (pageStack == null) {
			pageStack = new Stack<BasePanel>();
		}
		// Each call pushes, even when the same page is already on top, so repeated home-page calls
		// grow the stack.
		pageStack.push(page);
		currentPage = page;
		currentPage.addListener(this);
		contentContainer.setContentPane(currentPage);
		currentPage.populate();
		currentPage.revalidate();
	}

	/**
	 * Drops the top page and reveals the one beneath it without calling populate again, so it
	 * keeps whatever content it had.
	 */
	public void goBack() {
		if (currentPage == null)
			return;
		pageStack.pop();
		if (!pageStack.isEmpty()) {
			currentPage = pageStack.peek();
			contentContainer.setContentPane(currentPage);
			currentPage.revalidate();
		} else {
			// Popping the last page ends the process with status 0.
			System.exit(0);
		}
	}

	public JFrame getFrame() {
		return frame;
	}

	public static void main(String[] args) {
		NetworkUtils.configureProxy();
		try {
			UIManager.setLookAndFeel(new AfeloLookAndFeel());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The file chooser icons are replaced only off the Mac, where the native chooser icons
		// stay.
		if (!FileUtils.isMac()) {
			UIDefaults defaults = UIManager.getDefaults();
			defaults.put("FileChooser.homeFolderIcon", ImageUtils.getIcon("/icons/16x16/folder_home.png"));
			defaults.put("FileChooser.newFolderIcon", ImageUtils.getIcon("/icons/16x16/folder_new.png"));
			defaults.put("FileChooser.upFolderIcon", ImageUtils.getIcon("/icons/16x16/folder_up.png"));
			defaults.put("FileChooser.listViewIcon", ImageUtils.getIcon("/icons/16x16/listview.png"));
			defaults.put("FileChooser.detailsViewIcon", ImageUtils.getIcon("/icons/16x16/detailview.png"));
		}
		frame = createDefaultFrame();
		SplashScreen splashScreen = new SplashScreen(frame, ImageUtils.getIcon("/images/afelo_splash.png"), false);
		splashScreen.show();
		final Afelo app = new Afelo(frame);
		controller = new BrowserWindow(app);
		// On the Mac the About menu item pushes a legal page and shows the frame again if it was
		// minimised.
		if (System.getProperty("os.name").indexOf("Mac") >= 0) {
			MacMenuBase.addAboutListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					app.showPage(new LegalPage(app));
					if (frame.getExtendedState() == Frame.ICONIFIED) {
						frame.setVisible(true);
					}
				}
			});
		}
		// A failure while choosing the first page only shows a message; the frame still becomes
		// visible and the splash screen closes.
		try {
			Afelo.start(app);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "<html>An unknown error occured<br>Check the system requirements. Perhaps you have a wrong Java version</html>");
		}
		frame.setVisible(true);
		splashScreen.dispose();
	}

	private static void start(final Afelo afelo) {
		File afeloSetupFile = new File(System.getProperty("user.home"), ".afelo.properties");
		// The path is never null, so only a missing file turns the wizard on.
		boolean showWizard = afeloSetupFile == null || !afeloSetupFile.exists();
		Properties properties = new Properties();
		// Read errors leave properties empty, so the version lookup below yields null and the
		// changelog is shown.
		try (FileInputStream in = new FileInputStream(afeloSetupFile)) {
			properties.load(in);
		} catch (Exception e) {
			// a missing or unreadable file is ignored
		}
		if (showWizard) {
			WelcomeWizard wizard = new WelcomeWizard(afelo) {
				@Override
				public void onClose() { // return to the home page
					// Pushes a new home page over the wizard, so going back from the home page
					// reveals the wizard again.
					afelo.showPage(createHomePage(afelo));
					super.onClose();
				}
			};
			afelo.showPage(wizard);
		} else {
			// Home is pushed first so closing the changelog lands on it; for example a stored
			// version of "11.9" differs from "11.10" and the changelog opens on top.
			afelo.showPage(createHomePage(afelo));
			// After an update the changelog opens over the home page.
			if (!VERSION.equals(properties.getProperty(AfeloProperties.AFELO_VERSION))) {
				afelo.showPage(new ChangelogStep(afelo));
			}
		}
	}

	/**
	 * Builds a new page on every call, including a network lookup of the latest version, so each
	 * return to home repeats that request.
	 */
	public static BasePanel createHomePage(final Afelo afelo) {
		AboutPanel page = new AboutPanel(afelo);
		final Color textColor = Color.BLACK;
		Color textColorOnHover = Color.GRAY;
		final Font font = new Font("Arial", Font.BOLD, 24);
		try {
			// On a failed lookup the value from an earlier call stays in the shared properties.
			AfeloProperties.getInstance().setProperty("current_afelo_version", NetworkUtils.getUpdateValue("version"));
		} catch (IOException e) {
			// Ignore version check error
		}
		// The update banner appears only when a latest version is known and the installed one is
		// older: "11.10" against "11.12" compares 11 equal, then 10 below 12, so the banner is
		// shown.
		if (!VersionComparator.isVersionAtLeast(AfeloProperties.getInstance().getProperty("afelo_version"), AfeloProperties.getInstance().getProperty("current_afelo_version")) &&
		(AfeloProperties.getInstance().getProperty("current_afelo_version") != null)) {
			String message = AfeloProperties.getInstance().getProperty("current_afelo_version") == null ? AfeloProperties.translate("m-01-0003b") : 
			AfeloProperties.translate("m-01-0003a", new Object[]{AfeloProperties.getInstance().getProperty("current_afelo_version")});
			page.addItem(new ClickableLabel(ImageUtils.getIcon("/images/update.png"), message, textColor, textColorOnHover, font) {
				@Override
				public void onClick() {
					try {
						// Open failures are swallowed, so a click can do nothing visible.
						NetworkUtils.openUrl("http://www.vendor.example");
					} catch (Exception e) {
						
					}
				}
			});
		}
		// Items after the update banner use a lighter hover colour than the banner.
		textColorOnHover = Color.LIGHT_GRAY;
		page.addItem(AfeloProperties.translate("m-title-01"));
		page.addItem(ImageUtils.getIcon("/images/shrink_images.png"), AfeloProperties.translate("m-01-0001"), textColor, textColorOnHover, font, controller);
		// Closing the configuration window pushes a freshly built home page, so changed settings
		// are shown without reusing the old page.
		page.addItem(ImageUtils.getIcon("/images/afelo_setup.png"), AfeloProperties.translate("m-01-0002"), textColor, textColorOnHover, font, new ConfigurationWindow(afelo) {
			@Override
			public void onClose() {
				afelo.showPage(createHomePage(afelo));
				super.onClose();
			}
		});
		// The first tool warning appears only off Windows and the Mac; the second warning below is
		// checked on every platform.
		if (!FileUtils.isWindows() && !FileUtils.isMac() && !ImageUtils.isImageMagickAvailable()) {
			page.addItem(new ClickableLabel(ImageUtils.getIcon("/images/warning.png"), 
					AfeloProperties.translate("m-03-0002"), Color.RED, Color.RED, new Font("Arial", Font.PLAIN, 10)) {
				@Override
				public void onClick() {
				// Inside an applet the link goes through the applet context; otherwise the desktop
				// opener is used and its errors are ignored.
				if (getTopLevelAncestor() instanceof JApplet) {
					JApplet applet = (JApplet) getTopLevelAncestor();
					try {
						applet.getAppletContext().showDocument(new URL("http://www.imagemagick.org"));
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				} else {
					try {
						NetworkUtils.openUrl("http://www.imagemagick.org");
					} catch (Exception e) {
						
					}
				}
				}
			});
		}
		if (!ImageUtils.isExiftoolAvailable()) {
			page.addItem(new ClickableLabel(ImageUtils.getIcon("/images/warning.png"), 
					AfeloProperties.translate("m-03-0001"), Color.RED, Color.RED, new Font("Arial", Font.PLAIN, 10)) {
				@Override
				public void onClick() {
					if (getTopLevelAncestor() instanceof JApplet) {
						JApplet applet = (JApplet) getTopLevelAncestor();
						try {
							applet.getAppletContext().showDocument(new URL("http://www.sno.phy.queensu.ca/~phil/exiftool/"));
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}
					} else {
						try {
							NetworkUtils.openUrl("http://www.sno.phy.queensu.ca/~phil/exiftool/");
						} catch (Exception e) {
							
						}
					}
				}
			});
		}
		return page;
	}
	
	public static JFrame createFrame(String title) {
		final JFrame window = new JFrame(title);
		// Closing any frame built here ends the whole JVM.
		window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		window.setIconImage(ImageUtils.getIcon("/images/afelo.png").getImage());
		window.setSize(WINDOW_WIDTH, WINDOW_HEIGHT);
		// Centring comes after setSize because center reads the component's current size.
		GraphicsUtils.center(window);
		return window;
	}
	
	public static JFrame createDefaultFrame() {
		return createFrame("AFELO");
	}
	
	/**
	 * Index 0 from a page is treated as back, but only when the sender is the top of the stack, so
	 * a page lower down cannot pop the page being shown.
	 */
	public void onEvent(IndexedItem item) {
		if (item.getIndex() == 0) {
			if (pageStack.peek() == item.getItem()) { // Check stack if item is top item
				goBack();
			}
		}
	}
	
	public RootPaneContainer getContentContainer() {
		return contentContainer;
	}
	
	public void setContentContainer(RootPaneContainer container) {
		this.contentContainer = container;
	}
}
