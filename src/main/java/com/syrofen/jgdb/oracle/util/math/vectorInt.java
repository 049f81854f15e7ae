/*
 * Growable int array that works like vectorFloat: add grows by m_capability slots when full,
 * getArray returns the shared backing array, and pop4 and clear only lower the size.
 */
package com.syrofen.jgdb.oracle.util.math;

public class vectorInt {
    protected int[] m_base;

    public vectorInt() {
    }

    /**
     * Preallocates exactly reserved slots; the default constructor leaves m_base null until the
     * first add or set.
     */
    public vectorInt(int reserved) {
        m_base = new int[reserved];
        m_alloced = reserved;
    }

    protected int m_size = 0;
    private int m_alloced = 0;
    public int m_capability = 5000;

    public final int getSize() {
        return m_size;
    }

    public final int getAlloced() {
        return m_alloced;
    }

    public final void set(int[] array) {
        int arraySize = array.length;
        if (m_alloced < arraySize) {
            m_alloced = arraySize;
            m_base = new int[m_alloced];
            for (int i = 0; i < m_alloced; i++)
                m_base[i] = array[i];
            m_size = m_alloced;
        } else {
            for (int i = 0; i < arraySize; i++)
                m_base[i] = array[i];
            m_size = arraySize;
        }
    }

    /**
     * E.g. a full array of 10 is copied into one of 5010 by default, then value is appended.
     */
    public final void add(int value) {
        if (m_size == m_alloced) {
            int[] src = m_base;
            if (m_alloced == 0) m_alloced = 10;
            m_base = new int[m_capability + m_alloced];
            for (int i = 0; i < m_size; i++)
                m_base[i] = src[i];
            m_base[m_size++] = value;
            m_alloced = m_capability + m_alloced;

        } else
            m_base[m_size++] = value;
    }

    public final int get(int i) {
        return m_base[i];
    }

    /**
     * return base array
     * if u change arr value it affects on another place
     */
    public final int[] getArray() {
        return m_base;
    }

    /**
     * Writes any index within the backing array, including slots beyond getSize.
     */
    public final void set(int i, int value) {
        m_base[i] = value;
    }

    /**
     * Удаляет последние 4 элемента массива
     */
    public final void pop4() {
        // Clamps to 0 when fewer than four elements remain.
        m_size = m_size > 4 ? m_size - 4 : 0;
    }

    /**
     * Удаляет все элементы массива
     */
    public final void clear() {
        m_size = 0;
    }
}
