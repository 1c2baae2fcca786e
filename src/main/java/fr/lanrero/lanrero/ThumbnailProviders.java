package fr.lanrero.lanrero;

import fr.lanrero.lanrero.utils.BaseHttpProvider;
import fr.lanrero.lanrero.utils.DefaultHttpProvider;

/**
 * Holds one shared provider, created once when the class is loaded.
 */
public final class ThumbnailProviders {
    public static final BaseHttpProvider httpProvider;

    static {
        httpProvider = new DefaultHttpProvider();
    }
}
