/*
 * Reads feature switches from the JVM system properties, as set with -D options. Each boolean flag
 * is true when its property is present at all, whatever its value, even an empty one. The
 * replacement string is returned as it is, or null when unset.
 */
package com.syrofen.virtuman;

import java.util.Properties;

public final class Settings {

    private static final String FILEUTILS_DEBUG = "FILEUTILS_DEBUG";
    private static final String FTCONV_DEBUG = "FTCONV_DEBUG";
    private static final String NEED_DTD = "NEED_DTD";
    private static final String REPLACE_CHARS = "REPLACE_CHARS";
    private static final String SEDATE_TEXT = "SEDATE_TEXT";

    public static boolean getFlyThruLexerDebugFlag() {
        String s = getValue("FlyThruLexerDebug");
        return (s != null);
    }

    public static boolean getFileUtilsDebugFlag() {
        String s = getValue(FILEUTILS_DEBUG);
        return (s != null);
    }

    public static boolean getFTConvDebugFlag() {
        String s = getValue(FTCONV_DEBUG);
        return (s != null);
    }

    public static boolean getNeedDTDFlag() {
        String s = getValue(NEED_DTD);
        return (s != null);
    }

    public static boolean getSedateTextFlag() {
        String s = getValue(SEDATE_TEXT);
        return (s != null);
    }

    public static String getReplacementString() {
        return getValue(REPLACE_CHARS);
    }

    private static String getValue(String name) {
        // Uses Hashtable.get rather than getProperty, so default properties are not consulted, and
        // a non-String value stored in the table fails the cast.
        return (String) settings.get(name);
    }

    private static Properties loadSettings() {
        return	System.getProperties();
    }

    private static Properties settings = loadSettings();

}
