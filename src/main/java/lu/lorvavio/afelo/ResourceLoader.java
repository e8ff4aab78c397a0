package lu.lorvavio.afelo;

import java.io.InputStream;
import java.net.URL;

/**
 * Get resources
 *
 */

public class ResourceLoader {
    private static ResourceLoader instance;

    private ResourceLoader() {
    }

    /**
     * A name without a leading "/" resolves relative to this class's package, lu/lorvavio/afelo.
     * Returns null if nothing is found.
     */
    public static URL getResourceUrl(String name) {
        return getInstance().getClass().getResource(name);
    }

    public static InputStream getResourceStream(String name) {
        return getInstance().getClass().getResourceAsStream(name);
    }

    private static ResourceLoader getInstance() {
        if (instance == null) {
            instance = new ResourceLoader();
        }
        return instance;
    }
}
