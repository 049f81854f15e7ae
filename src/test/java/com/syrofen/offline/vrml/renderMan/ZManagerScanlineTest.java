package com.syrofen.offline.vrml.renderMan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syrofen.offline.vrml.SceneContainer.RenderVertex;
import com.syrofen.offline.vrml.SceneContainer.Triangle;
import org.junit.Test;

public class ZManagerScanlineTest {
    private static final int W = 20, H = 20, BACK = 0xFFFFFF;

    /** Screen-space vertices (x, y, inverse depth) with colours, drawn as the renders do. */
    private static ZManager draw(double[][] p, int[] c) {
        ZManager z = new ZManager();
        z.init(W, H, BACK, true);
        // The depth range is 1 to 2, so the inverse depths 0.5 and 1 used below lie at its ends.
        z.updateMaxMin(2, 1);
        z.finishRender();
        RenderVertex v0 = new RenderVertex(p[0][0], p[0][1], p[0][2], c[0]);
        RenderVertex v1 = new RenderVertex(p[1][0], p[1][1], p[1][2], c[1]);
        RenderVertex v2 = new RenderVertex(p[2][0], p[2][1], p[2][2], c[2]);
        Triangle tr = new Triangle(z.makeTrianglePoints(v0, v1, v2), c, W, H);
        z.renderScanline(tr.processScanLines());
        return z;
    }

    @Test
    public void solidTriangleFillsItsPixelsOnTheBackground() {
        int[] cbuf = draw(new double[][]{{2, 2, 1}, {2, 12, 1}, {12, 12, 1}},
                new int[]{0x3366CC, 0x3366CC, 0x3366CC}).getColorBuffer();
        // The buffer is row-major, y * W + x; (4,8) satisfies y >= x inside the triangle x >= 2, y
        // <= 12, y >= x.
        assertEquals(0x3366CC, cbuf[8 * W + 4]);
        // (10,4) has y < x, off the triangle's diagonal side.
        assertEquals(BACK, cbuf[4 * W + 10]);
        assertEquals(BACK, cbuf[15 * W + 4]);
    }

    @Test
    public void nearerTriangleHidesFartherOne() {
        ZManager z = draw(new double[][]{{0, 0, 0.5}, {0, 19, 0.5}, {19, 19, 0.5}},
                new int[]{0xFF0000, 0xFF0000, 0xFF0000});
        int[][] pts = z.makeTrianglePoints(new RenderVertex(0, 0, 1, 0), new RenderVertex(0, 19, 1, 0),
                new RenderVertex(19, 19, 1, 0));
        // Both triangles cover (5,15); the second, at inverse depth 1, must win.
        z.renderScanline(new Triangle(pts, new int[]{0xFF, 0xFF, 0xFF}, W, H).processScanLines());
        // inverse depth 1 is the nearer one (depth 1 against depth 2)
        assertEquals(0xFF, z.getColorBuffer()[15 * W + 5]);
    }

    @Test
    public void gradientRunsFromBlackToWhiteAlongTheSpan() {
        // the first row spans the black and the white vertex: every channel changes by 255
        int[] cbuf = draw(new double[][]{{0, 0, 1}, {16, 0, 1}, {16, 16, 1}},
                new int[]{0x000000, 0xFFFFFF, 0xFFFFFF}).getColorBuffer();
        int prev = -1;
        for (int x = 0; x < 16; x++) {
            int c = cbuf[x];
            int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
            assertEquals(r, g);
            assertEquals(r, b);
            // The span of 16 pixels moves by about 255 / 16, roughly 16 per pixel, so each step
            // must rise.
            assertTrue("x=" + x + " r=" + r + " prev=" + prev, r > prev);
            prev = r;
        }
        assertEquals(0, cbuf[0] & 0xFF);
        // The last pixel, x=15, is about 255 * 15 / 16, roughly 239.
        assertTrue(prev > 220);
    }

    @Test
    public void verticalEdgeGradientInTriangleRisesRowByRow() {
        // a vertical long edge from black (bottom of the scan) to white
        int[][] pts = {{0, 0, 0}, {0, 10, 0}, {5, 5, 0}};
        Triangle.ScanLineArray a = new Triangle(pts, new int[]{0x000000, 0xFFFFFF, 0x000000}, W, H)
                .processScanLines();
        Triangle.ScanPoint[] left = a.m_scanPoints[0];
        int prev = -1;
        for (int i = 0; i < a.m_vD; i++) {
            int r = (left[i].c >> 16) & 0xFF;
            // The rows take about 255 / 10, roughly 25 each.
            assertTrue("row " + i + ": " + r, r > prev);
            prev = r;
        }
        assertTrue(prev > 200);
    }

    @Test
    public void vertexOnTheRightAndBottomBorderStaysInsideTheBuffer() {
        // x == width and y == height are not clipped; the last pixel must not be written past the buffer
        int[] cbuf = draw(new double[][]{{W, H, 1}, {W, 5, 1}, {W, H, 1}},
                new int[]{0xFF, 0xFF, 0xFF}).getColorBuffer();
        // This result is dropped: a triangle collapsed onto (W,H) only has to draw without
        // throwing.
        draw(new double[][]{{W, H, 1}, {W, H, 1}, {W, H, 1}}, new int[]{0xFF, 0xFF, 0xFF});
        // W * H - 1 is pixel (W-1, H-1), the last slot of the buffer.
        assertEquals(BACK, cbuf[W * H - 1]);
    }

    @Test
    public void edgeOnFaceOnTheRightBorderLeavesTheFirstColumnBlank() {
        // an edge-on face at x == width: its single points must not spill into the next row's first pixel
        int[] cbuf = draw(new double[][]{{W, 2, 1}, {W, 12, 1}, {W, 12, 1}},
                new int[]{0xFF, 0xFF, 0xFF}).getColorBuffer();
        // A point at x == W would land on index y * W + W, the first pixel of row y + 1.
        for (int y = 0; y < H; y++)
            assertEquals("row " + y, BACK, cbuf[y * W]);
    }
}
