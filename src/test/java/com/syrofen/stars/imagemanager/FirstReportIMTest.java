/*
 * Checks that FirstReportIM renders the scene's model from four sides and then the matching
 * pattern model for each side. It writes prefix_view.png and prefixpattern_view.png into a folder
 * path that must end with a separator. Pixel counts tell the two renders apart: the model must
 * cover many non-white pixels and contain none of that side's pattern colour, while the pattern
 * image must contain many such pixels.
 */
package com.syrofen.stars.imagemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;

import com.syrofen.stars.imagemanager.exceptions.IGException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * FirstReportIM.prepareImages: four views of the main model, each followed by the same view of its
 * pattern model (stars/first/up_view.wrl ... right_view.wrl, boxes in blue, yellow, green, magenta
 * around the model).
 */
public class FirstReportIMTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Counts pixels whose channels under mask equal rgbUnderMask while some channel outside the
	 * mask is nonzero, ignoring alpha; with mask 0xFFFF00 and 0, 0x0000C0 counts, but 0x0100C0 and
	 * pure black do not.
	 */
	private static int count(BufferedImage bi, int mask, int rgbUnderMask) {
		int n = 0;
		for (int y = 0; y < bi.getHeight(); y++)
			for (int x = 0; x < bi.getWidth(); x++) {
				int c = bi.getRGB(x, y);
				if ((c & mask) == rgbUnderMask && (c & 0xFFFFFF & ~mask) != 0) n++;
			}
		return n;
	}

	@Test
	public void writesEachViewAndItsPattern() throws Exception {
		ClassLoader loader = getClass().getClassLoader();
		URL main = loader.getResource("com/syrofen/stars/example/FUS_FWD.wrl");
		// The pattern folder is the classpath URL of up_view.wrl with the file name cut off,
		// keeping the trailing slash.
		String patterns = loader.getResource("stars/first/up_view.wrl").toString().replace("up_view.wrl", "");
		String dir = tmp.getRoot().getPath() + File.separator;

		FirstReportIM report = new FirstReportIM();
		report.addVRMLToScene(main);
		assertTrue(report.prepareImages(160, 120, dir, "f", patterns, main.toString()));

		String[] views = { "top", "bottom", "left", "right" };
		// Pattern colours: only blue, red+green, green, red+blue.
		int[] masks = { 0xFFFF00, 0x0000FF, 0xFF00FF, 0x00FF00 };
		for (int i = 0; i < views.length; i++) {
			BufferedImage model = ImageIO.read(new File(dir + "f_" + views[i] + ".png"));
			BufferedImage pattern = ImageIO.read(new File(dir + "fpattern_" + views[i] + ".png"));
			assertEquals(160, model.getWidth());
			assertEquals(120, pattern.getHeight());
			int modelPixels = 0;
			for (int y = 0; y < 120; y++)
				for (int x = 0; x < 160; x++)
					if ((model.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF) modelPixels++;
			assertTrue(views[i], modelPixels > 1000);
			assertTrue(views[i], count(pattern, masks[i], 0) > 1000);
			// A zero count in the model image shows the pattern colour comes only from the pattern
			// render.
			assertEquals(views[i], 0, count(model, masks[i], 0));
		}
	}

	@Test(expected = IGException.class)
	public void missingMainModelIsReported() throws Exception {
		ClassLoader loader = getClass().getClassLoader();
		URL main = loader.getResource("com/syrofen/stars/example/FUS_FWD.wrl");
		String patterns = loader.getResource("stars/first/up_view.wrl").toString().replace("up_view.wrl", "");
		FirstReportIM report = new FirstReportIM();
		report.addVRMLToScene(main);
		// prepareImages reads this last argument itself: a missing file raises IGException even
		// though the scene already holds the model.
		report.prepareImages(160, 120, tmp.getRoot().getPath() + File.separator, "f", patterns,
				new File(tmp.getRoot(), "missing.wrl").toURI().toString());
	}
}
