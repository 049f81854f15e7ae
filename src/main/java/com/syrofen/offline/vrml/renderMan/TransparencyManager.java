/*
 * Collects transparent fragments per pixel and blends them into a color buffer. Each touched pixel
 * gets a Filimonov holding the opaque color beneath it plus (depth, color) pairs. start must run
 * before processPoint, and proccessTransparency writes every blended pixel back. The blend weights
 * are static, so setTransparency affects all instances.
 */
package com.syrofen.offline.vrml.renderMan;

import com.syrofen.jgdb.oracle.util.math.vectorInt;

public class TransparencyManager {
    public static class Filimonov extends vectorInt {

        final int firstColor;

        public Filimonov(int cb) {
            super(2);
            firstColor = cb;
            m_capability = 4;
        }

        public final void add(int wP, int cP) {
            add(wP);
            add(cP);
        }

        /**
         * Sorts the pairs by depth, largest (farthest) first, then blends each over the running
         * color, starting from firstColor. With transparency 0.25 the weights are 25 and 75, so
         * 200 behind and 100 on top gives 125.
         */
        public final int getColor() {
            int r = (firstColor >> 16) & 0xff, g = (firstColor >> 8) & 0xff, b = firstColor & 0xff;

            for (int i = 0; i < m_size - 2; i += 2)
                for (int j = i + 2; j < m_size; j += 2) {
                    if (m_base[i] < m_base[j]) {
                        int i0 = m_base[i];
                        int i1 = m_base[i + 1];
                        m_base[i] = m_base[j];
                        m_base[i + 1] = m_base[j + 1];
                        m_base[j] = i0;
                        m_base[j + 1] = i1;
                    }
                }
            for (int i = 1; i < m_size; i += 2) {
                int r1 = (m_base[i] >> 16) & 0xff;
                int g1 = (m_base[i] >> 8) & 0xff;
                int b1 = m_base[i] & 0xff;
                r = (r * m_transparency0 + r1 * m_transparency1) / 100;
                g = (g * m_transparency0 + g1 * m_transparency1) / 100;
                b = (b * m_transparency0 + b1 * m_transparency1) / 100;
            }
            return ((r << 16) & 0xff0000) | ((g << 8) & 0xff00) | (b & 0xff);
        }
    }

    private Filimonov[][] m_pointsArray = null;
    private int m_width, m_height;

    protected static int m_transparency0;
    protected static int m_transparency1;

    public final void setTransparency(float value) {
        // Values outside [0, 1] fall back to 0.5. m_transparency0 weights the color behind and
        // m_transparency1 the fragment.
        if (value < 0 || value > 1)
            value = 0.5f;
        m_transparency0 = (int) (100 * value);
        m_transparency1 = (int) (100 * (1 - value));
    }

    public void init(int w, int h) {
        m_width = w;
        m_height = h;
    }

    public void start() {
        // processPoint allocates rows lazily, so a fresh array drops the previous frame's
        // fragments.
        m_pointsArray = new Filimonov[m_height][];
    }

    public void processPoint(int h, int w, int cc, int wP, int cP) {
        if (m_pointsArray[h] == null)
            m_pointsArray[h] = new Filimonov[m_width];
        if (m_pointsArray[h][w] == null)
            m_pointsArray[h][w] = new Filimonov(cc);
        m_pointsArray[h][w].add(wP, cP);
    }

    public void proccessTransparency(int[] cbuf) {
        for (int i = 0, v = 0; i < m_height; i++, v += m_width)
            if (m_pointsArray[i] != null)
                for (int j = 0, vv = v; j < m_width; j++, vv++) {
                    Filimonov f = m_pointsArray[i][j];
                    if (f != null)
                        cbuf[vv] = f.getColor();
                }
    }
}
