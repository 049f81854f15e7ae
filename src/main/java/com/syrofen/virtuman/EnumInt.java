/*
 * Iterates over ints without boxing: check hasMoreInts before each nextInt.
 */
package com.syrofen.virtuman;

public interface EnumInt
{
    public boolean hasMoreInts();

    public int nextInt();
}
