/*
 * Abstract source of character input. Subclasses such as FileInputSpecifier supply openReader and
 * getHref, while the encoding name is stored here and defaults to Constants.VRML_ENCODING.
 * getEncoding and setEncoding are final, so every subclass shares the same field.
 */
package com.syrofen.virtuman;

import java.io.Reader;

public abstract class InputSpecifier {
	/*
	 ===============================================================================
	 CONSTANTS
	 ===============================================================================
	 */

	public static final String DEFAULT_ENCODING = Constants.VRML_ENCODING;

	/*
	 ===============================================================================
	 METHODS
	 ===============================================================================
	 */

	public abstract Reader openReader();

	/**
	 * String form of the input's location; FileInputSpecifier returns the file path, or null when
	 * no file is set.
	 */
	public abstract String getHref();

	public final String getEncoding() {
		return encoding;
	}

	/**
	 * Stores the value as given, null included, with no check that the charset exists.
	 */
	public final void setEncoding(String value) {
		encoding = value;
	}

	/*
	 ===============================================================================
	 FIELDS
	 ===============================================================================
	 */

	protected String encoding = DEFAULT_ENCODING;

}
