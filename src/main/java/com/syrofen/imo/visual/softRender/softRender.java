/*
 * Wireframe renderer that draws each geometry directly into the Graphics given to paint.
 * startFrame fills the background. Each renderGeometry call then projects the vertices to integer
 * screen points and computes one shaded color per normal from the material and the normal's
 * camera-space z. It then draws the three edges of every visible triangle, each edge in the color
 * of its starting corner's normal. The scrCoord and scrCol arrays are reused across calls and only
 * grow, and finishFrame does nothing because all drawing happens in renderGeometry.
 */
package com.syrofen.imo.visual.softRender;

import com.syrofen.imo.visual.Geometry;
import com.syrofen.imo.visual.Material;
import com.syrofen.imo.visual.Render;
import com.syrofen.imo.visual.View3D;
import com.syrofen.jgdb.oracle.util.math.Pos;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

public class softRender extends Component implements Render {
    private double tgfov22 = Math.tan(0.392699075) * 2;

    private Rectangle rect;

    /**
     * Dark green background until setBackColor is called.
     */
    private Color backColor = new Color(0, 96, 0);

    /**
     * Two ints per vertex. An x of Integer.MAX_VALUE marks a vertex at or behind the eye plane.
     */
    private int[] scrCoord = new int[0];

    /**
     * One color per normal, looked up through the geometry's normal indices.
     */
    private Color[] scrCol = new Color[0];

    private View3D parent;
    private boolean headlight = true;

    private Graphics m_lastGraphics;


    public softRender() {
        // Disabled, so the component receives no input events.
        setEnabled(false);
    }

    public void paint(Graphics g) {
        m_lastGraphics = g;
        startFrame(0);
        parent.updateGeometry();
    }

    public void setParent(View3D parent) {
        this.parent = parent;
    }

    public void startFrame(double backClipDistance) {
        // renderGeometry reads rect for its projection, so it is refreshed here before any
        // drawing.
        rect = getBounds();
        Graphics g = m_lastGraphics;
        if (g == null) {
            return;
        }

        g.setColor(backColor);
        g.fillRect(0, 0, rect.width, rect.height);
    }

    public void renderGeometry(Geometry geom, float[] matrix, boolean selected) {
        Graphics g = m_lastGraphics;
        if (g == null) {
            return;
        }

        float[] coord = geom.getCoordArray();

        // For example, 30 coordinate floats are 10 vertices and need 20 ints. Because the array
        // only grows, a smaller geometry reuses a larger buffer.
        if (scrCoord.length < coord.length * 2 / 3) {
            scrCoord = new int[coord.length * 2 / 3];
        }

        int j = 0;
        for (int i = 0; i < coord.length; i += 3) {
            float[] vec = new float[]{coord[i], coord[i + 1], coord[i + 2]};
            vec = Pos.multiplyPosVec(matrix, vec);

            // A vertex with z >= 0 gets the marker, and its y slot keeps whatever value it held
            // before.
            if (vec[2] >= 0) {
                scrCoord[j] = Integer.MAX_VALUE;
            } else {
                // For example, in a 640x480 view the point (0, 0, -5) maps to (320, 240).
                scrCoord[j] = (int) (rect.width * (0.5 - vec[0] / vec[2] / tgfov22));
                scrCoord[j + 1] = (int) (rect.height / 2 + rect.width * vec[1] / vec[2] / tgfov22);
            }
            j += 2;
        }

        // raw Gouraud shading
        Material mat = geom.getMaterial();

        float[] di = mat.diffuseColor;
        float[] em = mat.emissiveColor;
        float[] sp = mat.specularColor;


        // Cloned so the caller's matrix is not changed; zeroing the first three entries gives the
        // matrix used for normals.
        float[] rotMatrix = matrix.clone();

        rotMatrix[0] = 0;
        rotMatrix[1] = 0;
        rotMatrix[2] = 0;

        float[] normal = geom.getNormalArray();

        if (scrCol.length < normal.length / 3) {
            scrCol = new Color[normal.length / 3];
        }

        j = 0;
        for (int i = 0; i < normal.length; i += 3) {
            float[] vec;

            // abs treats normals facing either way the same, and the clamp keeps rounding from
            // going above 1. With the headlight off the factor is 0, so only emissive light
            // remains, plus full specular when shininess is 0, since Math.pow(0, 0) is 1.
            if (headlight) {
                vec = new float[]{normal[i], normal[i + 1], normal[i + 2]};
                vec = Pos.norm(Pos.multiplyPosVec(rotMatrix, vec));
                vec[2] = Math.abs(vec[2]);
                if (vec[2] > 1) vec[2] = 1;
            } else {
                vec = new float[3];
            }

            // For example, a factor of 0.5 and shininess 0.25 give exponent 32 and sh of about
            // 2.3e-10.
            float sh = (float) Math.pow(vec[2], mat.shininess * 128);

            float[] col = new float[3];

            for (int k = 0; k < 3; k++) {
                // For example, emissive 0, diffuse 0.8 and factor 0.5 give 0.4. Only the upper
                // bound is clamped, and Color needs every component in 0..1, so negative material
                // values make the constructor throw IllegalArgumentException.
                col[k] =
                        em[k] +
                                di[k] * vec[2] +
                                sp[k] * sh;
                if (col[k] > 1) col[k] = 1;
            }

            scrCol[j] = new Color(col[0], col[1], col[2]);
            j++;
        }

        boolean ccw = geom.getCCW();
        boolean oneSided = geom.getOneSided();

        int[] index = geom.getIndexArray();
        int[] normalIndex = geom.getNormalIndexArray();

        int n = geom.getIndexArraySize();
        int x0, x1, x2;

        try {
            for (int i = 0; i < n; i += 3) {
                // Only x is tested, because only x receives the marker for hidden vertices.
                x0 = scrCoord[index[i] * 2];
                x1 = scrCoord[index[i + 1] * 2];
                x2 = scrCoord[index[i + 2] * 2];

                // A triangle that touches any hidden vertex is skipped whole.
                if (x0 == Integer.MAX_VALUE ||
                        x1 == Integer.MAX_VALUE ||
                        x2 == Integer.MAX_VALUE
                        ) {
                    continue;
                }

                int y0, y1, y2;
                y0 = scrCoord[index[i] * 2 + 1];
                y1 = scrCoord[index[i + 1] * 2 + 1];
                y2 = scrCoord[index[i + 2] * 2 + 1];

                // Cross product of two screen edges; for example, (0,0), (10,0), (0,10) gives 100.
                int triangleCW = (x1 - x0) * (y2 - y0) - (x2 - x0) * (y1 - y0);

                if (oneSided) {
                    // A one-sided triangle is kept only when a negative value matches ccw. The
                    // example above is dropped when ccw is true and kept when it is false.
                    if ((triangleCW < 0) != ccw) {
                        continue;
                    }
                }

                // Edge j runs from corner j to corner (j+1) mod 3. An edge shared by two triangles
                // is drawn once for each of them.
                for (j = 0; j < 3; j++) {
                    int in = normalIndex[i + j];
                    g.setColor(scrCol[in]);

                    int j1 = (j + 1) % 3;
                    g.drawLine(
                            scrCoord[index[i + j] * 2],
                            scrCoord[index[i + j] * 2 + 1],
                            scrCoord[index[i + j1] * 2],
                            scrCoord[index[i + j1] * 2 + 1]
                    );
                }
            }
        } catch (Exception ex) {
            // Any exception, such as an index out of range, stops drawing this geometry after the
            // trace is printed; edges already drawn stay on screen.
            ex.printStackTrace();
        }
    }

    public void finishFrame() {
    }

    public void setWireframe(boolean value) {
    }

    public void enableHeadlight(boolean value) {
        // Takes effect from the next renderGeometry call.
        headlight = value;
    }

    public void setBackColor(float[] color) {
        // Components must lie in 0..1, as the float Color constructor requires.
        backColor = new Color(color[0], color[1], color[2]);
    }
}
