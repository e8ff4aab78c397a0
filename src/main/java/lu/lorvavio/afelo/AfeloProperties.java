/*
 * Holds the application's settings as one shared Properties object. The single instance loads them
 * from a file in the user's home directory when it is first built, and saveUserConfig writes them
 * back. Every setProperty call on it passes the key and new value to the registered
 * StringPairHandler listeners. Static translate picks a locale from the stored language and
 * country keys or from the JVM's user.language and user.country, caches the matching langkit
 * bundle and looks up or formats messages from it. It also carries the current file selection and
 * a map from files to their ImageEditState for other parts of the program.
 */
package lu.lorvavio.afelo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import lu.lorvavio.afelo.browser.editor.ImageEditState;

/**
 * Top level Properties including current user settings and other collections for the application.
 * Singleton class.
 *
 */


public class AfeloProperties extends Properties {

    public final static String IMAGICK_PATH = "imagick_path";
    public final static String AGATE_USER = "agate_user";
    public final static String AGATE_PASSWORD = "agate_pwd";
    public final static String AGATE_DESTINATION = "agate_destination";
    public final static String AGATE_TARGET = "agate_target";
    public final static String AGATE_PORT = "agate_port";
    public final static String AGATE_DIR = "agate_dir";
    public final static String WATERMARK = "watermark";
    public final static String WATERMARK_TYPE = "watermark_type";
    public final static String WATERMARK_ORIENTATION = "watermark_orientation";
    public final static String EXIF_AUTHOR = "exif_author";
    public final static String EXIF_LICENCE = "exif_licence";
    public final static String EXIF_LICENCE_TEXT = "exif_licence_text";
    public final static String EXIF_ADDRESS = "exif_address";
    public final static String ORIGINAL_SIZE = "original_size";
    public final static String AFELO_VERSION = "afelo_version";
    public final static String WIDTH = "width";
    public final static String HEIGHT = "height";
    public final static String PERCENT = "percent";
    public final static String QUALITY = "quality";

    /**
     * These two keys contain a space, which Properties.store writes escaped so that load reads
     * them back unchanged.
     */
    public final static String SOURCE_DIRECTORY = "source directory";
    public final static String TARGET_DIRECTORY = "target directory";
    public final static String TARGET = "target";
    public final static String LOCAL = "local";
    public final static String NETWORK = "network";
    public final static String FTP_SERVER = "ftp_server";
    public final static String FTP_PORT = "ftp_port";
    public final static String FTP_USER = "ftp_user";
    public final static String FTP_PASSWORD = "ftp_passwd";
    public final static String FTP_TARGET_DIRECTORY = "ftp_target_directory";
    public final static String IS_FTP_SERVER = "is_ftp_server";
    

    public final static String THUMBNAIL_NAME = "thumbnail_name";
    public final static String THUMB_WIDTH = "thumb_width";
    public final static String THUMB_HEIGHT = "thumb_height";
    public final static String THUMBNAIL_GENERATION = "thumbnail_generation";
    public final static String SERVER_LIST = "serverlist";
    public final static String LANGUAGE = "language";
    public final static String COUNTRY = "country";
    public final static String LANGKIT = "langkit";
    public final static String ERROR = "error";
    /**
     * Appended to the home directory and the platform separator, so the settings live in a file
     * named ~/.afelo.properties.
     */
    public final static String CONFIG_FILE_SUFFIX = ".afelo.properties";
    public final static String FILE_NAME = "file_name";
    public final static String SEPARATE_NAME = "separate_name";
    public final static String NAME_SCHEME = "name_scheme";
    public final static String NN = "nn";
    public final static String NDN = "ndn";
    public final static String DNN = "dnn";
    public final static String DN = "dn";
    public final static String UUID = "uuid"; // UUID
    public final static String CURRENT_AFELO_VERSION = "current_afelo_version";
    public final static String INSTALLED = "installed";
    public final static String BC = "bc";

    private File[] selectedFiles;
    /**
     * Created lazily by getInstance, with no synchronization around the null check.
     */
    private static AfeloProperties instance;
    /**
     * Locale of the cached bundle; null until the first lookup, and compared on each lookup to
     * decide whether the bundle must be reloaded.
     */
    private Locale locale;
    private ResourceBundle bundle;
    /**
     * Reused across formatted lookups; each call resets its locale and pattern before formatting.
     */
    private MessageFormat messageFormat;
    /**
     * Created on the first addListener; while null, setProperty notifies nobody.
     */
    private ArrayList<StringPairHandler> listeners;
    /**
     * Edit state kept per image file.
     */
    private HashMap<File, ImageEditState> fileMap = new HashMap<File, ImageEditState>();


    /**
     * Load errors are printed and ignored, leaving an empty set of settings. Listeners are still
     * null here, so the setProperty calls below notify no one.
     */
    private AfeloProperties() {
        try {
            loadUserConfig();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Set after loading, so a version read from the file is overwritten by the running one.
        setProperty(AFELO_VERSION, Afelo.VERSION);
        
        // Regenerate the uuid when its trailing part no longer matches a freshly generated one
		if (getProperty(UUID) != null) {
			// Takes the characters from index 20 onward of the stored value and compares them with
			// the same range of a new dash-free generator string. A stored value shorter than 20
			// characters makes substring throw.
			String uuid = this.getProperty(UUID).substring(20);
			com.eaio.uuid.UUID generator = new com.eaio.uuid.UUID();
			String newUuid;
			newUuid = generator.toString().replaceAll("-", "");
			if (!newUuid.substring(20).equals(uuid)) {
				this.setProperty(UUID, newUuid);
			}
		} else {
			com.eaio.uuid.UUID generator = new com.eaio.uuid.UUID();
			// No stored value yet, so a new identifier is stored with its dashes removed.
			setProperty(UUID, generator.toString().replaceAll("-", ""));
		}
    
    }

    /*
     * Add a listener for property changes.
     */
    public void addListener(StringPairHandler h) {
        // The list is created on first use. The contains check keeps one entry per handler under
        // equals, so a handler added twice still gets one call per change.
        if (listeners == null) {
            listeners = new ArrayList<StringPairHandler>();
        }
        if (!listeners.contains(h)) {
            listeners.add(h);
        }
    }


    /*
     * Remove a listener from the list.
     */
    public void removeListener(StringPairHandler h) {
        if (listeners != null) {
            listeners.remove(h);
        }
    }

    /*
     * Overidden to emit property changes.
     */
    @Override
    public synchronized Object setProperty(final String key, final String value) {
        // Stores the value first, then calls every listener in registration order with the key and
        // the new value. Listeners are called even when the value did not change, and the previous
        // value is returned as Properties does.
        final Object result = super.setProperty(key, value);

        if (listeners != null) {
            Iterator<StringPairHandler> iter = listeners.iterator();
            while (iter.hasNext()) {
                StringPairHandler h = iter.next();
                h.handle(key, value);
            }
        }

        return result;
    }

    public static AfeloProperties getInstance() {
        // The translate call right after construction makes lookupMessage resolve the locale and
        // load the bundle, which stores LANGUAGE and COUNTRY. The returned text is discarded.
        if (instance == null) {
            instance = new AfeloProperties();
            AfeloProperties.translate("");
        }
        return instance;
    }

    public void loadUserConfig() throws FileNotFoundException, IOException {
        // With no file, the settings stay empty. A read error propagates to the caller.
        File f = new File(System.getProperty("user.home") + System.getProperty("file.separator") + CONFIG_FILE_SUFFIX);
        if (f.exists()) {
            try (FileInputStream in = new FileInputStream(f)) {
                load(in);
            }
        }
    }

    public void saveUserConfig() throws FileNotFoundException, IOException {
        // Overwrites the file with every current entry, including the derived AFELO_VERSION,
        // LANGUAGE, COUNTRY and UUID values.
        File f = new File(System.getProperty("user.home") + System.getProperty("file.separator") + CONFIG_FILE_SUFFIX);
        try (FileOutputStream out = new FileOutputStream(f)) {
            store(out, "Afelo Config File");
        }
    }

    public static String translate(String key) {
        return translate(key, null);
    }

    public static String translate(String key, Object[] values) {
        return getInstance().lookupMessage(key, values);
    }

    private String lookupMessage(String key, Object[] values) {
        String result = "";
        try {
            Locale loc;
            // Stored settings take precedence; the JVM locale is consulted only while LANGUAGE is
            // unset.
            if (getProperty(LANGUAGE) == null) {
                if (System.getProperty("user.language") != null && ResourceBundle.getBundle(LANGKIT, new Locale(System.getProperty("user.language"))) != null) {
                    if (System.getProperty("user.country") != null) {
                        // getLocale gives the locale of the bundle actually found, which may be
                        // less specific than the one requested. For example, with user.language
                        // fr, user.country LU and only a French bundle, loc is fr with an empty
                        // country.
                        loc = ResourceBundle.getBundle(LANGKIT, new Locale(System.getProperty("user.language"), System.getProperty("user.country"))).getLocale();
                    } else {
                        loc = ResourceBundle.getBundle(LANGKIT, new Locale(System.getProperty("user.language"))).getLocale();
                    }
                } else {
                    loc = new Locale("en");
                }
            } else {
                if (getProperty(COUNTRY) == null) {
                    loc = new Locale(getProperty(LANGUAGE));
                } else {
                    loc = new Locale(getProperty(LANGUAGE), getProperty(COUNTRY));
                }
            }
            // Continuing that example, COUNTRY is stored as an empty string. Later lookups then
            // take the stored-settings branch and build new Locale("fr", ""), which equals the
            // cached locale, so the bundle is not reloaded.
            if ((locale == null) || !locale.equals(loc)) {
                setProperty(LANGUAGE, loc.getLanguage());
                setProperty(COUNTRY, loc.getCountry());
                locale = loc;
                bundle = ResourceBundle.getBundle(LANGKIT, locale);
            }
            // With arguments, the key's text is used as a MessageFormat pattern; for example, the
            // pattern 'Copied {0} files' with values {3} yields 'Copied 3 files'.
            if (values != null) {
                if (messageFormat == null) {
                    messageFormat = new MessageFormat("");
                }
                messageFormat.setLocale(locale);
                String pattern = bundle.getString(key);
                messageFormat.applyPattern(pattern);
                result = messageFormat.format(values);
            } else {
                result = bundle.getString(key);
            }
        } catch (Exception ex) {
        }
        // Any exception in the lookup, such as a missing bundle or key, is swallowed, so the
        // caller receives the empty string set at the start.
        return result;
    }

    public File[] getSelectedFiles() {
        return selectedFiles;
    }

    public void setSelectedFiles(File[] selectedFiles) {
        this.selectedFiles = selectedFiles;
    }

    /**
     * Returns the live map itself, so changes made by one caller are seen by every other user of
     * the singleton.
     */
    public HashMap<File, ImageEditState> getFileMap() {
        return fileMap;
    }

    public void setFileMap(HashMap<File, ImageEditState> files) {
        this.fileMap = files;
    }

}
