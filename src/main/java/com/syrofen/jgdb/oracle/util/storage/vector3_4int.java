/*
 * Stores four-int records in one flat int vector, so record i occupies offsets 4*i to 4*i+3. Each
 * record keeps three given values and a fixed -1.
 */
package com.syrofen.jgdb.oracle.util.storage;

import com.syrofen.jgdb.oracle.util.math.vectorInt;

public class vector3_4int {

    /**
     * base.
     */
    private final vectorInt m_base;

    public vector3_4int()
    {
        m_base = new vectorInt();
    }

    public vector3_4int(int reserved)
    {
        // reserved counts records, so space is asked for four ints each.
        m_base = new vectorInt(reserved * 4);
    }

    public final int getSize()
    {
        return m_base.getSize() / 4;
    }

    public final void add(final int p[])
    {
        m_base.add(p[0]);
        m_base.add(p[1]);
        m_base.add(p[2]);
        // The fourth slot is always -1, here and in set, whatever p[3] holds.
        m_base.add(-1);
    }

    public final void set(int index, final int value[])
    {
        // Record index to first offset; for example, record 2 starts at 8.
        index *= 4;
        m_base.set(index + 0, value[0]);
        m_base.set(index + 1, value[1]);
        m_base.set(index + 2, value[2]);
        m_base.set(index + 3, -1);
    }

    public final int[] get(int index)
    {
        index *= 4;
        // A new array is filled, so changing it leaves the stored record as it is.
        final int result[] = new int[4];
        result[0] = m_base.get(index + 0);
        result[1] = m_base.get(index + 1);
        result[2] = m_base.get(index + 2);
        result[3] = m_base.get(index + 3);

        return result;
    }

    public final int[] getBase()
    {
        return m_base.getArray();
    }

    public final void pop()
    {
        m_base.pop4();
    }
}
