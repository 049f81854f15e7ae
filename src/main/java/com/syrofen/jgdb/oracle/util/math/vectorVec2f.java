package com.syrofen.jgdb.oracle.util.math;

/**
 * Класс вектор 2-х мерных векторов
 */

public class vectorVec2f {
    /**
     * Pairs are stored interleaved as s,t in one float buffer, so pair i sits at 2i and 2i+1.
     */
    private vectorFloat m_base = new vectorFloat(0);

    public final void add(float a, float b) {
        m_base.add(a);
        m_base.add(b);
    }

    /**
     * Возвращает количество 2-x мерных векторов
     */
    public final int getSize() {
        // An odd count, left by adding floats to the buffer singly, rounds down.
        return m_base.getSize() >> 1;
    }


    /**
     * Возвращает 2-x мерный вектор из вектора
     *
     * @param index номер 2-х мерного вектора в массиве
     */
    public final float[] get(int index) {
        // Returns a fresh two-element copy each call.
        float[] p2 = new float[2];
        p2[0] = m_base.get((index << 1) + 0);
        p2[1] = m_base.get((index << 1) + 1);
        return p2;
    }

    /**
     * Возвращает s координату по номеру вершины
     * полигона из массива
     *
     * @param index номер вершины в массиве
     */
    public final float getS(int index) {
        return m_base.get(index << 1);
    }

    /**
     * Возвращает t координату по номеру вершины
     * полигона из массива
     *
     * @param index номер вершины в массиве
     */
    public final float getT(int index) {
        return m_base.get((index << 1) + 1);
    }

}
