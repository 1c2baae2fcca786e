package fr.lanrero.lanrero.utils;

import okhttp3.t;

/**
 * Base transport hook; subclasses may override getTransport.
 */
public abstract class BaseHttpProvider {
    public t getTransport() {
        return null;
    }
}
