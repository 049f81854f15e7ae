/*
 * Checked exception with optional message, for failures in MO code.
 */
package com.syrofen.imo.core;

public class MOException extends Exception {

    public MOException() {
    }

    public MOException(String message) {
        super(message);
    }
}
