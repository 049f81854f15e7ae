/*
 * Renders report images from the demo airplane's VRML sections into a per-test temporary folder
 * and checks them by counting pixels of chosen colours. setUp loads the airplane metadata and the
 * report properties. dot() turns fuselage coordinates into VRML-placed box dots through that
 * metadata. Each test then feeds dots and models into a ReportImageGenerator and reads the written
 * PNGs back through image(). Labels are drawn blue and markers red or green, so count() and
 * greens() can tell them from the model and the template.
 */
package com.syrofen.stars.airplanemetadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syrofen.stars.imagemanager.exceptions.IGInvalidParameterException;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The three ReportImageGenerator jobs on the demo airplane that StarsReportExample uses.
 */
public class StarsReportImagesTest {
	private static final String DATA = "com/syrofen/stars/example/";
	/**
	 * The helpers compare against RGB with alpha masked off, so only pixels of exactly this value
	 * match; any pixel with another channel value is not counted.
	 */
	private static final int RED = 0xFF0000;
	private static final int BLUE = 0x0000FF;

	/**
	 * JUnit creates this folder before each test and deletes it afterwards, so tests can reuse
	 * output prefixes such as "sec" without mixing results.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private URL metadata, templates, fwd, aft, results;
	private AirplaneMetadata airplane;
	private Properties props;

	@Before
	public void setUp() throws Exception {
		ClassLoader loader = getClass().getClassLoader();
		// Resources come from the test classpath; a missing one yields a null URL here and fails
		// only later, where it is used.
		metadata = loader.getResource(DATA + "metadata.xml");
		templates = loader.getResource(DATA + "templates");
		fwd = loader.getResource(DATA + "FUS_FWD.wrl");
		aft = loader.getResource(DATA + "FUS_AFT.wrl");
		// Generators get the output folder as a URL, while image() reads the same folder as a
		// File.
		results = tmp.getRoot().toURI().toURL();
		airplane = new AirplaneMetadata();
		// Must run before any dot() call, because dot() converts coordinates through this loaded
		// metadata.
		airplane.loadMetadata(metadata);
		props = new Properties();
		// Blue labels, so that label pixels can be told from the model and the template.
		props.setProperty("imagemanager.fontcolor.blue", "1");
		// The dbreport size governs the section images, asserted as 300x200. The fullbird images
		// come out 640x460 regardless, and the repairreport size gives the 200x150 repair image.
		props.setProperty("imagemanager.dbreport.imagewidth", "300");
		props.setProperty("imagemanager.dbreport.imageheight", "200");
		props.setProperty("imagemanager.repairreport.imagewidth", "200");
		props.setProperty("imagemanager.repairreport.imageheight", "150");
	}

	/**
	 * Places a box dot at the bbl, bwl, bsta fuselage location of the section with the given code,
	 * converted to VRML coordinates by the loaded metadata; the second vector is always {0, 1, 0},
	 * which the upside-down test swaps for {0, -1, 0}.
	 */
	private RepairDot dot(String label, String code, String id, float bbl, float bwl, float bsta, float[] color) {
		LocationVRMLCoord location = airplane.coordAirplaneFuselageToVRML(code,
				new AirplaneFuselageLocation(bbl, bwl, bsta));
		return new RepairDot(label, id, RepairDot.DOTTYPE_BOX, color, new float[] { 0, 1, 0 }, location);
	}

	/**
	 * Asserts that the file exists first, so a missing output fails with its name rather than
	 * inside ImageIO.
	 */
	private BufferedImage image(String name) throws Exception {
		File file = new File(tmp.getRoot(), name);
		assertTrue(name + " written", file.isFile());
		return ImageIO.read(file);
	}

	/**
	 * Counts pixels of exactly the given RGB in the half-open rectangle x0 <= x < x1, y0 <= y <
	 * y1; e.g. count(bi, BLUE, 20, 40, 620, 440) scans the 600 x 400 template window, 240000
	 * pixels.
	 */
	private static int count(BufferedImage bi, int rgb, int x0, int y0, int x1, int y1) {
		int n = 0;
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++)
				if ((bi.getRGB(x, y) & 0xFFFFFF) == rgb) n++;
		return n;
	}

	@Test
	public void fullbirdDrawsTheModelDotsAndLabelsInsideTheTemplateWindow() throws Exception {
		Vector dots = new Vector();
		// On top of the forward fuselage, and on the aft section (its offset must be taken off).
		dots.add(dot("1", "41", "DEMO_1_FUS_FWD", 0, 120, 60, new float[] { 1, 0, 0 }));
		dots.add(dot("2", "46", "DEMO_1_FUS_AFT", 0, 122, 280, new float[] { 1, 0, 0 }));
		ReportImageGenerator generator = new ReportImageGenerator();
		generator.addVRMLToScene(fwd);
		generator.addVRMLToScene(aft);
		// Returns true on success; each view is written as prefix_view.png in the results folder,
		// here fb_top.png and so on.
		assertTrue(generator.generateDBFullbirdReportImages(metadata, templates, dots, results, "fb", props));

		String[] views = { "top", "bottom", "left", "right" };
		for (int i = 0; i < views.length; i++) {
			BufferedImage bi = image("fb_" + views[i] + ".png");
			assertEquals(640, bi.getWidth());
			assertEquals(460, bi.getHeight());
			// The template's title bar is kept, the model is drawn in the window (margins 40/20/20/20).
			assertEquals(0x2B3A55, bi.getRGB(5, 5) & 0xFFFFFF);
			// Non-white pixels inside the window (x 20..619, y 40..439) stand for the rendered
			// model; more than 10000 of the 240000 must be covered.
			int model = 0;
			for (int y = 40; y < 440; y++)
				for (int x = 20; x < 620; x++)
					if ((bi.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF) model++;
			assertTrue(views[i] + " shows the model", model > 10000);
			// Labels only inside the window.
			assertEquals(views[i], count(bi, BLUE, 0, 0, 640, 460), count(bi, BLUE, 20, 40, 620, 440));
		}
		BufferedImage top = image("fb_top.png");
		// The top view must really contain labels, otherwise the per-view equality above would
		// also pass with no blue pixel at all.
		assertTrue("labels in the top view", count(top, BLUE, 20, 40, 620, 440) > 20);
		// Both markers sit on the fuselage centre line (row 240), BSTA 60 at x 188 and BSTA 280 at
		// x 432 (nose at 122, tail at 520).
		assertTrue(count(top, RED, 175, 230, 200, 250) >= 40);
		assertTrue(count(top, RED, 420, 230, 445, 250) >= 40);
		// The whole-image red count equals the count in the strip x 175..444, y 230..249 that
		// spans both markers, so red appears nowhere else.
		assertEquals(count(top, RED, 0, 0, 640, 460), count(top, RED, 175, 230, 445, 250));
		// Both dots sit on top of the fuselage, so the view from below must show none of them.
		assertEquals("no markers in the bottom view", 0, count(image("fb_bottom.png"), RED, 0, 0, 640, 460));
	}

	@Test
	public void sectionReportDrawsTheSectionAndItsDots() throws Exception {
		Vector dots = new Vector();
		// bbl 20 puts this dot off the centre line, unlike the fullbird dots at bbl 0.
		dots.add(dot("4", "46", "DEMO_1_FUS_AFT", 20, 100, 298, new float[] { 1, 0, 0 }));
		ReportImageGenerator generator = new ReportImageGenerator();
		generator.addVRMLToScene(aft);
		assertTrue(generator.generateDBSectionReportImages(dots, results, "sec", props));

		String[] views = { "top", "bottom", "left", "right" };
		for (int i = 0; i < views.length; i++) {
			BufferedImage bi = image("sec_" + views[i] + ".png");
			// Every section view takes the dbreport size set in setUp.
			assertEquals(300, bi.getWidth());
			assertEquals(200, bi.getHeight());
		}
		// BBL 20 is the right side of the fuselage: seen from the right, not from the left.
		BufferedImage right = image("sec_right.png");
		assertTrue(count(right, RED, 0, 0, 300, 200) > 0);
		assertTrue(count(right, BLUE, 0, 0, 300, 200) > 0);
		assertEquals(0, count(image("sec_left.png"), RED, 0, 0, 300, 200));
	}

	@Test
	public void aLabelWithALetterOutsideTheFontIsDrawnWithoutIt() throws Exception {
		Vector dots = new Vector();
		dots.add(dot("4\u03A9", "46", "DEMO_1_FUS_AFT", 20, 100, 298, new float[] { 1, 0, 0 }));
		ReportImageGenerator generator = new ReportImageGenerator();
		generator.addVRMLToScene(aft);
		assertTrue(generator.generateDBSectionReportImages(dots, results, "sec", props));
		assertTrue(count(image("sec_right.png"), BLUE, 0, 0, 300, 200) > 0);
	}

	/**
	 * Counts pixels with no red or blue and a green channel above 40, so a shaded {0, 1, 0} dot
	 * counts while black does not; e.g. 0x00C800 counts, but 0x002000 and 0x10FF00 do not.
	 */
	private static int greens(BufferedImage bi) {
		int n = 0;
		for (int y = 0; y < bi.getHeight(); y++)
			for (int x = 0; x < bi.getWidth(); x++) {
				int c = bi.getRGB(x, y);
				if ((c & 0xFF00FF) == 0 && ((c >> 8) & 0xFF) > 40) n++;
			}
		return n;
	}

	@Test
	public void repairReportShowsTheDotFromTheChosenViewpoint() throws Exception {
		// The label is null here; the repair image is checked only for the green dot, not for
		// labels.
		RepairDot repair = dot(null, "46", "DEMO_1_FUS_AFT", 20, 100, 298, new float[] { 0, 1, 0 });
		Vector dots = new Vector();
		dots.add(repair);
		ReportImageGenerator generator = new ReportImageGenerator();
		generator.addVRMLToScene(aft);
		// The metadata picks the camera for section "46" from the dot's converted location, and
		// the same viewpoint is reused for the hidden render below.
		Viewpoint viewpoint = airplane.chooseViewpoint("46", repair.getLocation());
		assertTrue(generator.generateRepairReportImage(dots, results, "rr.png", viewpoint, props));
		BufferedImage bi = image("rr.png");
		assertEquals(200, bi.getWidth());
		assertEquals(150, bi.getHeight());
		assertTrue("the dot is drawn", greens(bi) > 20);
		// The model is in view around it.
		assertTrue(count(bi, 0xFFFFFF, 0, 0, 200, 150) < 200 * 150 * 9 / 10);

		// Hiding the section's class hides its dots too.
		props.setProperty("imagemanager.repairreport.hideclasses", "FUS_AFT");
		// The return value is not checked; the assertion rests on the written file having no green
		// pixel. props is rebuilt in setUp, so this setting does not reach other tests.
		generator.generateRepairReportImage(dots, results, "rr_hidden.png", viewpoint, props);
		assertEquals(0, greens(image("rr_hidden.png")));
	}

	@Test
	public void repairReportDrawsADotWhoseNormalPointsDownLikeOnePointingUp() throws Exception {
		RepairDot up = dot(null, "46", "DEMO_1_FUS_AFT", 20, 100, 298, new float[] { 0, 1, 0 });
		Vector dots = new Vector();
		dots.add(up);
		ReportImageGenerator generator = new ReportImageGenerator();
		generator.addVRMLToScene(aft);
		Viewpoint viewpoint = airplane.chooseViewpoint("46", up.getLocation());
		// Both renders share scene, viewpoint and properties, so only the dot's orientation vector
		// differs between the two files.
		generator.generateRepairReportImage(dots, results, "rr_up.png", viewpoint, props);
		// The box dot turned upside down is the same box.
		dots.set(0, new RepairDot(null, "DEMO_1_FUS_AFT", RepairDot.DOTTYPE_BOX, new float[] { 0, 1, 0 },
				new float[] { 0, -1, 0 }, up.getLocation()));
		generator.generateRepairReportImage(dots, results, "rr_down.png", viewpoint, props);
		// Equal green counts are required, not identical images.
		assertEquals(greens(image("rr_up.png")), greens(image("rr_down.png")));
	}

	@Test
	public void fullbirdRejectsMetadataWithoutAnAirplane() throws Exception {
		File xml = tmp.newFile("plane.xml");
		java.nio.file.Files.write(xml.toPath(), "<plane/>".getBytes("UTF-8"));
		// Metadata with a root element but no airplane must make the generator throw
		// IGInvalidParameterException; reaching fail() means it returned instead.
		try {
			new ReportImageGenerator().generateDBFullbirdReportImages(xml.toURI().toURL(), templates, new Vector(),
					results, "x", props);
			fail();
		} catch (IGInvalidParameterException e) {
			// expected
		}
	}
}
