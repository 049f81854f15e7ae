/*
 * Tests whether a screen rectangle hits a mesh, either touching it (mode 0) or holding it fully
 * inside (mode 1). Points are transformed by the matrix, counted as in front of the viewer when Z
 * is negative, and projected by dividing X and Y by -Z. The bounding box's projected extent gives
 * quick answers; otherwise vertices, then, for mode 0 only, edges crossing the rectangle's sides
 * and triangles covering its corner decide.
 */
package com.syrofen.jgdb.oracle.picker;

import com.syrofen.jgdb.api.gdb.Edge;
import com.syrofen.jgdb.api.gdb.Mesh;
import com.syrofen.jgdb.api.gdb.Triangle;
import com.syrofen.jgdb.api.gdb.Vertex;
import com.syrofen.jgdb.oracle.Beans.BoundBox;
import com.syrofen.jgdb.oracle.util.math.Pos;

import java.util.Enumeration;

/**
 * Rectangle Picker class.
 */
public class RectanglePicker {

    /**
     * Checks whether a mesh is picked by a screen rectangle.
     *
     * @param mesh mesh to be picked
     * @param bbox pointer for box data
     * @param matrix projection, view, world matrix
     * @param tgx1, tgx2 target X axis
     * @param tgy1, tgy2 target Y axis
     * @param mode 0 - mesh touches target, 1 - mesh is fully inside target
     * @return true if the mesh is picked
     */
    public static boolean pick(Mesh mesh, BoundBox bbox, float[] matrix,
        float tgx1, float tgx2, float tgy1, float tgy2, int mode) {
        // Screen extent of the box corners that lie in front; the starting values are inverted so
        // the first front corner sets both bounds.
        float bbx1 = Float.MAX_VALUE, bbx2 = -Float.MAX_VALUE;
        float bby1 = Float.MAX_VALUE, bby2 = -Float.MAX_VALUE;

        boolean back = false;

        for (int i = 0; i < 8; i++) {
            float[] vec = new float[]{(float) ((i & 1) > 0 ? bbox.m_bbMax.x : bbox.m_bbMin.x),
                (float) ((i & 2) > 0 ? bbox.m_bbMax.y : bbox.m_bbMin.y),
                (float) ((i & 4) > 0 ? bbox.m_bbMax.z : bbox.m_bbMin.z)};
            vec = Pos.multiplyPosVec(matrix, vec);
            if (vec[2] < 0) {
                vec = projection(vec);
                if (bbx1 > vec[0]) {
                    bbx1 = vec[0];
                }
                if (bbx2 < vec[0]) {
                    bbx2 = vec[0];
                }
                if (bby1 > vec[1]) {
                    bby1 = vec[1];
                }
                if (bby2 < vec[1]) {
                    bby2 = vec[1];
                }
            } else {
                back = true;
            }
        }
        // Still unchanged means no box corner was in front, so the mesh is rejected.
        if (bbx1 == Float.MAX_VALUE) {
            return false;
        }
        // A corner behind the viewer makes the projected extent unbounded. Each of the 12 box
        // edges (along axis i, the other two coordinates chosen by j and k) that crosses Z = 0 is
        // checked, and the signs of its X and Y at the crossing tell which sides to open to
        // infinity.
        if (back) {
            for (int i = 0; i < 3; i++) {
                int i1 = (i + 1) % 3;
                int i2 = (i + 2) % 3;
                for (int j = 0; j < 2; j++) {
                    for (int k = 0; k < 2; k++) {

                        float[] vec1 = new float[3];
                        float[] vec2 = new float[3];
                        vec1[i] = (float) bbox.m_bbMin.get()[i];
                        vec2[i] = (float) bbox.m_bbMax.get()[i];

                        vec1[i1] = (float) (j > 0 ? bbox.m_bbMax : bbox.m_bbMin).get()[i1];
                        vec1[i2] = (float) (k > 0 ? bbox.m_bbMax : bbox.m_bbMin).get()[i2];
                        vec2[i1] = vec1[i1];
                        vec2[i2] = vec1[i2];

                        vec1 = Pos.multiplyPosVec(matrix, vec1);
                        vec2 = Pos.multiplyPosVec(matrix, vec2);

                        if (vec1[2] * vec2[2] < 0) {
                            // Linear interpolation to Z = 0, e.g. (1,0,-1) to (3,0,1) gives x =
                            // (1·1 − 3·(−1))/2 = 2 and y = 0, so only bbx2 becomes unbounded.
                            float x = (vec1[0] * vec2[2] - vec2[0] * vec1[2]) / (vec2[2] - vec1[2]);
                            float y = (vec1[1] * vec2[2] - vec2[1] * vec1[2]) / (vec2[2] - vec1[2]);

                            if (x > 0) {
                                bbx2 = Float.MAX_VALUE;
                            }
                            if (x < 0) {
                                bbx1 = -Float.MAX_VALUE;
                            }
                            if (y > 0) {
                                bby2 = Float.MAX_VALUE;
                            }
                            if (y < 0) {
                                bby1 = -Float.MAX_VALUE;
                            }
                        }
                    }
                }
            }
        }
        // An extent disjoint from the target is rejected, and one strictly inside it is accepted
        // in either mode without checking vertices.
        if (bbx1 > tgx2 || bbx2 < tgx1 || bby1 > tgy2 || bby2 < tgy1) {
            return false;
        }
        if (bbx1 > tgx1 && bbx2 < tgx2 && bby1 > tgy1 && bby2 < tgy2) {
            return true;
        }

        Enumeration en = mesh.vertexFirst();
        int n = mesh.vertexCount();
        if (n == 0) {
            return false;
        }

        for (int i = 0; i < n; i++) {
            Vertex vert = (Vertex) en.nextElement();

            double[] vec1 = vert.getPoint().position().get();
            float[] vec2 = new float[]{(float) vec1[0], (float) vec1[1], (float) vec1[2]};
            vec2 = Pos.multiplyPosVec(matrix, vec2);
            // Z ≥ 0 is at or behind the viewer; such a vertex is skipped in mode 0 and fails mode
            // 1. Borders below are exclusive, so a vertex exactly on a side counts as outside.
            if (vec2[2] >= 0) {
                if (mode == 1) {    // if vertex is at back, it cannot be in target
                    return false;
                }
            } else {
                vec2 = projection(vec2);
                if (vec2[0] > tgx1 && vec2[0] < tgx2 && vec2[1] > tgy1 && vec2[1] < tgy2) {
                    if (mode == 0) {
                        return true;
                    }
                } else {
                    if (mode == 1) {
                        return false; // if vertex is out of target, mesh cannot be in target
                    }
                }
            }
        }
        // Mode 1 reaches here only when every vertex projected strictly inside; mode 0 found no
        // vertex inside and goes on to edges and triangles.
        if (mode == 1) {
            return true;
        }

        en = mesh.edgeFirst();
        n = mesh.edgeCount();
        for (int i = 0; i < n; i++) {
            Edge edg = (Edge) en.nextElement();

            float[][] vecs1 = new float[2][];
            float[][] vecs2 = new float[2][];

            for (int j = 0; j < 2; j++) {
                double[] vec = edg.getVertex(j).getPoint().position().get();
                vecs1[j] = new float[]{(float) vec[0], (float) vec[1], (float) vec[2]};
                vecs1[j] = Pos.multiplyPosVec(matrix, vecs1[j]);
                vecs2[j] = projection(vecs1[j]);
            }
            // Edges entirely at or behind the viewer are skipped. The first two calls test the
            // vertical sides x = tgx1 and x = tgx2 over the Y range, and the last two swap
            // coordinates to test the horizontal sides.
            if (vecs1[0][2] < 0 || vecs1[1][2] < 0) {
                if (checkEdge(vecs2[0][0], vecs2[0][1], vecs2[1][0], vecs2[1][1],
                    vecs1[0][2], vecs1[1][2], tgx1, tgy1, tgy2)) {
                    return true;
                }
                if (checkEdge(vecs2[0][0], vecs2[0][1], vecs2[1][0], vecs2[1][1],
                    vecs1[0][2], vecs1[1][2], tgx2, tgy1, tgy2)) {
                    return true;
                }
                if (checkEdge(vecs2[0][1], vecs2[0][0], vecs2[1][1], vecs2[1][0],
                    vecs1[0][2], vecs1[1][2], tgy1, tgx1, tgx2)) {
                    return true;
                }
                if (checkEdge(vecs2[0][1], vecs2[0][0], vecs2[1][1], vecs2[1][0],
                    vecs1[0][2], vecs1[1][2], tgy2, tgx1, tgx2)) {
                    return true;
                }
            }
        }

        en = mesh.triangleFirst();
        n = mesh.triangleCount();
        for (int i = 0; i < n; i++) {
            Triangle tri = (Triangle) en.nextElement();

            float[][] vecs1 = new float[3][];
            float[][] vecs2 = new float[3][];

            for (int j = 0; j < 3; j++) {
                double[] vec = tri.getVertex(j).getPoint().position().get();
                vecs1[j] = new float[]{(float) vec[0], (float) vec[1], (float) vec[2]};
                vecs1[j] = Pos.multiplyPosVec(matrix, vecs1[j]);
                vecs2[j] = projection(vecs1[j]);
            }
            // Reached only when no vertex lies inside and no edge crosses a side, so for a
            // triangle in front the rectangle is either wholly inside it or outside it, and
            // testing one corner, (tgx1, tgy1), is enough. The swap below gives positive winding.
            if (vecs1[0][2] < 0 || vecs1[1][2] < 0 || vecs1[2][2] < 0) {
                if (dotPerp(vecs2[0], vecs2[1], vecs2[2]) < 0) {
                    // change order of 2, 3 points
                    float[] t;
                    t = vecs1[1];
                    vecs1[1] = vecs1[2];
                    vecs1[2] = t;
                    t = vecs2[1];
                    vecs2[1] = vecs2[2];
                    vecs2[2] = t;
                }
                float[] vec = new float[]{tgx1, tgy1};
                // Each side test is weighted by the depth of the vertex opposite that side. With
                // all three vertices in front (negative Z), the corner must lie strictly left of
                // every side, which means inside.
                if (dotPerp(vecs2[0], vecs2[1], vec) * vecs1[2][2] < 0
                    && dotPerp(vecs2[1], vecs2[2], vec) * vecs1[0][2] < 0
                    && dotPerp(vecs2[2], vecs2[0], vec) * vecs1[1][2] < 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Perspective divide, e.g. (2, 4, -2) projects to (1, 2); a point with Z = 0 maps to the
     * origin instead of dividing by zero.
     */
    private static float[] projection(float[] vec) {
        if (vec[2] == 0) {
            return new float[2];
        } else {
            return new float[]{-vec[0] / vec[2], -vec[1] / vec[2]};
        }
    }

    /**
     * Tests whether a projected segment crosses the line x = bx strictly between by1 and by2, with
     * x and y as the coordinates across and along that line.
     */
    private static boolean checkEdge(float x1, float y1, float x2, float y2,
        float z1, float z2, float bx, float by1, float by2) {
        // An endpoint behind the viewer projects to the opposite side, so the visible part runs
        // from the front endpoint away from it; the line is reached only if bx lies on that far
        // side.
        if (z1 > 0) {
            if ((x1 - x2) * (bx - x2) >= 0) {
                return false;
            }
        } else if (z2 > 0) {
            if ((x2 - x1) * (bx - x1) >= 0) {
                return false;
            }
        } else {
            // Both ends in front: bx must lie strictly between them, and the segment may not sit
            // wholly below or above the range.
            if ((x1 - bx) * (x2 - bx) >= 0) {
                return false;
            }
            if (y1 < by1 && y2 < by1) {
                return false;
            }
            if (y1 > by2 && y2 > by2) {
                return false;
            }
        }
        // The Y where the line through both projected points meets x = bx, e.g. (0,0)-(2,2) at bx
        // = 1 gives by = 1, inside a range of 0 to 3.
        float by = (y1 * (x2 - bx) + y2 * (bx - x1)) / (x2 - x1);
        if (by > by1 && by < by2) {
            return true;
        }
        return false;
    }

    /**
     * Vec product for tri check function.
     */
    private static float dotPerp(float[] a, float[] b, float[] c) {
        // The Z of the 2D cross product (b − a) × (c − a): positive when c lies left of a→b, zero
        // when the three points are collinear.
        return (b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]);
    }
}
