package com.syrofen.stars.airplanemetadata;

import com.syrofen.stars.imagemanager.exceptions.IGException;
import com.syrofen.stars.imagemanager.exceptions.IGInvalidParameterException;

import java.util.Properties;
import java.util.ResourceBundle;

/*
* Extented Properties class :
* this class can work with .property files and with ResourceBundle
* (uses as default property file com.syrofen.stars.airplanemetadata.properties)
*/
public class ExtProperies extends Properties
{
 private ResourceBundle rb = null;
 
 /**
  * The bundle is only a fallback. If it cannot be loaded, rb stays null and lookups use the
  * wrapped properties alone, with no exception reaching the caller.
  */
 public ExtProperies(Properties newProperties)
 {
 	super(newProperties);
 	try
 	{
 		rb = ResourceBundle.getBundle("com.syrofen.stars.airplanemetadata.properties");
 	}
 	catch(Exception ex)
 	{
 		rb = null;
 	}
 }
 
/*
* get Property String value
* @param key - name of parameter
* @return value of parameter or null otherways
*/
 public final String getProperty(String key)
 {
 	String value = null;
 	try
 	{
 		value = super.getProperty(key);
 	}
 	catch(Exception ex)
 	{
 		value = null;
 	}
 	// The given properties win over the bundle. The bundle is asked only when the key is absent
 	// there, and any lookup failure ends in null rather than an exception.
 	if(value == null && rb != null)
 	{
 		try
 		{
 			value = rb.getString(key);
 		}
 		catch(Exception ex)
 		{
 			value = null;
 		}
 	}
 	return value;	
 } 
 
 /**
  * This works like getProperty, except that a key missing from the bundle throws instead of
  * returning null. If rb is null it can still return null, and callers must cope with that.
  */
 private final String getRequiredProperty(String key) throws IGException
 {
 	String value = null;
 	try
 	{
 		value = super.getProperty(key);
 	}
 	catch(Exception ex)
 	{
 		value = null;
 	}
 	if(value == null && rb != null)
 	{
 		try
 		{
 			value = rb.getString(key);
 		}
 		catch(Exception ex)
 		{
 			throw new IGInvalidParameterException("Property "+key+" not setted.");
 		}
 	}
 	return value;	
 } 
 
/*
* get Property int value
* @param key name of parameter
* @return int value of parameter
* @throws IGException
*/
 public final int getPropertyInteger(String key) throws IGException
 {
 	String value = getRequiredProperty(key);
 	try
 	{
 		// A null or non-numeric value, for example "12.5", ends up in the catch and is reported as
 		// a non-int property.
 		return Integer.valueOf(value);
 	}
 	catch(Exception ex)
 	{
 		throw new IGInvalidParameterException("Property "+key+" must be setted as int value");
 	}
 }

/*
* get Property float value
* @param key name of parameter
* @return float value of parameter
* @throws IGException
*/
 public final float getPropertyFloat(String key) throws IGException
 {
 	String value = getRequiredProperty(key);
 	try
 	{
 		return Float.valueOf(value);
 	}
 	catch(Exception ex)
 	{
 		throw new IGInvalidParameterException("Property "+key+" must be setted as float value");
 	}
 } 

/*
* get property String[]
* @param key name of parameter
* @return String[] value of proprty (Strings separated with ';')
* @throw IGException
*/
 public final String[] getPropetryStringArray(String key) throws IGException
 {
 	String value = getRequiredProperty(key);
 	try
 	{
 		// An empty or unresolved value gives an empty array, so callers can loop over the result
 		// without a null check. For example, "a;b" gives {"a","b"}.
 		if(value==null || value.equals(""))
 			return new String[0];
 		else
 			return value.split(";");
 	}
 	catch(Exception ex)
 	{
 		throw new IGInvalidParameterException("Property " + key +" must be setted as strings separated by ';' ");
 	}
 }
}
