package com.syrofen.stdio.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.Reader;

/**
 * Input specifier that reads from a local file.
 */
public class FileInputSpecifier extends InputSpecifier {

    private File file;

    /**
     * file stays null until setFile is called; openReader throws until then.
     */
    public FileInputSpecifier() {
    }

    public FileInputSpecifier(String value) {
        file = new File(value);
    }

    public FileInputSpecifier(File value) {
        file = value;
    }

    /**
     * Opens a reader on the file described by this input specifier and
     * returns it.  The returned reader must be closed by the client when
     * it is done with the file.
     *
     * @return a non-null Reader for the file.
     */
    public Reader openReader() {
        // Fails early if no file was ever set.
        if (file == null) {
            throw new IllegalStateException("`file' is null");
        }
        try {
            return new FileReader(file);
        } catch (FileNotFoundException e) {
            // The "file not found" prefix keeps EmergencyExit.getMessage from adding "cannot find"
            // again.
            throw new EmergencyExit("file not found: " + file.getPath(), e);
        }
    }

    /**
     * Gets the href value.
     *
     * @return the href value as URL string
     */
    public String getHref() {
        return FileUtils.fileToString(file);
    }

    public File getFile() {
        return file;
    }

    public void setFile(File value) {
        file = value;
    }
}
