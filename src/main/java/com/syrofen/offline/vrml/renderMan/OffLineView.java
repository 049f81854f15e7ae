/*
 * Renders a list of shape managers off screen into an integer color buffer. The camera pose is a
 * 12-float array: a translation followed by three axis columns. setWorldPos sets it, and
 * fitSelection or setNavigationCenter adjust it. A frame runs in order: startRender sizes and
 * clears the buffers; render moves every visible shape's points into camera space, widens the
 * depth range and puts transparent shapes last; finishRender fixes the depth mapping, rasterizes
 * through the ZManager and blends transparent fragments. isPointVisible later tests a world point
 * against the depth buffer that frame left.
 */
package com.syrofen.offline.vrml.renderMan;

import com.syrofen.imo.core.MOScene;
import com.syrofen.jgdb.oracle.util.math.Pos;
import com.syrofen.offline.vrml.SceneContainer.ShapeManager;

import java.util.Vector;

/**
 * Off screen render manager. Handles shape managers and publishes rendered colors to the buffer.
 */
public class OffLineView implements ShapeManager.ProjectionManager {
    private final ZManager m_manager = new ZManager();
    private final TransparencyManager m_transparency = new TransparencyManager();
    private final Vector m_shapes = new Vector();
    private static float Q = 1f, QQ = Q / 2f;
    private float[] m_wpos;
    private int w, h, left, up;
    /**
     * Background color with red, green and blue in the second, third and lowest bytes. It reaches
     * the buffers only through init, so a change takes effect at the next init or startRender.
     */
    private int m_backColor = 0x8f0000;

    /**
     * Twice the tangent of the angle constant also used in fitSelection. Dividing min(w, h) by it
     * gives m_koef, so a point whose x/z equals that tangent lands half of min(w, h) from the
     * center.
     */
    private double tgfov22 = Math.tan(0.392699075) * 2;

    public final void setBackColor(int color) {
        m_backColor = color;
    }

    public final int getBackColor() {
        return m_backColor;
    }

    public final int getWidth() {
        return w;
    }

    public final int getHeight() {
        return h;
    }

    public boolean m_ortogonal = true;
    /**
     * m_scale is the world span mapped across the view in orthogonal mode, and m_ort_dz is added
     * to every camera z there; fitSelection sets both.
     */
    public float m_scale, m_ort_dz;

    /**
     * left and up are the integer view center. The TransparencyManager must get the same w and h
     * as the ZManager, because its proccessTransparency walks the shared color buffer with its own
     * width.
     */
    public void init(int width, int height) {
        w = width;
        h = height;
        left = w / 2;
        up = h / 2;
        m_transparency.init(w, h);
        m_manager.init(w, h, m_backColor, false, m_transparency);
    }

    public void setTransparency(float value) {
        m_transparency.setTransparency(value);
    }

    public void setWorldPos(float[] pos) {
        // A fresh array is allocated, so the in-place edits of setNavigationCenter never reach the
        // caller's array; pos needs at least 12 values.
        m_wpos = new float[12];
        for (int i = 0; i < 12; i++)
            m_wpos[i] = pos[i];
    }

    public void addShapeManager(ShapeManager shape) {
        m_shapes.add(shape);
    }

    /**
     * Resets the buffers to the background color as well; ZManager.clear needs init to have run
     * first.
     */
    public void clearView() {
        m_shapes.clear();
        m_manager.clear();
    }

    public void startRender(int w, int h) {
        init(w, h);
        m_dleft = left;
        m_dup = up;
        // The projection scale follows the smaller view side, so the angular field is equal in
        // both directions whatever the aspect.
        m_koef = (w < h ? w : h) / tgfov22;
    }

    private double m_dleft, m_dup, m_koef;
    private MOScene m_scene;

    /**
     * Returns {u, v, 1/z}. In perspective, u = left + x*m_koef/z and v = up - y*m_koef/z, so v
     * grows downward. At z = 0 the reciprocal is Double.MAX_VALUE instead of a division by zero.
     */
    public final double[] projectPoint(double cx, double cy, double cz) {
        double fu, fv, fw;
        if (cz != 0)
            fw = 1 / cz;
        else
            fw = Double.MAX_VALUE;

        double ww = m_koef * fw;
        //calculate 2D position (u,v)
        if (!m_ortogonal) {
            fu = m_dleft + cx * ww;
            fv = m_dup - cy * ww;
        } else {
            // Orthogonal scaling ignores z: x is scaled by w/m_scale and y by h/m_scale*(left/up),
            // making both pixel scales equal. With w=200, h=100 and m_scale=10, one unit in x or y
            // moves 20 pixels.
            cx = cx * w / m_scale;
            cy = cy * h / m_scale * ((float) left / up);
            fu = m_dleft + cx;
            fv = m_dup - cy;
        }
        return new double[]{fu, fv, fw};
    }

    /**
     * Transforms the points of each visible shape into camera space and sorts the shapes
     * so that transparent ones come last.
     */
    public void render() {
        for (int j = 0; j < m_shapes.size(); j++) {
            ShapeManager shape = (ShapeManager) m_shapes.elementAt(j);
            if (!shape.isVisible()) continue;
            // A null global matrix means only the camera pose places the shape; otherwise the
            // shape pose is combined with it through Pos.multiplyPosPos.
            float[] shapePos = shape.getGlobalMatrix();
            float[] matrix = (shapePos == null) ? m_wpos : Pos.multiplyPosPos(m_wpos, shapePos);

            shape.CreateColors(matrix);
            float[] shapePoints = shape.getPointsArray();
            int count = shape.getPointsCount();
            double dstForPoints[] = new double[count * 3];
            double max = Double.MIN_VALUE, min = Double.MAX_VALUE;

            for (int i = 0; i < count; i++) {
                float px = shapePoints[i * 3 + 0];
                float py = shapePoints[i * 3 + 1];
                float pz = shapePoints[i * 3 + 2];
                double cx = px * matrix[3 + 0] + py * matrix[6 + 0] + pz * matrix[9 + 0] + matrix[0];
                double cy = px * matrix[3 + 1] + py * matrix[6 + 1] + pz * matrix[9 + 1] + matrix[1];
                double cz = px * matrix[3 + 2] + py * matrix[6 + 2] + pz * matrix[9 + 2] + matrix[2];
                // Negating z makes the depth used by projectPoint positive for points on the
                // camera's -z side; orthogonal mode then shifts it by m_ort_dz.
                cz = -cz;
                if (m_ortogonal)
                    cz = m_ort_dz + cz;
                if (cz > max) max = cz;
                if (cz < min) min = cz;
                dstForPoints[i * 3 + 0] = cx;
                dstForPoints[i * 3 + 1] = cy;
                dstForPoints[i * 3 + 2] = cz;
            }

            // A shape lying entirely below 0.001 leaves the depth range alone. One that only
            // partly reaches it contributes 0.001 as its minimum, so z from -2 to 5 gives [0.001,
            // 5] and 1/z stays finite.
            if (!(max < 0.001 && min < 0.001)) {
                if (min < 0.001) {
                    m_manager.updateMaxMin(max, 0.001);
                } else {
                    m_manager.updateMaxMin(max, min);
                }
            }

            shape.setCamPointsArray(dstForPoints);
        }

        // Exchange sort by isTranspare() in ascending order, so transparent shapes end up last.
        // finishRender relies on this to check only the last shape, and to draw opaque shapes
        // before transparent ones, whose fragments are tested against the opaque depth.
        if (m_shapes.size() > 1)
            for (int i = 0; i < m_shapes.size() - 1; i++)
                for (int j = i + 1; j < m_shapes.size(); j++) {
                    ShapeManager spI = (ShapeManager) m_shapes.elementAt(i);
                    ShapeManager spJ = (ShapeManager) m_shapes.elementAt(j);
                    if (spI.isTranspare() > spJ.isTranspare()) {
                        m_shapes.setElementAt(spI, j);
                        m_shapes.setElementAt(spJ, i);
                    }
                }
    }

    public void finishRender() {
        // This must precede rasterizing, because it turns the depth range gathered by render into
        // the coefficients that map 1/z to buffer depth.
        m_manager.finishRender();
        // The transparency store is reset only when some shape is transparent, which after the
        // sort shows in the last element.
        if (m_shapes.size() > 0 && ((ShapeManager) m_shapes.elementAt(m_shapes.size() - 1)).isTranspare() == 1)
            m_transparency.start();

        for (int j = 0; j < m_shapes.size(); j++) {
            ShapeManager shape = (ShapeManager) m_shapes.elementAt(j);
            if (shape.isVisible())
                shape.renderTriangles(this, m_manager);
        }
        // Blending runs once after every shape, so each pixel mixes all its transparent fragments
        // together.
        m_manager.proccessTransparency();
    }

    public int[] getColorBuffer() {
        return m_manager.getColorBuffer();
    }

    /**
     * The direction is rotated by the inverse pose, without translation, and handed to the scene
     * with the selection flag.
     */
    private float touchPlane(boolean onlySelected, float x, float y, float z, float[] inverse) {
        return m_scene.touchPlane(Pos.multiplyPosVecNoMove(inverse, new float[]{x, y, z}), onlySelected);
    }

    /**
     * Fits the view to the scene. dz1 and dz2 are the touchPlane values along +z and -z, and their
     * half difference is the center z0. The tilted pairs give the x and y centers and the
     * distances zx and zy, and the larger distance wins. If the +z query returns -Float.MAX_VALUE,
     * the pose comes back unchanged.
     */
    public float[] fitSelection(MOScene scene, int width, int height, boolean airplaneType) {
        m_scene = scene;
        m_center = new float[]{0, 0, 0};

        float[] inverse = Pos.invertPos(m_wpos);
        float dz1 = touchPlane(false, 0, 0, 1, inverse);
        if (dz1 == -Float.MAX_VALUE) {
            return m_wpos;
        }
        float dz2 = touchPlane(false, 0, 0, -1, inverse);
        // Perspective rays are tilted by the view angle. Orthogonal mode uses straight axis rays
        // with cos=1 and sin=0, and takes z0 as the distance.
        float z0 = (dz1 - dz2) / 2, cos = (float) Math.cos(0.392699075), sin = (float) Math.sin(0.392699075);
        if (m_ortogonal) {
            sin = 0f;
            cos = 1f;
        }
        float dx1 = touchPlane(false, cos, 0, sin, inverse), dx2 = touchPlane(false, -cos, 0, sin, inverse);
        float x = (dx1 - dx2) / 2 / cos;
        float zx = m_ortogonal ? z0 : (dx1 + dx2) / 2 / sin;
        // The vertical tilt scales the horizontal tangent by height/width, and cos and sin are
        // normalized from it; with width=2*height, tg is half the horizontal tangent.
        double tg = height * Math.tan(0.392699075) / width;
        cos = 1 / (float) Math.sqrt(1 + tg * tg);
        sin = (float) tg * cos;
        if (m_ortogonal) {
            sin = 0f;
            cos = 1f;
        }
        float dy1 = touchPlane(false, 0, cos, sin, inverse), dy2 = touchPlane(false, 0, -cos, sin, inverse);
        float y = (dy1 - dy2) / 2 / cos;
        float zy = m_ortogonal ? z0 : (dy1 + dy2) / 2 / sin;
        float z = (zx > zy) ? zx : zy;
        if (m_ortogonal) {
            float sx = dx1 + dx2, sy = dy1 + dy2;
            // Example for the orthogonal span: with sx=4, sy=2 and a 400x100 view, airplaneType
            // gives m_scale=4, widened to 16 because 2 < 4. The other branch gives sy*4 = 8.
            m_ort_dz = (dz1 + dz2) * 1.5f;
            if (airplaneType) {
                m_scale = (sx > sy) ? sx : sy;
                if (sx / sy < (double) width / height)
                    m_scale *= ((double) width / height);
            } else {
                double dxy = sx / sy;
                double dsize = (double) width / height;
                if (dxy < dsize)
                    m_scale = (float) (sy * dsize);
                else
                    m_scale = sx;
            }
        }
        // The center is rotated back by the inverse, and the camera is placed z - z0 away from it.
        setNavigationCenter(Pos.multiplyPosVecNoMove(inverse, new float[]{x, y, z0}), z - z0);
        return m_wpos;
    }

    /**
     * Stores the navigation center and moves the camera so that it looks at the center
     * from the given distance.
     */
    public void setNavigationCenter(float[] center, float distance) {
        // The translation becomes (0,0,-distance) minus the rotated center, so the center maps to
        // camera (0,0,-distance), which render negates to depth distance. m_wpos is edited in
        // place and must already be set.
        m_center = new float[]{center[0], center[1], center[2]};
        m_wpos[0] = 0;
        m_wpos[1] = 0;
        m_wpos[2] = -distance;
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                m_wpos[i] -= center[j] * m_wpos[3 + i + j * 3];
    }

    public float[] m_center;

    /**
     * Projects a world point the way render and projectPoint do and writes its pixel into uw even
     * when off screen. It returns true only inside the view and nearer than the stored depth. With
     * the positive range render produces, the smallest of the depths at z-delta, z and z+delta is
     * the one at z-delta, so a point up to delta behind a surface still counts.
     */
    public boolean isPointVisible(float[] array, int uw[], float delta) {
        // This uses min(w, h) as startRender does, so it matches projectPoint.
        double koef = (w < h ? w : h) / tgfov22;
        double dleft = left;
        double dup = up;

        float px = array[0];
        float py = array[1];
        float pz = array[2];

        // Only the camera pose is applied, so array must hold world coordinates.
        float cx = px * m_wpos[3 + 0] + py * m_wpos[6 + 0] + pz * m_wpos[9 + 0] + m_wpos[0];
        float cy = px * m_wpos[3 + 1] + py * m_wpos[6 + 1] + pz * m_wpos[9 + 1] + m_wpos[1];
        float cz = px * m_wpos[3 + 2] + py * m_wpos[6 + 2] + pz * m_wpos[9 + 2] + m_wpos[2];
        cz = -cz;
        if (m_ortogonal) {
            cx = cx * w / m_scale;
            cy = cy * h / m_scale * ((float) left / up);
            cz = m_ort_dz + cz;
        }
        double fwin = Double.MAX_VALUE, fwup = Double.MAX_VALUE, fw = Double.MAX_VALUE;
        if (cz != 0) {
            fwin = 1 / (cz - delta);
            fw = 1 / cz;
            fwup = 1 / (cz + delta);
        }

        double ww = koef * fw;
        //calculate 2D position (u,v)
        double fu, fv;
        if (!m_ortogonal) {
            fu = dleft + cx * ww;
            fv = dup - cy * ww;
        } else {
            fu = dleft + cx;
            fv = dup - cy;
        }
        return m_manager.makeDotPoints(fu, fv, fw, uw, fwin, fwup);
    }
}
