/*
 * Runnable database operation built on DatabaseUnit. It is loaded by name through createBean, runs
 * over an array of meshes, reports its last error and accepts a ProgressClient for progress
 * callbacks. It also adds a readable form of the packed version number.
 */
package com.syrofen.jgdb.api.gdb;

public abstract class DatabaseBean extends DatabaseUnit
{
    /**
     * Loads com.syrofen.jgdb.<lib>.<name> by reflection and returns null on failure. A
     * class that is not a DatabaseBean throws ClassCastException.
     */
    public static final DatabaseBean createBean (String lib, String name)
    {
        // For example, lib "x" and name "Y" load com.syrofen.jgdb.x.Y; unlike Database.create, no
        // gdb package segment is inserted.
        String className = "com.syrofen.jgdb." + lib + "." + name;
        Class beanClass = null;
        try
        {
            beanClass = Class.forName (className);
            
        }
        catch (ClassNotFoundException cnfe)
        {
            System.out.println ("DatabaseBean class not found");
        }
        DatabaseBean bean = null;
        if (beanClass != null)
        {
            try
            {
                bean = (DatabaseBean) beanClass.newInstance ();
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
    public abstract long run (Mesh[] input);
    public abstract String getLastError ();
    public abstract void setProgressClient (ProgressClient client);
    /**
     * Splits getVersion into its high and low 16 bits. The default 65537 from DatabaseUnit gives
     * "version 1.1 ", with a trailing space.
     */
    public String getAllPartVersionString ()
    {
        int versionNumber = getVersion ();
        String firstVersion = String.valueOf (versionNumber >> 16);
        String secondVersion = String.valueOf (versionNumber & 0x0ffff);
        return "version " + firstVersion + "." + secondVersion + " ";
    }
}
