/*
 * Renders one shape's triangles into a ZManager. The caller supplies camera-space points through
 * setCamPointsArray and builds per-normal colors with CreateColors. Both arrays must be set before
 * renderTriangles, which reads them for every triangle. Each index triple is clipped by a
 * ClipManager, turned into screen points, culled when back-facing on one-sided geometry, and
 * rasterised by scan lines, with a separate path for transparent shapes.
 */
package com.syrofen.offline.vrml.SceneContainer;

import com.syrofen.imo.core.MONode;
import com.syrofen.imo.visual.Geometry;
import com.syrofen.imo.visual.Material;
import com.syrofen.jgdb.oracle.util.math.Pos;
import com.syrofen.offline.vrml.renderMan.ZManager;

import java.util.Vector;

public class ShapeManager {

    private final MONode m_node;
    private final Geometry m_geometry;
    private final float[] m_matrix;
    /**
     * Camera-space xyz per vertex, read at the geometry's vertex index times three.
     */
    public double[] m_shapePoints;
    /**
     * One packed RGB value per normal, read through the normal index array; no alpha bits are set.
     */
    public int[] m_colorBuffer;


    public ShapeManager( Geometry geometry, float[] matrix, MONode node ) {
        m_geometry = geometry;
        m_matrix = matrix;
        m_node = node;
    }

    public ShapeManager( Geometry geometry, float[] matrix ) {
        m_geometry = geometry;
        m_matrix = matrix;
        m_node = null;
    }

    public final float[] getGlobalMatrix() {
        return m_matrix;
    }

    /**
     * Without a node the shape counts as visible here and as opaque in isTranspare.
     */
    public final boolean isVisible() {
        return m_node != null ? m_node.isVisible() : true;
    }

    public final int isTranspare() {
        return m_node != null ? m_node.isTranspare() ? 1 : 0 : 0;
    }

    public final float[] getPointsArray() {
        return m_geometry.getCoordArray();
    }

    public final int getPointsCount() {
        return m_geometry.getPointsCount();
    }

    public final int getIndexArraySize() {
        return m_geometry.getIndexArraySize();
    }

    public final void renderTriangles( ProjectionManager view, ZManager manager ) {
        int[] triangles = m_geometry.getIndexArray();
        m_geometry.getIndexArraySize();
        int[] normalIndex = m_geometry.getNormalIndexArray();
        ClipManager clipManager = new ClipManager(manager.getWidth(), manager.getHeight(), view);
        // Corner colors come from m_colorBuffer through normalIndex, so the normal index array
        // needs at least as many entries as the index array.
        for (int i = 0; i < getIndexArraySize(); i += 3) {
            int col0 = m_colorBuffer[normalIndex[i + 0]];
            int col1 = m_colorBuffer[normalIndex[i + 1]];
            int col2 = m_colorBuffer[normalIndex[i + 2]];
            int[] colors = new int[]{col0, col1, col2};
            final Vector clipped_triangles = clipManager.clipTriangle(m_shapePoints, triangles[i + 0], triangles[i + 1], triangles[i + 2], colors);
            for (int tt = 0; tt < clipped_triangles.size(); tt += 3) {
                final RenderVertex v0 = (RenderVertex) clipped_triangles.elementAt(tt);
                final RenderVertex v1 = (RenderVertex) clipped_triangles.elementAt(tt + 1);
                final RenderVertex v2 = (RenderVertex) clipped_triangles.elementAt(tt + 2);
                final int[][] trianglePoints = manager.makeTrianglePoints(v0, v1, v2);
                boolean back = manager.checkVisible(trianglePoints);
                // getCCW flips the winding convention; the triangle is then skipped only when it
                // is back-facing and the geometry is one-sided.
                if (m_geometry.getCCW()) {
                    back = !back;
                }
                if (!(back && m_geometry.getOneSided())) {
                    final int[] col = new int[]{v0.m_color, v1.m_color, v2.m_color};
                    final Triangle tr = new Triangle(trianglePoints, col, manager.m_width, manager.m_height);
                    final Triangle.ScanLineArray array = tr.processScanLines();
                    if (array != null) {
                        if (isTranspare() == 1) {
                            manager.renderScanlineTranspare(array);
                        } else {
                            manager.renderScanline(array);
                        }
                    }
                }
            }
        }

    }

    public final void setCamPointsArray( final double[] array ) {
        m_shapePoints = array;
    }

    /**
     * Shades each normal; a missing diffuse color becomes 0.8 grey, and missing emissive and
     * specular colors become black.
     */
    public final void CreateColors( float[] matrix ) {
        Material mat = m_geometry.getMaterial();
        float[] di = mat.diffuseColor;
        float[] em = mat.emissiveColor;
        float[] sp = mat.specularColor;
        if (di == null) {
            di = new float[3];
            di[0] = 0.8F;
            di[1] = 0.8F;
            di[2] = 0.8F;
        }
        if (em == null) {
            em = new float[3];
            em[0] = 0;
            em[1] = 0;
            em[2] = 0;
        }
        if (sp == null) {
            sp = new float[3];
            sp[0] = 0;
            sp[1] = 0;
            sp[2] = 0;
        }
        // A copy of matrix with entries 0–2 zeroed transforms the normals, leaving the caller's
        // array untouched.
        float[] rotMatrix = matrix.clone();
        rotMatrix[0] = 0;
        rotMatrix[1] = 0;
        rotMatrix[2] = 0;
        final float[] normal = m_geometry.getNormalArray();
        // The buffer is reused when it already holds one slot per normal.
        if (m_colorBuffer == null || m_colorBuffer.length < normal.length / 3) {
            m_colorBuffer = new int[normal.length / 3];
        }
        float[] vec;
        float sh;
        int[] col;
        int j = 0;
        for (int i = 0; i < normal.length; i += 3) {
            vec = new float[]{normal[i], normal[i + 1], normal[i + 2]};
            vec = Pos.norm(Pos.multiplyPosVec(rotMatrix, vec));
            // The absolute z of the unit normal is the light factor, so normals facing toward or
            // away from z shade alike; it is capped at 1.
            vec[2] = Math.abs(vec[2]);
            if (vec[2] > 1.0F) {
                vec[2] = 1.0F;
            }
            sh = (float) Math.pow(vec[2], mat.shininess * 128);
            col = new int[3];
            for (int k = 0; k < 3; k++) {
                // Each channel is (em + di*f + sp*f^(shininess*128))*255, capped at 255: di=0.8
                // and f=0.5, with no emissive or specular, give 102.
                col[k] = (int) (((em[k] + di[k] * vec[2] + sp[k] * sh) * 255));
                if (col[k] > 255) {
                    col[k] = 255;
                }
            }
            m_colorBuffer[j] = (col[0] << 16 | col[1] << 8 | col[2]);
            j++;
        }
    }

    /**
     * Maps a camera-space point to an array whose first three entries replace the vertex's x, y
     * and z before screen clipping.
     */
    public interface ProjectionManager {

        double[] projectPoint( double x, double y, double z );
    }
}
