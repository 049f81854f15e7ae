/*
 * Copies bytes from a source location to a destination through the UtilityBase machinery. Both
 * constructors call setDecompressionDisabled(true). runWithStreams copies with
 * FileUtils.simplecopy and turns an IOException into VMEmergencyExit naming both locations.
 * FileUtils.copyFile builds one of these and calls run.
 */
package com.syrofen.virtuman;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class FileCopier
extends UtilityBase
{
    public String getUtilityName()
    {
        return "File Copy";
    }

    public void runWithStreams(InputStream inputStream, OutputStream outputStream)
    {
        try
        {
            FileUtils.simplecopy(inputStream, outputStream);
        }
        catch (IOException e)
        {                        
            throw new VMEmergencyExit(
                "Error copying " +
                getSourceLocation() + " to " +
                getDestinationLocation(), e);
        }
    }

    public FileCopier()
    {
        init();
    }

    public FileCopier(
        URL srcURL,  String srcLoc,
        URL destURL, String destLoc)
    {
        super(srcURL, srcLoc, destURL, destLoc);
        init();
    }

    /**
     * Shared by both constructors, so every FileCopier has decompression disabled before run.
     */
    private void init()
    {
        setDecompressionDisabled(true);
    }

}
