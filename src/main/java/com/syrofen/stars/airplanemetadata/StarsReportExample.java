package com.syrofen.stars.airplanemetadata;

import java.io.File;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

/**
 * Does what the STARS program does with this library, on the demo airplane in
 * com/syrofen/stars/example: loads the metadata, turns a few repair locations given in fuselage
 * coordinates (BSTA may be extended, like "250A+3") into dots, and writes the DB fullbird report
 * (4 images on the templates), the DB section report of section 46 (4 images) and the repair
 * report of one dot (1 image).
 * <p>
 * Usage: StarsReportExample [output folder] (default stars-report)
 */
public class StarsReportExample {
	private static final String DATA = "com/syrofen/stars/example/";

	public static void main(String[] args) throws Exception {
		// Made absolute so the results URL below holds a full path, no matter the working
		// directory.
		File out = new File(args.length > 0 ? args[0] : "stars-report").getAbsoluteFile();
		// The result is ignored; if the folder cannot be made, print reports the images as
		// MISSING.
		out.mkdirs();
		URL results = out.toURI().toURL();
		ClassLoader loader = StarsReportExample.class.getClassLoader();
		// getResource returns null when the resource is not on the classpath. That null is passed
		// on unchecked.
		URL metadata = loader.getResource(DATA + "metadata.xml");
		URL templates = loader.getResource(DATA + "templates");
		URL fwd = loader.getResource(DATA + "FUS_FWD.wrl");
		URL aft = loader.getResource(DATA + "FUS_AFT.wrl");

		AirplaneMetadata airplane = new AirplaneMetadata();
		airplane.loadMetadata(metadata);

		// label, section code, section id, BBL, BWL, extended BSTA, shape, colour
		Object[][] repairs = {
				{ "1", "41", "DEMO_1_FUS_FWD", 0f, 120f, "60", RepairDot.DOTTYPE_SPHERE, new float[] { 1, 0, 0 } },
				{ "2", "41", "DEMO_1_FUS_FWD", -100f, 92f, "120+30", RepairDot.DOTTYPE_BOX, new float[] { 0, 0, 1 } },
				{ "3", "41", "DEMO_1_FUS_FWD", 0f, 80f, "100", RepairDot.DOTTYPE_CROSS, new float[] { 0.8f, 0, 0.8f } },
				{ "4", "46", "DEMO_1_FUS_AFT", 20f, 100f, "250A+3", RepairDot.DOTTYPE_PRISME, new float[] { 0, 0.6f, 0 } },
				{ "5", "46", "DEMO_1_FUS_AFT", 1.5f, 150f, "270", RepairDot.DOTTYPE_SPHERE, new float[] { 1, 0.5f, 0 } } };
		// all holds every dot, for the fullbird report; aftDots holds only the section 46 dots,
		// since the section report loads only the aft model.
		Vector all = new Vector();
		Vector aftDots = new Vector();
		for (int i = 0; i < repairs.length; i++) {
			Object[] r = repairs[i];
			// The extended BSTA text is turned into a plain station before the location is built.
			float bsta = airplane.coordExtendedBSTAToBSTA((String) r[5]);
			// BBL and BWL must be written as float literals (0f). An int literal boxes to Integer,
			// and the cast to Float then throws ClassCastException.
			LocationVRMLCoord location = airplane.coordAirplaneFuselageToVRML((String) r[1],
					new AirplaneFuselageLocation(((Float) r[3]).floatValue(), ((Float) r[4]).floatValue(), bsta));
			RepairDot dot = new RepairDot((String) r[0], (String) r[2], ((Integer) r[6]).intValue(), (float[]) r[7],
					new float[] { 0, 1, 0 }, location);
			all.add(dot);
			if (r[1].equals("46")) {
				aftDots.add(dot);
			}
			System.out.println("dot " + r[0] + ": BSTA " + r[5] + " = " + bsta + ", back to "
					+ airplane.coordBSTAToExtendedBSTA(bsta, 1) + ", sections " + airplane.getSectionsForLocation(
							new AirplaneFuselageLocation(((Float) r[3]).floatValue(), ((Float) r[4]).floatValue(), bsta)));
		}

		// Values not set here come from the fallback bundle (properties.properties).
		Properties properties = new Properties();
		properties.setProperty("imagemanager.dbreport.dotshape.size", "10");
		properties.setProperty("imagemanager.dbreport.imagewidth", "500");
		properties.setProperty("imagemanager.dbreport.imageheight", "360");

		ReportImageGenerator fullbird = new ReportImageGenerator();
		fullbird.addVRMLToScene(fwd);
		fullbird.addVRMLToScene(aft);
		fullbird.generateDBFullbirdReportImages(metadata, templates, all, results, "fullbird", properties);
		print(out, "fullbird", new String[] { "_top", "_bottom", "_left", "_right" });

		ReportImageGenerator section = new ReportImageGenerator();
		section.addVRMLToScene(aft);
		section.generateDBSectionReportImages(aftDots, results, "section46", properties);
		print(out, "section46", new String[] { "_top", "_bottom", "_left", "_right" });

		// This is dot "4", the first section 46 row, hence the name repair4.png. The call throws
		// if no row is in section 46.
		RepairDot repair = (RepairDot) aftDots.elementAt(0);
		Viewpoint viewpoint = airplane.chooseViewpoint("46", repair.getLocation());
		Vector one = new Vector();
		one.add(repair);
		section.generateRepairReportImage(one, results, "repair4.png", viewpoint, properties);
		print(out, "repair4.png", new String[] { "" });
	}

	private static void print(File folder, String name, String[] suffixes) {
		for (int i = 0; i < suffixes.length; i++) {
			// An empty suffix means the name already carries its extension.
			File file = new File(folder, name + suffixes[i] + (suffixes[i].length() > 0 ? ".png" : ""));
			System.out.println((file.isFile() ? "written " : "MISSING ") + file);
		}
	}
}
