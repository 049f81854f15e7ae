package com.syrofen.stars.airplanemetadata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Before;
import org.junit.Test;

/**
 * AirplaneMetadata on stars/metadata-rules.xml: a 40 plug between frames 120 and 130 and frames
 * 250A, 250B between 250 and 260; sections 41 and 46 (offset 200) of the fuselage and the wings WL
 * (BBL -85) and WR (BBL 85).
 */
public class AirplaneMetadataRulesTest {
	private AirplaneMetadata airplane;

	@Before
	public void setUp() throws Exception {
		airplane = new AirplaneMetadata();
		// setUp fails at once if the rules file does not load.
		assertTrue(airplane.loadMetadata(getClass().getClassLoader().getResource("stars/metadata-rules.xml")));
	}

	// BSTA and the extended BSTA the insertions give it.
	private static final Object[][] STATIONS = {
			{ 60f, "60" }, { 120f, "120" }, { 135f, "120+15" }, { 170f, "130" }, { 200f, "160" },
			{ 293f, "250+3" }, { 295f, "250A" }, { 302f, "250A+7" }, { 308.5f, "250B+3.5" }, { 315f, "260" },
			{ 330f, "275" } };

	@Test
	public void extendedBSTAFollowsTheInsertions() {
		for (int i = 0; i < STATIONS.length; i++) {
			assertEquals(STATIONS[i][1], airplane.coordBSTAToExtendedBSTA(((Float) STATIONS[i][0]).floatValue(), 1));
		}
	}

	@Test
	public void extendedBSTAGoesBack() {
		for (int i = 0; i < STATIONS.length; i++) {
			assertEquals((String) STATIONS[i][1], ((Float) STATIONS[i][0]).floatValue(),
					airplane.coordExtendedBSTAToBSTA((String) STATIONS[i][1]), 1e-4);
		}
		// Case and spaces are ignored, and a comma is read as the decimal point.
		assertEquals(308.5f, airplane.coordExtendedBSTAToBSTA("250b + 3,5"), 1e-4);
	}

	@Test
	public void extendedBSTARejectsWhatNoInsertionHas() {
		// -1 marks rejection: an unknown insertion, an offset from a frame that starts no
		// insertion, two offsets, or no frame at all.
		assertEquals(-1f, airplane.coordExtendedBSTAToBSTA("250C"), 0);
		assertEquals(-1f, airplane.coordExtendedBSTAToBSTA("60+5"), 0);
		assertEquals(-1f, airplane.coordExtendedBSTAToBSTA("1+2+3"), 0);
		assertEquals(-1f, airplane.coordExtendedBSTAToBSTA("x"), 0);
	}

	@Test
	public void coordinatesGoThroughTheSectionOffset() {
		LocationVRMLCoord vrml = airplane.coordAirplaneFuselageToVRML("46", new AirplaneFuselageLocation(10, 100, 250));
		// Section 46 has offset 200: x changes sign and z = -(250 - 200) = -50.
		assertArrayEquals(new float[] { -10, 100, -50 }, vrml.getCoordArray(), 0);
		assertArrayEquals(new float[] { 10, 100, 250 }, airplane.coordVRMLToAirplaneFuselage("46", vrml).toArray(), 0);
		// Section 41 has no offset, so z = -250.
		assertArrayEquals(new float[] { -10, 100, -250 },
				airplane.coordAirplaneToVRML("41", null, new float[] { 10, 100, 250 }).getCoordArray(), 0);
		assertArrayEquals(new float[] { 10, 100, 250 }, airplane.coordVRMLToAirplane("46", null, vrml), 0);
		// An unknown section code gives null.
		assertNull(airplane.coordAirplaneFuselageToVRML("99", new AirplaneFuselageLocation(0, 0, 0)));
	}

	private static void assertSections(Collection found, String[] expected) {
		String[] got = (String[]) found.toArray(new String[0]);
		Arrays.sort(got);
		assertArrayEquals(expected, got);
	}

	@Test
	public void sectionsForALocation() {
		// Left wing tip side, BBL -100: only the left wing, and no fuselage section.
		AirplaneFuselageLocation leftWing = new AirplaneFuselageLocation(-100, 90, 140);
		assertSections(airplane.getAirplaneSectionsForLocation(leftWing), new String[] { "WL" });
		assertSections(airplane.getAirplaneSectionsForLocation(null, new float[] { 100, 90, 140 }),
				new String[] { "WR" });
		assertSections(airplane.getSectionsForLocation(leftWing), new String[0]);
		// On the joint of the two fuselage sections: both; the wing root box touches at BBL 20.
		assertSections(airplane.getSectionsForLocation(null, new float[] { 20, 100, 200 }), new String[] { "41", "46" });
		assertSections(airplane.getAirplaneSectionsForLocation(new AirplaneFuselageLocation(-20, 90, 140)),
				new String[] { "41", "WL" });
	}

	@Test
	public void viewpointLooksAtTheLocationFromOutsideTheSection() throws Exception {
		// Section 46: box centre BSTA 280 BWL 127.5, largest size 160; in its own coordinates
		// (offset 200) the centre is (0, 127.5, -80).
		LocationVRMLCoord location = airplane.coordAirplaneFuselageToVRML("46", new AirplaneFuselageLocation(20, 100, 298));
		Viewpoint viewpoint = airplane.chooseViewpoint("46", location);
		float[] l = location.getCoordArray();
		float[] p = viewpoint.getPosition();
		// Subtracting the centre (0, 127.5, -80) makes both vectors relative to it.
		double[] fromCentre = { p[0], p[1] - 127.5, p[2] + 80 };
		double[] toLocation = { l[0], l[1] - 127.5, l[2] + 80 };
		double len = Math.sqrt(fromCentre[0] * fromCentre[0] + fromCentre[1] * fromCentre[1] + fromCentre[2] * fromCentre[2]);
		double len2 = Math.sqrt(toLocation[0] * toLocation[0] + toLocation[1] * toLocation[1] + toLocation[2] * toLocation[2]);
		// The viewpoint sits the section's largest size, 160, away from the centre.
		assertEquals(160, len, 1e-3);
		for (int i = 0; i < 3; i++) {
			// Equal unit vectors: the viewpoint lies on the ray from the centre through the
			// location, beyond it.
			assertEquals(toLocation[i] / len2, fromCentre[i] / len, 1e-5);
		}
		// The orientation holds an axis and an angle.
		assertEquals(4, viewpoint.getOrientation().length);
	}

	@Test
	public void viewpointBehindTheLocationAlongZTurnsToLookAlongPlusZ() throws Exception {
		// Straight behind the centre (0, 127.5, -80) at BSTA 300: the viewpoint sits at z = -240
		// and looks along +z, a half turn about y.
		LocationVRMLCoord location = airplane.coordAirplaneFuselageToVRML("46", new AirplaneFuselageLocation(0, 127.5f, 300));
		Viewpoint viewpoint = airplane.chooseViewpoint("46", location);
		// BSTA 300 gives z = -(300 - 200) = -100, straight behind the centre at -80; 160 farther
		// is -240.
		assertArrayEquals(new float[] { 0, 127.5f, -240 }, viewpoint.getPosition(), 1e-3f);
		// A half turn about y, which matches looking along +z.
		assertArrayEquals(new float[] { 0, 1, 0, (float) Math.PI }, viewpoint.getOrientation(), 1e-5f);
	}

	@Test
	public void nearestStructuresAndExternalVisibility() throws Exception {
		URL aft = getClass().getClassLoader().getResource("com/syrofen/stars/example/FUS_AFT.wrl");
		// The nearest-structure and visibility checks below work on the loaded scene.
		airplane.addVRMLToScene(aft);
		// On top of the fuselage skin at BSTA 250, and 30 above it.
		LocationVRMLCoord onSkin = airplane.coordAirplaneFuselageToVRML("46", new AirplaneFuselageLocation(0, 121, 250));
		assertEquals(Arrays.asList(new String[] { "FUS_AFT_SKN" }),
				Arrays.asList(airplane.getNearestStructuresForPlot(onSkin)));
		assertFalse(airplane.checkPlot(
				airplane.coordAirplaneFuselageToVRML("46", new AirplaneFuselageLocation(0, 150, 250))));

		// A point on the skin can be seen from outside.
		assertTrue(airplane.checkExternalVisibility("46", new AirplaneFuselageLocation(0, 121, 250)));
		// Inside the fuselage.
		assertFalse(airplane.checkExternalVisibility("46", new AirplaneFuselageLocation(0, 100, 250)));
	}
}
