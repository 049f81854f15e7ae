/*
 * Renders two model files with ZRender.main to a temporary BMP and checks the grey level of chosen
 * pixels. render checks the file length and the BM signature. It then copies the
 * one-byte-per-pixel data starting at offset 1078. grey reads a pixel as 0..255 by row-major
 * index.
 */
package com.syrofen.jgdb.oracle.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZRenderDepthImageTest {
    private static final int W = 3000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs ZRender.main on a test model and returns the pixel bytes, rows bottom-up. */
    private byte[] render(String model) throws Exception {
        String in = new File(getClass().getResource("/zrender/" + model).toURI()).getPath();
        File out = new File(tmp.getRoot(), "out.bmp");
        ZRender.main(new String[] { in, out.getPath() });
        byte[] bmp = Files.readAllBytes(out.toPath());
        // 1078 bytes of headers and palette come before one byte for each of the 3000 x 3000
        // pixels.
        assertEquals(1078 + W * W, bmp.length);
        assertEquals('B', bmp[0]);
        assertEquals('M', bmp[1]);
        byte[] pixels = new byte[W * W];
        System.arraycopy(bmp, 1078, pixels, 0, pixels.length);
        return pixels;
    }

    private static int grey(byte[] pixels, int row, int col) {
        // The & 0xff mask turns the signed byte into 0..255, so white reads 255.
        return pixels[row * W + col] & 0xff;
    }

    @Test
    public void nearSquareIsDarkAndFillsItsRowsOverTheFarOne() throws Exception {
        byte[] p = render("two_faces.wrl");
        // the near square spans rows 900..2100, the far one rows 433..2566, at focus 4000
        assertEquals(255, grey(p, 432, 1500));
        // In this image 255 is background, 253 the far square and 0 the near one.
        assertEquals(253, grey(p, 433, 1500));
        assertEquals(253, grey(p, 899, 1500));
        for (int row = 900; row <= 2100; row++)
            assertEquals("row " + row, 0, grey(p, row, 1500));
        assertEquals(253, grey(p, 2101, 1500));
        assertEquals(253, grey(p, 2566, 1500));
        assertEquals(255, grey(p, 2567, 1500));
        assertEquals(255, grey(p, 0, 0));
    }

    @Test
    public void edgeOnFaceCoversOnlyItsOwnRow() throws Exception {
        byte[] p = render("edge_on.wrl");
        // the square projects onto row 1500 between about columns 1700 and 1900
        assertEquals(0, grey(p, 1500, 1800));
        // Rows 1499 and 1501 stay white, so the edge-on face covers exactly one row.
        assertEquals(255, grey(p, 1499, 1800));
        assertEquals(255, grey(p, 1501, 1800));
    }
}
