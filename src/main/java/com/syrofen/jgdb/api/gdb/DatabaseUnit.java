/*
 * Base for database components loaded by name that describe themselves through named fields. Each
 * field has a description, a type name and a default value, and can be read or written by name.
 * createUnit loads a class by library and name, and getVersion packs a major and a minor number
 * into one int.
 */
package com.syrofen.jgdb.api.gdb;

import java.util.Enumeration;

public abstract class DatabaseUnit
{
    public static final DatabaseUnit createUnit (
            String lib,
            String name
    )
    {
        // Uses the same naming as DatabaseBean.createBean. Failures print a message and return
        // null, and a loaded class that is not a DatabaseUnit throws ClassCastException.
        String className = "com.syrofen.jgdb." + lib + "." + name;
        Class unitClass = null;
        try
        {
            unitClass = Class.forName (className);
        }
        catch (ClassNotFoundException cnfe)
        {
            System.out.println ("DatabaseBean class not found");
        }
        DatabaseUnit bean = null;
        if (unitClass != null)
        {
            try
            {
                bean = (DatabaseUnit) unitClass.newInstance ();
            }
            catch (InstantiationException e)
            {
                System.out.println (e.toString ());
            }
            catch (IllegalAccessException e)
            {
                System.out.println (e.toString ());
            }
        }
        return bean;
    }
    public abstract String getDiscription ();
    public abstract Enumeration getFields ();
    public abstract String getDiscription (String field);
    public abstract String getType (String field);
    public abstract Object getDefaultValue (String field);
    public abstract void setField (String field, Object value);
    public abstract Object getField (String field);
    public int getVersion ()
    {
        // Major number in the high 16 bits and minor in the low 16, so 1.1 is 65537.
        return (1 << 16) | (1);
    }
    /* Service fields */
    public static boolean m_debugInfo = false;
}
