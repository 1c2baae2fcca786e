/*
 * Base hook whose getTransport returns an OkHttp interceptor, null here.
 */
package fr.lanrero.lanrero.utils;

import okhttp3.Interceptor;

public abstract class BaseHttpProvider {
    public Interceptor getTransport() {
        return null;
    }
}
