/*
 * Image generator exception for I/O failures; its only constructor takes both a message and a
 * cause.
 */
package com.syrofen.stars.imagemanager.exceptions;

public class IGIOException extends IGException {
    public IGIOException(String message, Throwable exception) {
        super(message, exception);
    }
}
