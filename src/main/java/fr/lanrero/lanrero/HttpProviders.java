package fr.lanrero.lanrero;

import fr.lanrero.lanrero.utils.BaseHttpProvider;
import fr.lanrero.lanrero.utils.DefaultHttpProvider;

/**
 * Holds the shared provider of the HTTP transport hook, created once when the class is loaded.
 */
public final class HttpProviders {
    /**
     * Static final, so every caller shares this one instance and it cannot be replaced.
     */
    public static final BaseHttpProvider httpProvider = new DefaultHttpProvider();
}
