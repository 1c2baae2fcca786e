package fr.lanrero.lanrero.utils;

import okhttp3.t;

public class DefaultHttpProvider extends BaseHttpProvider
{
    /**
     * Returns null, the same as the base class.
     */
    @Override
    public t getTransport()
    {
        return null;
    }
}
