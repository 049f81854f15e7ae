/*
 * Unchecked exception that aborts a run and can carry the exception that caused it, stored in its
 * own field rather than as the standard cause.
 */
package com.syrofen.virtuman;

import java.io.FileNotFoundException;

public class VMEmergencyExit extends RuntimeException {

    public VMEmergencyExit() {}

    public VMEmergencyExit(String aMessage) { super(aMessage); }

    public VMEmergencyExit(String aMessage, Exception aFault) {
        super(aMessage);
        fault = aFault;
    }

    public final Exception getFault() { return fault; }
    private Exception fault;

    /**
     * When the fault is a FileNotFoundException and the message does not already start with
     * "cannot" or "file not", the message gains a prefix, so "data.txt" becomes "cannot find
     * data.txt".
     */
    public final String getMessage() {
        String message = super.getMessage();
        if (fault instanceof FileNotFoundException &&
            (message != null && !message.startsWith("cannot") && ! message.startsWith("file not"))) {
            message = "cannot find " + message;
        }
        return message;
    }

}
