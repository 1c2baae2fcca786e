/*
 * Subclass whose getTransport override also returns a null interceptor.
 */
package fr.lanrero.lanrero.utils;

import okhttp3.Interceptor;

public class DefaultHttpProvider extends BaseHttpProvider
{
    @Override
    public Interceptor getTransport()
    {
        return null;
    }
}
