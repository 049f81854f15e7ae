/*
 * Stores three-float records in one flat float vector, with record i at offsets 3*i to 3*i+2, and
 * reads or writes whole records by index.
 */
package com.syrofen.jgdb.oracle.util.storage;

import com.syrofen.jgdb.oracle.util.math.vectorFloat;

public class vector3float {

    /**
     * base.
     */
    private final vectorFloat m_base;

    public vector3float()
    {
        m_base = new vectorFloat();
    }

    public vector3float(int reserved)
    {
        // reserved counts records, so space is asked for three floats each.
        m_base = new vectorFloat(reserved * 3);
    }

    public final int getSize()
    {
        // Counts whole records; for example, 9 floats give 3.
        return m_base.getSize() / 3;
    }

    public final void add(final float p[])
    {
        m_base.add(p[0]);
        m_base.add(p[1]);
        m_base.add(p[2]);
    }

    public final float[] get(int index)
    {
        // Record index to first offset; for example, record 2 starts at 6.
        index *= 3;
        // A new array is filled, so changing it leaves the stored record as it is.
        final float result[] = new float[3];
        result[0] = m_base.get(index + 0);
        result[1] = m_base.get(index + 1);
        result[2] = m_base.get(index + 2);

        return result;
    }


    public final void set(int index, final float value[])
    {
        index *= 3;
        m_base.set(index + 0, value[0]);
        m_base.set(index + 1, value[1]);
        m_base.set(index + 2, value[2]);

    }

    public final float[] getBase()
    {
        return m_base.getBase();
    }

    public final void pop()
    {
        m_base.pop3();
    }

}
