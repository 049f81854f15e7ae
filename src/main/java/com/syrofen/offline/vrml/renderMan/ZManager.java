/*
 * Holds the depth and color buffers, row-major with m_pitch as the row stride, and rasterizes
 * scanlines into them. Each frame, init or clear resets them and updateMaxMin widens the camera
 * depth range. finishRender turns that range into coefficients m_k0 and m_k1 that map 1/z to an
 * integer depth, which makeTrianglePoints and makeDotPoints apply. Opaque scanlines write both
 * buffers where the new depth is smaller. Transparent ones only hand fragments to the
 * TransparencyManager, and proccessTransparency copies its result into the color buffer.
 */
package com.syrofen.offline.vrml.renderMan;

import com.syrofen.offline.vrml.SceneContainer.RenderVertex;
import com.syrofen.offline.vrml.SceneContainer.Triangle;

public class ZManager {
    private static final double PrecCoef = 1;
    private static final double Q0 = 0.99995;
    private static final double Q1 = 0.00005d * PrecCoef;
    /**
     * Together with Q0 and Q1, MAX_W keeps mapped depths between 0.00005*MAX_W = 106496 and
     * 0.99995*MAX_W = 2129813504, below the Integer.MAX_VALUE that marks an empty pixel.
     */
    private static final double MAX_W = 2.12992E9;
    private double fMaxZ, fMinZ, m_k0, m_k1;
    private int[] zbuf, cbuf;
    private int m_pitch;
    public int m_width = 0, m_height = 0, m_backColor;

    public final int getWidth() {
        return m_width;
    }

    public final int getHeight() {
        return m_height;
    }

    /**
     * Fills the first row and copies it down row by row; zbuf and cbuf exist only after init.
     */
    public void clear() {
        int c, dx;
        for (c = 0; c < m_width; c++) {
            zbuf[c] = Integer.MAX_VALUE;
            cbuf[c] = m_backColor;
        }
        dx = m_width;
        for (c = 1; c < m_height; c++) {
            System.arraycopy(zbuf, 0, zbuf, dx, m_width);
            System.arraycopy(cbuf, 0, cbuf, dx, m_width);
            dx += m_width;
        }
        fMaxZ = Double.MIN_VALUE;
        fMinZ = Double.MAX_VALUE;
    }

    // Transparency.
    private TransparencyManager m_transparency = null;
    private boolean m_hasTransparency;


    /**
     * Keeps the TransparencyManager given to an earlier init.
     */
    public void init(int w, int h, int backColor, boolean realTimeMode) {
        init(w, h, backColor, realTimeMode, m_transparency);
    }

    public void init(int w, int h, int backColor, boolean realTimeMode, TransparencyManager transparency) {
        m_backColor = backColor;
        m_transparency = transparency;
        m_pitch = w;
        // Buffers are reallocated only when the size changes; otherwise they are reused and
        // refilled below.
        if (m_width != w || m_height != h) {
            zbuf = new int[w * h];
            cbuf = new int[w * h];
        }
        m_width = w;
        m_height = h;
        int c, dx;
        for (c = 0; c < w; c++) {
            zbuf[c] = Integer.MAX_VALUE;
            cbuf[c] = backColor;
        }
        dx = w;
        for (c = 1; c < m_height; c++) {
            System.arraycopy(zbuf, 0, zbuf, dx, w);
            System.arraycopy(cbuf, 0, cbuf, dx, w);
            dx += w;
        }
        fMaxZ = Double.MIN_VALUE;
        fMinZ = Double.MAX_VALUE;
    }

    public final void updateMaxMin(double max, double min) {
        // The range only grows until clear or init resets it.
        if (max > fMaxZ)
            fMaxZ = max;
        if (min < fMinZ)
            fMinZ = min;
        // Any depth update marks the frame as opaque only, until a transparent scanline sets m_hasTransparency
        // again.
        m_hasTransparency = false;
    }

    /**
     * Blending runs only if a transparent scanline came after the last updateMaxMin.
     */
    public final void proccessTransparency() {
        if (m_hasTransparency)
            m_transparency.proccessTransparency(cbuf);
    }

    /**
     * Same walk as renderScanline, but both buffers stay untouched. A fragment nearer than the
     * opaque depth is stored with that pixel's current color as its base, so transparent fragments
     * never hide each other, and opaque geometry must be rasterized first.
     */
    public final void renderScanlineTranspare(Triangle.ScanLineArray array) {
        m_hasTransparency = true;
        Triangle.ScanPoint pointBegin, pointEnd;

        double ws;
        int du, pixel, k;
        if (array.m_scanPoints == null)
            return;

        int v = array.m_vStart;
        int vv = v * m_pitch;
        int out = m_width * m_height;
        for (int i = 0; i < array.m_vD; i++, vv += m_pitch) {
            pointBegin = array.m_scanPoints[0][i];
            pointEnd = array.m_scanPoints[1][i];
            if (pointBegin.u == Triangle.EXIT_OUT)
                continue;
            ws = pointBegin.w;
            // Spans cover u from the begin point up to, but not including, the end point; a
            // zero-length span draws only its begin pixel.
            du = pointEnd.u - pointBegin.u;
            if (du == 0) {
                pixel = vv + pointBegin.u;
                if (pixel < out && pointBegin.u < m_width) {
                    if (zbuf[pixel] > pointBegin.w)
                        m_transparency.processPoint(array.m_vStart + i, pointBegin.u, cbuf[pixel], pointBegin.w, pointBegin.c);
                }
                continue;
            }
            // Depth moves linearly along the span by dw per pixel and is truncated to int at each
            // pixel.
            double dw = (pointEnd.w - ws) / du;
            int c0 = pointBegin.c;
            int c1 = pointEnd.c;
            if (c0 != c1) {
                // Each channel is moved into the third byte of an int. This gives 16 fractional
                // bits, so integer steps per pixel interpolate color smoothly.
                int r = c0 & 0xFF0000, g = (c0 << 8) & 0xFF0000, b = (c0 << 16) & 0xFF0000;
                int re = c1 & 0xFF0000, ge = (c1 << 8) & 0xFF0000, be = (c1 << 16) & 0xFF0000;
                int dr = (re - r) / du, dg = (ge - g) / du, db = (be - b) / du;
                pixel = vv + pointBegin.u;
                for (k = pointBegin.u; k < pointEnd.u; k++) {
                    int depth = (int) ws;
                    if (pixel < out) {
                        if (zbuf[pixel] > depth)
                            m_transparency.processPoint(array.m_vStart + i, k, cbuf[pixel], depth, (r & 0xFF0000)
                                    | ((g >> 8) & 0xFF00) | ((b >> 16) & 0xFF));
                    }
                    ws += dw;
                    r += dr;
                    g += dg;
                    b += db;
                    pixel++;
                }
            } else {
                pixel = vv + pointBegin.u;
                if (pointBegin.u == pointEnd.u) {
                    if (pixel < out && zbuf[pixel] > pointBegin.w)
                        m_transparency.processPoint(array.m_vStart + i, pointBegin.u, cbuf[pixel], pointBegin.w,
                                pointBegin.c);
                    continue;
                }
                for (k = pointBegin.u; k < pointEnd.u; k++) {
                    int depth = (int) ws;
                    if (pixel < out) {
                        if (zbuf[pixel] > depth)
                            m_transparency.processPoint(array.m_vStart + i, k, cbuf[pixel], depth, c0);
                    }
                    ws += dw;
                    pixel++;
                }
            }
        }
    }

    /**
     * Draws rows from m_vStart on and skips rows marked EXIT_OUT; a pixel is written only where
     * its depth is smaller than the stored one.
     */
    public final void renderScanline(Triangle.ScanLineArray array) {
        Triangle.ScanPoint pointBegin, pointEnd;

        double ws;
        int du, pixel, k;
        if (array.m_scanPoints == null)
            return;

        int v = array.m_vStart;
        int vv = v * m_pitch;
        int out = m_width * m_height;
        for (int i = 0; i < array.m_vD; i++, vv += m_pitch) {
            pointBegin = array.m_scanPoints[0][i];
            pointEnd = array.m_scanPoints[1][i];
            if (pointBegin.u == Triangle.EXIT_OUT)
                continue;
            ws = pointBegin.w;
            du = pointEnd.u - pointBegin.u;
            if (du == 0) {
                pixel = vv + pointBegin.u;
                if (pixel < out && pointBegin.u < m_width && zbuf[pixel] > pointBegin.w) {
                    zbuf[pixel] = pointBegin.w;
                    cbuf[pixel] = pointBegin.c;
                }
                continue;
            }
            double dw = (pointEnd.w - ws) / du;
            int c0 = pointBegin.c;
            int c1 = pointEnd.c;
            if (c0 != c1) {
                // Example: red from 0x10 to 0x20 over du=16 starts at 0x100000 with dr=0x10000, so
                // red rises by one per pixel.
                int r = c0 & 0xFF0000, g = (c0 << 8) & 0xFF0000, b = (c0 << 16) & 0xFF0000;
                int re = c1 & 0xFF0000, ge = (c1 << 8) & 0xFF0000, be = (c1 << 16) & 0xFF0000;
                int dr = (re - r) / du, dg = (ge - g) / du, db = (be - b) / du;
                pixel = vv + pointBegin.u;
                for (k = pointBegin.u; k < pointEnd.u; k++) {
                    int depth = (int) ws;
                    if (pixel < out) {
                        if (zbuf[pixel] > depth) {
                            zbuf[pixel] = depth;
                            cbuf[pixel] = (r & 0xFF0000) | ((g >> 8) & 0xFF00) | ((b >> 16) & 0xFF);
                        }
                    }
                    ws += dw;
                    r += dr;
                    g += dg;
                    b += db;
                    pixel++;
                }
            } else {
                pixel = vv + pointBegin.u;
                if (pointBegin.u == pointEnd.u) {
                    if (pixel < out)
                        if (zbuf[pixel] > pointBegin.w) {
                            zbuf[pixel] = pointBegin.w;
                            cbuf[pixel] = pointBegin.c;
                        }
                    continue;
                }
                for (k = pointBegin.u; k < pointEnd.u; k++) {
                    int depth = (int) ws;
                    if (pixel < out) {
                        if (zbuf[pixel] > depth) {
                            zbuf[pixel] = depth;
                            cbuf[pixel] = c0;
                        }
                    }
                    ws += dw;
                    pixel++;
                }
            }
        }
    }

    /**
     * If nothing widened the range, fMaxZ stays below fMinZ and every depth maps to 0. A range
     * narrower than |fMaxZ|*1E-4, or 1E-4, is widened downward: max=min=5 gives fMinZ=4.9995. The
     * coefficients map w=1/fMaxZ to 0.99995*MAX_W and w=1/fMinZ to 0.00005*MAX_W, so nearer points
     * get smaller depths.
     */
    public final void finishRender() {
        double dZ;
        if (fMaxZ >= fMinZ) {
            double minDz = Math.abs(fMaxZ) * 1E-4f;
            if (minDz < 1E-4f)
                minDz = 1E-4f;
            if ((fMaxZ - fMinZ) < minDz)
                fMinZ = fMaxZ - minDz;
            dZ = fMaxZ - fMinZ;
            m_k0 = -0.9999 * fMaxZ * fMinZ / dZ * MAX_W;
            m_k1 = (Q0 * fMaxZ - Q1 * fMinZ) / dZ * MAX_W;
        } else {
            m_k1 = m_k0 = 0;
        }
    }

    /**
     * Screen coordinates are truncated to int, and vertex z goes through the same mapping as
     * makeDotPoints.
     */
    public int[][] makeTrianglePoints(RenderVertex v0, RenderVertex v1, RenderVertex v2) {
        return new int[][]{
                {(int) v0.x, (int) v0.y, (int) ((v0.z * m_k0 + m_k1))},
                {(int) v1.x, (int) v1.y, (int) ((v1.z * m_k0 + m_k1))},
                {(int) v2.x, (int) v2.y, (int) ((v2.z * m_k0 + m_k1))}
        };
    }

    /**
     * Writes the truncated pixel into result and returns false off screen. Otherwise it compares
     * the smallest of the three mapped depths with the stored depth at that pixel.
     */
    public boolean makeDotPoints(double fu, double fv, double fw, int[] result, double f0, double f1) {
        result[0] = (int) fu;
        result[1] = (int) fv;
        if (result[0] < 0 || result[0] >= m_width)
            return false;
        if (result[1] < 0 || result[1] >= m_height)
            return false;
        int depth, depth0, depth1;
        depth = (int) ((fw * m_k0 + m_k1));
        depth0 = (int) ((f0 * m_k0 + m_k1));
        depth1 = (int) ((f1 * m_k0 + m_k1));
        if (depth0 < depth)
            depth = depth0;
        if (depth1 < depth)
            depth = depth1;
        return zbuf[result[1] * m_pitch + result[0]] > depth;
    }

    /**
     * True when the 2D cross product of the edges p0 to p1 and p1 to p2 is positive.
     * (0,0),(1,1),(1,0) gives 1 and passes; (0,0),(1,0),(1,1) gives -1 and a degenerate triangle
     * gives 0, and both are rejected.
     */
    public final boolean checkVisible(int[][] point) {
        double p0u = point[1][0] - point[0][0];
        double p0v = point[1][1] - point[0][1];
        double p1u = point[2][0] - point[1][0];
        double p1v = point[2][1] - point[1][1];
        return p1u * p0v - p0u * p1v > 0;
    }

    /**
     * Returns the internal array itself; clear and init refill it in place unless the size
     * changes.
     */
    public int[] getColorBuffer() {
        return cbuf;
    }
}
