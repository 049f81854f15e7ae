/*
 * Image generator exception whose message is always prefixed with an internal-error marker ahead
 * of the given text.
 */
package com.syrofen.stars.imagemanager.exceptions;

public class IGInternalException extends IGException {
    public IGInternalException(String message, Throwable exception) {
        super("Image Generator INTERNAL ERROR: " + message, exception);
    }
}
