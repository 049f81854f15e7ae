/*
 * Three-component vector whose x, y and z can be read one at a time or as an array; toVec yields a
 * Vec from three values.
 */
package com.syrofen.jgdb.api.gdb;

public interface Vec
{
    public Vec toVec (double x, double y, double z);
    public double x ();
    public double y ();
    public double z ();
    public double[] get ();
}
