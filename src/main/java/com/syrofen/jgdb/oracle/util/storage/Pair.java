/*
 * Holds two int values, each fixed once at construction.
 */
package com.syrofen.jgdb.oracle.util.storage;

public class Pair {

    /** First element */
    public final int first;

    /** Second element */
    public final int second;

    public Pair(int a, int b)
    {
        first = a;
        second = b;
    }

}
