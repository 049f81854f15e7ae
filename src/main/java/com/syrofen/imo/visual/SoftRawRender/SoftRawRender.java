/*
 * Software rasterizer component that renders through a ZManager depth and color buffer and shows
 * the result as one image. A frame runs in order. startFrame sizes or clears the buffer and resets
 * the per-frame projection values. Each renderGeometry call wraps a geometry in a ShapeManager,
 * moves its points into camera space and widens the buffer's depth range. finishFrame rasterizes
 * every queued shape and then draws the color buffer. paint starts a frame with the Graphics it is
 * given and asks the parent view to update its geometry, so setParent must be called before the
 * first paint.
 */
package com.syrofen.imo.visual.SoftRawRender;

import com.syrofen.imo.visual.Geometry;
import com.syrofen.imo.visual.Render;
import com.syrofen.imo.visual.View3D;
import com.syrofen.jgdb.oracle.util.ImageManager;
import com.syrofen.jgdb.oracle.util.math.Pos;
import com.syrofen.offline.vrml.SceneContainer.ShapeManager;
import com.syrofen.offline.vrml.renderMan.ZManager;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.util.Vector;

public class SoftRawRender extends Component implements Render, ShapeManager.ProjectionManager {
    /**
     * Buffer shared by all frames; it is reinitialized whenever the component size changes.
     */
    private final ZManager m_manager = new ZManager();

    /**
     * Twice the tangent of the fixed constant; startFrame divides the width by it to get koef.
     */
    private double tgfov22 = Math.tan(0.392699075) * 2;

    private Rectangle rect;

    private int backColor = 0x000000;

    private View3D parent;

    private boolean headlight = true;

    private Graphics m_lastGraphics;


    public SoftRawRender() {
        // A disabled AWT component receives no keyboard or mouse events, so this one only paints.
        setEnabled(false);
    }

    public void paint(Graphics g) {
        // The Graphics is kept so that finishFrame can draw into it later; until paint runs,
        // startFrame and finishFrame return early.
        m_lastGraphics = g;
        startFrame(0);
        // Throws NullPointerException if setParent has not been called yet.
        parent.updateGeometry();
    }

    public void setParent(View3D parent) {
        this.parent = parent;
        // Allocates the buffer at the current size; a later startFrame at a different size
        // reallocates it.
        m_manager.init(getWidth(), getHeight(), backColor, true);
    }

    public void startFrame(double backClipDistance) {

        // At an unchanged size only the existing buffers are cleared, so focus keeps its value
        // across frames of equal size.
        if (m_manager.m_width == getWidth() && m_manager.m_height == getHeight()) {
            m_manager.clear();
        } else {
            m_manager.init(getWidth(), getHeight(), backColor, true);

            double f = getWidth() < getHeight() ?
                    getWidth() : (double)getHeight() / (float)Math.tan(0.392699075);
            // The floor of 1e-6 keeps focus positive and nonzero.
            if (f < 1.0E-6f) {
                f = 1.0E-6f;
            }
            focus = f;
        }

        rect = getBounds();
        Graphics g = m_lastGraphics;
        // With no Graphics, the shape list and the projection values stay as the previous frame
        // left them.
        if (g == null) {
            return;
        }

        // Shapes queued by the previous frame are dropped here, so each frame draws only its own
        // renderGeometry calls.
        m_shapes.clear();

        width2 = getWidth() / 2;
        height2 = getHeight() / 2;
        
        // For example, a width of 640 gives koef = 640 / tgfov22, and projectPoint scales camera x
        // and y by it.
        koef = getWidth() / tgfov22;
    }

    /**
     * Shapes queued for the current frame in call order; finishFrame rasterizes them in that same
     * order.
     */
    private final Vector m_shapes = new Vector();

	/**
	 * Transforms each point by matrix and stores x, y and negated z, so points in front of the
	 * camera get a positive depth. The depth span is then folded into the buffer's near and far
	 * limits. The shape stays queued even when its range is skipped.
	 */
	public void renderGeometry(Geometry geom, float[] matrix, boolean selected) {
        ShapeManager shape = new ShapeManager(geom, matrix);
        m_shapes.add(shape);

		shape.CreateColors(matrix);

		float[] shapePoints = shape.getPointsArray();
		// count is the number of points. The camera buffer holds three doubles per point and
		// reuses the shape's own array when it already has one.
		int count = shape.getPointsCount();


		//Create camera points array
		double[] dstForPoints =
		        shape.m_shapePoints == null ?
		                new double[count * 3] :
		                shape.m_shapePoints;
		double max = Double.MIN_VALUE, min = Double.MAX_VALUE;

		for (int i = 0; i < count; i++) {
			float[] v = Pos.multiplyPosVec(
			        matrix,
			        new float[]{shapePoints[i * 3 + 0], shapePoints[i * 3 + 1], shapePoints[i * 3 + 2]}
			);
			// For example, a point at camera z -5 gets depth 5.
			double cz = -v[2];
			if (cz > max) max = cz;
			if (cz < min) min = cz;

			dstForPoints[i * 3 + 0] = v[0];
			dstForPoints[i * 3 + 1] = v[1];
			dstForPoints[i * 3 + 2] = cz;
		}

		// Depths 0.0005 and 10 take the middle branch and set the range to (10, .001). When every
		// depth is under .001, the range is left unchanged.
		if (max < .001 && min < .001) {
			// skipping primitive
		} else if (min < .001) {
			m_manager.updateMaxMin(max, .001);
		} else {
			m_manager.updateMaxMin(max, min);
		}

		// Stored on the shape so finishFrame can project it.
		shape.setCamPointsArray(dstForPoints);
	}


    /**
     * Perspective-divides camera coordinates into pixels and returns {u, v, 1/depth}, with v
     * growing downward. A depth of zero uses Double.MAX_VALUE as the reciprocal. For example,
     * width2 320, height2 240, koef 800 and the point (1, 0.5, 4) give fw 0.25, u 520 and v 140.
     */
    public final double[] projectPoint(double cx, double cy, double cz) {
        double fw;

        if (cz != 0) {
            fw = 1 / cz;
        } else {
            fw = Double.MAX_VALUE;
        }

        double fu = width2 + (koef * cx) * fw;
        double fv = height2 - (koef * cy) * fw;

        return new double[]{fu, fv, fw};
    }

	/**
	 * Set only when startFrame reinitializes the buffer for a new size.
	 */
	public double focus;
	/**
	 * Half sizes and scale, refreshed by startFrame only when a Graphics is present.
	 */
	private double width2, height2, koef;

    /**
     * Indicate that rendering process is done for current frame. Implementation
     * must represent result to the end user.
     */
    public void finishFrame() {
        Graphics g = m_lastGraphics;
        if (g == null) {
            return;
        }

        // The depth range gathered from every renderGeometry call is complete at this point,
        // before any shape is rasterized.
        m_manager.finishRender();

        for (int i=0; i < m_shapes.size(); i++) {
            ShapeManager shape = (ShapeManager)m_shapes.elementAt(i);
            // Each shape gets this component as its projection manager, together with the shared
            // buffer.
            shape.renderTriangles(this, m_manager);
        }

        // The color buffer becomes a width by height image, drawn at the origin.
        BufferedImage image = ImageManager.createImage(
		        getWidth(),
		        getHeight(),
                m_manager.getColorBuffer()
        );
        
        g.drawImage(
                image,
                0,
                0,
                new ImageObserver() {
                    public boolean imageUpdate(
		                    Image img,
		                    int infoflags,
		                    int x,
		                    int y,
		                    int width,
		                    int height) {
                        return true;
                    }
                });
    }

    public void setWireframe(boolean value) {
    }

    public void enableHeadlight(boolean value) {
    }

    /**
     * Packs float components in 0..1 into an opaque ARGB int. For example, {1, 0.5, 0} gives
     * 0xFFFF7F00, because 0.5 * 255 truncates to 127.
     */
    public void setBackColor(float[] color) {
        backColor = 0xff000000 |
                ((int) (color[0] * 255) << 16) |
                ((int) (color[1] * 255) << 8) |
                ((int) (color[2] * 255) << 0);
        // Also written straight into the buffer's field, not only passed through the next init.
        m_manager.m_backColor = backColor;
    }
}
