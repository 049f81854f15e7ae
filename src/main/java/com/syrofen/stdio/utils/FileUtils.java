/*
 * Resolves command-line style names to URLs and opens byte or character streams for them, with
 * null or "-" standing for standard input or output. makeURL turns a name into a URL against a
 * base, which defaults to the working directory; openInputStream and openOutputStream then use a
 * file stream when toFile gives a local file, or a URL stream otherwise, and buffer the result.
 * The one-argument overloads chain these two steps. The private toURL(String) and toFileSeparators
 * convert between platform separators and '/', and isWindows and isMRJ adjust for drive letters
 * and host paths. Most failures end in EmergencyExit, and a static debug flag makes many methods
 * print their results.
 */
package com.syrofen.stdio.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
    The common utility class provides Files handling operations 
*/
public final class FileUtils {

    /**
     * The only name that isSpecialName maps to a standard stream, besides null.
     */
    private static final String STD_STREAM        = "-";
    private static final String TILDE_PROPERTY    = "user.home";
    private static final String CWD_PROPERTY      = "user.dir";

    private static final char URLSEPCHAR          = '/';
    /**
     * 4 KiB, the most that simplecopy moves in one read and write round.
     */
    private static final int BUFSIZE              = 4*1024;

    /**
     * Returns true for null or "-", which tells callers to use System.in or System.out. Any other
     * name that starts with '-' is taken as a misplaced option and throws EmergencyExit, so "-x"
     * never reaches URL or file resolution.
     */
    public static boolean isSpecialName(String name) {
        if (name == null || name.equals(STD_STREAM))
            return true;
        else if (name.startsWith("-"))
            throw new EmergencyExit("incorrect file name " + name);
        return false;
    }

    public static boolean isSameDirectory(URL l, URL r) {
        try {
            // Resolving "./" drops the last path segment, so "file:/a/b.txt" and "file:/a/c.txt"
            // both become "file:/a/" and compare equal. A URL that cannot be resolved counts as a
            // different directory.
            URL lc = new URL(l, "./");
            URL rc = new URL(r, "./");
            return lc.sameFile(rc);
        }
        catch (MalformedURLException ex) {
            return false;
        }
    }

    /**
     * Returns the text after the last separator of either kind. It gives null when the input is
     * null, has no separator, or ends in one: "dir/x.xml" gives "x.xml", but "dir/" gives null.
     */
    public static String getFileName(String systemID) {
        if (systemID != null) {
            int i = systemID.lastIndexOf(File.separator);
            int j = systemID.lastIndexOf(URLSEPCHAR);
            // Taking the larger index splits a mixed path such as "a\b/c" at its rightmost
            // separator of either kind.
            if (i < j) i = j;
            if (i >= 0) {
                String fileName = systemID.substring(i+1);
                if (fileName != null && fileName.length() > 0)
                    return fileName;
            }
        }
        return null;
    }

    public static String stripExtension(String fileName) {
        if (fileName == null)
            return null;

        int i = fileName.lastIndexOf(File.separator);
        int j = fileName.lastIndexOf(URLSEPCHAR);
        if (i < j)
            i = j;
        // A dot counts only when it lies after the last separator, so "a.d/file" is unchanged
        // while "a.d/file.txt" becomes "a.d/file".
        j = fileName.lastIndexOf('.');
        if (j > i)
            return fileName.substring(0, j);

        return fileName;
    }

    public static String getFileName(URL href) {
        return getFileName(href.toExternalForm());
    }

    /**
     * Works in up to three steps. First it resolves the path, with separators changed to '/',
     * through the URL constructor. If that is malformed, it converts the path as a File and
     * appends fileName when the path is a directory. Last, if the result has no file-name part, it
     * resolves fileName against it. For "-" or null it returns the base itself, and any exception
     * is rethrown as EmergencyExit naming the path.
     */
    public static URL makeURL(URL baseURL, String path, String fileName) {
        try {
            URL href = null;
            if (baseURL == null)
                baseURL = getCWD();
            if (FileUtils.isSpecialName(path))
                return baseURL;
            else {
                // Absolute paths get a "file:" prefix here, so "/tmp/x" resolves as "file:/tmp/x"
                // instead of relative to the base.
                String urlString = toURL(path);
                if (debug) System.err.println("urlString=" + urlString);
                try {
                    // #1 By the URL constructor
                    href = new URL(baseURL, urlString);
                    if (debug) System.err.println("href #1=" + href.toExternalForm());
                }
                catch (MalformedURLException ex1) {
                    File pathFile = new File(path);
                    if ((pathFile.isDirectory() || path.endsWith(File.separator)) && fileName != null)
                        pathFile = new File(path, fileName);
                    // #2 By converting the file
                    href = FileUtils.toURL(pathFile);
                    if (debug) System.err.println("href #2=" + href.toExternalForm());
                }
                // Example: path "out/" with fileName "a.xml" resolves to ".../out/", whose
                // getFileName is null, so this step gives ".../out/a.xml".
                if (FileUtils.getFileName(href) == null && fileName != null) {
                    // #3 By the URL constructor
                    href = new URL(href, fileName);
                    if (debug) System.err.println("href #3=" + href.toExternalForm());
                }
            }
            if (debug) System.err.println("makeURL(" + baseURL +
                                          ", " + path +
                                          ", " + fileName + ")="
                                          + href.toExternalForm());
            return href;
        }
        catch (Exception ex) {
            throw new EmergencyExit("incorrect file name " + path, ex);
        }
    }

    /**
     * Forwards each InputStream call to a FileInputStream over the given file, and deletes that
     * file when this wrapper is finalized.
     */
    public static class TempFileInputStream extends InputStream {
        public TempFileInputStream(File f) {
            m_file = f;
            try {
                m_stream = new FileInputStream(m_file);
            } catch (Exception e) {
            }
        }
        /**
         * The file is removed only when the garbage collector finalizes this object, not when
         * close is called.
         */
        protected void finalize() throws Throwable {
            m_file.delete();
        }
        public int read() throws IOException {
            return m_stream.read();
        }
        public int available() throws IOException {
            return m_stream.available();
        }
        public void close() throws IOException {
            m_stream.close();
        }
        public synchronized void mark(int readlimit) {
            m_stream.mark(readlimit);
        }
        public boolean markSupported() {
            return m_stream.markSupported();
        }
        public int read(byte[] b) throws IOException {
            return m_stream.read(b);
        }
        public int read(byte[] b, int off, int len) throws IOException {
            return m_stream.read(b, off, len);
        }
        public synchronized void reset() throws IOException {
            m_stream.reset();
        }
        public long skip(long n) throws IOException {
            return m_stream.skip(n);
        }
        private final File m_file;
        private InputStream m_stream;
    }

    /**
     * path decides the standard-input case and the error message, while href decides the source: a
     * file: URL is read through FileInputStream, and any other protocol through URL.openStream.
     * System.in comes back unbuffered. On an open failure the exception is printed to standard
     * output before EmergencyExit.
     */
    public static InputStream openInputStream(String path, URL href) {
        InputStream inputStream = null;

        if (debug) System.err.println("openInputStream(" + path +
                                      ", " + href + ")");
        try {
            if (isSpecialName(path))
                return System.in;
            else {
                File file = toFile(href);
                if (file != null)
                    inputStream = new FileInputStream(file);
                else {
                    inputStream = href.openStream();
                }
            }
            // The BufferedInputStream gives the stream mark/reset support, which isCompressed
            // needs.
            inputStream = new BufferedInputStream(inputStream);
        }
        catch (IOException ex) {
            System.out.println(ex.toString());
            traceException(ex);
            throw new EmergencyExit("cannot open input file " + inputName(path), ex);
        }
        return inputStream;
    }

    /**
     * Mirrors openInputStream for writing. A non-file URL is written through a URLConnection with
     * output enabled, and System.out is returned unbuffered.
     */
    public static OutputStream openOutputStream(String path, URL href) {
        OutputStream outputStream = null;
        if (debug) System.err.println("openOutputStream(" + path +
                                      ", " + href + ")");
        try {
            if (isSpecialName(path))
                return System.out;
            else {
                File file = toFile(href);
                if (file != null) {
                    File parent = new File(file.getParent());
                    // Creating missing parents first lets output go to a path such as
                    // out/sub/x.txt whose directories do not yet exist.
                    if (!parent.exists())
                        parent.mkdirs();
                    outputStream = new FileOutputStream(file);
                }
                else {
                    URLConnection conn = href.openConnection();
                    conn.setDoOutput(true);
                    outputStream = conn.getOutputStream();
                }
            }
            outputStream = new BufferedOutputStream(outputStream);
        }
        catch (IOException ex) {
            traceException(ex);
            throw new EmergencyExit("cannot open output file " + inputName(path), ex);
        }
        return outputStream;
    }

    /**
     * Resolves name against the working directory, then opens it; "-" gives System.in.
     */
    public static InputStream openInputStream(String name) {
        URL href = FileUtils.makeURL(null, name, null);
        return FileUtils.openInputStream(name, href);
    }

    public static OutputStream openOutputStream(String name) {
        URL href = FileUtils.makeURL(null, name, null);
        return FileUtils.openOutputStream(name, href);
    }

    /**
     * Never closes System.in, which openInputStream hands back for the standard-stream name, so
     * later reads of standard input still work.
     */
    public static void closeInputStream(InputStream in) {
        if (System.in.equals(in))
            return;

        try {
            in.close();
        }
        catch (IOException ex) {
            throw new EmergencyExit("cannot close input stream");
        }
    }

    /**
     * Leaves System.out open for the same reason; it is not flushed here, so callers flush what
     * they wrote.
     */
    public static void closeOutputStream(OutputStream out) {
        if (System.out.equals(out))
            return;

        try {
            out.close();
        }
        catch (IOException ex) {
            throw new EmergencyExit("cannot close output stream");
        }
    }

    /**
     * Only FilterInputStream subclasses are asked, such as the BufferedInputStream from
     * openInputStream. Any other stream, even one that supports mark, reports false.
     */
    public static boolean isMarkSupported(InputStream in) {
        boolean markSupported = false;
        if (in instanceof FilterInputStream)
            markSupported = ((FilterInputStream)in).markSupported();
        return markSupported;
    }
    public static boolean isBuffered(OutputStream out) {
        return (out instanceof BufferedOutputStream);
    }

    /**
     * Reads the first two bytes and rewinds, so the stream must support mark and reset. Streams
     * from openInputStream do. When the first byte does not match, the second is not read, and a
     * stream shorter than two bytes counts as not compressed.
     */
    public static boolean isCompressed(InputStream in) throws IOException {
        in.mark(2);
        // gzip magic bytes 0x1f 0x8b
        boolean compressed =
              in.read() == 0x1f && in.read() == 0x8b;
        in.reset();
        return compressed;
    }

    /**
     * Gives "stdin" for null or "-" in messages; like isSpecialName, it throws for other names
     * that begin with '-'.
     */
    private static String inputName(String name) {
        if (isSpecialName(name))
            return "stdin";
        else
            return name;
    }

    static String outputName(String name) {
        if (isSpecialName(name))
            return "stdout";
        else
            return name;
    }

    /**
     * Because toURL(File) appends a separator to an existing directory, the URL ends in '/', so
     * makeURL resolves relative names inside the working directory.
     */
    public static URL getCWD() throws IOException,MalformedURLException {
        URL href = null;
        File file = getCurrentDirectory();
        href = toURL(file);
        return href;
    }

    /**
     * Returns null when the user.dir property is not set.
     */
    public static File getCurrentDirectory() {
        File dir = null;
        String path = System.getProperty(CWD_PROPERTY);
        if ( path != null)
            dir = new File(path);
        return dir;
    }

    public static File getUserHomeDirectory() {
        String dirStr = System.getProperty(TILDE_PROPERTY);
        return new File(dirStr);
    }

    /**
     * Unlike the open* methods above, this lets IOException reach the caller. A null baseDir makes
     * fileStr count on its own, as java.io.File treats a null parent.
     */
    public static InputStream openFile(File baseDir, String fileStr) throws IOException {
        InputStream in = null;
        File file = new File(baseDir, fileStr);
        in = new FileInputStream(file);
        return in;
    }

    public static OutputStream openFileForOutput(File baseDir, String fileStr) throws IOException {
        OutputStream out = null;
        File file = new File(baseDir, fileStr);
        // FileOutputStream replaces any existing content of the file.
        out = new FileOutputStream(file);
        return out;
    }

    /**
     * Reads fileStr from the directory in the user.home property.
     */
    public static InputStream openUserProfile(String fileStr) throws IOException {
        return openFile(getUserHomeDirectory(), fileStr);
    }

    public static OutputStream openUserProfileForOutput(String fileStr) throws IOException {
        return openFileForOutput(getUserHomeDirectory(), fileStr);
    }

    /**
     * Returns null when the resource is missing, because openInputStreamReader passes a null
     * stream through.
     */
    public static Reader openResourceReader(Class requestingClass,
                                            String resourceName, String resourceEncoding) {
        InputStream inputStream = openResource(requestingClass, resourceName);
        return (openInputStreamReader(inputStream, resourceEncoding));
    }

    public static Reader openInputStreamReader(InputStream stream, String encoding) {
        if (stream == null)
            return null;
        // A null or empty encoding uses the platform default charset; an unknown name ends in
        // EmergencyExit.
        if (encoding == null || encoding.equals(""))
            return new InputStreamReader(stream);
        try {
            return new InputStreamReader(stream, encoding);
        }
        catch (UnsupportedEncodingException ex) {
            throw new EmergencyExit("text encoding `" + encoding + "' is not supported", ex);
        }
    }

    public static Writer openOutputStreamWriter(OutputStream stream, String encoding) {
        if (stream == null)
            return null;
        if (encoding == null || encoding.equals(""))
            return new OutputStreamWriter(stream);
        try {
            return new OutputStreamWriter(stream, encoding);
        }
        catch (UnsupportedEncodingException ex) {
            throw new EmergencyExit("text encoding `" + encoding + "' is not supported", ex);
        }
    }

    /**
     * The class-relative lookup runs first, so a name without a leading '/' is found in the
     * class's package. The system class loader then reads the name from the classpath root.
     * Returns null when neither finds it, or when requestingClass is null and the system lookup
     * fails.
     */
    public static InputStream openResource(Class requestingClass, String resourceName) {
        if (requestingClass != null) {
            InputStream in = requestingClass.getResourceAsStream(resourceName);
            if (in != null)
                return in;
        }
        return ClassLoader.getSystemResourceAsStream(resourceName);
    }

    private static String toFileSeparators(String s) {
        return s.replace(URLSEPCHAR, File.separatorChar);
    }

    /**
     * Returns the external form, except for a file URL whose path starts with "//" under the
     * Microsoft VM on Windows, where more slashes follow "file:".
     */
    public static String toString(URL url) {
        if (url == null)
            return null;

        String protocol = url.getProtocol();
        String s = url.toExternalForm();
        if ("file".equals(protocol) && isWindows()) {
            String path = url.getFile();
            if (path != null && path.startsWith("//") && isMRJ()) {
                // the Microsoft VM on Windows needs four slashes for host paths
                s = "file:////" + s.substring(5);
            }
        }
        if (debug)
            System.out.println("toString<URL>(" + url + ")=" + s);
        return s;
    }

    /**
     * Example on Windows: "C:\doc\a.xml" becomes "C:/doc/a.xml", counts as absolute because of its
     * drive colon, and ends as "file:/C:/doc/a.xml". A relative "doc/a.xml" has only its
     * separators changed.
     */
    private static String toURL(String t) {
        //Fix up Windows files to make proper URLs
        String s = t.replace(File.separatorChar, URLSEPCHAR);
        if (isMRJ() && s.startsWith("//")) {
            // the Microsoft VM on Windows needs four slashes for host paths
            s = "//" + s;
        }
        // absolute paths get the file: protocol
        if (isAbsoluteURL(s)) {
                if (!s.startsWith("/"))
                    s = "/" + s;
                s = "file:" + s;
        }
        if (debug)
            System.out.println("toURL<String>(" + t + ")=" + s);
        return s;
    }

    public static File toFile(URL href) {
        if (!"file".equals(href.getProtocol()))
            return null;
        File file = null;
        String path = href.getFile();
        path = toFileSeparators(path);
        String host = href.getHost();
        if (host != null && !host.equals("")) {
            path = File.separator + File.separator + host + path;
        }
        file = new File(path);
        if (debug)
            System.err.println("toFile<URL>(" + href + ")=" + file);
        return file;
    }

    /**
     * A leading '/' always counts as absolute; on Windows, so does a colon at index 1, as in "C:".
     */
    private static boolean isAbsoluteURL(String s) {
        if (s == null) {
            return false;
        }
        else if (s.length() >= 1 && s.charAt(0) == URLSEPCHAR) {
            return true;
        }
        else if (isWindows() && s.length() >= 2 && s.charAt(1) == ':') {
            return true;
        }
        else {
            return false;
        }
    }

    private static boolean isWindows() {
        String uname = System.getProperty("os.name");
        return (uname != null && uname.indexOf("Windows") >= 0);
    }

    /**
     * True only on Windows when the java.vendor property contains "Microsoft".
     */
    private static boolean isMRJ() {
        if (!isWindows())
            return false;
        String javaVendor = System.getProperty("java.vendor");
        return (javaVendor != null && javaVendor.indexOf("Microsoft") >= 0);
    }

    /*
       Converts a file to a file: URL, appending a separator for directories.
    */
    public static URL toURL(File file) throws IOException, MalformedURLException {
        // A relative file is first made absolute against the working directory, so the result is a
        // complete file: URL.
        if (!file.isAbsolute())
            file = new File(file.getAbsolutePath());
        String path = file.getPath();
        // The trailing separator makes URL(base, name) resolve inside the directory instead of
        // replacing its last segment.
        if (file.isDirectory()) {
            if (path != null && !path.endsWith(File.separator))
                path += File.separator;
        }
        path = toURL(path);
        URL url = new URL(path);
        if (debug)
            System.err.println("toURL<File>(" + file + ")=" + url);
        return url;
    }

    /**
     * Only these three case-sensitive prefixes count, so names such as "https:" or "jar:" URLs are
     * treated as file paths by makeInputSpecifier and getFileSeparator.
     */
    public static boolean isURL(String value) {
        if (value == null)
            return false;
        else
            return value.startsWith("file:") ||
                   value.startsWith("http:") ||
                   value.startsWith("ftp:")
                   ;
    }

    public static String getFileSeparator(String value) {
        if (isURL(value))
            return "/";
        else
            return File.separator;
    }

    /**
     * Create the appropriate InputSpecifier depending on the type of 'value'
     * if 'value' is null or is the empty String null is returned
     */
    public static InputSpecifier makeInputSpecifier(String value) {
        InputSpecifier inputSpecifier = null;
        // A value of only whitespace also gives null.
        if (value == null || value.trim().length() == 0) {

            // return null if value not present

        } else {
            if (isURL(value))
                inputSpecifier = new URLInputSpecifier(value);
            else
                inputSpecifier = new FileInputSpecifier(value);
        }
        return inputSpecifier;

    }

    public static File parseFile(String value) {
        if (value != null)
            return new File(value);
        else
            return null;
    }

    public static String fileToString(File value) {
        return (value != null) ? value.getPath() : null;
    }

    /**
     * Runs the FileCopier directly on the calling thread, so the copy is finished when this
     * returns.
     */
    public static void copyFile(URL srcURL, String srcName,
                                URL destURL, String destName) {
        FileCopier utility = new FileCopier(srcURL, srcName,
                                            destURL, destName);
        utility.run();
    }

    /**
     * Copies until read returns -1 or throws EOFException, and retries reads that return zero
     * bytes. Neither stream is flushed or closed here, so the caller does that.
     */
    public static void simplecopy (InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFSIZE];
        while( true) {
            int bytes_read = -1;
            try {
                bytes_read = in.read(buffer);
            }
            catch (EOFException e) {
                break;
            }
            if( bytes_read == -1) {
                break;
            }
            if( bytes_read == 0) {
                continue;
            }
            try {
                out.write( buffer, 0, bytes_read);
            }
            catch (EOFException e) {
                break;
            }
        }
    }

    /**
     * Returns null instead of throwing, whether urlStr is null, malformed or cannot be opened, so
     * callers cannot tell these cases apart. The stream is not buffered.
     */
    public static InputStream openDocument(String urlStr) {
      if (urlStr == null)
        return null;
      URL url;
      try {
        url = new URL(urlStr);
      } catch (MalformedURLException e) {
        return null;
      }
      try {
        return url.openStream();
      } catch (IOException e) {
        return null;
      }
    }

    public static Icon getIconResource(Class baseClass, String resourceName) {
        // The lookup is relative to baseClass's package unless the name starts with '/', and a
        // missing resource gives null.
        URL iconURL = baseClass.getResource(resourceName);
        if (iconURL == null)
            return null;
        return new ImageIcon(iconURL);
    }

    /**
     * Prints the stack trace only when the debug flag is on.
     */
    private static void traceException(Exception ex) {
        if (debug)
            ex.printStackTrace();
    }

    /**
     * Returns status of the debug flag.
     */
    public static boolean getDebugFlag() {
        return debug;
    }

    /**
     * Property that controls debug output.
     */
    public static void setDebugFlag(boolean value) {
        debug = value;
    }

    /**
     * Shared by every caller in the process; setDebugFlag changes the output of every method that
     * checks it.
     */
    private static boolean debug = false;
}
