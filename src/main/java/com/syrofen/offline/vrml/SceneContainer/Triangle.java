/*
 * Splits a triangle into left and right span endpoints for each row, for scanline filling. Each
 * vertex is an integer (x, y, z) and each has a packed 0xRRGGBB color. processScanLines orders the
 * vertices by y, then uses a cross product to decide which side the edge from the lowest to the
 * highest vertex lies on. It fills that side with one lookUp call; the opposite side bends at the
 * middle vertex and goes through lookEdge as two lookUp calls. lookUp steps x, z and each color
 * channel linearly over its rows and writes them into preallocated ScanPoint slots, with row index
 * 0 at the lowest y.
 */
package com.syrofen.offline.vrml.SceneContainer;

public class Triangle {

    /**
     * Reference to the point coord and color data.
     */
    private final int[][] m_points;
    /**
     * One packed color per vertex, matched to m_points by index; each inner array of m_points is
     * read as x at index 0, y at 1 and z at 2, and both arrays are kept by reference as passed in.
     */
    private final int[] m_colors;
    private final int width;
    private final int height;

    /**
     * Constructor.
     *
     * @param pnts  triangle points
     * @param colors  color for each point
     * @param w width
     * @param h height
     */
    public Triangle(int[][] pnts, int[] colors, int w, int h) {
        this.m_points = pnts;
        this.m_colors = colors;
        this.width = w;
        this.height = h;
    }

    /**
     * Result of processScanLines: m_scanPoints[0] holds the left endpoints and m_scanPoints[1] the
     * right ones, each of length m_vD, and entry i belongs to row m_vStart + i.
     */
    public static class ScanLineArray {
        public ScanPoint[][] m_scanPoints;
        public int m_vStart;
        public int m_vD;
    }

    public static class ScanPoint {

        /**
         * u holds the x coordinate, w the z coordinate and c the packed 0xRRGGBB color of one span
         * endpoint.
         */
        public int u, w, c;


        public final void setU(int i) {
            u = i;
        }

        public final void setW(int i) {
            w = i;
        }

        public final void setC(int col) {
            c = col;
        }

        public final void set(int uu, int ww, int color) {
            u = uu;
            w = ww;
            c = color;
        }

        /**
         * Packs as r << 16 | g << 8 | b, so each channel must lie in 0..255 or it spills into its
         * neighbour.
         */
        public final void set(int uu, int ww, int r, int g, int b) {
            u = uu;
            w = ww;
            c = r << 16 | g << 8 | b;
        }
    }

    /**
     * Needs at least three entries in both m_points and m_colors; rows run from the lowest y up
     * to, but not including, the highest y.
     */
    final public ScanLineArray processScanLines() {
        int[] vertex0 = m_points[0];
        int[] vertex1 = m_points[1];
        int[] vertex2 = m_points[2];

        int color0 = m_colors[0];
        int color1 = m_colors[1];
        int color2 = m_colors[2];

        // upPoint becomes the index with the largest y and dnPoint the smallest; ties still give
        // two distinct indices, e.g. three equal y values give upPoint 1 and dnPoint 2.
        int upPoint, otherPoint = 0, dnPoint;

        // find max & min for Y
        if (vertex0[1] > vertex1[1]) {
            if (vertex0[1] > vertex2[1]) {
                upPoint = 0;

                if (vertex1[1] < vertex2[1]) {
                    dnPoint = 1;
                } else {
                    dnPoint = 2;
                }
            } else {
                upPoint = 2;
                dnPoint = 1;
            }
        } else {
            if (vertex0[1] < vertex2[1]) {
                dnPoint = 0;

                if (vertex2[1] > vertex1[1]) {
                    upPoint = 2;
                } else {
                    upPoint = 1;
                }
            } else {
                upPoint = 1;
                dnPoint = 2;
            }
        }

        /**  Detecting other point */
        if (upPoint == 0) {
            // otherPoint is the one index of 0, 1, 2 that is neither upPoint nor dnPoint.
            if (dnPoint == 1) {
                otherPoint = 2;
            } else {
                otherPoint = 1;
            }
        } else if (upPoint == 1) {
            if (dnPoint == 0) {
                otherPoint = 2;
            } else {
                otherPoint = 0;
            }
        } else if (upPoint == 2) {
            if (dnPoint == 1) {
                otherPoint = 0;
            } else {
                otherPoint = 1;
            }
        }

        // Row count between lowest and highest vertex; e.g. y values 2, 7 and 12 give dV 10,
        // covering rows 2 to 11.
        int dV = m_points[upPoint][1] - m_points[dnPoint][1];
        ScanLineArray m_scanlines = new ScanLineArray();
        m_scanlines.m_vStart = m_points[dnPoint][1];

        // When all three y are equal, the triangle collapses to one row whose endpoints are the
        // vertices with the smallest and largest x.
        if (dV == 0) {
            m_scanlines.m_vD = 1;
            ScanPoint[][] scanlines = new ScanPoint[2][1];
            int rightPoint, leftPoint;

            if (vertex0[0] > vertex1[0]) {
                if (vertex0[0] > vertex2[0]) {
                    rightPoint = 0;

                    if (vertex1[0] < vertex2[0]) {
                        leftPoint = 1;
                    } else {
                        leftPoint = 2;
                    }
                } else {
                    rightPoint = 2;
                    leftPoint = 1;
                }
            } else {
                if (vertex0[0] < vertex2[0]) {
                    leftPoint = 0;

                    if (vertex2[0] > vertex1[0]) {
                        rightPoint = 2;
                    } else {
                        rightPoint = 1;
                    }
                } else {
                    rightPoint = 1;
                    leftPoint = 2;
                }
            }

            ScanPoint[] left = scanlines[0];
            ScanPoint[] right = scanlines[1];
            left[0] = new ScanPoint();
            right[0] = new ScanPoint();
            left[0].set(m_points[leftPoint][0], m_points[leftPoint][2], m_colors[leftPoint]);
            right[0].set(m_points[rightPoint][0], m_points[rightPoint][2], m_colors[rightPoint]);

            m_scanlines.m_scanPoints = scanlines;
        } else {
            m_scanlines.m_vD = dV;
            // Every slot is created up front because lookUp only calls set on existing ScanPoints.
            ScanPoint[][] scanlines = new ScanPoint[2][dV];
            ScanPoint[] left = scanlines[0];
            ScanPoint[] right = scanlines[1];

            for (int il = 0; il < left.length; il++) {
                left[il] = new ScanPoint();
                right[il] = new ScanPoint();
            }

            double p0u = ((double)(m_points[upPoint][0] - m_points[dnPoint][0]));
            double p0v = ((double)(m_points[upPoint][1] - m_points[dnPoint][1]));

            double p1u = ((double)(m_points[otherPoint][0] - m_points[dnPoint][0]));
            double p1v = ((double)(m_points[otherPoint][1] - m_points[dnPoint][1]));
            // Cross product of (up - dn) and (other - dn); e.g. dn (0,0), up (0,10), other (5,5)
            // gives 5*10 - 0*5 = 50, so otherPoint lies to the right and the straight edge goes
            // into the left array.
            double numer = (p1u * p0v) - (p0u * p1v);
            if (numer < 0) {
                lookUp(m_points[dnPoint], m_points[upPoint],
                        m_colors[dnPoint], m_colors[upPoint],
                        right, dV, 0);

                lookEdge(m_points[dnPoint], m_points[otherPoint], m_points[upPoint],
                        m_colors[dnPoint], m_colors[otherPoint], m_colors[upPoint],
                        left, dV);
            } else {
                lookUp(m_points[dnPoint], m_points[upPoint],
                        m_colors[dnPoint], m_colors[upPoint],
                        left, dV, 0);

                lookEdge(m_points[dnPoint], m_points[otherPoint], m_points[upPoint],
                        m_colors[dnPoint], m_colors[otherPoint], m_colors[upPoint],
                        right, dV);
            }

            m_scanlines.m_scanPoints = scanlines;
        }

        return m_scanlines;
    }
    public static int EXIT_OUT = -3;

    /**
     * Writes scanline[from] through scanline[from + dv - 1], stepping from start toward end; the
     * end value itself is never written, so consecutive segments do not overlap. dv of 0 occurs
     * when the middle vertex shares y with an end vertex, and nothing is written.
     */
    private final void lookUp(int[] start, int[] end, int startColor, int endColor, ScanPoint[] scanline, final int dv,
            int from) {
        if (dv == 0) {
            return;
        }
        // Vertical edge: x stays at start[0], so only z and color are stepped.
        if (start[0] == end[0]) {
            final double dw = ((double) end[2] - (double) start[2]) / (double) dv;
            double wc = start[2];

            if (startColor == endColor) {
                for (int i = 0; i < dv; i++, wc += dw) {
                    scanline[from + i].set(start[0], (int)wc, startColor);
                }
            } else if (dv > 1) {
                // each channel is kept in the third byte so the per-step increment carries sub-unit precision
                int r = startColor & 0x00ff0000, g = (startColor << 8) & 0x00ff0000, b = (startColor << 16) & 0x00ff0000;
                int re = endColor & 0x00ff0000, ge = (endColor << 8) & 0x00ff0000, be = (endColor << 16) & 0x00ff0000;
                // Integer division of the shifted values keeps sub-unit steps; e.g. red 0x10 to
                // 0x20 over dv 4 gives dr 0x40000, and at i 2 red reads 0x18.
                int dr = (re - r) / dv, dg = (ge - g) / dv, db = (be - b) / dv;

                for (int i = 0; i < dv; i++, wc += dw, r += dr, g += dg, b += db) {
                    // Shifts each channel back down from the third byte and repacks it as 0xRRGGBB.
                    scanline[from + i].set(start[0], (int)wc, r & 0x00ff0000 | (g >> 8) & 0x0000ff00 | ((b >> 16) & 0x000000ff));
                }
            } else {
                // With a single row only the start color is written, so no per-channel deltas are
                // needed.
                for (int i = 0; i < dv; i++, wc += dw) {
                    scanline[from + i].set(start[0], (int)wc, startColor);
                }
            }
        } else {
            // x also advances by dx per row and is truncated toward zero when stored, as z is.
            double dx = ((double) end[0] - start[0]) / (double) dv;
            double v = (double) start[0];
            final double dw = ((double) end[2] - start[2]) / (double) dv;
            double wc = (double)start[2];

            if (startColor == endColor) {
                for (int i = 0; i < dv; i++, v += dx, wc += dw) {
                    scanline[from + i].set((int)v, (int)wc, startColor);
                }
            } else if (dv > 1) {
                // Same shifted-channel interpolation as in the vertical case above.
                int r = startColor & 0x00ff0000, g = (startColor << 8) & 0x00ff0000, b = (startColor << 16) & 0x00ff0000;
                int re = endColor & 0x00ff0000, ge = (endColor << 8) & 0x00ff0000, be = (endColor << 16) & 0x00ff0000;
                int dr = (re - r) / dv, dg = (ge - g) / dv, db = (be - b) / dv;

                for (int i = 0; i < dv; i++, v += dx, wc += dw, r += dr, g += dg, b += db) {
                    scanline[from + i].set((int)v, (int)wc, r & 0x00ff0000 | (g >> 8) & 0x0000ff00 | ((b >> 16) & 0x000000ff));
                }
            } else {
                for (int i = 0; i < dv; i++, v += dx, wc += dw) {
                    scanline[from + i].set((int)v, (int)wc, startColor);
                }
            }
        }
    }

    /**
     * Fills the bent side: pu is the lowest vertex, pc the middle and pd the highest. The first
     * sdv rows come from pu to pc; the remaining dv - sdv rows come from pc to pd, starting at
     * index sdv, so together they fill the array without gaps.
     */
    private final void lookEdge(int[] pu, int[] pc, int[] pd, int cu, int cc, int cd,
            ScanPoint[] scanline, final int dv) {
        final int sdv = pc[1] - pu[1];
        lookUp(pu, pc, cu, cc, scanline, sdv, 0);
        lookUp(pc, pd, cc, cd, scanline, dv - sdv, sdv);
    }

}
