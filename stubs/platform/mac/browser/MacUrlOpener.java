// Stand-in for an outside macOS browser-opener library (not served by any registry): opens a URL
// in the user's browser through java.awt.Desktop, else through the open command.
package platform.mac.browser;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class MacUrlOpener {

    /** When true, the URL being opened is printed to standard error. */
    public static boolean debug;

    public static void openUrl(String url) throws IOException, URISyntaxException {
        if (debug)
            System.err.println("Opening " + url);
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
            Desktop.getDesktop().browse(new URI(url));
        else
            new ProcessBuilder("open", url).start();
    }

}
