/*
 * An InputSpecifier backed by a local File. openReader opens a FileReader on it, and getHref
 * reports its path. The file may be set after construction, but it must be non-null before
 * openReader is called.
 */
package com.syrofen.virtuman;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.Reader;

public class FileInputSpecifier
extends InputSpecifier
{
    public Reader openReader()
    {
        // Fails fast when the no-arg constructor was used and setFile was never called.
        if (file == null)
            throw new IllegalStateException("`file\' is null");
        try
        {
            // FileReader(File) reads with the platform default charset, not the encoding field
            // inherited from InputSpecifier.
            return new FileReader(file);
        }
        catch (FileNotFoundException e)
        {
            throw new VMEmergencyExit("file not found: " + file.getPath(), e);
        }
    }

    public String getHref()
    {
        // Returns null when no file has been set.
        return FileUtils.fileToString(file);
    }

    public File getFile()
    {
        return file;
    }

    public void setFile(File value)
    {
        file = value;
    }

    public FileInputSpecifier()
    {
    }

    public FileInputSpecifier(String value)
    {
        file = new File(value);
    }

    public FileInputSpecifier(File value)
    {
        this.file = value;
    }

    private File file;

}
