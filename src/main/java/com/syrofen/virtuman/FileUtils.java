/*
 * Static helpers that turn names into URLs, files and streams, where null or "-" means standard
 * input or output. makeURL resolves a path against a base, which defaults to the working
 * directory. openInputStream and openOutputStream then open either a local File, when the URL uses
 * the file protocol, or the URL itself, and buffer the result. Many failures become
 * VMEmergencyExit instead of checked exceptions. Windows drive letters, and paths starting with
 * "//" under the JVM detected by isMRJ, are special-cased in the string conversions. A static
 * debug flag seeded from Settings turns on tracing.
 */
package com.syrofen.virtuman;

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

public final class FileUtils
{
    private static final String STD_STREAM = "-";

    private static final String TILDE_PROPERTY = "user.home";

    private static final String CWD_PROPERTY = "user.dir";

    /**
     * null and "-" name the standard streams. Any other name starting with "-" is rejected with
     * VMEmergencyExit, so it is never opened as an ordinary file.
     */
    public static boolean isSpecialName(String name)
    {
        // $$hack: assume name starts with '-' iff it is a OS metacaracter
        if (name == null || name.equals(STD_STREAM))
            return true;
        if (name.startsWith(STD_STREAM))
            throw new VMEmergencyExit("incorrect file name " + name);
        return false;
    }

    public static boolean isSameDirectory(URL a, URL b)
    {
        try
        {
            URL dirA = new URL(a, "./");
            URL dirB = new URL(b, "./");
            return dirA.sameFile(dirB);
        }
        catch (MalformedURLException e)
        {
        }
        return false;
    }

    /**
     * Returns the text after the last separator, whether that is the platform separator or '/'.
     * The result is null for null, for a string with no separator, or for one ending in a
     * separator: "dir/a.wrl" gives "a.wrl", while both "a.wrl" and "dir/" give null.
     */
    public static String getFileName(String systemID)
    {
        if (systemID != null)
        {
            int sepIndex = systemID.lastIndexOf(File.separator);
            int slashIndex = systemID.lastIndexOf('/');
            if (sepIndex < slashIndex)
                sepIndex = slashIndex;
            if (sepIndex >= 0)
            {
                String fileName = systemID.substring(sepIndex + 1);
                if (fileName != null && fileName.length() > 0)
                    return fileName;
            }
        }
        return null;
    }

    /**
     * Removes only the last extension, and only when its dot comes after the last separator. So
     * "x.tar.gz" becomes "x.tar", and "a.b/c" is returned whole.
     */
    public static String stripExtension(String fileName)
    {
        if (fileName == null)
            return null;
        int sepIndex = fileName.lastIndexOf(File.separator);
        int slashIndex = fileName.lastIndexOf('/');
        if (sepIndex < slashIndex)
            sepIndex = slashIndex;
        int dotIndex = fileName.lastIndexOf('.');
        if (dotIndex > sepIndex)
            return fileName.substring(0, dotIndex);
        return fileName;
    }

    public static String getFileName(URL href)
    {
        return getFileName(href.toExternalForm());
    }

    /**
     * Resolves path against baseURL, which defaults to the working directory, and a special name
     * returns the base itself. The path is first converted by toURL(String) and resolved as a URL.
     * If that fails, it is treated as a File instead. Any failure becomes VMEmergencyExit.
     */
    public static URL makeURL(URL baseURL, String path, String fileName)
    {
        try
        {
            if (baseURL == null)
                baseURL = FileUtils.getCWD();
            if (isSpecialName(path))
                return baseURL;
            String urlString = toURL(path);
            if (debug)
                System.err.println("urlString=" + urlString);
            URL href;
            try
            {
                href = new URL(baseURL, urlString);
                if (debug)
                    System.err.println("href #1=" + href.toExternalForm());
            }
            catch (MalformedURLException e)
            {
                // In the File fallback, a directory path, or a path ending in a separator, gets
                // fileName joined to it before conversion.
                File file = new File(path);
                if ((file.isDirectory() || path.endsWith(File.separator))
                    && fileName != null)
                    file = new File(path, fileName); 
                href = toURL(file);
                if (debug)
                    System.err.println("href #2=" + href.toExternalForm());
            }
            // When the URL has no final name, fileName is appended. For example, base file:/w/,
            // path "out/" and fileName "a.wrl" resolve first to file:/w/out/ and then to
            // file:/w/out/a.wrl.
            if (getFileName(href) == null && fileName != null)
            {
                href = new URL(href, fileName);
                if (debug)
                    System.err.println("href #3=" + href.toExternalForm());
            }
            if (debug)
                System.err.println("makeURL("
                    + baseURL + ", " + path + ", " + fileName + ")="
                    + href.toExternalForm());
            return href;
        }
        catch (Exception e)
        {
            throw new VMEmergencyExit("incorrect file name " + path, e);
        }
    }

    public static InputStream openInputStream(String path, URL href)
    {
        if (debug)
            System.err.println("openInputStream(" + path + ", " + href + ")");
        try
        {
            InputStream inputStream;
            // System.in is returned unwrapped, so closeInputStream can recognise it by equality
            // and leave it open.
            if (isSpecialName(path))
                return System.in;
            else
            {
                // toFile returns a File only for file URLs; other protocols fall through to
                // URL.openStream. Either stream is wrapped in a BufferedInputStream, which
                // supports the mark that isCompressed needs.
                File file = toFile(href);
                if (file != null)
                    inputStream = new FileInputStream(file);
                else
                    inputStream = href.openStream();
            }
            return new BufferedInputStream(inputStream);
        }
        catch (IOException e)
        {
            traceException(e);
            throw new VMEmergencyExit(
                "cannot open input file " + inputName(path), e);
        }
    }

    public static OutputStream openOutputStream(String path, URL href)
    {
        if (debug)
            System.err.println("openOutputStream(" + path + ", " + href + ")");

        try
        {
            OutputStream outputStream;
            // System.out is returned directly, for the same reason closeOutputStream checks for
            // it.
            if (isSpecialName(path))
                return System.out;
            else
            {
                File file = toFile(href);
                if (file != null)
                {
                    // Missing parent directories are created, so output can go to a path that does
                    // not exist yet.
                    File parent = new File(file.getParent());
                    if (!parent.exists())
                        parent.mkdirs();
                    outputStream = new FileOutputStream(file);
                }
                else
                {
                    // Non-file URLs are written through a URLConnection with output enabled;
                    // whether this succeeds depends on the protocol handler.
                    URLConnection connection = href.openConnection();
                    connection.setDoOutput(true);
                    outputStream = connection.getOutputStream();
                }
            }
            return new BufferedOutputStream(outputStream);
        }
        catch (IOException e)
        {
            traceException(e);
            throw new VMEmergencyExit(
                "cannot open output file " + inputName(path), e);
        }
    }

    /**
     * Resolves the name against the working directory and opens it; "-" gives System.in.
     */
    public static InputStream openInputStream(String name)
    {
        URL href = FileUtils.makeURL(null, name, null);
        return FileUtils.openInputStream(name, href);
    }

    public static OutputStream openOutputStream(String name)
    {
        URL href = FileUtils.makeURL(null, name, null);
        return FileUtils.openOutputStream(name, href);
    }

    /**
     * The standard stream is left open so later reads still work. A close failure becomes
     * VMEmergencyExit without the cause attached.
     */
    public static void closeInputStream(InputStream in)
    {
        if (System.in.equals(in))
            return;
        try
        {
            in.close();
        }
        catch (IOException e)
        {
            throw new VMEmergencyExit("cannot close input stream");
        }
    }

    public static void closeOutputStream(OutputStream out)
    {
        if (System.out.equals(out))
            return;
        try
        {
            out.close();
        }
        catch (IOException e)
        {
            throw new VMEmergencyExit("cannot close output stream");
        }
    }

    /**
     * Only FilterInputStream subclasses are asked. Any other stream is reported as not supporting
     * mark, even if it does.
     */
    public static boolean isMarkSupported(InputStream in)
    {
        if (in instanceof FilterInputStream)
            return ((FilterInputStream) in).markSupported();
        return false;
    }

    public static boolean isBuffered(OutputStream out)
    {
        return out instanceof BufferedOutputStream;
    }

    /**
     * Peeks at the two-byte signature 0x1f 0x8b, then reset rewinds the stream so the caller reads
     * from the start. The stream must support mark and reset, or reset throws IOException.
     */
    public static boolean isCompressed(InputStream in)
    throws IOException
    {
        in.mark(2);
        boolean compressed =
            (in.read() == 0x1f) && (in.read() == 0x8b);
        in.reset();
        return compressed;
    }

    private static String inputName(String name)
    {
        if (isSpecialName(name))
            return "stdin";
        return name;
    }

    static String outputName(String name)
    {
        if (isSpecialName(name))
            return "stdout";
        return name;
    }

    /**
     * Built from the user.dir property. Because that directory exists, toURL(File) adds a trailing
     * separator, so relative names resolve inside it rather than beside it.
     */
    public static URL getCWD()
    throws IOException, MalformedURLException
    {
        File file = getCurrentDirectory();
        return toURL(file);
    }

    public static File getCurrentDirectory()
    {
        String path = System.getProperty(CWD_PROPERTY);
        if (path != null)
            return new File(path);
        return null;
    }

    /**
     * Built from the user.home property; openUserProfile and openUserProfileForOutput open files
     * relative to it.
     */
    public static File getUserHomeDirectory()
    {
        String dirStr = System.getProperty(TILDE_PROPERTY);
        return new File(dirStr);
    }

    public static InputStream openFile(File baseDir, String fileStr)
    throws IOException
    {
        File file = new File(baseDir, fileStr);
        return new FileInputStream(file);
    }

    public static OutputStream openFileForOutput(File baseDir, String fileStr)
    throws IOException
    {
        File file = new File(baseDir, fileStr);
        return new FileOutputStream(file);
    }

    public static InputStream openUserProfile(String fileStr)
    throws IOException
    {
        return FileUtils.openFile(getUserHomeDirectory(), fileStr);
    }

    public static OutputStream openUserProfileForOutput(String fileStr)
    throws IOException
    {
        return FileUtils.openFileForOutput(getUserHomeDirectory(), fileStr);
    }

    /**
     * Returns null when the resource is not found, because openInputStreamReader passes a null
     * stream through.
     */
    public static Reader openResourceReader(
        Class requestingClass, String resourceName, String resourceEncoding)
    {
        InputStream inputStream = openResource(requestingClass, resourceName);
        return openInputStreamReader(inputStream, resourceEncoding);
    }

    /**
     * A null or empty encoding uses the platform default charset. An unsupported name becomes
     * VMEmergencyExit.
     */
    public static Reader openInputStreamReader(InputStream stream, String encoding)
    {
        if (stream == null)
            return null;
        if (encoding == null || encoding.equals(""))
            return new InputStreamReader(stream);
        try
        {
            return new InputStreamReader(stream, encoding);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new VMEmergencyExit(
                "text encoding `" + encoding + "\' is not supported", e);
        }
    }

    public static Writer openOutputStreamWriter(OutputStream stream, String encoding)
    {
        if (stream == null)
            return null;
        if (encoding == null || encoding.equals(""))
            return new OutputStreamWriter(stream);
        try
        {
            return new OutputStreamWriter(stream, encoding);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new VMEmergencyExit(
                "text encoding `" + encoding + "\' is not supported", e);
        }
    }
    
    /**
     * Looks first relative to requestingClass, where a name without a leading '/' is relative to
     * the class's package. It then falls back to the system class loader, where names are
     * absolute. Returns null when neither finds the resource.
     */
    public static InputStream openResource(Class requestingClass, String resourceName)
    {
        if (requestingClass != null)
        {
            InputStream in = requestingClass.getResourceAsStream(resourceName);
            if (in != null)
                return in;
        }
        return ClassLoader.getSystemResourceAsStream(resourceName);
    }

    private static String toFileSeparators(String path)
    {
        return path.replace('/', File.separatorChar);
    }

    public static String toString(URL url)
    {
        if (url == null)
            return null;
        String protocol = url.getProtocol();
        String result = url.toExternalForm();
        if ("file".equals(protocol) && isWindows())
        {
            String path = url.getFile();
            if (path != null && path.startsWith("//") && isMRJ())
            {
                result = "file:////" + result.substring(5);
            }
        }
        if (debug)
            System.out.println("toString<URL>(" + url + ")=" + result);
        return result;
    }

    /**
     * Converts a platform path to URL syntax. Separators become '/', and an absolute path (a
     * leading '/' or a Windows drive letter) gets a leading '/' and the "file:" scheme. On
     * Windows, "C:\w\a.wrl" becomes "file:/C:/w/a.wrl". Relative paths stay relative so they can
     * be resolved against a base.
     */
    private static String toURL(String path)
    {
        String result = path.replace(File.separatorChar, '/');
        if (isMRJ() && result.startsWith("//"))
            result = "//" + result;
        if (isAbsoluteURL(result))
        {
            if (!result.startsWith("/"))
                result = "/" + result;
            result = "file:" + result;
        }
        if (debug)
            System.out.println("toURL<String>(" + path + ")=" + result);
        return result;
    }

    public static File toFile(URL href)
    {
        if (!"file".equals(href.getProtocol()))
            return null;
        String path = href.getFile();
        path = toFileSeparators(path);
        String host = href.getHost();
        if (host != null && !host.equals(""))
            path = File.separator + File.separator + host + path;
        File file = new File(path);

        if (debug)
            System.err.println("toFile<URL>(" + href + ")=" + file);
        return file;
    }

    private static boolean isAbsoluteURL(String path)
    {
        if (path == null)
            return false;
        if (path.length() >= 1 && path.charAt(0) == '/')
            return true;
        if (isWindows() && path.length() >= 2 && path.charAt(1) == ':')
            return true;
        return false;
    }

    private static boolean isWindows()
    {
        String uname = System.getProperty("os.name");
        return uname != null && uname.indexOf("Windows") >= 0;
    }

    private static boolean isMRJ()
    {
        if (!isWindows())
            return false;
        String javaVendor = System.getProperty("java.vendor");
        return javaVendor != null && javaVendor.indexOf("Microsoft") >= 0;
    }

    /**
     * Makes the file absolute and appends a separator for an existing directory, then converts it
     * through toURL(String). For example, the directory /w/dir becomes file:/w/dir/.
     */
    public static URL toURL(File file)
    throws IOException, MalformedURLException
    {
        if (!file.isAbsolute())
            file = new File(file.getAbsolutePath());
        String path = file.getPath();
        if (file.isDirectory() && path != null && !path.endsWith(File.separator))
            path += File.separator;
        path = toURL(path);
        URL url = new URL(path);
        if (debug)
            System.err.println("toURL<File>(" + file + ")=" + url);
        return url;
    }

    /**
     * Only the prefixes file:, http: and ftp: count, and the check is case-sensitive, so an https:
     * value does not match.
     */
    public static boolean isURL(String value)
    {
        if (value == null)
            return false;
        return value.startsWith("file:") || value.startsWith("http:") || value.startsWith("ftp:");
    }

    public static String getFileSeparator(String value)
    {
        if (isURL(value))
            return "/";
        else
            return File.separator;
    }

    /**
     * A null or blank value gives null rather than a specifier. Values that pass isURL become
     * URLInputSpecifier; everything else is taken as a file path.
     */
    public static InputSpecifier makeInputSpecifier(String value)
    {
        if (value == null || value.trim().length() == 0)
            return null;
        if (isURL(value))
            return new URLInputSpecifier(value);
        else
            return new FileInputSpecifier(value);
    }

    public static File parseFile(String value)
    {
        if (value != null)
            return new File(value);
        return null;
    }

    public static String fileToString(File value)
    {
        return value != null ? value.getPath() : null;
    }

    /**
     * Builds a FileCopier for this source and destination and runs it. Copy errors surface as
     * VMEmergencyExit from the copier.
     */
    public static void copyFile(
        URL srcURL,  String srcName,
        URL destURL, String destName)
    {
        FileCopier utility =
            new FileCopier(srcURL,  srcName, destURL, destName);
        utility.run();
    }

    /**
     * Copies in BUFSIZE chunks until read returns -1 and skips zero-length reads. An EOFException
     * ends the copy like a normal end of stream. Neither stream is closed or flushed here, so a
     * caller using a buffered output must flush it.
     */
    public static void simplecopy(InputStream in, OutputStream out) throws IOException
    {
        byte[] buf = new byte[BUFSIZE];
    	int count;
    	try
        {
    		while ((count = in.read(buf)) != -1)
            {
    			if (count != 0)
                {
    			    out.write(buf, 0, count);
    			}
    		}
    	}
    	catch (EOFException e){
        }
    }

    /**
     * A malformed URL or a failure to open returns null instead of throwing, so callers must check
     * the result.
     */
    public static InputStream openDocument(String urlStr)
    {
        if (urlStr == null)
            return null;
        URL url;
        try
        {
            url = new URL(urlStr);
        }
        catch (MalformedURLException e)
        {
            return null;
        }
        try
        {
            return url.openStream();
        }
        catch (IOException e)
        {
            return null;
        }
    }
    
    /**
     * The resource is resolved relative to baseClass, as with Class.getResource; returns null when
     * it is missing.
     */
    public static Icon getIconResource(Class baseClass, String resourceName)
    {
        URL iconURL = baseClass.getResource(resourceName);
        if (iconURL == null)
            return null;
        return new ImageIcon(iconURL);
    }

    private static void traceException(Exception e)
    {
        if (debug)
            e.printStackTrace();
    }

    public static boolean getDebugFlag()
    {
        return debug;
    }

    public static void setDebugFlag(boolean value)
    {
        debug = value;
    }

    /**
     * Read once from Settings when the class loads. setDebugFlag overrides it for every later
     * call.
     */
    private static boolean debug = Settings.getFileUtilsDebugFlag();

    private final static char URLSEPCHAR = '/';

    /**
     * Chunk size used by simplecopy.
     */
    private static final int BUFSIZE = 4096;

}
