/*
 * Image generator exception for running out of memory; it always carries the same fixed message.
 */
package com.syrofen.stars.imagemanager.exceptions;

public class IGOutOfMemoryException extends IGException {
    public IGOutOfMemoryException() {
        super("Image Generator OutOfMemory");
    }
}
