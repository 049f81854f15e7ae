package com.syrofen.stdio.utils;

import java.io.FileNotFoundException;

/** Used to signal an early exit from a conversion process.  Usually caused by
 * an I/O exception or a failure to open a file.
 */
public class EmergencyExit extends RuntimeException {

    /**
     * Optional cause; kept apart from the standard cause, so getCause does not return it.
     */
    private Exception fault;

    /** Creates a new instance of EmergencyExit */
    public EmergencyExit() {
        super();
    }

    public EmergencyExit(String aMessage) {
        super(aMessage);
    }

    public EmergencyExit(String aMessage, Exception aFault) {
        super(aMessage);

        fault = aFault;
    }

    /** Returns the associated exception fault, if it was set, <CODE>null</CODE> otherwise.
     */
    public final Exception getFault(){
        return fault;
    }

    /**
     * For a missing file, prefixes "cannot find" unless the message already starts with "cannot"
     * or "file not". For example, "a.wrl" becomes "cannot find a.wrl".
     */
    public final String getMessage() {
        String res = super.getMessage();
        if (fault instanceof FileNotFoundException) {
            if ((res != null)
                    && !res.startsWith("cannot")
                    && !res.startsWith("file not")) {
                res = "cannot find " + res;
            }
        }
        return res;
    }
}
