package com.syrofen.stdio.utils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts files by their extensions (given without the leading dot, compared without regard
 * to case), both in a file chooser and as a FilenameFilter. Directories are accepted so that a
 * chooser can browse into them.
 */
public class ExtensionFileFilter extends FileFilter implements FilenameFilter {

    private final String m_description;
    private final String[] m_extensions;

    public ExtensionFileFilter(String description, String[] extensions) {
        m_description = description;
        m_extensions = extensions;
    }

    public boolean accept(File file) {
        // getParentFile can be null for a bare name, but the two-argument accept never reads dir.
        return file.isDirectory() || accept(file.getParentFile(), file.getName());
    }

    public boolean accept(File dir, String name) {
        // Locale.ROOT keeps case folding independent of the default locale; Turkish, for example,
        // would map "I" differently.
        String lower = name.toLowerCase(Locale.ROOT);
        for (String ext : m_extensions) {
            // An extension with dots inside, such as "tar.gz", works. A name that is only "." plus
            // the extension also matches.
            if (lower.endsWith("." + ext.toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    public String getDescription() {
        return m_description;
    }
}
