/*
 * Holds one int of flags per point index: reset allocates a zeroed array, clear drops it, and get
 * and set index it directly in between.
 */
package com.syrofen.jgdb.oracle.picker.ifs;

public class InfoVertexHelper
{
    private int[] m_flags;

    public final void reset( int pointsCount )
    {
        m_flags = new int[pointsCount];
    }

    public final void clear()
    {
        m_flags = null;
    }

    public final int getflag( int vertex )
    {
        return m_flags[vertex];
    }

    public final void setflag( int v, int f )
    {
        m_flags[v] = f;
    }
}
