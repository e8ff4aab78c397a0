// Stand-in for an outside browser-launcher library (not served by any registry): opens a URL in
// the user's browser through java.awt.Desktop, else through the xdg-open command.
package browser.launcher.core;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class UrlLauncher {

    /**
     * @param owner not used
     */
    public UrlLauncher(Object owner) {
    }

    public void openUrl(String url) throws IOException, URISyntaxException {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
            Desktop.getDesktop().browse(new URI(url));
        else
            new ProcessBuilder("xdg-open", url).start();
    }

}
