/*
 * Fetches images and raw bytes from URLs. getImage asks the AWT toolkit to load an image and
 * blocks on this object's monitor until imageUpdate, called back by the toolkit, reports that
 * loading finished or failed; the two share the isError and isDone flags. getImagePixels copies a
 * region of a loaded image, and getSourceUrl resolves a possibly relative reference against a base
 * URL.
 */
package com.syrofen.stdio.utils;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class URLReader implements ImageObserver {

    public synchronized boolean imageUpdate(Image img,
               int infoflags,
               int x, int y,
               int width, int height)
    {
        // Returning false stops further updates once all bits have arrived or loading failed; that
        // moment also sets isDone and wakes the thread waiting in getImage.
        isError = (infoflags & (ERROR|ABORT)) != 0;
        boolean result = (infoflags & (ALLBITS|ERROR|ABORT)) == 0;
        if (result == false) { isDone = true; notify(); }
        return result;
    }

   boolean isError = false;
   boolean isDone = false;


   public Image getImage(String relUrl, URL bUrl) throws Exception {

      Image img = null;

      URL sUrl = null;


        try {
            sUrl = getSourceUrl(bUrl, relUrl);
        } catch (MalformedURLException me) {
            throw me;
        }


        if (sUrl != null) {
            Toolkit tk = Toolkit.getDefaultToolkit();

            img = tk.getImage(sUrl);
            if (img != null) {

                // The flags are reset before prepareImage, so a callback from this load cannot be
                // lost between preparing and waiting.
                synchronized(this) {
                    isError = false;
                    isDone = false;
                }
                // prepareImage returns true when the image is already fully prepared, and then no
                // wait is needed.
                boolean result = tk.prepareImage(img, -1, -1, this);

                synchronized(this) {
                    if (result == false) {
                        if (isError) {
                            return null;
                        }
                        // The wait loops on isDone, so a spurious wakeup does not return early.
                        try {
                            while (!isDone) wait();
                        }
                        catch (InterruptedException ie) {
                            throw ie;
                        }


                    }
                }
            }
        }
        

        return img;
    }


    public int[] getImagePixels(Image img, int sx, int sy, int w, int h) throws Exception {

        int[] pixels = new int[w*h];
         
        
        // Pixels come back row by row with scan width w, so the pixel at (i, j) of the region is
        // pixels[j*w + i].
        PixelGrabber pxl = new PixelGrabber(img, sx, sy, w, h, pixels, 0, w);

        try {
            pxl.grabPixels();
        }
        catch (InterruptedException ie) {
            throw ie;
        }

        return pixels;
    }





  public static URL getSourceUrl( URL baseUrl, String sourceStr )
     throws MalformedURLException
  {

    URL sourceUrl = null;


    if ( sourceStr != null )
    {
        // References starting with "http" in either case are taken as absolute; anything else,
        // such as "tex/a.png", is resolved against baseUrl. A null reference gives null.
        if (sourceStr.startsWith("http") || sourceStr.startsWith("HTTP"))
        {
            sourceUrl = new URL( sourceStr );
        }
        else
            sourceUrl = new URL( baseUrl, sourceStr );
    }
    return sourceUrl;
  }

  public static boolean isGZIP( byte[] bytes )
  {

    // Compares the first two bytes with 31 and 139; the array needs at least two elements.
    return bytes[ 0 ] == ( byte )31 && bytes[ 1 ] == ( byte )139;
  }

  public byte[] loadBytes( URL uurl )
     throws Exception
  {

  	 byte[] fileBytes = null;

    if ( uurl == null )
    {
      return null;
    }

    InputStream urlis = null;
    try
    {
       
       // The whole response is read into memory in 512-byte chunks, and the finally block closes
       // the stream even when reading fails; a null URL returns null.
       URLConnection urlc = uurl.openConnection();
       urlc.setUseCaches( true );
       urlis = urlc.getInputStream();
       urlc = null;
       
       ByteArrayOutputStream bos = new ByteArrayOutputStream( 1024 );

       int MAX_BUFFER_SIZE = 512;
       byte[] buffer = new byte[ MAX_BUFFER_SIZE ];
       
       int bytec;

       while ( ( bytec = urlis.read( buffer ) ) != -1 )
       {
          bos.write( buffer, 0, bytec );
          bos.flush();
       }

       urlis.close();
       fileBytes = bos.toByteArray();


    }
    catch ( FileNotFoundException fnfe )
    {
       throw fnfe;
    }
    catch ( IOException ioe )
    {
       throw ioe;
    }
    finally
    {
       try
       {
          if ( urlis != null )
          {
             urlis.close();
          }
       }
       catch ( IOException ioe2 )
       {
          throw ioe2;
       }
       urlis = null;
    }

    return fileBytes;
 }
 

}
