/*
 * Image generator exception for an invalid parameter, built from a message alone.
 */
package com.syrofen.stars.imagemanager.exceptions;

public class IGInvalidParameterException extends IGException {
    public IGInvalidParameterException(String message) {
        super(message);
    }

}
