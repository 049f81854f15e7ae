/*
 * Keeps four-int records packed with no gaps; an append returns the new record's index.
 */
package com.syrofen.jgdb.oracle.util.storage;

public class vector4intSolid extends vector3_4int {

    public vector4intSolid()
    {
        super();
    }


    public int pushBackSolid(final int p[])
    {
        add(p);
        return getSize() - 1;
    }

    public int removeSolid(int index)
    {
        final int last = getSize() - 1;
        final int newV[] = get(last);
        set(index, newV);
        pop();
        // This is the moved record's old index, so callers can repoint it; for example, removing 0
        // of 2 moves record 1 to 0 and returns 1.
        return last;
    }

}
