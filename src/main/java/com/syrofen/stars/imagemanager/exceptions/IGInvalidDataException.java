/*
 * Image generator exception for invalid input data, built from a message alone.
 */
package com.syrofen.stars.imagemanager.exceptions;

public class IGInvalidDataException extends IGException {
    public IGInvalidDataException(String message) {
        super(message);
    }
}
