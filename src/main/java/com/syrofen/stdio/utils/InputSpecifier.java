/*
 * Abstract source of character input whose subclasses supply a Reader and its href, with an
 * encoding defaulting to DEFAULT_ENCODING.
 */
package com.syrofen.stdio.utils;

import java.io.Reader;

public abstract class InputSpecifier {

    public abstract Reader openReader();

    public abstract String getHref();

    public final String getEncoding() {
        return encoding;
    }

    public final void setEncoding(String value) {
        encoding = value;
    }

    protected String encoding = DEFAULT_ENCODING;

    public final static String DEFAULT_ENCODING = "UTF8";
}
