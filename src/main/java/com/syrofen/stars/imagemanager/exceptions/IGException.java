/*
 * Base checked exception for the image generator, carrying a message and an optional cause.
 */
package com.syrofen.stars.imagemanager.exceptions;

public class IGException extends Exception {
    public IGException(String message) {
        super(message);
    }

    public IGException(String message, Throwable exception) {
        super(message, exception);
    }
}
