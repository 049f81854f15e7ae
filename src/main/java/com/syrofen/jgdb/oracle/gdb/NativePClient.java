/*
 * Loads a native library from the given path; notify is implemented by that library.
 */
package com.syrofen.jgdb.oracle.gdb;

import com.syrofen.jgdb.api.gdb.ProgressClient;

public class NativePClient implements ProgressClient
{
    public NativePClient(String aLibrary)
    {
        System.load(aLibrary);
    }

    native public boolean notify(float aValue);
}
