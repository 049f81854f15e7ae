package com.syrofen.stdio.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * This class provides access to URL input
 */
public class URLInputSpecifier
  extends InputSpecifier
{
  /**
   * Create a URLInputSpecifier from "url" only
   * specify the URL is intended to transport by "setURL" method
   */
  public URLInputSpecifier()
  {
    super();
  }
  
  /**
   * Create a URLInputSpecifier by specify the URL by the String "value"
   * 
   * @param value The URL which is indicate this source in String form
   */
  public URLInputSpecifier( String value )
  {
    super();
    try
    {
      // A malformed string is rethrown as EmergencyExit, keeping the cause.
      url = new URL( value );
    }
    catch ( MalformedURLException e )
    {
      throw new EmergencyExit( "bad URL: " + value, e );
    }
  }
  
	/**
	 * Create a URLInputSpecifier by specify the URL object
	 * 
	 * @param url The URL which is indicate this source
	 */
  public URLInputSpecifier( URL url )
  {
    super();
    this.url = url;
  }
  
	/**
	 * Open a URL stream an create the correspond stream reader
	 * 
	 * @return A stream reader which is opened the URL stream
	 */
  @Override
  public Reader openReader()
  {
    // The no-argument constructor leaves url unset, so setURL must be called before opening.
    if ( url == null )
    {
      throw new IllegalStateException( "`url' is null" );
    }
    
    InputStream is;
    try
    {
      is = url.openStream();
    }
    catch ( IOException e )
    {
      throw new EmergencyExit( "cannot open URL", e );
    }
    
    return FileUtils.openInputStreamReader(
        is,
        encoding);
  }
  
	/**
	 * Get the URL in string.
	 * 
	 * @return The string of URL
	 */
  @Override
  public String getHref()
  {
    return FileUtils.toString( url );
  }
  
  /** The URL this source indicates */
  private URL url;
  
  /**
   * Get the URL of this url source
   * 
   * @return The URL of this source
   */
  public URL getURL()
  {
    return url;
  }
  
  /**
   * Set the URL to indicate this source
   * 
   * @param value The URL to set
   */
  public void setURL(URL value)
  {
    url = value;
  }
}
