/*
 * Keeps three-float records packed with no gaps; an append returns the new record's index.
 */
package com.syrofen.jgdb.oracle.util.storage;

public class vector3floatSolid extends vector3float {

    public vector3floatSolid()
    {
        super();
    }


    public int pushBackSolid(final float p[])
    {
        add(p);
        return getSize() - 1;
    }

    public int removeSolid(int index)
    {
        final int last = getSize() - 1;
        final float newV[] = get(last);
        set(index, newV);
        pop();
        // This is the moved record's old index, so callers can repoint it; for example, removing 1
        // of 4 moves record 3 to 1 and returns 3.
        return last;
    }

}
