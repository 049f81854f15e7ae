/*
 * Loop element carrying a vertex position, a packed color and clip flags; interpolate blends two
 * vertices linearly in position and in each color channel.
 */
package com.syrofen.offline.vrml.SceneContainer;

import com.syrofen.jgdb.oracle.util.storage.LoopElement;

public class RenderVertex extends LoopElement {

    public double x;
    public double y;
    public double z;
    public final int m_color;
    /**
     * Holds bits of ClipManager's CLIP_ constants, written by its flagging pass.
     */
    public int m_clipFlag;

    /**
     * Steps over one link that is not a RenderVertex, so walks by ClipManager stay on vertices.
     */
    public final RenderVertex next() {
        if (m_next instanceof RenderVertex) {
            return (RenderVertex) m_next;
        } else {
            return (RenderVertex) m_next.m_next;
        }
    }

    public final RenderVertex prev() {
        if (m_prev instanceof RenderVertex) {
            return (RenderVertex) m_prev;
        } else {
            return (RenderVertex) m_prev.m_prev;
        }
    }

    public RenderVertex( double xx, double yy, double zz, final int color ) {
        x = xx;
        y = yy;
        z = zz;
        m_color = color;
    }

    /**
     * Each 8-bit channel is blended and truncated, and alpha is forced to 0xFF: red going from 0
     * to 200 at k=0.25 gives 50.
     */
    public static RenderVertex interpolate( RenderVertex from, RenderVertex to, final double k ) {
        double xx = from.x + k * (to.x - from.x);
        double yy = from.y + k * (to.y - from.y);
        double zz = from.z + k * (to.z - from.z);
        double fromr = (double) (from.m_color >> 16 & 0xFF);
        double fromg = (double) (from.m_color >> 8 & 0xFF);
        double fromb = (double) (from.m_color & 0xFF);
        double tor = (double) (to.m_color >> 16 & 0xFF);
        double tog = (double) (to.m_color >> 8 & 0xFF);
        double tob = (double) (to.m_color & 0xFF);
        double rr = fromr + k * (tor - fromr);
        double gg = fromg + k * (tog - fromg);
        double bb = fromb + k * (tob - fromb);
        int color = 0xFF000000 | ((int) rr << 16) | ((int) gg << 8) | (int) bb;
        return new RenderVertex(xx, yy, zz, color);
    }
}
