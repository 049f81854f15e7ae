/*
 * Tests the software renderer by painting one orange square through its paint method into a 60 x
 * 40 RGB image and reading pixels back. The tests check that the square's centre takes the lit
 * material colour, that a point outside the square takes the background colour, and that a square
 * far larger than the view fills the whole image. paintSquare builds a new render each time and
 * stores it in the render field, so the later setBackColor and paint calls act on the render built
 * last.
 */
package com.syrofen.imo.visual.SoftRawRender;

import static org.junit.Assert.assertEquals;

import com.syrofen.imo.visual.Geometry;
import com.syrofen.imo.visual.Material;
import com.syrofen.imo.visual.View3D;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import org.junit.Test;

public class SoftRawRenderPaintTest {
    /**
     * The view gets a clone, so it cannot alter the array that updateGeometry hands to
     * renderGeometry on each frame.
     */
    private static final float[] CAMERA = {0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1};

    private SoftRawRender render;

    /** Paints a square at depth 5 in front of the camera, half-width s, into a 60x40 image. */
    private BufferedImage paintSquare(float s) {
        final Geometry geom = new Geometry();
        geom.setCoordArray(new float[]{-s, -s, -5, s, -s, -5, s, s, -5, -s, s, -5}, 4);
        geom.setIndexArray(new int[]{0, 1, 2, 0, 2, 3}, 6);
        Material m = new Material();
        m.diffuseColor = new float[]{1, 0.5f, 0};
        geom.setMaterialObject(m);
        render = new SoftRawRender();
        // The view pushes its geometry back into the render while it paints, as View does.
        View3D view = new View3D(null, CAMERA.clone()) {
            // Each frame is drawn in this order: startFrame, then renderGeometry for the one
            // square, then finishFrame.
            public void updateGeometry() {
                render.startFrame(0);
                render.renderGeometry(geom, CAMERA, false);
                render.finishFrame();
            }
        };
        render.setParent(view);
        // The size matches the image that paint creates, so pixel (30, 20) is the centre of the
        // view, where the square lies.
        render.setSize(60, 40);
        render.setBackColor(new float[]{0, 0, 1});
        return paint();
    }

    private BufferedImage paint() {
        BufferedImage image = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        render.paint(g);
        g.dispose();
        return image;
    }

    @Test
    public void paintFillsTheShapeInItsLitMaterialColour() {
        BufferedImage image = paintSquare(1);
        // facing the camera the headlight gives the full diffuse colour
        assertEquals(0xFF7F00, image.getRGB(30, 20) & 0xFFFFFF);
        // Pixel (2, 2) falls outside a square of half-width 1, so it must show the blue background
        // set in paintSquare, 0x0000FF.
        assertEquals(0x0000FF, image.getRGB(2, 2) & 0xFFFFFF);
    }

    @Test
    public void backgroundColourChosenLaterShowsOnTheNextPaint() {
        paintSquare(1);
        // The colour is changed after the first paint, so the check shows that paint takes the
        // current background each time rather than one fixed earlier.
        render.setBackColor(new float[]{1, 0, 0});
        assertEquals(0xFF0000, paint().getRGB(2, 2) & 0xFFFFFF);
    }

    @Test
    public void shapeLargerThanTheViewIsClippedToItsEdges() {
        // A half-width of 50 at depth 5 covers the whole view, so even the corner pixels (0, 0)
        // and (58, 38) must show the material colour rather than the background.
        BufferedImage image = paintSquare(50);
        assertEquals(0xFF7F00, image.getRGB(0, 0) & 0xFFFFFF);
        assertEquals(0xFF7F00, image.getRGB(58, 38) & 0xFFFFFF);
    }
}
