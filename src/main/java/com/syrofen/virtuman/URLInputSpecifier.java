/*
 * Names an input source by URL and opens it as a character reader, using the encoding inherited
 * from InputSpecifier. A malformed URL string or a failed open becomes VMEmergencyExit. The URL
 * must be set, through a constructor or setURL, before openReader is called.
 */
package com.syrofen.virtuman;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;

public class URLInputSpecifier extends InputSpecifier {

    private URL url;

    public URLInputSpecifier() {}

    public URLInputSpecifier(String value) {
        try {
            url = new URL(value);
        } catch (MalformedURLException e) {
            throw new VMEmergencyExit("bad URL: " + value, e);
        }
    }

    public URLInputSpecifier(URL url) {
        this.url = url;
    }

    public Reader openReader() {
        // Reached when the no-argument constructor was used and setURL was never called.
        if (url == null) throw new IllegalStateException("`url' is null");
        InputStream inputStream;
        try {
            inputStream = url.openStream();
        } catch (IOException e) {
            throw new VMEmergencyExit("cannot open URL", e);
        }
        return FileUtils.openInputStreamReader(inputStream, encoding);
    }

    public String getHref() { return FileUtils.toString(url); }

    public URL getURL() { return url; }
    public void setURL(URL value) { url = value; }

}
