/*
 * Growable float array: m_size counts the elements in use and m_alloced the slots in m_base. When
 * add finds it full, it copies into an array m_capability slots larger. pop, pop3 and clear only
 * lower m_size, and getBase exposes the backing array itself.
 */
package com.syrofen.jgdb.oracle.util.math;

/**
 * Класс содержит float массив чисел,
 * и может его динамически продлевать.
 * Обеспечивает доступ и его модификацию.
 */

public class vectorFloat {
    private float[] m_base;

    /**
     * Leaves m_base null; the first add treats the allocation as 10 and creates m_capability + 10
     * slots, 5010 by default.
     */
    public vectorFloat() {
    }

    public vectorFloat(int reserved) {
        super();
        m_base = new float[reserved];
        m_alloced = reserved;
    }

    private int m_size = 0;
    private int m_alloced = 0;
    public int m_capability = 5000;

    public final int getSize() {
        return m_size;
    }

    public final int getAlloced() {
        return m_alloced;
    }

    /**
     * Reallocates only when the array is too small; otherwise it overwrites the front and keeps
     * old values past the new size.
     */
    public final void set(float[] array) {
        int arraySize = array.length;
        if (m_alloced < arraySize) {
            m_alloced = arraySize;
            m_base = new float[m_alloced];
            for (int i = 0; i < m_alloced; i++)
                m_base[i] = array[i];
            m_size = m_alloced;
        } else {
            for (int i = 0; i < arraySize; i++)
                m_base[i] = array[i];
            m_size = arraySize;
        }
    }

    public final void add(float value) {
        if (m_size == m_alloced) {
            float[] src = m_base;
            if (m_alloced == 0) m_alloced = 10;
            m_base = new float[m_capability + m_alloced];
            for (int i = 0; i < m_size; i++)
                m_base[i] = src[i];
            m_base[m_size++] = value;
            m_alloced = m_capability + m_alloced;

        } else
            m_base[m_size++] = value;
    }

    /**
     * Checks only the backing array's bounds, not m_size.
     */
    public final float get(int i) {
        return m_base[i];
    }

    public final void set(int index, float value) {
        m_base[index] = value;
    }

    public final float[] getBase() {
        return m_base;
    }

    public final void pop() {
        if (m_size != 0) m_size--;
    }

    public final void pop3() {
        m_size = m_size > 3 ? m_size - 3 : 0;
    }

    /**
     * Удаляет все элементы массива
     */
    public final void clear() {
        m_size = 0;
    }
}
