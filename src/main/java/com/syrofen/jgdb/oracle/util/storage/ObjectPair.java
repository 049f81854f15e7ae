/*
 * Holds two object references, each fixed once at construction.
 */
package com.syrofen.jgdb.oracle.util.storage;

public class ObjectPair {

    /** First element */
    public final Object first;

    /** Second element */
    public final Object second;

    public ObjectPair(Object a, Object b)
    {
        first = a;
        second = b;
    }
}
