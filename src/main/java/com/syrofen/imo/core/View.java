package com.syrofen.imo.core;

import com.syrofen.imo.IMOFrame;
import com.syrofen.imo.visual.Geometry;
import com.syrofen.imo.visual.View3D;
import com.syrofen.jgdb.oracle.util.math.Pos;

import java.awt.BorderLayout;
import java.awt.Panel;

/**
 * The 3D view panel. A heavyweight container holding a View3D with its render; it keeps the
 * camera (rotation about a centre at a distance) and passes frames, picks and clicks between the
 * View3D and its GeometryContainer.
 */
public class View extends Panel {

    /** Default render, one of the names listed in View3D's popup */
    private static final String DEFAULT_RENDER = "SoftRawRender";

    /** Half the horizontal field of view as a tangent, as View3D and the renders use it */
    private static final double TG_HALF_FOV = Math.tan(0.392699075);

    private final View3D m_view3D;

    private GeometryContainer m_container = null;

    /** Camera rotation, 3x3 by columns as in Pos[3..11]: world to view */
    private float[] m_rotation = new float[] {1, 0, 0, 0, 1, 0, 0, 0, 1};

    /** Point the camera looks at and rotates about */
    private float[] m_center = new float[3];

    /** Distance from the camera to the centre */
    private float m_distance = 10;

    public View() {
        setLayout(new BorderLayout());
        // Slot [2] of the relative matrix is the distance slot View3D fills per call; it stays 0.
        m_view3D = new View3D(this, new float[] {0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1});
        add(m_view3D, BorderLayout.CENTER);
        m_view3D.setRender(DEFAULT_RENDER);
    }

    public void setGeometryContainer(GeometryContainer container) {
        m_container = container;
        repaint();
    }

    /** Asks the container to draw its geometry into this view; nothing before a scene is set */
    public void updateGeometry() {
        if (m_container != null) {
            m_container.updateGeometry(this);
        }
    }

    /** World to view pose: rotation about the centre, camera distance not included */
    private float[] getViewMatrix() {
        // The translation is minus the rotated centre, so the centre lands on the view origin. The
        // camera distance is added later, by View3D or by pickRectangle.
        float[] m = new float[12];
        System.arraycopy(m_rotation, 0, m, 3, 9);
        float[] t = Pos.multiplyPosVecNoMove(m, m_center);
        m[0] = -t[0];
        m[1] = -t[1];
        m[2] = -t[2];
        return m;
    }

    public void startFrame() {
        m_view3D.startFrame(m_container, getViewMatrix(), m_distance);
    }

    public void renderGeometry(Geometry geom, float[] matrix, boolean selected) {
        float[] view = getViewMatrix();
        if (matrix != null) {
            // The node matrix is composed with the view pose. A null matrix means the geometry is
            // already in world coordinates.
            view = Pos.multiplyPosPos(view, matrix);
        }
        m_view3D.renderGeometry(geom, view, m_distance, selected);
    }

    public void finishFrame() {
        m_view3D.finishFrame();
    }

    /** Fits the camera to the whole scene or to the selected shapes */
    public void fit(boolean selectedOnly) {
        if (m_container == null) {
            return;
        }
        float[][] axes = getAxes();
        float[] max = new float[3];
        float[] min = new float[3];
        for (int i = 0; i < 3; i++) {
            // touchPlane gives the far extent along an axis, and the negated result for the
            // opposite direction gives the near side. fitBox takes -Float.MAX_VALUE as nothing
            // touched.
            max[i] = m_container.touchPlane(axes[i], selectedOnly);
            min[i] = -m_container.touchPlane(Pos.vScalarMul(axes[i], -1), selectedOnly);
        }
        fitBox(axes, min, max);
    }

    /** Fits the camera to one node */
    public void fitNode(MONode node) {
        float[][] axes = getAxes();
        float[] matrix = node.getGlobalMatrix();
        float[] max = new float[3];
        float[] min = new float[3];
        for (int i = 0; i < 3; i++) {
            max[i] = node.touchPlane(axes[i], matrix, false);
            min[i] = -node.touchPlane(Pos.vScalarMul(axes[i], -1), matrix, false);
        }
        fitBox(axes, min, max);
    }

    /** The view's x, y and z axes in world coordinates (the rows of the rotation) */
    private float[][] getAxes() {
        float[][] axes = new float[3][];
        for (int i = 0; i < 3; i++) {
            axes[i] = new float[] {m_rotation[i], m_rotation[3 + i], m_rotation[6 + i]};
        }
        return axes;
    }

    /**
     * Centres the camera on the box given by its extents along the view axes and moves it back
     * until the box fills the view. An empty box (nothing to touch) leaves the camera alone.
     */
    private void fitBox(float[][] axes, float[] min, float[] max) {
        for (int i = 0; i < 3; i++) {
            if (max[i] == -Float.MAX_VALUE || min[i] > max[i]) {
                return;
            }
        }
        float[] center = new float[3];
        for (int i = 0; i < 3; i++) {
            // Rebuilds the world centre from the box's mid-coordinates along the three view axes.
            center = Pos.vAdd(center, Pos.vScalarMul(axes[i], (min[i] + max[i]) / 2));
        }
        double tgx = TG_HALF_FOV;
        // The vertical tangent is scaled by the aspect ratio, so an 800x400 panel gets tgy = tgx /
        // 2. A panel with no size yet falls back to tgx.
        double tgy = getWidth() > 0 && getHeight() > 0 ? TG_HALF_FOV * getHeight() / getWidth() : TG_HALF_FOV;
        // This is the distance at which the half width or half height just fills the view. It gets
        // a 10% margin, plus half the depth so the near face stays in front. Example: width 4, tgx
        // 0.4 and depth 2 give 1 + 5 * 1.1 = 6.5.
        double half = Math.max((max[0] - min[0]) / 2 / tgx, (max[1] - min[1]) / 2 / tgy);
        float distance = (float) ((max[2] - min[2]) / 2 + half * 1.1);
        m_center = center;
        // A box with no extent gives 0, and 1 keeps the camera off the centre.
        m_distance = distance > 0 ? distance : 1;
        repaint();
    }

    /** Sets the camera rotation (3x3 by columns, world to view) keeping centre and distance */
    public void setRotation(float[] rotation) {
        // Cloned, so later changes to the caller's array do not turn the camera.
        m_rotation = rotation.clone();
        repaint();
    }

    /**
     * Rotates the view about the centre; the axis is given in view coordinates and its length is
     * the angle.
     */
    public void rotateView(float[] vec) {
        float angle = Pos.vecmod(vec);
        if (angle == 0) {
            return;
        }
        // Left-multiplying applies the turn after the current rotation, which is why the axis is
        // taken in view coordinates.
        float[] rot = Pos.RotToPos(new float[] {vec[0], vec[1], vec[2], angle});
        float[] current = new float[12];
        System.arraycopy(m_rotation, 0, current, 3, 9);
        float[] result = Pos.multiplyPosPos(rot, current);
        // Only the rotation part is kept. current had no translation, so none is lost.
        System.arraycopy(result, 3, m_rotation, 0, 9);
        repaint();
    }

    /** Multiplies the camera distance by the factor */
    public void adjustDistance(float factor) {
        // Factors compound: 1.1 applied twice gives 1.21 times the distance.
        m_distance *= factor;
        repaint();
    }

    /**
     * A click from View3D: back is the view's backward axis and dir the ray direction, both in
     * view coordinates; they are turned into a world ray from the camera.
     */
    public void click(float[] back, float[] dir, int count, boolean ctrl) {
        if (m_container == null) {
            return;
        }
        // The camera sits at the distance along back in view coordinates. The inverted pose moves
        // that point into world space and only rotates the direction.
        float[] inv = Pos.invertPos(getViewMatrix());
        float[] origin = Pos.multiplyPosVec(inv, Pos.vScalarMul(back, m_distance));
        m_container.click(origin, Pos.multiplyPosVecNoMove(inv, dir), count, ctrl);
    }

    /** Rectangle pick from View3D; the container gets the full world to camera matrix */
    public void pickRectangle(float x1, float x2, float y1, float y2, float[] relativeMatrix, int mode) {
        if (m_container == null) {
            return;
        }
        float[] matrix = Pos.multiplyPosPos(relativeMatrix, getViewMatrix());
        // matrix[2] is the z translation. Taking off the distance gives the container camera
        // coordinates rather than coordinates about the centre.
        matrix[2] -= m_distance;
        m_container.pickRectangle(x1, x2, y1, y2, matrix, mode);
    }

    /** Rectangle selection mode: 0 partial, 1 full, 3 none (the frame's buttons are released) */
    public void setRectSelection(int mode) {
        m_view3D.setRectSelection(mode);
        // Only mode 3 is passed on to the frame, and only once a frame exists.
        if (mode == 3 && IMOFrame.get() != null) {
            IMOFrame.get().setRectSelectMode(mode);
        }
    }

    public void setWireframe(boolean value) {
        m_view3D.setWireframe(value);
        repaint();
    }

    public void enableHeadlight(boolean value) {
        m_view3D.enableHeadlight(value);
        repaint();
    }
}
