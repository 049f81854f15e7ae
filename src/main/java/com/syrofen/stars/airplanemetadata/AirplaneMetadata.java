/*
 * Reads an airplane metadata XML into a DOM document and an Airplane model, then answers location
 * questions against it: moving points between fuselage and VRML coordinates by each section's
 * offset, turning body stations into labelled station strings and back from the document's
 * insertion list, and finding which section boxes hold a point. A separate list of VRML or U3D
 * file URLs is read afresh into a scene whenever the nearest structures to a point, a plot check
 * or an external visibility check is asked for. loadMetadata has to succeed before the section,
 * model and station methods are used, since they read m_airplane or m_document, and addVRMLToScene
 * supplies the files that the scene methods load.
 */
package com.syrofen.stars.airplanemetadata;

import com.syrofen.imo.core.MONode;
import com.syrofen.imo.core.MOScene;
import com.syrofen.imo.visual.Geometry;
import com.syrofen.jgdb.oracle.Beans.BoundBox;
import com.syrofen.jgdb.oracle.util.math.Pos;
import com.syrofen.jgdb.oracle.util.math.Vec3d;
import com.syrofen.stars.airplanemetadata.airplane.Airplane;
import com.syrofen.stars.airplanemetadata.airplane.Section;
import com.syrofen.stars.imagemanager.DBReportIM;
import com.syrofen.stars.imagemanager.exceptions.IGException;
import com.syrofen.stars.imagemanager.exceptions.IGIOException;
import com.syrofen.stars.imagemanager.exceptions.IGInvalidDataException;
import com.syrofen.stars.imagemanager.exceptions.IGInvalidParameterException;
import com.syrofen.stdio.utils.FileUtils;
import com.syrofen.stdio.utils.TextReader;
import com.syrofen.stdio.vrml.Scene;
import com.syrofen.stdio.vrml.TraverseSceneBuilder;
import com.syrofen.u3d.main.u3dConverter;
import com.syrofen.u3d.main.u3dParser;
import com.syrofen.u3d.main.u3dScene;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * This class is designed to calculate the coordinates
 */

public class AirplaneMetadata {
	/**
	 * Parsed metadata; the station conversions read its fuselage-coordinates element directly
	 * rather than going through m_airplane.
	 */
	Document m_document = null;
	/**
	 * Built from the root element only when that element is named airplane; the coordinate
	 * conversion methods need it set.
	 */
	Airplane m_airplane = null;
	/**
	 * Remembers the last URL passed to loadMetadata, and is set even when parsing then fails.
	 */
	URL m_metadataXML = null;
	/**
	 * Reach in scene units around a point: it widens each node's box in the prefilter and is the
	 * radius on which every test segment's two ends lie.
	 */
	private static final float DOT_TO_STRUCTURE_DISTANCE = 2.f;
	/**
	 * URLs queued by addVRMLToScene, in call order; every scene query reloads all of them, so a
	 * URL added twice is read twice.
	 */
	private final Vector m_files = new Vector();

	/**
	 * Only queues the URL; nothing is opened or checked here, so a bad file surfaces later from
	 * getNearestStructuresForPlot or the visibility check.
	 */
	public final void addVRMLToScene(URL VRMLFileURL) throws IGException {
		m_files.add(VRMLFileURL);
	}

	/**
	 * Any parser setup, I/O or syntax failure is rethrown as IGInvalidParameterException carrying
	 * the cause text, while a parsed document whose root is not airplane gives false. External
	 * general and parameter entities are switched off on the factory before the builder is created
	 * from it.
	 */
	public boolean loadMetadata(URL metadataXMLFile) throws IGException {
		m_metadataXML = metadataXMLFile;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			javax.xml.parsers.DocumentBuilder builder = factory.newDocumentBuilder();
			m_document = builder.parse(metadataXMLFile.toString());
		} catch (SAXException se) {
			throw new IGInvalidParameterException("Can`t parse Metadata.XML file. Parse error: " + se.toString());
		} catch (IOException ioe) {
			throw new IGInvalidParameterException("Can`t parse Metadata.XML file. Parse error: " + ioe.toString());
		} catch (ParserConfigurationException pce) {
			throw new IGInvalidParameterException("Can`t parse Metadata.XML file. Parse error: " + pce.toString());
		} catch (Throwable e) {
			throw new IGInvalidParameterException("Can`t parse Metadata.XML file. Parse error: " + e.toString());
		}
		if (m_document == null) {
			return false;
		}
		Element m_airplaneE = m_document.getDocumentElement();
		// On false, m_airplane keeps whatever an earlier successful call built.
		if (m_airplaneE != null && m_airplaneE.getNodeName().equals("airplane")) {
			m_airplane = new Airplane(m_airplaneE);
			return true;
		}
		return false;
	}

	/**
	 * 
	 * Converts fuselage coordinates into VRML coordinates of the given section
	 */

	public final LocationVRMLCoord coordAirplaneFuselageToVRML(String sectionCode, AirplaneFuselageLocation location) {
		// Null for an unknown section code; otherwise the section's offset is handed to
		// LocationVRMLCoord, which applies the shift.
		Section section = m_airplane.getSectionByName(sectionCode);
		if (section == null) {
			return null;
		}
		return new LocationVRMLCoord(location, section.getSectionOffset());
	}

	/**
	 * 
	 * Converts VRML coordinates of the given section into fuselage coordinates
	 *
	 */
	public final AirplaneFuselageLocation coordVRMLToAirplaneFuselage(String sectionCode,
			LocationVRMLCoord location) {

		// Inverse of coordAirplaneFuselageToVRML using the same section offset; also null when the
		// code is unknown.
		Section section = m_airplane.getSectionByName(sectionCode);
		if (section == null) {
			return null;
		}
		return new AirplaneFuselageLocation(location, section.getSectionOffset());
	}

	/**
	 * Same as coordAirplaneFuselageToVRML but starting from a raw float array wrapped as an
	 * AirplaneFuselageLocation.
	 */
	public final LocationVRMLCoord coordAirplaneToVRML(String sectionCode, String coordinateSystem,
			float[] location) {
		Section section = m_airplane.getSectionByName(sectionCode);
		if (section == null) {
			return null;
		}
		AirplaneFuselageLocation loc = new AirplaneFuselageLocation(location);
		return new LocationVRMLCoord(loc, section.getSectionOffset());
	}

	/**
	 * Returns the fuselage location flattened by toArray, or null for an unknown section.
	 */
	public final float[] coordVRMLToAirplane(String sectionCode, String coordinateSystem,
			LocationVRMLCoord location) {
		Section section = m_airplane.getSectionByName(sectionCode);
		if (section == null) {
			return null;
		}
		return new AirplaneFuselageLocation(location, section.getSectionOffset()).toArray();
	}

	/**
	 * Turns a body station into its labelled form by walking the insertions under
	 * fuselage-coordinates in document order. A station before an insertion's last-before is
	 * printed as is; inside an insertion-plus it becomes last-before plus the offset; inside an
	 * insertion-letter it becomes last-before, optionally a frame letter, plus the offset; past an
	 * insertion the station is renumbered and the next insertion is tried. Any parsing failure
	 * falls through to printing the station as renumbered so far.
	 */
	public final String coordBSTAToExtendedBSTA(float bsta, int precision) {
		try {
			Node fus = Airplane.getChildNodeByName(m_document.getDocumentElement(), "fuselage-coordinates");
			if (fus != null) {
				Vector insertions = Airplane.getChildNodes(fus);
				for (int i = 0; i < insertions.size(); i++) {
					Element ins = (Element) insertions.get(i);
					float lastBefore = Float.parseFloat(ins.getAttribute("last-before"));
					float firstAfter = Float.parseFloat(ins.getAttribute("first-after"));
					float dist = Float.parseFloat(ins.getAttribute("first-inserted-distance"));
					// The walk stops at the first insertion lying beyond the station, so later
					// insertions are never consulted for it.
					if (bsta < lastBefore) {

						return _round(bsta, precision);
					} else {
						if (ins.getTagName().equals("insertion-plus")) {
							float size = Float.parseFloat(ins.getAttribute("size"));
							// Example: last-before 100, first-after 101, size 20. Station 110
							// gives 100+10; station 130 is past 121, drops by 20 to 110 and, with
							// no later insertion, prints as 110.
							if (bsta < firstAfter + size) {
								float delta = bsta - lastBefore;
								String str = "+" + _round(delta, precision);
								// An offset that rounds to zero is left off, so 100 prints rather
								// than 100+0.
								if (str.equals("+0")) {
									str = "";
								}

								return _round(lastBefore, precision) + str;
							}
							bsta -= size;
						} else if (ins.getTagName().equals("insertion-letter")) {
							// Example: last-before 60, first-after 62, first-inserted-distance 5,
							// frames A and B each 10 to the next. Station 63 gives 60+3; 72 leaves
							// 7 after the 5, giving 60A+7; 80 leaves 15, passes A and gives 60B+5.
							float offset = bsta - lastBefore;
							if (offset < dist) {
								String str = "+" + _round(offset, precision);
								if (str.equals("+0")) {
									str = "";
								}

								return _round(lastBefore, precision) + str;
							}
							offset -= dist;
							Vector frames = Airplane.getChildNodesByName(ins, "inserted-frame");
							for (int j = 0; j < frames.size(); j++) {
								Element frame = (Element) frames.get(j);
								float delta = Float.parseFloat(frame.getAttribute("distance-to-next"));
								if (offset < delta) {
									String str = "+" + _round(offset, precision);
									if (str.equals("+0")) {
										str = "";
									}

									return _round(lastBefore, precision) + frame.getAttribute("letter") + str;
								}
								offset -= delta;
							}

							// Past every inserted frame the leftover is counted from first-after:
							// station 90 above leaves 5 after both frames and becomes 67.
							bsta = firstAfter + offset;
						}
					}
				}
			}
		} catch (Exception ex) {

		}

		// Reached when no insertion claimed the station, when the document has no
		// fuselage-coordinates element, or after a swallowed exception; bsta then holds any
		// renumbering already done.
		return _round(bsta, precision);
	}

	/**
	 * Inverse of coordBSTAToExtendedBSTA: splits the text into a base, an optional trailing frame
	 * letter and an optional + offset, adds back the length of every insertion the base lies
	 * beyond, and returns -1 for malformed text, for an offset or letter the matching insertion
	 * does not allow, or on any exception. Lower-case letters, spaces and a comma decimal
	 * separator are accepted.
	 */
	public final float coordExtendedBSTAToBSTA(String str) {
		float base = 0;
		float plus = 0;
		try {
			// bsta may be 90P+3 or 10J or 82 or 63+0,1
			str = str.toUpperCase();
			str = str.replace(',', '.');
			str = str.replaceAll(" ", "");
			String[] arr = str.split("\\+");
			// More than one + sign is rejected; an empty string fails on charAt below and also
			// yields -1.
			if (arr.length != 1 && arr.length != 2)
				return -1;
			char srcLetter = ' ';
			srcLetter = arr[0].charAt(arr[0].length() - 1);
			if (srcLetter >= 'A' && srcLetter <= 'Z')
				base = Float.parseFloat(arr[0].substring(0, arr[0].length() - 1));
			else {
				srcLetter = ' ';
				base = Float.parseFloat(arr[0]);
			}
			if (arr.length == 2)
				plus = Float.parseFloat(arr[1]);
			boolean foundPlus = false;
			boolean foundLetter = false;

			Node fus = Airplane.getChildNodeByName(m_document.getDocumentElement(), "fuselage-coordinates");
			if (fus != null) {
				Vector insertions = Airplane.getChildNodes(fus);
				// Insertions are undone from last to first, mirroring the forward walk, so each
				// one's size is restored before earlier ones are compared.
				for (int i = insertions.size() - 1; i >= 0; i--) {
					Element ins = (Element) insertions.get(i);
					float lastBefore = Float.parseFloat(ins.getAttribute("last-before"));
					float firstAfter = Float.parseFloat(ins.getAttribute("first-after"));
					float dist = Float.parseFloat(ins.getAttribute("first-inserted-distance"));
					if (ins.getTagName().equals("insertion-plus")) {
						// A base at or past first-after regains the inserted size: 110 with
						// last-before 100, first-after 101 and size 20 becomes 130. Between
						// last-before and first-after the base is the insertion's anchor, so only
						// there is a + offset allowed; 100+10 returns 110.
						if (base >= firstAfter) {
							double size = Float.parseFloat(ins.getAttribute("size"));
							base = (float) (base + size);

						} else if (base >= lastBefore) {
							foundPlus = true;
						}
					} else if (ins.getTagName().equals("insertion-letter")) {
						Vector frames = Airplane.getChildNodesByName(ins, "inserted-frame");
						// The renumbered gap first-after minus last-before is replaced by the real
						// inserted length, first-inserted-distance plus every frame width: with
						// the letter example of the forward method, 67 becomes 67 - 2 + 5 + 20 =
						// 90.
						if (base >= firstAfter) {
							base = base - (firstAfter - lastBefore);

							base = base + dist;
							for (int j = frames.size() - 1; j >= 0; j--) {
								Element frame = (Element) frames.get(j);
								float width = Float.parseFloat(frame.getAttribute("distance-to-next"));
								base = base + width;
							}
						} else if (base >= lastBefore) {
							// A base on the anchor without a letter takes a plain offset; with a
							// letter, the first-inserted-distance and the widths of frames with
							// earlier letters are added. Example: 60B+5 gives 60 + 5 + 10 for
							// frame A = 75, then 80 with the offset.
							if (srcLetter == ' ') {
								foundPlus = true;
							} else {
								base = base + dist;
							}
							for (int j = frames.size() - 1; j >= 0; j--) {
								Element frame = (Element) frames.get(j);
								float width = Float.parseFloat(frame.getAttribute("distance-to-next"));
								char letter = frame.getAttribute("letter").charAt(0);
								// Frames whose letter is smaller than the given one add their
								// width; only the first character of each letter attribute is
								// compared.
								if (srcLetter == letter) {
									foundPlus = true;
									foundLetter = true;
								} else if (srcLetter > letter) {
									base = base + width;
								}
							}
						}
					}
				}
			}
			// A plus offset needs an anchor hit and a letter needs a matching frame, otherwise the
			// text does not name a station this document knows.
			if ((plus != 0 && foundPlus == false) || (srcLetter != ' ' && foundLetter == false))
				return -1;
		} catch (Exception ex) {
			return -1;
		}
		return base + plus;

	}

	/**
	 * Rounds to precision decimals, a negative precision counting as zero, and drops a trailing
	 * .0: 12.346 at precision 2 gives 12.35, and 12.0 at precision 0 gives 12.
	 */
	private String _round(float value, int precision) {
		int mult = (int) Math.round(Math.pow(10, Math.max(precision, 0)));
		String str = Double.toString(((double) Math.round(value * mult)) / mult);
		if (str.endsWith(".0")) {
			str = str.substring(0, str.length() - 2);
		}
		return str;
	}

	/**
	 * Alias that considers only fuselage sections, not the whole airplane.
	 */
	public final Collection getSectionsForLocation(AirplaneFuselageLocation location) {
		return getFuselageSectionsForLocation(location);
	}

	/**
	 * 
	 * Gets the coordinates and declares which section this coordinates belong to
	 *
	 */
	public final Collection getFuselageSectionsForLocation(AirplaneFuselageLocation location) {
		// Returns the codes of sections whose names contain FUS or _C and whose box holds the
		// location at zero tolerance, in the order getSections gives them; empty when no metadata
		// has been loaded. Overlapping boxes can yield several codes.
		if (m_airplane == null) {
			return new Vector();
		}
		Vector result = new Vector();
		Section[] sections = m_airplane.getSections();
		for (int i = 0; i < sections.length; i++) {
			String name = sections[i].getName();
			if (name.indexOf("FUS") != -1 || name.indexOf("_C") != -1) {
				BoundBox bbox = sections[i].getSectionBB();
				// The section boxes use the axes (-bbl, bwl, -bsta), so the location is turned the
				// same way.
				if (bbox.IsNear(new Vec3d(-location.bbl, location.bwl, -location.bsta), 0)) {
					result.add(sections[i].getSectionCode());
				}
			}
		}
		return result;
	}

	/**
	 * Like getFuselageSectionsForLocation but tests every section regardless of name.
	 */
	public final Collection getAirplaneSectionsForLocation(AirplaneFuselageLocation location) {
		if (m_airplane == null) {
			return new Vector();
		}
		Vector result = new Vector();
		Section[] sections = m_airplane.getSections();
		for (int i = 0; i < sections.length; i++) {
			BoundBox bbox = sections[i].getSectionBB();
			if (bbox.IsNear(new Vec3d(-location.bbl, location.bwl, -location.bsta), 0)) {
				result.add(sections[i].getSectionCode());
			}
		}
		return result;
	}

	/**
	 * Array form of getSectionsForLocation; again only fuselage sections are considered.
	 */
	public final Collection getSectionsForLocation(String coordinateSystem, float[] location) {
		return getFuselageSectionsForLocation(coordinateSystem, location);
	}

	public final Collection getFuselageSectionsForLocation(String coordinateSystem, float[] location) {
		if (m_airplane == null) {
			return new Vector();
		}
		// The array is wrapped as in coordAirplaneToVRML, and the box test uses the same axis turn
		// as the object form.
		AirplaneFuselageLocation l = new AirplaneFuselageLocation(location);
		Vector result = new Vector();
		Section[] sections = m_airplane.getSections();
		for (int i = 0; i < sections.length; i++) {
			String name = sections[i].getName();
			if (name.indexOf("FUS") != -1 || name.indexOf("_C") != -1) {
				BoundBox bbox = sections[i].getSectionBB();
				if (bbox.IsNear(new Vec3d(-l.bbl, l.bwl, -l.bsta), 0)) {
					result.add(sections[i].getSectionCode());
				}
			}
		}
		return result;
	}

	/**
	 * Array form of getAirplaneSectionsForLocation, testing every section.
	 */
	public final Collection getAirplaneSectionsForLocation(String coordinateSystem, float[] location) {
		if (m_airplane == null) {
			return new Vector();
		}
		AirplaneFuselageLocation l = new AirplaneFuselageLocation(location);
		Vector result = new Vector();
		Section[] sections = m_airplane.getSections();
		for (int i = 0; i < sections.length; i++) {
			BoundBox bbox = sections[i].getSectionBB();
			if (bbox.IsNear(new Vec3d(-l.bbl, l.bwl, -l.bsta), 0)) {
				result.add(sections[i].getSectionCode());
			}
		}
		return result;
	}

	/**
	 * Loads every queued file into a fresh scene and returns the parent DEF name of each geometry
	 * node that one of a set of short segments around the location strikes. The location is
	 * reordered as (-z, -x, y) into the scene's axes. A node is skipped unless its local box,
	 * widened by the reach, holds the point; then a diagonal segment is tried, followed by
	 * per-axis families of segments, stopping at the first hit for that node. A name can appear
	 * more than once when several hit nodes share a parent.
	 */
	public String[] getNearestStructuresForPlot(LocationVRMLCoord location) throws IGException {
		Vector structures = new Vector();
		MOScene scene = new MOScene();
		float locationXYZ[] = new float[] { -location.z, -location.x, location.y };
		for (int i = 0; i < m_files.size(); i++) {

			URL fileURL = (URL) m_files.elementAt(i);
			try {
				readFileToScene(scene, fileURL);
			} catch (Throwable throwE) {

				// IOException becomes IGException, runtime exceptions become IGIOException, and
				// anything else, such as an Error, becomes IGInvalidDataException naming the file.
				if (throwE instanceof IOException) {

					throw new IGException(throwE.getMessage(), throwE);
				} else if (throwE instanceof RuntimeException) {
					throw new IGIOException(throwE.getMessage(), throwE);
				} else {
					throw new IGInvalidDataException("VRML " + fileURL + " is invalid");
				}
			}
		}
		for (Iterator nodesIter = scene.getAllNodes(); nodesIter.hasNext();) {
			MONode node = (MONode) nodesIter.next();
			if (node.getGeometry() != null) {
				float[] matrix = node.getGlobalMatrix();
				Geometry geometry = node.getGeometry();
				geometry.setOneSided(false);
				BoundBox bbox = geometry.getBBox();
				// Elements 3 to 11 of the global matrix are read as the node's three axis vectors.
				float ortx[] = new float[] { matrix[3], matrix[4], matrix[5] };
				float orty[] = new float[] { matrix[6], matrix[7], matrix[8] };
				float ortz[] = new float[] { matrix[9], matrix[10], matrix[11] };
				// Each margin is the reach divided by the height of that axis above the plane of
				// the other two, so scale and skew are allowed for: a unit orthogonal x axis gives
				// 2, and an x axis scaled by 2 gives 1 local unit, still 2 scene units.
				float offsetx = (DOT_TO_STRUCTURE_DISTANCE / Math
						.abs(Pos.vDot(ortx, Pos.norm(Pos.vCross(orty, ortz)))));
				float offsety = (DOT_TO_STRUCTURE_DISTANCE / Math
						.abs(Pos.vDot(orty, Pos.norm(Pos.vCross(ortx, ortz)))));
				float offsetz = (DOT_TO_STRUCTURE_DISTANCE / Math
						.abs(Pos.vDot(ortz, Pos.norm(Pos.vCross(ortx, orty)))));
				float[] inverse = Pos.invertPos(matrix);

				// The point is taken into the node's local frame so it can be compared with the
				// geometry's own box.
				float[] localOrig = Pos.multiplyPosVec(inverse, locationXYZ);
				if (!(localOrig[0] > bbox.m_bbMin.x - offsetx && localOrig[0] < bbox.m_bbMax.x + offsetx
						&& localOrig[1] > bbox.m_bbMin.y - offsety && localOrig[1] < bbox.m_bbMax.y + offsety
						&& localOrig[2] > bbox.m_bbMin.z - offsetz && localOrig[2] < bbox.m_bbMax.z + offsetz)) {
					continue;
				}
				// First a single diagonal segment from (1,1,1) to (-1,-1,-1), scaled to the reach.
				if (internalPick(geometry, inverse, structures, node, localOrig, 1.f, 1.f, 1.f, -1.f, -1.f, -1.f)) {
					continue;
				}

				// Per axis, a, b and c first flag that axis with 1 and the others with -1, then
				// with 2 and 0, and the later calls combine these into segments whose ends point
				// in differing directions around the location; any hit breaks out to the next
				// node.
				for (int i1 = 0; i1 < 3; i1++) {
					float a = (i1 == 0) ? 1.f : -1.f;
					float b = (i1 == 1) ? 1.f : -1.f;
					float c = (i1 == 2) ? 1.f : -1.f;
					if (internalPick(geometry, inverse, structures, node, localOrig, a, b, c, -a, -b, -c))
						break;
					a = (i1 == 0) ? 2.f : 0.f;
					b = (i1 == 1) ? 2.f : 0.f;
					c = (i1 == 2) ? 2.f : 0.f;
					if (internalPick(geometry, inverse, structures, node, localOrig, a, b, c, -a, -b, -c))
						break;
					if (internalPick(geometry, inverse, structures, node, localOrig, 1.f, 1.f, 1.f, 1.f - a, 1.f - b,
							1.f - c))
						break;
					if (internalPick(geometry, inverse, structures, node, localOrig, 1.f - b, 1.f - c, 1.f - a,
							1.f - a - b, 1.f - b - c, 1.f - c - a))
						break;
					if (internalPick(geometry, inverse, structures, node, localOrig, 1.f - c, 1.f - a, 1.f - b,
							1.f - a - c, 1.f - b - a, 1.f - c - b))
						break;
					if (internalPick(geometry, inverse, structures, node, localOrig, 1.f - b - c, 1.f - c - a,
							1.f - a - b, 1.f - a - b - c, 1.f - b - c - a, 1.f - c - a - b))
						break;
					if (internalPick(geometry, inverse, structures, node, localOrig, 1.f, 1.f, 1.f, a, b, c))
						break;
					if (internalPick(geometry, inverse, structures, node, localOrig, 1.f - b, 1.f - c, 1.f - a, a, b, c))
						break;
					if (internalPick(geometry, inverse, structures, node, localOrig, 1.f - c, 1.f - a, 1.f - b, a, b, c))
						break;
					if (internalPick(geometry, inverse, structures, node, localOrig, 1.f - b - c, 1.f - c - a,
							1.f - a - b, a, b, c))
						break;
					if (internalPick(geometry, inverse, structures, node, localOrig, 1.f - a, 1.f - b, 1.f - c, -a, -b,
							-c))
						break;
					if (internalPick(geometry, inverse, structures, node, localOrig, 1.f - a - b, 1.f - b - c,
							1.f - c - a, -a, -b, -c))
						break;
					if (internalPick(geometry, inverse, structures, node, localOrig, 1.f - a - c, 1.f - b - a,
							1.f - c - b, -a, -b, -c))
						break;
					if (internalPick(geometry, inverse, structures, node, localOrig, 1.f - a - b - c, 1.f - b - c - a,
							1.f - c - a - b, -a, -b, -c))
						break;
				}
			}
		}
		return (String[]) structures.toArray(new String[0]);
	}

	/**
	 * Scales both given directions to the reach, so the segment's ends lie on a sphere of radius 2
	 * about the point, moves its start and direction into local space with the inverse matrix, and
	 * casts a pick ray. A hit nearer than the segment's length counts as touching: (1,1,1) and
	 * (-1,-1,-1) give ends 2 away each way and a length of 4. On a hit the parent's DEF name is
	 * stored and true returned.
	 */
	private boolean internalPick(Geometry geometry, float[] inverse, Vector structures, MONode node,
			final float localOrig[], float x1, float y1, float z1, float x2, float y2, float z2) {
		float vec1[] = new float[] { x1, y1, z1 };
		float vec2[] = new float[] { x2, y2, z2 };
		vec1 = Pos.vScalarMul(vec1, (DOT_TO_STRUCTURE_DISTANCE) / Pos.vecmod(vec1));
		vec2 = Pos.vScalarMul(vec2, (DOT_TO_STRUCTURE_DISTANCE) / Pos.vecmod(vec2));
		float length = Pos.vecmod(Pos.vSub(vec2, vec1));
		// Offsets go through multiplyPosVecNoMove so the translation, already contained in
		// localOrig, is not applied a second time.
		float localOrig2[] = Pos.vAdd(localOrig, Pos.multiplyPosVecNoMove(inverse, vec1));
		float localDir[] = Pos.multiplyPosVecNoMove(inverse, Pos.norm(Pos.vSub(vec2, vec1)));
		double dist = geometry.pick(localOrig2, localDir);
		if (dist < length) {
			structures.add(node.getParent().getDefName());
			return true;
		}
		return false;
	}

	/**
	 * True when any structure lies within the reach of the location; every queued file is loaded
	 * again on each call.
	 */
	public final boolean checkPlot(LocationVRMLCoord location) throws IGException {
		String[] arr = getNearestStructuresForPlot(location);
		return (arr.length > 0);
	}

	/**
	 * Returns false without metadata and throws for an unknown section. The queued files are
	 * handed to DBReportIM shifted by the section offset, and its visibility test is run on the
	 * location.
	 */
	public final boolean checkExternalVisibility(String sectionCode, AirplaneFuselageLocation location)
			throws IGException {
		if (m_airplane == null)
			return false;

		DBReportIM report = new DBReportIM();

		Section section = getAirplane().getSectionByName(sectionCode);
		if (section == null) {
			throw new IGInvalidParameterException("Airplane doesn`t contaion section " + sectionCode);
		}

		float offset = section.getSectionOffset();

		for (int i = 0; i < m_files.size(); i++) {
			report.addVRMLToScene((URL) m_files.elementAt(i), offset);
		}

		report.setProperty(2, new Integer(0));

		// The files were shifted by the offset, so the location keeps its own station.
		LocationVRMLCoord vrmlLocation = new LocationVRMLCoord(location, 0);

		return report.checkLocationForVisible(vrmlLocation.getLocationIM());
	}

	/**
	 * Places a camera on the line from the section box's centre through the location, at a
	 * distance from the centre equal to the box's largest side, aimed at the location with +y up.
	 * Returns null without metadata or for an unknown section.
	 */
	public final Viewpoint chooseViewpoint(String sectionCode, LocationVRMLCoord location) throws IGException {
		if (m_airplane == null) {
			return null;
		}
		Section section = m_airplane.getSectionByName(sectionCode);
		if (section == null) {
			return null;
		}
		BoundBox bbox = section.getSectionBB();

		Vec3d d = Vec3d.sub_c(bbox.m_bbMax, bbox.m_bbMin);
		d.mul(0.5);
		// dmax starts as the largest half extent and is then doubled to the full side.
		double dmax = (d.x > d.y) ? ((d.x > d.z) ? d.x : d.z) : ((d.y > d.z) ? d.y : d.z);
		dmax = dmax * 2.;

		Vec3d center = Vec3d.add_c(bbox.m_bbMin, d);
		// The box is in fuselage stations, the location in the section's own coordinates.
		center.z += section.getSectionOffset();

		// Example: box (0,0,0) to (4,2,2) with offset 0 has centre (2,1,1) and dmax 4; a location
		// at (3,1,1) gives len 1 and k 4, placing the camera at (6,1,1). The location must differ
		// from the centre, since len is the divisor.
		Vec3d ctoDot = Vec3d.sub_c(new Vec3d(location.x, location.y, location.z), center);
		double len = Vec3d.mod(ctoDot);

		double k = dmax / len;

		Vec3d.mul(ctoDot, k);

		Vec3d position = Vec3d.add_c(center, ctoDot);

		float[] orientation = Pos.calcOrientation(
				new float[] { (float) position.x, (float) position.y, (float) position.z },
				new float[] { location.x, location.y, location.z }, new float[] { 0, 1, 0 });
		return new Viewpoint(new float[] { (float) position.x, (float) position.y, (float) position.z }, orientation);
	}

	/**
	 * Needs a successful loadMetadata, as m_airplane is read unchecked here and in getMinor.
	 */
	public final String getModel() {
		return m_airplane.getModel();
	}

	public final String getMinor() {
		return m_airplane.getMinor();
	}

	public final Airplane getAirplane() {
		return m_airplane;
	}

	private final URL createURL(String fileName) throws IGException {
		try {
			return new URL(fileName);
		} catch (Exception e) {
			throw new IGInvalidParameterException("URL exception on " + fileName + ":" + e.toString());
		}

	}

	/**
	 * Reads one file into the shared scene, choosing the reader by the file name's ending: wrl,
	 * wrz and vrml are read as text, gunzipped when the stream is compressed; u3d is parsed and
	 * converted into a VRML scene first. Any other ending adds nothing and still returns true.
	 */
	private final boolean readFileToScene(MOScene moscene, URL filename) throws IOException {
		Scene dst = new Scene();
		String file = FileUtils.getFileName(filename);
		if (file.toLowerCase().endsWith("wrl") || file.toLowerCase().endsWith("wrz")
				|| file.toLowerCase().endsWith("vrml")) {
			TextReader reader = new TextReader();
			InputStream stream = FileUtils.openInputStream(filename.getPath(), filename);
			InputStream input = new BufferedInputStream(stream);
			// Whether to gunzip is decided by FileUtils.isCompressed on the stream, not by the
			// file ending.
			if (FileUtils.isCompressed(input)) {
				input = new GZIPInputStream(input);
			}
			reader.load(input);
			dst.readScene(reader);
			FileUtils.closeInputStream(stream);

			moscene.readScene(dst);
			return true;
		} else if (file.toLowerCase().endsWith("u3d")) {
			TraverseSceneBuilder builder = new TraverseSceneBuilder(dst);
			u3dScene u3dScene = new u3dScene();
			u3dParser u3dparser = new u3dParser();
			InputStream stream = FileUtils.openInputStream(filename.getPath(), filename);
			InputStream input = new BufferedInputStream(stream);
			try {
				u3dparser.parseU3D(input, u3dScene);

				u3dConverter converter = new u3dConverter();
				converter.ConvertU3D(u3dScene, builder);

				moscene.readScene(dst);

				return true;
			} catch (Exception e) {

				e.printStackTrace();
				// U3D parse or conversion errors become IOException so the caller maps them like
				// other read failures; the finally block closes the stream either way.
				throw new IOException("Unable to read U3DFile: " + filename + ": " + e.toString());

			} finally {
				FileUtils.closeInputStream(stream);
			}
		}
		return true;
	}

}
