/*
 * Renders the two-box VRML model through VRMLEngineManager.main into a temporary PNG. It checks
 * the image size, a white corner pixel, and one red and one blue sample.
 */
package com.syrofen.offline.vrml.SceneContainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VRMLEngineManagerPngTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mainRendersTheModelInItsColoursOnWhite() throws Exception {
        File png = new File(tmp.getRoot(), "out.png");
        VRMLEngineManager.main(new String[]{"src/test/resources/offline/two_boxes.wrl", png.getPath()});
        BufferedImage image = ImageIO.read(png);
        assertEquals(1130, image.getWidth());
        assertEquals(530, image.getHeight());
        // Masking with 0xFFFFFF drops the alpha byte, so only the colour is compared.
        assertEquals(0xFFFFFF, image.getRGB(5, 5) & 0xFFFFFF);
        // the red box left of the centre, the blue one right of it
        int red = image.getRGB(440, 300);
        // Red means red channel above 150 with green and blue both 0.
        assertTrue(Integer.toHexString(red), (red >> 16 & 0xFF) > 150 && (red & 0xFFFF) == 0);
        int blue = image.getRGB(790, 250);
        // Blue means blue channel above 150 and no red; green is not checked.
        assertTrue(Integer.toHexString(blue), (blue & 0xFF) > 150 && (blue >> 16 & 0xFF) == 0);
    }
}
