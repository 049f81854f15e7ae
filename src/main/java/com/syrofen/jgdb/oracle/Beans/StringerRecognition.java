package com.syrofen.jgdb.oracle.Beans;

import com.syrofen.jgdb.api.gdb.Database;
import com.syrofen.jgdb.api.gdb.DatabaseBean;
import com.syrofen.jgdb.api.gdb.Edge;
import com.syrofen.jgdb.api.gdb.Mesh;
import com.syrofen.jgdb.api.gdb.ProgressClient;
import com.syrofen.jgdb.api.gdb.Triangle;
import com.syrofen.jgdb.api.gdb.Vertex;
import com.syrofen.jgdb.oracle.util.math.doubleMath;
import com.syrofen.jgdb.oracle.util.tess.Delaunay;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

public class StringerRecognition extends DatabaseBean
{
	// ================================================= algorithm
	public static final Integer STRINGER = new Integer(1);
	public static final Integer PLANAR = new Integer(2);
	public static final Integer FRAMEPART = new Integer(3);
	public static final Integer FRAME = new Integer(4);
	
	// ================================================= export type
	public static final Integer FACESET = new Integer(1);
	public static final Integer EXTRUSION = new Integer(2);
	public static final Integer LINESET = new Integer(3);
	
	// ================================================= thickness option
	public static final Integer THICKMAX = new Integer(1);
	public static final Integer THICKVAR = new Integer(2);
	
	/** set by user */
	private double m_minLengthStringer; /// stringerMinLen
	private double m_maxThickStringer; /// stringerMaxThick
	private double m_minLengthFramePart; /// framePartMinLen
	private double m_maxThickFramePart; /// framePartMaxThick
	private double m_maxThickPlanar; /// planarMaxThick
	private double m_maxAngle; /// planarMaxAngle
	private double m_minEdge; /// planarMinEdge
	private double m_maxThickFrame; /// frameMaxThick
	private double m_minDiam; /// frameMinDiam
	private double m_offset; /// offset
	
	private boolean m_thickVar; /// shape thickness type
	private boolean m_constWidth; /// constant width for frame parts
	private boolean m_rect; /// rectangular shape for frame parts
	private boolean m_rectFrame; /// rectangular shape for frames
	private boolean m_ccw; /// mesh has counter clockwise orientation
	private Integer m_algo; /// conversion algorithm
	private Integer m_export; /// export representation
	private double m_creaseAngle; /// creaseAngle of resulting Mesh
	
	private int m_stringerQ; /// sectional and linear quality of resulting stringer
	//!< (sectional quality = m_stringerQ, linear quality = m_stringerQ - 2)
	private int m_planarQ; /// quality of planar details (number of points on planar detail's contour)
	private int m_framePartQ; /// quality of frame parts
	private int m_frameQ; /// quality of frames
	
	/** internal fields */
	private Vector fields;
	
	private Vector crossSection; /// cross-section of the resulting extrusion
	private Vector spine; /// spine coordinates of the resulting extrusion or IndexedLineSet
	private Vector orientation; /// orientation of the resulting extrusion
	
	private Mesh result; /// resulting Mesh
	
	private ProgressClient m_progress;
	
	/** default constructor */
	public StringerRecognition()
	{
		// The order of these entries matters: run() reads them back by index 0..19, and the four
		// read-only result entries must stay after them.
		fields = new Vector();
		// algorithm
		fields.addElement(new Field("algo", "Integer", STRINGER, "conversion algorithm: can be " + "StringerRecognition." + "STRINGER, " + ".PLANAR, .FRAMEPART or .FRAME"));
		fields.addElement(new Field("export", "Integer", FACESET, "export geometry: can be " + "StringerRecognition." + "FACESET, .EXTRUSION or .LINESET. Does not affect " + "planar algorithm."));
		fields.addElement(new Field("creaseAngle", "Double", new Double(1.0), "creaseAngle of resulting geometry (in radians)"));
		fields.addElement(new Field("thickness", "Integer", THICKVAR, "method for calculating resulting shape thickness: can be " + "StringerRecognition.THICKMAX or .THICKVAR"));
		fields.addElement(new Field("offset", "Double", new Double(0.), "offset for IndexedLineSets. Affects only frame " + "parts and frames"));
		// quality
		fields.addElement(new Field("stringerQ", "Integer", new Integer(10), "quality of stringers"));
		fields.addElement(new Field("planarQ", "Integer", new Integer(20), "quality of planar details"));
		fields.addElement(new Field("planarMaxAngle", "Double", new Double(20.), "maximum border angle of planar details (in degrees)"));
		fields.addElement(new Field("planarMinEdge", "Double", new Double(0.0001), "minimum edge length of planar details"));
		fields.addElement(new Field("framePartQ", "Integer", new Integer(10), "quality of frame parts"));
		fields.addElement(new Field("framePartConst", "Boolean", new Boolean(false), "constant width for frame parts"));
		fields.addElement(new Field("framePartRect", "Boolean", new Boolean(false), "rectangular shape for frame parts"));
		fields.addElement(new Field("frameQ", "Integer", new Integer(20), "quality of frames"));
		// parameters
		fields.addElement(new Field("stringerMinLen", "Double", new Double(.5), "minimum length of stringers"));
		fields.addElement(new Field("stringerMaxThick", "Double", new Double(.2), "maximum thickness of stringers"));
		fields.addElement(new Field("planarMaxThick", "Double", new Double(.1), "maximum thickness of planar details"));
		fields.addElement(new Field("framePartMinLen", "Double", new Double(.5), "minimum length of frame parts"));
		fields.addElement(new Field("framePartMaxThick", "Double", new Double(.2), "maximum thickness of frame parts"));
		fields.addElement(new Field("frameMinDiam", "Double", new Double(.5), "minimum diameter of frames"));
		fields.addElement(new Field("frameMaxThick", "Double", new Double(.2), "maximum thickness of frames"));
		// algorithm result
		fields.addElement(new Field("result", "Mesh", null, "conversion result (read-only)"));
		fields.addElement(new Field("crossSection", "Double[][]", null, "Extrusion crossSection if export=" + "EXTRUSION (read-only)"));
		fields.addElement(new Field("spine", "Double[][]", null, "Extrusion spine or IndexedLineSet points depending on " + "export (read-only)"));
		fields.addElement(new Field("orientation", "Double[][]", null, "Extrusion orientation if export=" + "EXTRUSION (read-only)"));
		if (m_debugInfo)
		{
			System.out.println("StringerRecognition bean loaded");
			System.out.println(getDiscription());
		}
	}
	
	/** Returns the printable discription of bean
	* @returns bean discription
	*/
	public String getDiscription()
	{
		return "StringerRecognition bean creates new simplified representations.";
	}
	
	// =======================================================- Custom processing --=
	
	/**
	* Gets the enumeration of fields names.
	* @return an enumeration of the component's fields.
	*/
	public Enumeration getFields()
	{
		Vector names = new Vector();
		for (int i = 0; i < fields.size(); i++)
			names.addElement(((Field) fields.elementAt(i)).name);
		return names.elements();
	}
	
	/**
	* Returns the description string for the given field.
	* @param field the field name.
	* @return the description associated with the field.
	*/
	public String getDiscription(String field)
	{
		for (int i = 0; i < fields.size(); i++)
			if (field.equals(((Field) fields.elementAt(i)).name)) return ((Field) fields.elementAt(i)).descr;
		throw new NoSuchElementException();
	}
	
	/**
	* Gets the data type for the given field (see Class and Interface constants).
	* @param field the field name.
	* @return the name of the type of the given field.
	*/
	public final String getType(String field)
	{
		for (int i = 0; i < fields.size(); i++)
			if (field.equals(((Field) fields.elementAt(i)).name)) return ((Field) fields.elementAt(i)).type;
		throw new NoSuchElementException();
	}
	
	/**
	* Gets the default value of the given field.
	* @param field the field name.
	* @return the default value of the given field.
	*/
	public final Object getDefaultValue(String field)
	{
		for (int i = 0; i < fields.size(); i++)
			if (field.equals(((Field) fields.elementAt(i)).name)) return ((Field) fields.elementAt(i)).defValue;
		throw new NoSuchElementException();
	}
	
	/**
	* Assigns a new value for the given field.
	* @param field the field name;
	* @param value new value of the field.
	*/
	public final void setField(String field, Object value)
	{
		for (int i = 0; i < fields.size(); i++)
			if (field.equals(((Field) fields.elementAt(i)).name))
			{
				// Read-only status is taken from the description text, so any field whose
				// description ends with "(read-only)" rejects setField.
				if (((Field) fields.elementAt(i)).descr.endsWith("(read-only)")) throw new RuntimeException(field + " is read-only");
				((Field) fields.elementAt(i)).value = value;
				return;
			}
		throw new NoSuchElementException();
	}
	
	/**
	* Gets the value of the given field.
	* @param field the field name;
	* @return the value of the given field.
	*/
	public final Object getField(String field)
	{
		// Result fields are served from the internal members rather than from 'fields';
		// crossSection, spine and orientation are null until an export that creates them has run,
		// so asking for them earlier throws.
		if (field.equals("result")) return result;
		if (field.equals("crossSection")) return (double[][]) crossSection.toArray(new double[0][]);
		if (field.equals("spine")) return (double[][]) spine.toArray(new double[0][]);
		if (field.equals("orientation")) return (double[][]) orientation.toArray(new double[0][]);
		
		for (int i = 0; i < fields.size(); i++)
			if (field.equals(((Field) fields.elementAt(i)).name)) return ((Field) fields.elementAt(i)).value;
		throw new NoSuchElementException();
	}
	
	/**
	* Gets Jgdb version.
	* @return the Jgdb version number in the decimal form.
	*/
	public int getVersion()
	{
		return 65539;
	}
	
	/**
	* Returns the string of version and patchs information about the current
	* bean. Each patch functionality should be described in the line of this
	* string, something like "patch1(dd.mm.yy) patch2(dd.mm.yy)". The string
	* may be empty ("")
	*
	* @return description of version and patchs
	*
	*/
	public String getAllPartVersionString()
	{
		return super.getAllPartVersionString() + " modified(03.09.2004)";
	}
	
	/**
	* Converts the given Mesh with the selected algorithm. The resulting Mesh
	* can be accessed via the "result" field; extrusion or line set data via
	* the appropriate fields (refer to description of bean's fields).
	*
	* @param meshes array of Meshes to convert (the only one element array)
	* @return error code by performing the algorithm.
	*
	*/
	public long run(Mesh[] meshes)
	{
		if (meshes.length != 1) throw new RuntimeException("Can process only one mesh");
		// retrieve beans parameters
		m_algo = (Integer) ((Field) fields.elementAt(0)).value;
		m_export = (Integer) ((Field) fields.elementAt(1)).value;
		m_creaseAngle = ((Double) ((Field) fields.elementAt(2)).value).doubleValue();
		// Any thickness value other than THICKVAR, including THICKMAX, selects the bounding-box
		// thickness.
		m_thickVar = ((Field) fields.elementAt(3)).value.equals(THICKVAR);
		m_offset = ((Double) ((Field) fields.elementAt(4)).value).doubleValue();
		m_stringerQ = ((Integer) ((Field) fields.elementAt(5)).value).intValue();
		m_planarQ = ((Integer) ((Field) fields.elementAt(6)).value).intValue();
		m_maxAngle = ((Double) ((Field) fields.elementAt(7)).value).doubleValue();
		m_minEdge = ((Double) ((Field) fields.elementAt(8)).value).doubleValue();
		m_framePartQ = ((Integer) ((Field) fields.elementAt(9)).value).intValue();
		m_constWidth = ((Boolean) ((Field) fields.elementAt(10)).value).booleanValue();
		m_rect = ((Boolean) ((Field) fields.elementAt(11)).value).booleanValue();
		m_frameQ = ((Integer) ((Field) fields.elementAt(12)).value).intValue();
		m_minLengthStringer = ((Double) ((Field) fields.elementAt(13)).value).doubleValue();
		m_maxThickStringer = ((Double) ((Field) fields.elementAt(14)).value).doubleValue();
		m_maxThickPlanar = ((Double) ((Field) fields.elementAt(15)).value).doubleValue();
		m_minLengthFramePart = ((Double) ((Field) fields.elementAt(16)).value).doubleValue();
		m_maxThickFramePart = ((Double) ((Field) fields.elementAt(17)).value).doubleValue();
		m_minDiam = ((Double) ((Field) fields.elementAt(18)).value).doubleValue();
		m_maxThickFrame = ((Double) ((Field) fields.elementAt(19)).value).doubleValue();
		// do job
		long res = -1;
		Vector arr = new Vector();
		// Orientation is copied from the source so newTriangle can emit faces with the same
		// winding, and it is re-applied to the result below.
		m_ccw = meshes[0].getCCW();
		// apply algorithm
		if (m_algo.equals(STRINGER)) res = convertStringer(meshes[0]);
		if (m_algo.equals(PLANAR)) res = convertPlanarDetail(meshes[0]);
		if (m_algo.equals(FRAMEPART)) res = convertFramePart(meshes[0]);
		if (m_algo.equals(FRAME)) res = convertFrame(meshes[0]);
		// Cleanup runs only on success, since on failure 'result' may be null or from an earlier
		// run.
		if (res >= 0)
		{
			// small objects cleanup
			result.setCreaseAngle(m_creaseAngle);
			result.setCCW(m_ccw);
			// Vertices are collected first and deleted afterwards so the enumeration is not
			// disturbed by deletions.
			int n = result.vertexCount();
			Enumeration en = result.vertexFirst();
			int i;
			for (i = 0; i < n; i++)
			{
				Vertex vert;
				vert = (Vertex) en.nextElement();
				if (vert.triangleCount() == 0) arr.addElement(vert);
			}
			
			n = arr.size();
			for (i = 0; i < n; i++)
				((Vertex) arr.elementAt(i)).deleteThis();
		}
		return res;
	}
	
	/**
	* Returns the translated message about the last error caused by bean.
	* @return the last error message.
	*/
	public String getLastError()
	{
		return null;
	}
	
	/**
	* Sets a object that wants to be notified about the progress. While running, the bean
	* notifies its client about any achieved progress during processing. The
	* given client receives the progress state as a float value between a range
	* of 0 and 1.
	*
	* @param client the object that will receive information about any
	* achieved progress during bean processing.
	*/
	public void setProgressClient(ProgressClient client)
	{
		m_progress = client;
	}
	
	// notifies progress client
	private void progress(double value)
	{
		// The client receives a float; callers pass values from 0 up to just under 1.
		if (m_progress != null) m_progress.notify((float) value);
	}
	
	/** converting given mesh to stringer */
	private long convertStringer(Mesh mesh)
	{
		// preallocated objects
		double[] dot = new double[3];
		
			// parameters of resulting shape
			int spinePoints = m_stringerQ; // number of points in resulting spline
			int spinePoints4 = spinePoints * 4; // spinePoints * 4
			
			double[][] basis = new double[3][]; // basis for find normal, [0] is longest axis and [1] is middle one
			double[][] bbox = new double[2][]; // bounding box, [0].[1].[2] are dimensions along your basis
			double[][] vecs = new double[4][]; // temp vector
			double[][] straightBasis = new double[2][]; // orts for straightened basis
			Vertex[] vertexes2 = new Vertex[4]; // vertexes for temporary results section
			Vertex[] vertexes4 = new Vertex[4];
			double[] vec2d = { 0, 0 }; // temp 2d vector
			double[][] basis2d = new double[2][]; // 2d basis for cross-sections projections
			Vector normals = new Vector(); // normals to 2d projections of cross-sections
			
			// spine should have more than one point. Otherwise we can not get even
			// axis for result. Spine can be open both in ends
			if (spinePoints < 2) return -1;
			
			// vertex count
			int n = mesh.vertexCount();
			
			// if mesh has no vertexes return -1
			if (n == 0) return -1;
			
			double[] average = new double[3]; // average mesh's point
			
			findBasis(mesh, average, basis); // find mesh's basis
			
			// vertex iterator
			Enumeration en = mesh.vertexFirst();
			
			// 9e9 acts as plus and minus infinity for the bounding box; coordinates beyond that
			// magnitude would not be captured.
			bbox[0] = new double[] { 9e9, 9e9, 9e9 }; // initial bounding box
			bbox[1] = new double[] { -9e9, -9e9, -9e9 };
			
			// count bounding box of mesh
			int i; // all int-variables for counting loops may be one variable i,
			// that permits to do less memory allocation
			for (i = 0; i < n; i++)
			{
				// vertex iterator interface
				Vertex vert;
				// temp vector
				double[] vec;
				// temp scalars
				double t;
				
				// get next vertex
				vert = (Vertex) en.nextElement();
				// vertex coordinate relative to mesh's average
				vec = doubleMath.sub3(vert.getPoint().position().get(), average);
				for (int j = 0; j < 3; j++) // in each orthonormal basis axis
				{
					// count vertex's projection on current axis
					t = doubleMath.smul3(vec, basis[j]);
					if (bbox[0][j] > t)
					// if projection is smaller than smallest value for current axis
					{
						bbox[0][j] = t; // assign this smaller value for bounding box
					}
					if (bbox[1][j] < t)
					// if projection is bigger than greatest value for current axis
					{
						bbox[1][j] = t; // assign this bigger value for bounding box
					} 
				}
			}
			// Only the longest axis is tested for length here; thickness is tested after sections
			// are cut.
			if (bbox[1][0] - bbox[0][0] < m_minLengthStringer) return -1; /// mesh should not be shorter than the minimum length
			
			// cut Mesh's sections and find their normals
			// they will be used for counting main orientation of resulting stringer
			
			for (i = 1; i < spinePoints - 1; i++) // for each cutting plane
			{
				double t; // temp scalar
				// get coordinates of a center of current cutting plane
				t = bbox[0][0] + (i - .1) / (spinePoints - 1.2) * (bbox[1][0] - bbox[0][0]);
				double[] cutCenter = doubleMath.add3(average, doubleMath.newmul3(basis[0], t));
				// find edge cutting points
				n = mesh.triangleCount(); // tirangle count
				
				// triangle iterator
				en = mesh.triangleFirst();
				
				for (int j = 0; j < n; j++) // for each mesh's triangle
				{
					// tirangle interface
					Triangle tri;
					
					// get current triangle
					tri = (Triangle) en.nextElement();
					
					// allocate vector for coordinates on current section plane
					vec2d = new double[2];
					// check, if current triangle crosses current section plane
					if (intersectPlaneTriangle(tri, cutCenter, basis[0], basis[1], basis[2], vec2d)) normals.addElement(vec2d);
				}
			}
			
			double max = 0;
			double[] vec2d2; // temp 2d vector
			
			// get vector with max length (biggest vector)
			n = normals.size();
			for (int j = 0; j < n; j++)
			{
				vec2d = (double[]) normals.get(j);
				
				double t = doubleMath.modsq2(vec2d);
				if (max < t)
				{
					max = t;
					basis2d[0] = vec2d;
				}
			}
			
			// With no crossing triangles the first section axis defaults to the plane's own first
			// axis.
			if (max == 0) basis2d[0] = new double[] { 1, 0 };
			// normalize first normal
			else doubleMath.normeq2(basis2d[0]);
			
			basis2d[1] = new double[2];
			max = 0;
			
			// get vector with max length (biggest vector), that has scalar
			// production with first (the longest) vector close to zero
			for (int j = 0; j < n; j++)
			{
				vec2d = (double[]) normals.get(j);
				// calculate normalized vector
				vec2d2 = doubleMath.norm2(vec2d);
				// A candidate is accepted as the second axis only when the cosine with the first
				// is below 0.5, that is, the angle is over 60 degrees.
				if (Math.abs(doubleMath.smul2(vec2d2, basis2d[0])) < .5)
				// if current vector is close enough to be perpendicular to first
				// vector
				{
					double t = doubleMath.modsq2(vec2d);
					if (max < t)
					{
						max = t;
						doubleMath.set2(basis2d[1], vec2d);
					}
				}
			}
			
			// Without a suitable second normal, the second axis is the first rotated by a right
			// angle.
			if (max == 0) basis2d[1] = new double[] { basis2d[0][1], -basis2d[0][0] };
			// normlize second normal
			else
			{
				doubleMath.normeq2(basis2d[1]);
				// fix normals orientation
				vec2d = new double[] { basis2d[0][1], -basis2d[0][0] };
				// The second axis is flipped if needed so it lies on the same side as the rotated
				// first axis, which keeps the section rectangle's winding consistent.
				if (doubleMath.smul2(basis2d[1], vec2d) < 0) doubleMath.mul2(basis2d[1], -1);
			}
			// calculate straightened basis coordinates
			double[] vec = doubleMath.add3(doubleMath.newmul3(basis[1], basis2d[0][0]), doubleMath.newmul3(basis[2], basis2d[0][1]));
			
			basis[2] = doubleMath.add3(doubleMath.newmul3(basis[1], basis2d[1][0]), doubleMath.newmul3(basis[2], basis2d[1][1]));
			doubleMath.set(basis[1], vec);
			
			// get orts for straightened basis (they are not perpendicular, they are
			// coplanar):
			// basis[1] will be perpendicular to basis[0] and to y-axis,
			// basis[2] will be perpendicular to basis[0] and to x-axis;
			// note, that orts can coincide if x-axis coincides with y-axis
			straightBasis[0] = doubleMath.vmul3(basis[0], basis[2]);
			straightBasis[1] = doubleMath.vmul3(basis[1], basis[0]);
			// normalize basis vectors relative to y-axis location
			double t = doubleMath.smul3(basis[1], straightBasis[0]);
			
			doubleMath.div3(straightBasis[0], t);
			doubleMath.div3(straightBasis[1], t);
			
			
			// find stringer bounding box
			double[][] bsquare1, bsquare2;
			double[] sectionSize = new double[2], sectionAverage, sectionVar = new double[2];
			int m = 0;
			
			bsquare1 = new double[spinePoints][];
			bsquare2 = new double[spinePoints][];
			// Four vertices per section; slot i*4 stays null for a section with no crossing, and
			// later loops use null to detect stringer ends. Slots for sections 0 and spinePoints-1
			// are never filled here.
			Vertex[] vertexes = new Vertex[spinePoints * 4]; // to store section's
			// rectangles
			Database dbase = mesh.database();
			result = dbase.newMesh();
			if (!m_export.equals(FACESET))
			{
				spine = new Vector();
				if (m_export.equals(EXTRUSION))
				{
					crossSection = new Vector();
					orientation = new Vector();
				}
			}
			
			for (i = 1; i < spinePoints - 1; i++) // for each of resulting stringer's sections
			{
				// This must match the formula used in the normals pass so both passes cut at the
				// same planes.
				t = bbox[0][0] + (i - .1) / (spinePoints - 1.2) * (bbox[1][0] - bbox[0][0]);
				double[] cutCenter = doubleMath.add3(average, doubleMath.newmul3(basis[0], t));
				
				// initial section bounding square
				bsquare1[i] = new double[] { 9e9, 9e9 };
				bsquare2[i] = new double[] { -9e9, -9e9 };
				
				sectionAverage = new double[2];
				// for variation counting:
				int p = 0;
				n = mesh.edgeCount();
				
				en = mesh.edgeFirst();
				for (int j = 0; j < n; j++) // get next edge and it's vertexes
				{
					Edge edge;
					edge = (Edge) en.nextElement();
					for (int k = 0; k < 2; k++) // for each of edge's vertexes
					{
						// current vertex
						Vertex vert;
						// current vertex position
						double[] position;
						vert = edge.getVertex(k);
						
						position = vert.getPoint().position().get();
						vecs[k] = doubleMath.sub3(position, cutCenter);
						// compute distance from current edge's vertex relative to current
						// section plane
						dot[k] = doubleMath.smul3(vecs[k], basis[0]);
					}
					
					// if current edge intersects current cutting plane
					if (dot[0] * dot[1] < 0)
					{
						// find line intersection coordinates
						vec = doubleMath.newdiv3(doubleMath.sub3(doubleMath.newmul3(vecs[1], dot[0]), doubleMath.newmul3(vecs[0], dot[1])), dot[0] - dot[1]);
						// allocate 2d-vector for coordinates on the cutting plane
						vec2d2 = new double[] { doubleMath.smul3(vec, basis[1]), doubleMath.smul3(vec, basis[2]) };
						
						for (int l = 0; l < 2; l++) // for each of projection's coordinates
						{
							// resize current projection bounding box
							if (bsquare1[i][l] > vec2d2[l]) bsquare1[i][l] = vec2d2[l];
							if (bsquare2[i][l] < vec2d2[l]) bsquare2[i][l] = vec2d2[l];
						}
						
						// the same, for variation counting:
						p++;
						if (m_thickVar)
						{
							// m counts crossings over all sections and divides the accumulated
							// variance below.
							m++;
							
							doubleMath.addeq2(sectionAverage, vec2d2);
							// Each term uses the running mean so far, not the final mean, so the
							// result only approximates the variance.
							sectionVar[0] += Math.pow(vec2d2[0] - sectionAverage[0] / p, 2);
							sectionVar[1] += Math.pow(vec2d2[1] - sectionAverage[1] / p, 2);
						}
					}
				}
				
				// if was any intersections:
				if (p != 0)
				{
					
					// get stringers thickness
					vec2d = doubleMath.newdiv2(doubleMath.sub2(bsquare2[i], bsquare1[i]), 2);
					for (int l = 0; l < 2; l++) // for each coordinate
					{
						// sectionSize keeps the largest half-extent seen over all sections, so one
						// wide section decides the thickness check.
						if (sectionSize[l] < vec2d[l]) sectionSize[l] = vec2d[l];
					}
					
					// The four corners go around the rectangle in the order (max,max), (max,min),
					// (min,min), (min,max); the faceting and end-cap code depends on this order.
					vertexes[i * 4] = newVertex(result, dbase, doubleMath.add3(doubleMath.add3(cutCenter, doubleMath.newmul3(straightBasis[0], bsquare2[i][0])), doubleMath.newmul3(straightBasis[1], bsquare2[i][1])));
					vertexes[i * 4 + 1] = newVertex(result, dbase, doubleMath.add3(doubleMath.add3(cutCenter, doubleMath.newmul3(straightBasis[0], bsquare2[i][0])), doubleMath.newmul3(straightBasis[1], bsquare1[i][1])));
					vertexes[i * 4 + 2] = newVertex(result, dbase, doubleMath.add3(doubleMath.add3(cutCenter, doubleMath.newmul3(straightBasis[0], bsquare1[i][0])), doubleMath.newmul3(straightBasis[1], bsquare1[i][1])));
					vertexes[i * 4 + 3] = newVertex(result, dbase, doubleMath.add3(doubleMath.add3(cutCenter, doubleMath.newmul3(straightBasis[0], bsquare1[i][0])), doubleMath.newmul3(straightBasis[1], bsquare2[i][1])));
				}
				
				progress(i * .7 / spinePoints); // notify in progress
			}
			
			// sectionSize holds half-widths, so it is doubled before comparison with the maximum
			// thickness.
			if (sectionSize[0] * 2 > m_maxThickStringer || // if mesh thickness is too big
					sectionSize[1] * 2 > m_maxThickStringer) return -1;
			
			int j;
			// With no recorded crossings, a small fallback variance avoids division by zero.
			if (m == 0) // if there was no section in both directions
			{
				m = 1; // calculating standard deviation
				sectionVar = new double[] { .01, .01 }; // assume very little deviation
			}
			if (m_thickVar) // if variation is needed
			{
				// calculate standard deviation
				sectionSize = new double[] { Math.sqrt(sectionVar[0] / m), Math.sqrt(sectionVar[1] / m) };
				
				for (i = 0; i < spinePoints; i++)
				{
					
					j = i * 4;
					if (vertexes[j] != null) // if there was such section
					{
						// retrieving coordinates
						for (int k = 0; k < 4; k++)
						{
							vecs[k] = vertexes[j + k].getPoint().position().get();
						}
						// adjust section to the standard deviation size
						adjustStringerSection(vecs, sectionSize);
						for (int k = 0; k < 4; k++)
						{
							// New vertices are created and the old ones are left unused; run()
							// deletes vertices with no triangles afterwards.
							vertexes[j + k] = newVertex(result, dbase, vecs[k]);
						}
					}
				}
			}
			
			// Sized by the source vertex count because detectStringerEnd may collect every source
			// vertex.
			Vertex[] vertexes3 = new Vertex[mesh.vertexCount()]; // temp storage for detectStringerEnd
			
			for (i = 0; i < spinePoints; i++)
			{
				j = i * 4;
				// if both current section and next section exist
				if (vertexes[j] != null && vertexes[(j + 4) % spinePoints4] != null)
				{
					if (m_export.equals(FACESET))
					{
						for (int k = 0; k < 4; k++)
						{
							m = j + k;
							int l = j + (k + 1) % 4;
							// split rectangle into 2 triangles
							newTriangle(vertexes[m], vertexes[(m + 4) % spinePoints4], vertexes[l]);
							newTriangle(vertexes[l], vertexes[(m + 4) % spinePoints4], vertexes[(l + 4) % spinePoints4]);
						}
					}
					// we create only one spine point representing the whole cross-section
					else
					{
						// For line-based exports one spine point stands for each following
						// section; the last argument selects the averaging mode regardless of
						// m_export.
						spine.addElement(spinePoint(vertexes, (j + 4) % spinePoints4, EXTRUSION, average));
					}
				}
				// if one of two sections does not exist
				else
				{
					// if next section exist
					if (vertexes[(j + 4) % spinePoints4] != null)
					{
						for (int k = 0; k < 4; k++)
						{
							vertexes2[k] = vertexes[(j + 4 + k) % spinePoints4];
						}
					}
					// otherwise detect the stringer end after current section
					else
					{
						// The search slab for the stringer end runs from one step past the current
						// plane back to the previous step, using the same 0.1 shift as the cut
						// planes. Only an existing section has an end after it, so the pass after
						// the last section does not find the same end again.
						t = bbox[0][0] + (i + .9) / (spinePoints - 1.2) * (bbox[1][0] - bbox[0][0]);
						double t2 = bbox[0][0] + (i - 1.1) / (spinePoints - 1.2) * (bbox[1][0] - bbox[0][0]);
						if (vertexes[j] != null && detectStringerEnd(mesh, result, dbase, t, t2, average, basis, vertexes3, vertexes2, sectionSize)) // if
						// stringer end was found
						{
							// remove previous section that points out of next section
							if (vertexes[j] != null) // if current section exist
							{
								// get current section coordinates
								t = bbox[0][0] + (i - .1) / (spinePoints - 1.2) * (bbox[1][0] - bbox[0][0]);
								// previous section index
								m = (j + spinePoints4 - 4) % spinePoints4;
								// if current section point out, remove it
								if ((doubleMath.smul3(doubleMath.sub3(average, vertexes2[0].getPoint().position().get()), basis[0]) > t || doubleMath.smul3(doubleMath.sub3(average, vertexes2[1].getPoint().position().get()), basis[0]) > t || doubleMath.smul3(doubleMath.sub3(average, vertexes2[2].getPoint().position().get()), basis[0]) > t || doubleMath.smul3(doubleMath.sub3(average, vertexes2[3].getPoint().position().get()), basis[0]) > t) && vertexes[m] != null)
								{
									if (m_export.equals(FACESET))
									{
										for (int k = 0; k < 4; k++)
										{
											deleteTriangles(vertexes[j + k]);
											vertexes[j + k] = vertexes[m + k];
										}
									}
									else spine.setSize(spine.size() - 1); // delete spine point represented by current section
								}
							}
							
							// create stringer end in case 1
							if (m_export.equals(FACESET))
							{
								// End cap winding is the reverse of the opposite end's, so both
								// caps face outward.
								newTriangle(vertexes2[0], vertexes2[2], vertexes2[1]);
								newTriangle(vertexes2[0], vertexes2[3], vertexes2[2]);
							}
							else
							{
								spine.addElement(spinePoint(vertexes2, 0, EXTRUSION, average));
							}
						}
						// reset restored stringer ends
						else vertexes2 = new Vertex[4];
					}
					
					// the same in case 2
					if (vertexes[j] != null)
					{
						for (int k = 0; k < 4; k++)
						{
							vertexes4[k] = vertexes[j + k];
						}
					}
					else
					{
						t = bbox[0][0] + (i - .1) / (spinePoints - 1.2) * (bbox[1][0] - bbox[0][0]);
						// The mirrored search slab, looking for the starting end ahead of the next
						// section.
						double t2 = bbox[0][0] + (i + 1.9) / (spinePoints - 1.2) * (bbox[1][0] - bbox[0][0]);
						if (detectStringerEnd(mesh, result, dbase, t, t2, average, basis, vertexes3, vertexes4, sectionSize)) // if
						// stringer end was found
						{
							if (!m_export.equals(FACESET))
							{
								spine.addElement(spinePoint(vertexes4, 0, EXTRUSION, average));
							}
							// remove next section that points in previous section
							if (vertexes[(j + 4) % spinePoints4] != null) // if next section exist
							{
								// get next section coordinates
								t = bbox[0][0] + (i + .9) / (spinePoints - 1.2) * (bbox[1][0] - bbox[0][0]);
								// next section index
								int l = (j + 4) % spinePoints4;
								// get next section index
								m = (j + 8) % spinePoints4;
								// if current section point out, remove it
								if ((doubleMath.smul3(doubleMath.sub3(average, vertexes4[0].getPoint().position().get()), basis[0]) < t || doubleMath.smul3(doubleMath.sub3(average, vertexes4[1].getPoint().position().get()), basis[0]) < t || doubleMath.smul3(doubleMath.sub3(average, vertexes4[2].getPoint().position().get()), basis[0]) < t || doubleMath.smul3(doubleMath.sub3(average, vertexes4[3].getPoint().position().get()), basis[0]) < t) && vertexes[m] != null)
								{
									if (m_export.equals(FACESET))
									{
										for (int k = 0; k < 4; k++)
										{
											deleteTriangles(vertexes[l + k]);
											vertexes[l + k] = vertexes[m + k];
										}
									}
								}
								else
								{
									if (!m_export.equals(FACESET))
									{
										// Otherwise the next section's spine point is added here,
										// since the paired-section branch did not add it.
										spine.addElement(spinePoint(vertexes, l, EXTRUSION, average)); // postpatch next section
									}
								}
							}
							// create stringer end in case 2
							if (m_export.equals(FACESET))
							{
								newTriangle(vertexes4[0], vertexes4[1], vertexes4[2]);
								newTriangle(vertexes4[0], vertexes4[2], vertexes4[3]);
							}
						}
						// reset restored stringer ends
						else vertexes4 = new Vertex[4];
					}
					
					// restore next section
					if (vertexes[(j + 4) % spinePoints4] != null)
					{
						for (int k = 0; k < 4; k++)
						{
							vertexes2[k] = vertexes[(j + 4 + k) % spinePoints4];
						}
					}
					
					// fill the space between closest stringer ends
					if (m_export.equals(FACESET) && vertexes2[0] != null && vertexes4[0] != null)
					{
						for (int k = 0; k < 4; k++)
						{
							m = (k + 1) % 4;
							newTriangle(vertexes4[k], vertexes2[k], vertexes4[m]);
							newTriangle(vertexes4[m], vertexes2[k], vertexes2[m]);
						}
					}
				}
				
				progress(.7 + .3 * i / spinePoints); // notify in progress
			}
			
			if (m_export.equals(EXTRUSION))
			{
				// init extrusion's cross-section, making pseudo elliptic cross-section
				crossSection.setSize(5);
				// init extrusion orientation
				orientation.setSize(spine.size());
				
				// These account for the section axes not being perpendicular: dot[0] is their
				// cosine and dot[1] the length factor from the dual basis, which shear the
				// rectangle into a parallelogram.
				dot[0] = doubleMath.smul3(basis[1], basis[2]);
				dot[1] = 1 / doubleMath.vecmod3(straightBasis[1]);
				
				float fx1 = (float) (sectionSize[0] / dot[1] + sectionSize[1] / dot[1] * dot[0]);
				float fx2 = (float) (sectionSize[0] / dot[1] - sectionSize[1] / dot[1] * dot[0]);
				crossSection.set(0, new double[] { fx1, sectionSize[1] });
				crossSection.set(1, new double[] { fx2, -sectionSize[1] });
				crossSection.set(2, new double[] { -fx1, -sectionSize[1] });
				crossSection.set(3, new double[] { -fx2, sectionSize[1] });
				crossSection.set(4, new double[] { fx1, sectionSize[1] });
				
				// counting extrusion orientation
				int wasAngle = 0;
				double[] SCPy = new double[3], SCPz = new double[3], oldz = new double[3];
				
				// counting amount of spine points
				n = spine.size();
				
				for (i = 0; i < n; i++)
				{
					// set SCPy
					{
						// alignment with the curve
						vec = doubleMath.sub3((double[]) spine.get(i == n - 1 ? i : i + 1), (double[]) spine.get(i == 0 ? 0 : i - 1));
						
						doubleMath.normeq(vec);
						doubleMath.set(SCPy, vec);
					}
					
					if (n > 2)
					{
						// For a spine of three or more points the curvature normal uses the
						// neighbours of an inner point; end points borrow their nearest inner
						// neighbour.
						j = i;
						// fix for i = 0 => j = 1 to take previous and next elements
						if (i == 0) j = 1;
						// i = n-1 => j = n-2 to take previous and next elements
						if (i == n - 1) j--;
						SCPz = doubleMath.vmul3(doubleMath.sub3((double[]) spine.get(j + 1), (double[]) spine.get(j)), doubleMath.sub3((double[]) spine.get(j - 1), (double[]) spine.get(j)));
					}
					
					// Straight spans and two-point spines have no curvature; the first point gets
					// an up vector tilted toward the spine direction, later points copy the
					// previous one.
					if ((n == 2) || (doubleMath.is0(SCPz))) // standing
					{
						if (i == 0)
						{
							// set first orientation
							SCPz = new double[] { 0, 0, 1 }; // standing
							
							// base, i.e. the approximation of the orientation
							// we are going to stand up: base = s[i+1]-s[i]
							// SCPz stands
							// we want to prostrate to base
							t = vec[1]; // sprectum = base * (0,1,0)
							
							// for compute prostration we set projection on OY to 0
							vec[1] = 0;
							// have projection, then comput the angle of prostration
							if (!doubleMath.is0(vec))
							{
								double a, s, c;
								a = Math.acos(t);
								// normalise projection
								doubleMath.normeq(vec);
								// then rotate by vector (mat[2][0], 0, -mat[0][0])
								vec = new double[] { vec[2], 0, -vec[0] };
								// rotation by an angle a of a given vector
								s = Math.sin(a);
								c = Math.cos(a);
								t = 1 - c;
								// Rotation matrix for angle a about the unit axis vec, from the
								// standard axis-angle form.
								vecs[0] = new double[] { t * vec[0] * vec[0] + c, s * vec[2], t * vec[0] * vec[2] };
								vecs[1] = new double[] { -s * vec[2], c, s * vec[0] };
								vecs[2] = new double[] { t * vec[0] * vec[2], -s * vec[0], t * vec[2] * vec[2] + c };
								// rotate SCPz by the rotation matrix
								for (j = 0; j < 3; j++)
								{
									vec[j] = doubleMath.smul3(SCPz, vecs[j]);
								}
								doubleMath.set(SCPz, vec);
							}
						}
						else
						{
							doubleMath.set(SCPz, oldz);
						}
					}
					else
					{
						doubleMath.normeq(SCPz);
						// remember that the first curvature was found
						if (wasAngle == 0) wasAngle = 1;
					}
					
					if (i > 0)
					{
						// The normal is flipped when needed to keep it continuous with the
						// previous point, so the orientation does not jump by a half turn.
						if (doubleMath.smul3(SCPz, oldz) < 0) doubleMath.mul3(SCPz, -1);
					} // end curvature
					
					doubleMath.set(oldz, SCPz);
					
					// SCPx = SCPy ^ SCPz
					double[] SCPx = (doubleMath.vmul3(SCPy, SCPz));
					
					// going round around mesh with vertical plane
					
					SCPz = doubleMath.vmul3(SCPx, basis[0]);
					
					// The angle is measured against basis[2], with the sign chosen by the side of
					// straightBasis[0]; it is stored as a rotation about the spine (the SCP's Y axis).
					orientation.set(i, new double[] { 0, 1, 0, Math.acos(doubleMath.smul3(SCPz, basis[2])) * (doubleMath.smul3(SCPz,straightBasis[0])>0?1:-1) });
					
					// Once the first curved point is found, all earlier orientations are set to
					// its value so straight lead-in points do not keep the arbitrary starting
					// frame.
					if (wasAngle == 1)
					{
						for (j = 0; j < i; j++)
						{
							orientation.set(j, orientation.get(i));
						}
						wasAngle = 2;
					}
				}
			}
			
		return 0;
	}
	
	/** provides basis for searching structure's shape
	// 'average' is 3D-vector with average vertexes coordinates
	// 'basis' is resulting basis, is points out main mesh's variation axises, ordered
	// 'by size (biggest size vector firtst)
	*/
	private void findBasis(Mesh mesh, double[] average, double[][] basis)
	{
		// temp vector
		double[] vec;
		// methods allocation
		double[] lambda = new double[3], dot = new double[3];
		// covariance matrix
		double[][] m = { { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 } };
		
		// get vertex count and init vertex iterator
		int n = mesh.vertexCount();
		Enumeration en = mesh.vertexFirst();
		
		// calculate mesh average, that will be a base point for both axises
		doubleMath.set(average, 0, 0, 0);
		
		int i;
		
		for (i = 0; i < n; i++)
		{
			// get nexr vertex
			Vertex vert = (Vertex) en.nextElement();
			doubleMath.addeq(average, vert.getPoint().position().get());
		}
		doubleMath.div3(average, n);
		
		en = mesh.vertexFirst();
		
		// generate matrix
		for (i = 0; i < n; i++)
		{
			// vertex access interface
			Vertex vert;
			// vertex
			double[] pos;
			
			// retriving vertex
			vert = (Vertex) en.nextElement();
			pos = vert.getPoint().position().get();
			vec = doubleMath.sub3(pos, average);
			for (int j = 0; j < 3; j++)
			{
				for (int k = 0; k < 3; k++)
				{
					m[j][k] += vec[j] * vec[k];
				}
			}
		}
		
		// calculate coefficients for cubic equation
		double a, b, c;
		
		// The characteristic polynomial det(M - xI) = 0 is written as x^3 - a x^2 - b x - c = 0,
		// with a the trace, b the negated sum of principal 2x2 minors and c the determinant; hence
		// the negated coefficients passed below.
		a = m[0][0] + m[1][1] + m[2][2];
		
		b = m[0][2] * m[2][0] + m[1][2] * m[2][1] + m[0][1] * m[1][0] - m[0][0] * m[1][1] - m[1][1] * m[2][2] - m[2][2] * m[0][0];
		
		c = m[0][0] * m[1][1] * m[2][2] + m[1][0] * m[2][1] * m[0][2] + m[2][0] * m[0][1] * m[1][2] - m[0][2] * m[1][1] * m[2][0] - m[0][0] * m[1][2] * m[2][1] - m[0][1] * m[1][0] * m[2][2];
		
		// get eigenvalues - solve cubic equation
		solveCubicEquation(-a, -b, -c, lambda);
		
		// order eigenvalues (bigger eigenvalue more important)
		if (lambda[0] < lambda[1])
		{
			a = lambda[0];
			lambda[0] = lambda[1];
			lambda[1] = a;
		}
		if (lambda[0] < lambda[2])
		{
			a = lambda[0];
			lambda[0] = lambda[2];
			lambda[2] = a;
		}
		if (lambda[1] < lambda[2])
		{
			a = lambda[1];
			lambda[1] = lambda[2];
			lambda[2] = a;
		}
		
		// get eigenvector for each eigenvalue
		for (i = 0; i < 3; i++)
		{
			basis[i] = eigenVector(m, lambda[i]);
		}
		
		// count cosines between the other two eigenvectors
		for (i = 0; i < 3; i++)
		{
			// dot[i] is the absolute cosine between the two axes other than axis i; the pair
			// closest to perpendicular is trusted and the third axis is rebuilt from their cross
			// product.
			dot[i] = Math.abs(doubleMath.cosAngle3(basis[(i + 1) % 3], basis[(i + 2) % 3]));
		}
		
		for (i = 0; i < 3; i++)
		{
			int j = 0;
			while (j < 3)
			{
				// find axis whose other two axises have the smallest cosine
				if (dot[j] <= dot[(j + 1) % 3] && dot[j] <= dot[(j + 2) % 3])
				{
					// count the third axis that will be normal to two previous ones
					basis[j] = doubleMath.vmul3(basis[(j + 2) % 3], basis[(j + 1) % 3]);
					// if vector is zeroed,we set random vector on valid axis to provide
					// true geometric basis
					if (doubleMath.is0(basis[j])) doubleMath.set(basis[j], Math.random(), Math.random(), Math.random());
					
					// normalize the axis
					doubleMath.normeq(basis[j]);
					
					// Setting 2, above any absolute cosine, takes this axis out of later picks so
					// each axis is rebuilt at most once.
					dot[j] = 2;
					break;
				}
				j++;
			}
		}
	}
	
	/** solve x^3 + ax^2 + bx + c = 0 */
	private void solveCubicEquation(double a, double b, double c, double[] x)
	{
		final double pi = Math.PI;
		final double pi23 = pi * 2 / 3;
		
		double Q = (a * a - 3 * b) / 9;
		double R = (2 * a * a * a - 9 * a * b + 27 * c) / 54;
		double a3 = a / 3;
		double Q3 = Q * Q * Q;
		double t, Qs;
		
		if (Q > 0)
		{
			double f = R / Math.sqrt(Q3);
			if (f >= 1) t = 0;
			else if (f <= -1) t = pi / 3;
			else t = Math.acos(f) / 3;
			Qs = -2 * Math.sqrt(Q);
			x[0] = Qs * Math.cos(t) - a3;
			x[1] = Qs * Math.cos(t + pi23) - a3;
			x[2] = Qs * Math.cos(t - pi23) - a3;
		}
		else x[0] = x[1] = x[2] = -a3;
		return;
	}
	
	/** Returns eigenvector of the matrix for the given eigenvalue
	// (random vector if it can not be determined)
	*/
	private double[] eigenVector(double[][] matrix, double eigenValue)
	{
		// temp matrix for eigenvector solving
		double[][] m = new double[3][3];
		double[] det = new double[3];
		
		// prepare eigenvector search matrix
		for (int i = 0; i < 3; i++)
		{
			for (int j = 0; j < 3; j++)
			{
				m[i][j] = matrix[i][j];
				if (i == j) m[i][j] -= eigenValue;
			}
		}
		
		double[][] r = new double[2][];
		// measure pairs of rows of matrix and store them
		for (int i = 0; i < 3; i++)
		{
			r[0] = m[i];
			r[1] = m[(i + 1) % 3];
			
			det[i] = 0;
			
			for (int j = 0; j < 3; j++)
				det[i] += r[0][j] * r[0][j] + r[1][j] * r[1][j];
		}
		
		// choose the biggest pair for calculating
		if (det[0] >= det[1] && det[0] >= det[2])
		{
			r[0] = m[0];
			r[1] = m[1];
		}
		else
		{
			if (det[1] >= det[2])
			{
				r[0] = m[1];
				r[1] = m[2];
			}
			else
			{
				r[0] = m[0];
				r[1] = m[2];
			}
		}
		
		// get minors
		det[0] = r[0][0] * r[1][1] - r[1][0] * r[0][1];
		det[1] = r[0][0] * r[1][2] - r[1][0] * r[0][2];
		det[2] = r[0][1] * r[1][2] - r[1][1] * r[0][2];
		
		// if all dets are zeroed, find eigenvector as random vector
		if (det[0] == 0 && det[1] == 0 && det[2] == 0) return new double[] { Math.random(), Math.random(), Math.random() };
		
		// choose referent axis for search eigenvector
		if (Math.abs(det[0]) >= Math.abs(det[1]) && Math.abs(det[0]) >= Math.abs(det[2])) return new double[] { (r[0][1] * r[1][2] - r[0][2] * r[1][1]) / det[0], -(r[0][0] * r[1][2] - r[0][2] * r[1][0]) / det[0], 1 };
		else
		{
			if (Math.abs(det[1]) >= Math.abs(det[2])) return new double[] { -(r[0][1] * r[1][2] - r[0][2] * r[1][1]) / det[1], 1, -(r[0][0] * r[1][1] - r[0][1] * r[1][0]) / det[1] };
			else return new double[] { 1, -(r[0][0] * r[1][2] - r[0][2] * r[1][0]) / det[2], (r[0][0] * r[1][1] - r[0][1] * r[1][0]) / det[2] };
		}
	}
	
	/** convert planar detail */
	private long convertPlanarDetail(Mesh mesh)
	{
		int[] contourLen = new int[2];
		
		double[] average = new double[3]; // average mesh's point
		double[][] basis = new double[3][]; // for computing final coordinate system
		Vertex[][] contour = new Vertex[3][]; // contours of the detail
		
		int quality = m_planarQ; // get resulting contours quality
		int quality2 = quality * 2; // (quality * 2)
		
		// checking and initialization
		Delaunay del = new Delaunay();
		 
		// if planar detail quality is too small, error
		if (quality < 2) return -1;
		
		// retrive mesh
		int n = mesh.vertexCount();
		if ((n == 0)) return -1;
		
		// get maximum border angle as tangent
		double borderAngleK = Math.abs(Math.tan(m_maxAngle / 180.0 * 3.1415926));
		
		// compute planar parameters
		findBasis(mesh, average, basis); // align mesh with EIGENVECTORS
		
		// find z-bounding and z-variation
		Enumeration en = mesh.vertexFirst();
		
		double min = 9e9, max = -9e9, varZ = 0; // bounding values, variation
		
		for (int i = 0; i < n; i++) // for each mesh's vertex
		{
			// vertex interface
			Vertex vert;
			// vertex
			double[] pos;
			double t;
			
			vert = (Vertex) en.nextElement();
			pos = vert.getPoint().position().get();
			// Measured against absolute positions, not relative to the mean, which is fine for a
			// range since only max - min is used.
			t = doubleMath.smul3(basis[2], pos);
			if (min > t) min = t;
			if (max < t) max = t;
			// for elliplic cross-section we uses variation
			t = doubleMath.smul3(basis[2], doubleMath.sub3(pos, average));
			varZ += t * t;
		}
		if (max - min > m_maxThickPlanar) return -1; // if mesh thickness is too big
		
		double maxZ, minZ;
		// adjust z-min and z-max
		if (m_thickVar) // variation was specified by user
		{
			// variation takes less z axis
			maxZ = doubleMath.smul3(average, basis[2]) + Math.sqrt(varZ / n);
			minZ = maxZ - Math.sqrt(varZ / n) * 2;
		}
		else
		{
			maxZ = max;
			minZ = min;
		}
		
		// new points of section
		double[][] section = new double[quality * 4][]; // coordinates are
		// relative to key basis
		
		// find approximate cross-section
		for (int i = 0; i < quality; i++)
		{
			// Directions cover only a half turn, 0 to pi; minima and maxima together cover the
			// full outline.
			double t = i * 3.1415926 / quality;
			// first search direction, tilted up by the border angle
			double[] vec2 = doubleMath.add3(doubleMath.add3(doubleMath.newmul3(basis[0], Math.cos(t)), doubleMath.newmul3(basis[1], Math.sin(t))), doubleMath.newmul3(basis[2], borderAngleK));
			// second search direction, tilted down by the border angle
			double[] vec3 = doubleMath.sub3(vec2, doubleMath.newmul3(basis[2], borderAngleK * 2));
			
			min = 9e9; // initial bounding values
			max = -9e9;
			double min2 = 9e9, max2 = -9e9;
			// for each mesh's vertex
			n = mesh.vertexCount();
			en = mesh.vertexFirst();
			for (int j = 0; j < n; j++)
			{
				// vertex access interface
				Vertex vert;
				// vertex
				double[] pos;
				
				vert = (Vertex) en.nextElement();
				pos = vert.getPoint().position().get();
				t = doubleMath.smul3(pos, vec2);
				if (min > t) // we take minimum along the first direction
				{
					min = t;
					// project it to the bottom plane
					section[i] = projection(pos, vec2, basis, minZ);
				}
				if (max < t) // we take maximum along the first direction
				{
					max = t;
					// project it to the top plane
					section[i + quality * 3] = projection(pos, vec2, basis, maxZ);
				}
				t = doubleMath.smul3(pos, vec3);
				if (max2 < t) // we take maximum along the second direction
				{
					max2 = t;
					// project it to the bottom plane
					section[i + quality] = projection(pos, vec3, basis, minZ);
				}
				if (min2 > t) // we take minimum along the second direction
				{
					min2 = t;
					// project it to the top plane
					section[i + quality2] = projection(pos, vec3, basis, maxZ);
				}
			}
			progress(i * .3 / quality); // notify in progress
		}
		
		// align an approximate cross-section
		
		double minEdgeSq = m_minEdge * m_minEdge; // square value of m_minEdge is used
		
		// A point is flagged for merging when the next edge runs against the expected turning
		// direction (a concavity) or is shorter than planarMinEdge.
		boolean[] merge = new boolean[quality * 4]; // flag to be merged
		// points
		for (int m = 0; m < 3; m++) // three passes
		{
			for (int j = 0; j < quality2; j++)
			{
				double t = j * 3.1415926 / quality;
				// mark direction to look for smaller rotation
				double[] vec2d2 = new double[] { -Math.sin(t), Math.cos(t) };
				for (int i = 0; i < quality * 3; i += quality2)
				{
					// edge from point - direction for testing
					double[] vec2d = doubleMath.sub2(section[i + (j + 1) % quality2], section[i + j]);
					merge[i + j] = (doubleMath.smul2(vec2d, vec2d2) >= 0) || (doubleMath.vecmodsq2(vec2d) < minEdgeSq);
				}
			}
			for (int i = 0; i < quality * 3; i += quality2) // for each contour
			{
				for (int j = 0; j <= quality2; j++) // for each point
				{
					int k = j % quality2;
					n = 0;
					// n counts the run of flagged points starting at k, capped at one full loop.
					while ((merge[i + k]) && (n < quality2))
					{
						k = (k + 1) % quality2;
						++n; // collect first sequence of points to be merged
					}
					if (n > 0)
					{
						// A run at j = 0 has no previous edge ready and is only skipped; its
						// points are not moved.
						if (j > 0) // if not at the beginning
						{
							// calculate line intersection
							double[] vec2d = intersection(section[i + j % quality2], section[i + (j + quality2 - 1) % quality2], section[i + k], section[i + (k + 1) % quality2]);
							// set new point coordinates for points to be merged
							for (k = 0; k <= n; k++)
								section[i + (j + k) % quality2] = vec2d;
						}
						j += n;
					}
				}
			}
		}
		
		// creating top, bottom sides and lateral sides
		Database dbase = mesh.database();
		result = dbase.newMesh();
		int i;
		// calculate contour coordinates
		for (int m = 0; m < 2; m++) // two try - bottom, top
		{
			i = m * quality2;
			int k = 0;
			for (int j = 0; j < quality2; j++) // cycling with compressing points
			{
				// Merged points share one array object, so reference comparison finds duplicates;
				// the contour is compacted in place to its distinct points.
				if (section[i + j] != section[i + k]) // if not doubled
				{
					// assign new point's coords to first non-doubled point
					section[i + ++k] = section[i + j];
				}
			}
			if (section[i] != section[i + k]) ++k; // if last point differs from first - keep it
			// At least one point is kept so later modulo arithmetic never divides by zero.
			if (k == 0) k = 1; // make size no less than 1
			
			contourLen[m] = k; // remember new size and
			contour[m] = new Vertex[k]; // re-allocate contour
			// assign new contour points's coordinates
			for (int j = 0; j < k; j++) // for each point in the contour
			{
				// point coordinates
				double[] vec2d = section[i + j];
				double[] vec = doubleMath.add3(doubleMath.add3(doubleMath.newmul3(basis[0], vec2d[0]), doubleMath.newmul3(basis[1], vec2d[1])), doubleMath.newmul3(basis[2], m == 0 ? minZ : maxZ));
				// assign new contour point
				contour[m][j] = newVertex(result, dbase, vec);
			}
		}
		
		double[] intrude0 = new double[quality2]; // to store rays lengths
		double[] intrude1 = new double[quality2]; // for lateral sides construction
		double[] vecZero = new double[3]; // source of radius for touching point search
		i = 0;
		int j = 0;
		// The two contours are walked together. Where a side could bulge, an arc of touching
		// points is inserted into both contours; otherwise the side with the shorter diagonal
		// advances.
		while ((i < contourLen[0]) || (j < contourLen[1]))
		{ // 1st and 2nd cycles in parallel
			double[] vecLeft0 = contour[0][(i + contourLen[0] - 1) % contourLen[0]].getPoint().position().get();
			double[] vecLeft1 = contour[1][(j + contourLen[1] - 1) % contourLen[1]].getPoint().position().get();
			double[] vecRight0 = contour[0][i % contourLen[0]].getPoint().position().get();
			double[] vecRight1 = contour[1][j % contourLen[1]].getPoint().position().get();
			
			double[] vecLeft = doubleMath.newdiv3(doubleMath.add3(vecLeft0, vecLeft1), 2.0);
			double[] vecRight = doubleMath.newdiv3(doubleMath.add3(vecRight0, vecRight1), 2.0);
			double[] vecMiddle = doubleMath.newdiv3(doubleMath.add3(vecLeft, vecRight), 2.0);
			double[] vec = doubleMath.sub3(vecRight, vecLeft);
			
			// check whether the arc between the points can be built
			int k = 0;
			// An arc is tried only when both left points lie before the midpoint and both right
			// points after it along the side, so the side is not reversed.
			if (
					(doubleMath.smul3(doubleMath.sub3(vecLeft0, vecMiddle), vec) < 0) &&
					(doubleMath.smul3(doubleMath.sub3(vecLeft1, vecMiddle), vec) < 0) &&
					(doubleMath.smul3(doubleMath.sub3(vecRight0, vecMiddle), vec) > 0) &&
					(doubleMath.smul3(doubleMath.sub3(vecRight1, vecMiddle), vec) > 0))
			{
				// alignment vector ( along side)
				double[] vec2;
				
				// normal vector (to side)
				vec2 = doubleMath.norm(doubleMath.vmul3(vec, basis[2]));
				// distance to the mesh along the normal
				double t = touchLine(vecMiddle, vec2, vec, vecZero, mesh);
				// 9e9 is the miss value from touchLine; t is the distance from the midpoint to the
				// mesh along the outward normal.
				if (t > 0 && t < 9e9)
				{
					// find building circle center
					double t2 = t / 2 - doubleMath.vecmodsq3(vec) / 8 / t;
					double[] vecCenter = doubleMath.add3(vecMiddle, doubleMath.newmul3(vec2, t2));
					doubleMath.normeq(vec);
					// angular size
					double[] vec3 = doubleMath.sub3(vecLeft0, vecCenter);
					double aLeft = 3.1415926 / 2 - Math.atan(doubleMath.smul3(vec3, vec2) / Math.abs(doubleMath.smul3(vec3, vec)));
					vec3 = doubleMath.sub3(vecLeft1, vecCenter);
					
					t = 3.1415926 / 2 - Math.atan(doubleMath.smul3(vec3, vec2) / Math.abs(doubleMath.smul3(vec3, vec)));
					if (aLeft > t) aLeft = t;
					vec3 = doubleMath.sub3(vecRight0, vecCenter);
					
					double aRight = 3.1415926 / 2 - Math.atan(doubleMath.smul3(vec3, vec2) / Math.abs(doubleMath.smul3(vec3, vec)));
					
					vec3 = doubleMath.sub3(vecRight1, vecCenter);
					t = 3.1415926 / 2 - Math.atan(doubleMath.smul3(vec3, vec2) / Math.abs(doubleMath.smul3(vec3, vec)));
					if (aRight > t) aRight = t;
					
					// The number of points added is proportional to the arc's angular span; a span
					// of pi with quality 20 gives floor(19.5) = 19.
					n = (int) Math.floor((aLeft + aRight) / 3.1415926 * quality - .5);
					if (n > 0)
					{
						double[] vecCenter0;
						double[] vecCenter1;
						// touching radius
						vecCenter0 = doubleMath.sub3(vecCenter, doubleMath.newmul3(basis[2], (maxZ - minZ) / 2));
						vecCenter1 = doubleMath.add3(vecCenter0, doubleMath.newmul3(basis[2], maxZ - minZ));
						for (k = 0; k < n; k++)
						{
							// finding touching points
							t = -aLeft + (k + 1) * (aLeft + aRight) / (n + 1);
							vec3 = doubleMath.add3(doubleMath.newmul3(vec, Math.sin(t)), doubleMath.newmul3(vec2, Math.cos(t)));
							
							// direction normal
							double[] vec5 = doubleMath.vmul3(vec3, basis[2]);
							// direction from center
							double[] vec4 = doubleMath.add3(vec3, doubleMath.newmul3(basis[2], borderAngleK));
							intrude0[k] = touchLine(vecCenter0, vec4, vec5, vec3, mesh);
							// If any ray misses the mesh the whole arc is abandoned, so the two
							// contours always get the same number of inserted points.
							if (intrude0[k] == 9e9) break; // return impossible
							vec4 = doubleMath.sub3(vec3, doubleMath.newmul3(basis[2], borderAngleK));
							intrude1[k] = touchLine(vecCenter1, vec4, vec5, vec3, mesh);
							if (intrude1[k] == 9e9) break; // return impossible
						}
						if (k < n) // if calculating did not succeeded
						{
							k = 0; // do not insert any points
						}
						else // if there was the touch
						{
							 // make space for new points
							contour[0] = renew(contour[0], i, n);
							contourLen[0] += n;
							contour[1] = renew(contour[1], j, n);
							contourLen[1] += n;
							for (k = 0; k < n; k++)
							{
								// finding touching points
								t = -aLeft + (k + 1) * (aLeft + aRight) / (n + 1);
								vec3 = doubleMath.add3(doubleMath.newmul3(vec, Math.sin(t)), doubleMath.newmul3(vec2, Math.cos(t)));
								contour[0][i + k] = newVertex(result, dbase, doubleMath.add3(vecCenter0, doubleMath.newmul3(vec3, intrude0[k])));
								contour[1][j + k] = newVertex(result, dbase, doubleMath.add3(vecCenter1, doubleMath.newmul3(vec3, intrude1[k])));
							}
							// skip the inserted points
							i += n + 1;
							j += n + 1;
							if (i > contourLen[0]) i = contourLen[0];
							if (j > contourLen[1]) j = contourLen[1];
						}
					}
				}
			}
			// Advance the contour whose next triangle has the shorter diagonal, as in the
			// side-wall pass below.
			if (k == 0) // if no points were inserted
			{
				// now we need to determine, which side to advance
				// let it be that that side where would be triangle of minimal
				// extension
				if ((i < contourLen[0]) &&
						((j >= contourLen[1]) || !(doubleMath.vecmodsq3(doubleMath.sub3(contour[0][i].getPoint().position().get(),
								contour[1][(j + 1) % contourLen[1]].getPoint().position().get())) < doubleMath.vecmodsq3(doubleMath.sub3(contour[1][j].getPoint().position().get(),
								contour[0][(i + 1) % contourLen[0]].getPoint().position().get())))))
				{
					i++;
				}
				else
				{
					j++;
				}
			}
			
			// Progress follows only the first contour's index, so it can jump after insertions.
			progress(.3 + .7 * i / contourLen[0]); // notify in progress
			// end of loop on general cycling over i and j
		}
		
		// write top and bottom sides
		
		// bottom contour goes backwards
		int k = contourLen[1];
		contour[2] = new Vertex[k];
		for (j = 0; j < k; j++) // for each point in the contour
		{
			contour[2][j] = contour[1][k - 1 - j]; // copy points from second contour reversed
		}
		
		for (int m = 0; m < 2; m++)
		{
			
			// Both caps are triangulated with Delaunay over their vertex arrays.
			int[][] triang = del.triangulate(contour[m * 2], true);
			j = triang.length;
			for (k = 0; k < j; k++)
				newTriangle(contour[m * 2][triang[k][0]], contour[m * 2][triang[k][1]], contour[m * 2][triang[k][2]]);
		}
		
		// write lateral sides
		i = 0;
		j = 0;
		// Side walls: at each step the triangle with the shorter diagonal is emitted, merging two
		// closed loops of possibly different lengths.
		while ((i < contourLen[0]) || (j < contourLen[1]))
		{
			if ((i == contourLen[0]) || (j < contourLen[1]) && (doubleMath.vecmodsq3(doubleMath.sub3(contour[0][i].getPoint().position().get(),
									contour[1][(j + 1) % contourLen[1]].getPoint().position().get())) < doubleMath.vecmodsq3(doubleMath.sub3(contour[1][j].getPoint().position().get(),
									contour[0][(i + 1) % contourLen[0]].getPoint().position().get()))))
			{
				newTriangle(contour[0][i % contourLen[0]], contour[1][j % contourLen[1]], contour[1][(j + 1) % contourLen[1]]);
				j++;
			}
			else
			{
				newTriangle(contour[0][i % contourLen[0]], contour[1][j % contourLen[1]], contour[0][(i + 1) % contourLen[0]]);
				i++;
			}
		}
		
		return 0;
	}
	
	/** projects a point along a direction on the plane at the given level, returns 2d coordinates */
	double[] projection(double[] vec, double[] direction, double[][] basis, double level)
	{
		// temp vector
		double[] vec2;
		double dot;
		
		vec2 = doubleMath.vmul3(basis[2], direction);
		vec2 = doubleMath.vmul3(direction, vec2);
		doubleMath.normeq(vec2);
		dot = doubleMath.smul3(vec2, basis[2]);
		vec2 = doubleMath.add3(vec, doubleMath.newmul3(vec2, (level - doubleMath.smul3(vec, basis[2])) / dot));
		return new double[] { doubleMath.smul3(vec2, basis[0]), doubleMath.smul3(vec2, basis[1]) };
	}
	
	/** calculate line intersection */
	private double[] intersection(double[] a, double[] b, double[] c, double[] d)
	{
		// normal to line a-b
		double[] perp = doubleMath.sub2(a, b);
		doubleMath.set2(perp, perp[1], -perp[0]);
		
		// control distances
		double dot1 = doubleMath.smul2(doubleMath.sub2(c, a), perp);
		double dot2 = doubleMath.smul2(doubleMath.sub2(d, a), perp);
		
		if (dot1 == dot2) // lines are parallel
		{
			return a;
		}
		
		// From signed distances of c and d to line a-b: (c*dot2 - d*dot1)/(dot2 - dot1).
		return doubleMath.newdiv2(doubleMath.sub2(doubleMath.newmul2(c, dot2), doubleMath.newmul2(d, dot1)), dot2 - dot1);
	}
	
	/** calculate intersection points of mesh's edges with the plane through 'start' perpendicular to 'perp',
	// keep those not behind 'select' and return the smallest projection on 'direction';
	// if there is no such point, return big value (9e9)
	*/
	private double touchLine(double[] start, double[] direction, double[] perp, double[] select, Mesh mesh)
	{
		// temp vectors
		double[] vec1, vec2;
		double dot1, dot2;
		double min = 9e9;
		
		
		// temp vector
		double[] vec;
		
		// count number of edges in the mesh
		int n = mesh.edgeCount();
		// edge iterator
		Enumeration en = mesh.edgeFirst();
		
		for (int i = 0; i < n; i++)
		{
			// edge access interface
			Edge edge;
			
			// get next edge from mesh
			edge = (Edge) en.nextElement();
			// get coordinates for edges's vertexes
			vec1 = doubleMath.sub3(edge.getVertex(0).getPoint().position().get(), start);
			vec2 = doubleMath.sub3(edge.getVertex(1).getPoint().position().get(), start);
			// compute distances to the plane
			dot1 = doubleMath.smul3(vec1, perp);
			dot2 = doubleMath.smul3(vec2, perp);
			
			// Unlike the stringer cut, an endpoint lying on the plane counts, but an edge lying
			// wholly in the plane is skipped to avoid dividing by zero.
			if ((dot1 * dot2 <= 0) && (dot1 - dot2 != 0)) // points on different sides
			{
				vec = doubleMath.newdiv3(doubleMath.sub3(doubleMath.newmul3(vec1, dot2), doubleMath.newmul3(vec2, dot1)), dot2 - dot1);
				// Only crossings with a non-negative component along 'select' count; a zero
				// 'select' keeps every crossing.
				if (doubleMath.smul3(vec, select) >= 0) // next to the end
				{
					double t = doubleMath.smul3(vec, direction);
					if (min > t)
					{
						min = t;
					}
				}
			}
		}
		
		
		
		return min;
	}
	
	/** Make space for n new contour points */
	Vertex[] renew(Vertex[] src, int position, int insert)
	{
		int n = src.length;
		Vertex[] arr = new Vertex[n + insert];
		for (int i = 0; i < position; i++)
			arr[i] = src[i]; // copy previous points
		for (int i = position; i < n; i++)
		// copy following points shifting them right by 'insert'
		{
			arr[i + insert] = src[i];
		}
		return arr;
	}
	
	
	/** convert frame part */
	private long convertFramePart(Mesh mesh)
	{
		double[][] maxHorn = { { -9e9, -9e9 }, { -9e9, -9e9 } };
		double[] tg = new double[2]; // tangents of the left and right sides
		double[] tgm = new double[2]; // tgm takes biggest distance, temp
		// These arrays are sized n so they can hold every vertex in the worst case.
		int[] numQuarter = new int[2]; // number of vertexes in each quarter
		
		// initial setup
		int spinePoints = m_framePartQ; // number of resulting spline's points
		int spinePoints4 = spinePoints * 4; // spinePoints * 4
		double t = 0, vec[] = null;
		
		// temp vectors
		double[] average = new double[3]; // see findBasis;
		double[][] basis = new double[3][]; // see findBasis; also see touchLine;
		double[][] bbox = new double[2][]; // see basis; also is used as temp;
		double[][] dir = new double[2][]; // temp direction to 'horns' center;
		double[][] end = new double[2][]; // center of 'horn'
		double[][][] horn = new double[2][2][]; // directions of 'horns'
		double[][][] corner = new double[2][2][]; // corner points of vertexes in
		// each 'horn' direction
		Vertex[] vertexes2 = new Vertex[4]; // vertexes of the end section
		Vertex[][] quarter = new Vertex[2][]; // temporary storage for vertixes in
		// one quarter
		
		// initial checks
		if (spinePoints < 2)
		{
			return -1;
		}
		
		// retrieve vertex count from mesh and check the mesh
		int n = mesh.vertexCount();
		if ((n == 0)) return -1;
		
		findBasis(mesh, average, basis);
		// vertex iterator
		Enumeration en = mesh.vertexFirst();
		
		double x0, y0, parabK, sumXY, sumX2; // mesh will be approximated by
		// equation y - y0 = A(x^2 - x0).
		// Doubles for approximation
		
		
		bbox[0] = new double[] { 9e9, 9e9, 9e9 }; // initial bounding box
		bbox[1] = new double[] { -9e9, -9e9, -9e9 };
		
		double varZ = 0; // variation
		// to find z-size precisely
		
		
		for (int i = 0; i < n; i++)
		// for each vertex
		{
			// current vertex
			Vertex vert = (Vertex) en.nextElement();
			double[] pos = vert.getPoint().position().get();
			// vertex in resulting basis
			vec = doubleMath.sub3(pos, average);
			for (int j = 0; j < 3; j++)
			// 'd' for dimention - along three axises
			{
				// project v to j-basis direction
				t = doubleMath.smul3(vec, basis[j]);
				if (bbox[0][j] > t) // rearrange bounding box appropriately
				{
					bbox[0][j] = t;
				}
				if (bbox[1][j] < t)
				{
					bbox[1][j] = t;
				}
			}
			// t holds the projection on the last axis, basis[2], when the inner loop ends, so varZ
			// sums squared heights.
			varZ += t * t; // count variation along the third axis
		}
		
		if (bbox[1][0] - bbox[0][0] < m_minLengthFramePart) return -1; // if mesh length is too short
		if (bbox[1][2] - bbox[0][2] > m_maxThickFramePart) return -1; // if mesh is too thick
		
		varZ /= n;
		if (m_thickVar) // if variation was specified by user
		{
			bbox[0][2] = -Math.sqrt(varZ);
			bbox[1][2] = Math.sqrt(varZ);
		}
		
		// count average of x squared
		x0 = 0;
		// count average along y axis
		y0 = 0;
		en = mesh.vertexFirst(); // restart vertex iterator
		for (int i = 0; i < n; i++) // for each vertex
		{
			// current vertex
			Vertex vert = (Vertex) en.nextElement();
			double[] pos = vert.getPoint().position().get();
			
			// counting in resulting basis
			vec = doubleMath.sub3(pos, average);
			// current vertex's projection to x axis
			double x = doubleMath.smul3(vec, basis[0]);
			// current vertex's projection to y axis
			double y = doubleMath.smul3(vec, basis[1]);
			x0 += x * x; // sum quadratic of x values
			y0 += y; // sum y values
		}
		x0 /= n; // final average for x
		y0 /= n; // final average for y
		
		// counting curve koefficient - 'parabolic' approximation
		sumXY = 0; // temporary value by finding A
		sumX2 = 0; // the same
		en = mesh.vertexFirst(); // restart vertex iterator
		for (int i = 0; i < n; i++) // next cycle - by A
		{
			// current vertex
			Vertex vert = (Vertex) en.nextElement();
			double[] pos = vert.getPoint().position().get();
			
			vec = doubleMath.sub3(pos, average);
			// current vertex's projection to x axis squared
			double x = doubleMath.smul3(vec, basis[0]);
			// Fits y - y0 = A(x^2 - x0) by least squares on centred x^2, so A = sum(xy)/sum(x^2)
			// for the centred values.
			x = x * x - x0;
			// current vertex's projection to y axis
			double y = doubleMath.smul3(vec, basis[1]) - y0;
			sumXY += x * y;
			sumX2 += x * x;
		}
		
		if (sumX2 == 0) parabK = 0;
		else parabK = sumXY / sumX2; // count parabola koeffitient
		
		// count right and left corners
		for (int i = 0; i < 2; i++)
		{
			// directions of horns
			t = bbox[i][0];
			// The end direction is the parabola's tangent at each x extreme, (1, 2*A*x), pointing
			// outward on both sides.
			dir[i] = doubleMath.norm(doubleMath.newmul3(doubleMath.add3(basis[0], doubleMath.newmul3(basis[1], 2 * t * parabK)), (i == 0 ? -1 : 1)));
			// Two corner directions at 45 degrees either side of the tangent in the horizontal
			// plane, split by the crossing of the tangent with the normal.
			horn[i][1 - i] = doubleMath.newdiv3(doubleMath.add3(dir[i], doubleMath.vmul3(dir[i], basis[2])), Math.sqrt(2));
			horn[i][i] = doubleMath.newdiv3(doubleMath.sub3(dir[i], doubleMath.vmul3(dir[i], basis[2])), Math.sqrt(2));
		}
		
		// right and left corners, summary:
		for (int i = 0; i < 2; i++)
		{
			quarter[i] = new Vertex[n];
			numQuarter[i] = 0;
		}
		en = mesh.vertexFirst();
		progress(0);
		
		// collect vertexes of the left and right quarters
		for (int i = 0; i < n; i++)
		{
			// vertex interface
			Vertex vert = (Vertex) en.nextElement();
			// get vertex in resulting basis
			vec = doubleMath.sub3(vert.getPoint().position().get(), average);
			// relative position along x in bounding box
			double x = (doubleMath.smul3(vec, basis[0]) - bbox[0][0]) / (bbox[1][0] - bbox[0][0]);
			// relative position along y in bounding box
			double y = (doubleMath.smul3(vec, basis[1]) - bbox[0][1]) / (bbox[1][1] - bbox[0][1]);
			
			// For downward-opening parabolas y is flipped so that both quarters sit under the
			// raised ends.
			if (parabK < 0) y = 1 - y;
			// if vertex get into left quarter
			if (y > 2 * x)
			{
				// rememer vertex
				quarter[0][numQuarter[0]] = vert;
				// count quarter array length
				numQuarter[0]++;
			}
			// if vertex get into right quarter
			if (y > 2 - 2 * x)
			{
				// rememer vertex
				quarter[1][numQuarter[1]] = vert;
				// count right quarter array length
				numQuarter[1]++;
			}
		}
		progress(.1);
		
		// get outermost points along the horns
		for (int i = 0; i < 2; i++) // for left and right quarters
		{
			// for each point in the current quarter
			for (int j = 0; j < numQuarter[i]; j++)
			{
				Vertex vert = quarter[i][j];
				double[] pos = vert.getPoint().position().get();
				// get vertex in resulting basis - relative
				vec = doubleMath.sub3(pos, average);
				for (int k = 0; k < 2; k++)
				// project the vector to both 'horns' one by one
				{
					t = doubleMath.smul3(vec, horn[i][k]);
					// keep the biggest projection
					if (maxHorn[i][k] < t)
					{
						maxHorn[i][k] = t;
						corner[i][k] = vert.getPoint().position().get();
					}
				}
			}
		}
		progress(.2);
		
		// calculate end points and directions of both ends
		double mb = 0, mc = 0;
		for (int k = 0; k < 2; k++) // for right and left quarters
		{
			end[k] = doubleMath.newdiv3(doubleMath.add3(corner[k][0], corner[k][1]), 2.0);
			// The end direction is searched over 0 to pi/2 between the two corner directions; 10
			// ternary steps shrink the interval to about 1.7% of its width.
			double a = 0, d = 1.5708; // search interval [a, d]
			// ternary search of the direction angle
			for (int l = 0; l < 10; l++)
			{
				for (int j = 0; j < 2; j++)
				{
					// 0 - first third, 1 - second third
					double c = (j == 0 ? (2 * a + d) / 3 : (a + 2 * d) / 3);
					// direction with angle c
					double[] vec3 = doubleMath.add3(doubleMath.newmul3(horn[k][0], Math.cos(c)), doubleMath.newmul3(horn[k][1], Math.sin(c)));
					// maximal distance of quarter's vertexes along the direction
					mc = -9e9;
					for (int i = 0; i < numQuarter[k]; i++)
					{
						vec = doubleMath.sub3((quarter[k][i].getPoint().
						position().get()), end[k]);
						t = doubleMath.smul3(vec, vec3);
						if (mc < t)
						{
							mc = t; // update maximum distance
						}
					}
					if (j == 0) mb = mc;
				}
				// restrict search area
				if (mb < mc) d = (a + 2 * d) / 3;
				else a = (2 * a + d) / 3;
			}
			// resulting end direction
			double c = (a + d) / 2;
			dir[k] = doubleMath.add3(doubleMath.newmul3(horn[k][0], Math.cos(c)), doubleMath.newmul3(horn[k][1], Math.sin(c)));
			
			progress(.3 + .1 * k); // notify in progress
		}
		
		// intersect lines for the two parts
		// line 1 - vec, end[0]
		// line 2 - dir[1], end[1]
		vec = doubleMath.vmul3(dir[0], basis[2]);
		
		t = doubleMath.smul3(doubleMath.sub3(end[1], end[0]), dir[1]);
		double[] vecCenter = doubleMath.add3(end[0], doubleMath.newmul3(vec, t / doubleMath.smul3(dir[1], vec)));
		
		// fix center if the directions are wrong
		if (
		(doubleMath.smul3(doubleMath.vmul3(doubleMath.sub3(vecCenter, end[0]), dir[0]),
				doubleMath.vmul3(dir[1], doubleMath.sub3(vecCenter, end[1])))) < 0) 
		{
			vecCenter = doubleMath.newdiv3(doubleMath.add3(end[0], end[1]), 2);
			// take orthogonal to direction to center
			vec = doubleMath.vmul3(doubleMath.sub3(vecCenter, end[0]), basis[2]);
			dir[0] = ((doubleMath.smul3(dir[0], vec) > 0) ? vec : doubleMath.newmul3(vec, -1));
			doubleMath.normeq(dir[0]);
			vec = doubleMath.vmul3(doubleMath.sub3(vecCenter, end[1]), basis[2]);
			dir[1] = ((doubleMath.smul3(dir[1], vec) > 0) ? vec : doubleMath.newmul3(vec, -1));
			doubleMath.normeq(dir[1]);
		}
		
		// projection on horizontal plane
		doubleMath.subeq(vecCenter, doubleMath.newmul3(basis[2], doubleMath.smul3(doubleMath.sub3(vecCenter,average), basis[2])));
		double[] vec2 = doubleMath.sub3(end[0], vecCenter);
		doubleMath.subeq(vec2, doubleMath.newmul3(basis[2], doubleMath.smul3(vec2,basis[2])));
		doubleMath.normeq(vec2);
		double[] vec3 = doubleMath.sub3(end[1], vecCenter);
		doubleMath.subeq(vec3, doubleMath.newmul3(basis[2], doubleMath.smul3(vec3,basis[2])));
		doubleMath.normeq(vec3);
		
		// find section angle
		double a = Math.acos(doubleMath.smul3(vec2, vec3)); // section angle
		
		if (doubleMath.smul3(vec3, dir[0]) > 0) a = 6.2832 - a;
		vec3 = doubleMath.newmul3(dir[0], -1);
		
		// correct orientation
		if (doubleMath.smul3(basis[2], doubleMath.vmul3(vec3, vec2)) < 0) {
			vec2 = doubleMath.add3(doubleMath.newmul3(vec2, Math.cos(a)), doubleMath.newmul3(vec3, Math.sin(a)));
			vec3 = doubleMath.vmul3(vec2, basis[2]);
		}
		
		double[] vecZero = new double[3]; // source of radius for touching point search

		// count left and right end tangents
		tg[0] = 0;
		tg[1] = 0;
		
		// count profile of left and right parts of section
		if (!m_rect) // user demand ellipsidal shape
		{
			// reset maximal tangents
			tgm[0] = tgm[1] = 0;
			for (int j = 1; j < spinePoints - 1; j++)
			{
				// get next spline point at section's curve
				t = j * a / (spinePoints - 1);
				vec = doubleMath.add3(doubleMath.newmul3(vec2, Math.cos(t)), doubleMath.newmul3(vec3, Math.sin(t)));
				doubleMath.vmul3(vec, basis[2]);
				updateTg(mesh, vecCenter, vec, basis[2], tg, tgm);
				
				progress(.5 + .1 * j / spinePoints); // notify in progress
			}
		} // user just wants rectangular shape - nothing to change then
		
		// calculate frame part dimensions along mesh's section plane
		double[] min = new double[spinePoints];
		double[] max = new double[spinePoints]; // coordinates array
		
		Vertex[] vertexes = new Vertex[spinePoints * 4]; // to store section's rectangles
		Database dbase = mesh.database();
		result = dbase.newMesh();
		if (!m_export.equals(FACESET))
		{
			spine = new Vector();
			if (m_export.equals(EXTRUSION))
			{
				crossSection = new Vector();
				orientation = new Vector();
			}
		}
		
		// find touch points
		double width = 0;
		for (int i = 0; i < spinePoints; i++) // along extrusion spin points
		{
			// get current point vector
			t = (i - .1) * a / (spinePoints - 1.2);
			vec = doubleMath.add3(doubleMath.newmul3(vec2, Math.cos(t)), doubleMath.newmul3(vec3, Math.sin(t)));
			double[] vec4 = doubleMath.vmul3(vec, basis[2]);
			// min and max - final poins coordinates on mesh's section plane
			min[i] = touchLine(vecCenter, doubleMath.add3(vec, doubleMath.newmul3(basis[2], tg[0])), vec4, vec, mesh);
			
			max[i] = -touchLine(vecCenter, doubleMath.newmul3(doubleMath.add3(vec, doubleMath.newmul3(basis[2], tg[1])), -1), vec4, vecZero, mesh);
			
			if (width < (max[i] - min[i])) width = max[i] - min[i];
			
			// Only inner sections with a hit get vertices; the first and last slots stay null so
			// end detection runs there.
			if (i > 0 && i < spinePoints - 1 && min[i] < 9e9)
			{
				// calculate dimensions
				vertexes[i * 4] = newVertex(result, dbase, doubleMath.add3(doubleMath.add3(vecCenter, doubleMath.newmul3(basis[2], bbox[0][2])), doubleMath.newmul3(vec, min[i] - bbox[0][2] * tg[0])));
				vertexes[i * 4 + 1] = newVertex(result, dbase, doubleMath.add3(doubleMath.add3(vecCenter, doubleMath.newmul3(basis[2], bbox[1][2])), doubleMath.newmul3(vec, min[i] - bbox[1][2] * tg[0])));
				vertexes[i * 4 + 2] = newVertex(result, dbase, doubleMath.add3(doubleMath.add3(vecCenter, doubleMath.newmul3(basis[2], bbox[1][2])), doubleMath.newmul3(vec, max[i] - bbox[1][2] * tg[1])));
				vertexes[i * 4 + 3] = newVertex(result, dbase, doubleMath.add3(doubleMath.add3(vecCenter, doubleMath.newmul3(basis[2], bbox[0][2])), doubleMath.newmul3(vec, max[i] - bbox[0][2] * tg[1])));
			}
			
			progress(.6 + .3 * i / spinePoints); // notify in progress
		}
		
		if (width > m_maxThickFramePart) // if mesh is too thick
		{
			return -1;
		}
		
		n = mesh.vertexCount();
		
		Vertex[] vertexes3 = new Vertex[n]; // temp storage for detectFrameEnd
		
		// Negated slopes are used when building the start end, which is processed with the up axis
		// reversed.
		tgm[0] = -tg[0];
		tgm[1] = -tg[1]; // turn maximum tangents
		
		for (int i = 0; i < spinePoints; i++)
		{
			int j = i * 4;
			if (vertexes[j] != null && vertexes[(j + 4) % spinePoints4] != null) // both current and next sections exist
			{
				if (m_export.equals(FACESET))
				{
					for (int k = 0; k < 4; k++)
					{
						int m = j + k;
						int l = j + (k + 1) % 4;
						newTriangle(vertexes[m], vertexes[(m + 4) % spinePoints4], vertexes[l]);
						newTriangle(vertexes[l], vertexes[(m + 4) % spinePoints4], vertexes[(l + 4) % spinePoints4]);
					}
				}
				else
				{
					// In line mode the first section's own spine point is added before the next
					// one.
					if (spine.size() == 0 ) // first section goes ones
					{
						spine.addElement(spinePoint(vertexes, j, m_export, vecCenter));
					}
					
					spine.addElement(spinePoint(vertexes, (j + 4) % spinePoints4,m_export ,vecCenter)); // postpatch next section
				}
			}
			else // if one of two sections does not exist
			{
				if (vertexes[j] != null && vertexes[(j + 4) % spinePoints4] == null) // current section exists, next does not
				{
					t = (i + .9) * a / (spinePoints - 1.2);
					vec = doubleMath.add3(doubleMath.newmul3(vec2, Math.cos(t)), doubleMath.newmul3(vec3, Math.sin(t)));
					t = (i - 1.1) * a / (spinePoints - 1.2);
					
					double[] vec5 = doubleMath.add3(doubleMath.newmul3(vec2, Math.cos(t)), doubleMath.newmul3(vec3, Math.sin(t)));
					
					double[] vec6 = doubleMath.vmul3(basis[2], vec);
					double[] vec4 = doubleMath.vmul3(vec5, basis[2]);
					
					
					// detect the end section
					detectFrameEnd(mesh, result, dbase, vecCenter, vec, vec5, vec6, vec4, basis[2], tg, bbox[0][2], bbox[1][2], vertexes3, vertexes2);
					
					t = (i - .1) * a / (spinePoints - 1.2);
					vec = doubleMath.add3(doubleMath.newmul3(vec2, Math.cos(t)), doubleMath.newmul3(vec3, Math.sin(t)));
					vec4 = doubleMath.vmul3(basis[2], vec);
					
					int m = (j + spinePoints4 - 4) % spinePoints4;
					
					// check whether the end section points backwards
					{
						// If the end cap leans backward past the current section, that section is
						// replaced by the previous one so the surface does not fold.
						if (
							((doubleMath.smul3(doubleMath.sub3(vecCenter, vertexes2[0].getPoint().position().get()), vec4)) < 0) || 
							((doubleMath.smul3(doubleMath.sub3(vecCenter, vertexes2[1].getPoint().position().get()), vec4)) < 0) || 
							((doubleMath.smul3(doubleMath.sub3(vecCenter, vertexes2[2].getPoint().position().get()), vec4)) < 0) || 
							((doubleMath.smul3(doubleMath.sub3(vecCenter, vertexes2[3].getPoint().position().get()), vec4)) < 0)
							)
						{
							if (vertexes[m] != null) // if previous section exist
							{
								// replace current section by previous one
								if (m_export.equals(FACESET))
								{
									for (int k = 0; k < 4; k++)
									{
										deleteTriangles(vertexes[j + k]);
										vertexes[j + k] = vertexes[m + k];
									}
								}
								else spine.setSize(spine.size() - 1); // delete spine point represented by current section
							}
						}
					}
					
					// construct last part of the frame part
					if (m_export.equals(FACESET))
					{
						for (int k = 0; k < 4; k++)
						{
							m = (k + 1) % 4;
							
							newTriangle(vertexes[j + k], vertexes2[k], vertexes[j + m]);
							newTriangle(vertexes[j + m], vertexes2[k], vertexes2[m]);
						}
						// create frame end
						newTriangle(vertexes2[0], vertexes2[2], vertexes2[1]);
						newTriangle(vertexes2[0], vertexes2[3], vertexes2[2]);
					}
					else
					{
						spine.addElement(spinePoint(vertexes2, 0, m_export, vecCenter));
					}
				}
				
				else if (vertexes[j] == null && vertexes[(j + 4) % spinePoints4] != null) // next section exist
				{
					t = (i - .1) * a / (spinePoints - 1.2);
					vec = doubleMath.add3(doubleMath.newmul3(vec2, Math.cos(t)), doubleMath.newmul3(vec3, Math.sin(t)));
					t = (i + 1.9) * a / (spinePoints - 1.2);
					
					double[] vec5 = doubleMath.add3(doubleMath.newmul3(vec2, Math.cos(t)), doubleMath.newmul3(vec3, Math.sin(t)));
					
					double[] vec6 = doubleMath.vmul3(vec, basis[2]);
					double[] vec4 = doubleMath.vmul3(basis[2], vec5);
					// The start end uses the reversed up axis and swapped, negated heights so the
					// same routine builds a cap facing the other way.
					detectFrameEnd(mesh, result, dbase, vecCenter, vec, vec5, vec6, vec4, doubleMath.newmul3(basis[2], -1), tgm, -bbox[1][2], -bbox[0][2],vertexes3, vertexes2);
					
					if (!m_export.equals(FACESET))
					{
						spine.addElement(spinePoint(vertexes2, 0, m_export, vecCenter));
					}
					t = (i + .9) * a / (spinePoints - 1.2);
					vec = doubleMath.add3(doubleMath.newmul3(vec2, Math.cos(t)), doubleMath.newmul3(vec3, Math.sin(t)));
					vec4 = doubleMath.vmul3(vec, basis[2]);
					
					int l = (j + 4) % spinePoints4;
					int m = (j + 8) % spinePoints4;
					
					// check whether the start section points forwards
					if (
						(((doubleMath.smul3(doubleMath.sub3(vecCenter,vertexes2[0].getPoint().position().get()),vec4))<0) || 
						((doubleMath.smul3(doubleMath.sub3(vecCenter,vertexes2[1].getPoint().position().get()),vec4))<0) || 
						((doubleMath.smul3(doubleMath.sub3(vecCenter,vertexes2[2].getPoint().position().get()),vec4))<0) || 
						((doubleMath.smul3(doubleMath.sub3(vecCenter,vertexes2[3].getPoint().position().get()),vec4))<0)) &&
						vertexes[m] != null) // if next after next section exist
					{
						// replace next section by the one after it
						if (m_export.equals(FACESET))
						{
							for (int k = 0; k < 4; k++)
							{
								deleteTriangles(vertexes[l + k]);
								vertexes[l + k] = vertexes[m + k];
							}
						}
					}
					else
					{
						if (!m_export.equals(FACESET))
						{
							spine.addElement(spinePoint(vertexes, l, m_export, vecCenter));
						}
					}
					// construct first part of the frame part
					if (m_export.equals(FACESET))
					{
						for (int k = 0; k < 4; k++)
						{
							m = (k + 1) % 4;
							// XOR 1 swaps corners 0 and 1 and 2 and 3, matching the corner order
							// of a cap built with the flipped axis.
							newTriangle(vertexes2[k ^ 1], vertexes[(j + 4 + k) % spinePoints4], vertexes2[m ^ 1]);
							newTriangle(vertexes2[m ^ 1], vertexes[(j + 4 + k) % spinePoints4], vertexes[(j + 4 + m) % spinePoints4]);
						}
						// create frame end
						newTriangle(vertexes2[0], vertexes2[2], vertexes2[1]);
						newTriangle(vertexes2[0], vertexes2[3], vertexes2[2]);
					}
				}
			}
			
			progress(.9 + .1 * i / spinePoints); // notify in progress
		}
		
		// remove small objects
		n = result.vertexCount();
		vertexes = new Vertex[n]; // room for every vertex of the result
		int m = 0;
		en = result.vertexFirst();
		for (int i = 0; i < n; i++)
		{
			// get next vertex
			Vertex vert = (Vertex) en.nextElement();
			// if vertex is not in the triangle - put it in the list to delete
			if (vert.triangleCount() == 0) vertexes[m++] = vert;
		}
		for (int i = 0; i < m; i++) // delete unused vertexes
			vertexes[i].deleteThis();
		
		if (m_export.equals(EXTRUSION))
		{
			crossSection.setSize(5);
			
			t = Math.abs(bbox[1][2] - bbox[0][2]) / 2;
			
			// for confidence in correct frame part direction
			double x = (doubleMath.smul3(doubleMath.vmul3(vec2, vec3), basis[2]) > 0 ? t : -t);
			
			crossSection.set(0, new double[] { width / 2 - x * tg[1], t });
			crossSection.set(1, new double[] { width / 2 + x * tg[1], -t });
			crossSection.set(2, new double[] { -width / 2 + x * tg[0], -t });
			crossSection.set(3, new double[] { -width / 2 - x * tg[0], t });
			crossSection.set(4, new double[] { width / 2 - x * tg[1], t });
			
			// The cross-section is mirrored when the spine turns opposite to its offset from the
			// centre; this needs at least three spine points.
			if ( doubleMath.smul3(  doubleMath.vmul3(  doubleMath.sub3( (double[]) spine.get(1), (double[]) spine.get(0) ), 
						doubleMath.sub3( (double[]) spine.get(2), (double[]) spine.get(1) ) ), 
					doubleMath.vmul3( doubleMath.sub3( (double[]) spine.get(0), vecCenter ), 
						doubleMath.sub3( (double[]) spine.get(1), (double[]) spine.get(0) ) ) ) < 0 )
				for (int i = 0; i < 5; i++)
					crossSection.set(i, doubleMath.newmul2( (double[]) crossSection.get(i), -1) );
			
		}
		
		return 0;
	}
	
	/** find intersection of the plane with the triangle and store in 'normal'
	// the 2d projection of triangle's normal scaled by the intersection length;
	// return value indicates whether such interection exists,
	// if not, 'normal' parameter has not been modified
	*/
	private boolean intersectPlaneTriangle(Triangle tri, double[] center, double[] perp, 
		double[] basis0, double[] basis1, double[] normal)
	{
		// temp vector
		double[] vec, vec2d, vec2d2; // 2d analytic
		double[] dot = new double[3];
		double[][] vecs;
	
		// find distance signs to center for all vertexes
		vecs = new double[3][];// coordinates relative to center
		for (int k = 0; k < 3; k++)
		{
			// triangle vertex
			Vertex vert;
			// vertex coordinates
			double[] pos;
			vert = tri.getVertex(k);
			pos = vert.getPoint().position().get();
			vecs[k] = doubleMath.sub3(pos, center);
			// distance to the plane
			dot[k] = doubleMath.smul3(vecs[k], perp);
		}
		
		if (
			// if triangle is on same side of plane
			(dot[0] >= 0 && dot[1] >= 0 && dot[2] >= 0) || (dot[0] <= 0 && dot[1] <= 0 && dot[2] <= 0))
		{
			return false;
		}
		
		
	
		vec2d = new double[2];
		vec2d2 = new double[2];
	
		// counting tringles side by side intersection with plane
		for (int k = 0; k < 3; k++)
		{
			// if next vertex is on other side of plane
			if (dot[k] * dot[(k + 1) % 3] < 0)
			{
				// intersection point of the side with the plane
				vec = doubleMath.newdiv3(doubleMath.sub3(doubleMath.newmul3(vecs[(k + 1) % 3], dot[k]), doubleMath.newmul3(vecs[k], dot[(k + 1) % 3])), dot[k] - dot[(k + 1) % 3]);
				// The last two crossing points found are the cut's ends; with a vertex exactly on
				// the plane only one edge may cross and vec2d2 stays at the origin.
				doubleMath.set2(vec2d2, vec2d);
				doubleMath.set2(vec2d, doubleMath.smul3(vec, basis0), doubleMath.smul3(vec, basis1));
			}
		}
		
		// scale triangle's normal by intersection length
		vec = doubleMath.norm(tri.ownNormal().get() );
		doubleMath.mul3(vec, doubleMath.vecmod2( doubleMath.sub2(vec2d, vec2d2 ) ) );
		doubleMath.set2(normal, doubleMath.smul3( vec, basis0 ), doubleMath.smul3( vec, basis1) );
		return true;
	}
	
	
	/** find outermost point of tringles mesh in given direction from given point */
	private double touchPlane(Vertex[] arr, int num, double[] center, double[] dir, double[] basis2, double[] out, double tg, int sign, boolean returnDot, DoubleWrapper dotAint, DoubleWrapper dotDir)
	{
		double max = -9e9;
		// outermost mesh's point
		Vertex vert = arr[0];
		
		// set plane's normal
		double[] aint = doubleMath.add3(out, doubleMath.newmul3(basis2, tg));
		// set vector normalized to plane's main orientation
		double[] vec = doubleMath.norm(aint);
		// set plane's direction vector
		double[] norm = doubleMath.add3(dir, doubleMath.newmul3(vec, sign));
		
		// find outermost vertex perpendicular to plane's direction
		for (int i = 0; i < num; i++)
		{
			double t;
			// vertex
			double[] pos;
			pos = arr[i].getPoint().position().get();
			t = doubleMath.smul3(norm , pos);
			if (max < t) // found greater (to given direction) point
			{
				max = t;
				vert = arr[i];
			}
		}
		// set projection vector  from given point to outermost point
		vec = doubleMath.sub3( vert.getPoint().position().get(), center);
		// point projection normal to plane's main direction
		double t = doubleMath.smul3(vec, aint);
		
		if (returnDot)
		{
			dotAint.value = t;
			dotDir.value = doubleMath.smul3(vec, dir);
		}
		// count outermost point in direction
		return ( t + sign * doubleMath.smul3(vec, dir) * doubleMath.vecmod3(aint) );
	}
	
	/** convert frame */
	private long convertFrame(Mesh mesh)
	{
		double[] tg = new double[2]; // tangents of the inner and outer sides
		double[] tgm = new double[2]; // tgm takes biggest distance, temp
		
		// initial setup
		int quality = m_frameQ; // quality of frame
		int quality2 = quality * 2; // (quality * 2)
		
		int quality8 = quality * 8; // (quality * 8)
		
		double t = 0;
		double[] vec;
		
		// temp vectors
		double[] average = new double[3]; // see findBasis;
		double[] vecCenter = new double[3]; // center of the frame
		double[][] basis = new double[3][]; // see findBasis; also see touchLine;
		double[][] bbox = new double[2][]; // see basis; also is used as temp;
		Vertex[] vertexes2 = new Vertex[4]; // vertexes of the end section
		
		// initial checks
		
		// retrieve vertex count from mesh and check the mesh
		int n = mesh.vertexCount();
		if (n == 0) return -1;
		
		findBasis(mesh, average, basis);
		
		bbox[0] = new double[] { 9e9, 9e9, 9e9 }; // initial bounding box
		bbox[1] = new double[] { -9e9, -9e9, -9e9 };
		
		double varZ = 0; // variation to find z-size precisely
		
		
		// count bounding box and variation
		{
			{
				Enumeration en = mesh.vertexFirst();
				for (int i = 0; i < n; i++) // for each vertex
				{
					// current vertex
					Vertex vert = (Vertex) en.nextElement();
					double[] pos = vert.getPoint().position().get();
					vec = doubleMath.sub3(pos, average);
					for (int j = 0; j < 3; j++)
					// 'd' for dimention - along three axises
					{
						t = doubleMath.smul3(vec, basis[j]);
						if (bbox[0][j] > t)
						{
							bbox[0][j] = t;
						}
						if (bbox[1][j] < t)
						{
							bbox[1][j] = t;
						}
					}
					varZ += t * t; // count variation along the third axis
				} // end of loop by vertexes
			}
			
			if (bbox[1][0] - bbox[0][0] < m_minDiam) return -1; // if frame length is too small
			if (bbox[1][1] - bbox[0][1] < m_minDiam) return -1; // if frame length is too small
			// The thickness check uses the range along basis[2] before the THICKVAR replacement
			// below.
			if (bbox[1][2] - bbox[0][2] > m_maxThickFrame) return -1; // if frame is too thick
			if (m_thickVar) // if variation was specified by user
			{
				bbox[0][2] = (-Math.sqrt(varZ / n));
				bbox[1][2] = (Math.sqrt(varZ / n));
			}
		}
		doubleMath.set(vecCenter, average);
		// The centre is the middle of the box in the first two axes only; its height stays at the
		// mean.
		for (int i = 0; i < 2; i++)
		{
			doubleMath.addeq(vecCenter, doubleMath.newmul3(basis[i], (bbox[0][i] + bbox[1][i]) / 2));
		}
		
		// count end tangents
		
		// reset tangents
		tg[0] = 0;
		tg[1] = 0;
		
		if (!m_rectFrame)
		{
			n = mesh.triangleCount();
			// reset maximal tangents
			tgm[0] = tgm[1] = 0;
			for (int i = 0; i < quality2; i++)
			{
				// get next spline point at section's curve
				t = i * 3.1415926 / quality;
				vec = doubleMath.add3(doubleMath.newmul3(basis[0], Math.cos(t)), doubleMath.newmul3(basis[1], Math.sin(t)));
				doubleMath.vmul3(vec, basis[2]);
				updateTg(mesh, vecCenter, vec, basis[2], tg, tgm);
			}
		} // user just wants rectangular shape - nothing to do then
		
		//creating 'pseudo-cylinder'
		
		double width = 0;
		double[] vec2;
		
		double[] vecZero = new double[3]; // source of radius for touching point search
		double[] min = new double[quality2];
		double[] max = new double[quality2]; // coordinates array
		Vertex[] vertexes = new Vertex[quality2 * 4]; // to store section's rectangles
		Database dbase = mesh.database();
		result = dbase.newMesh();
		if (!m_export.equals(FACESET))
		{
			spine = new Vector();
			if (m_export.equals(EXTRUSION))
			{
				crossSection = new Vector();
				orientation = new Vector();
			}
		}
		
		// find touch points
		for (int i = 0; i < quality2; i++)
		// along extrusion spin points
		{
			// get current point vector
			t = i * 3.1415926 / quality;
			vec = doubleMath.add3(doubleMath.newmul3(basis[0], Math.cos(t)), doubleMath.newmul3(basis[1], Math.sin(t)));
			// get vector perpendicular to vec and main axis
			vec2 = doubleMath.vmul3(vec, basis[2]);
			
			// min and max - final poins coordinates on mesh's section plane
			min[i] = touchLine(vecCenter, doubleMath.add3(vec, doubleMath.newmul3(basis[2], tg[0])), vec2, vec, mesh);
			
			max[i] = -touchLine(vecCenter, doubleMath.newmul3(doubleMath.add3(vec, doubleMath.newmul3(basis[2], tg[1])), -1), vec2, vecZero, mesh);
			
			if (width < (max[i] - min[i])) width = max[i] - min[i];
			
			if (min[i] < 9e9)
			{
				// calculate dimensions
				vertexes[i * 4] = newVertex(result, dbase, doubleMath.add3(vecCenter, doubleMath.add3(doubleMath.newmul3(basis[2], bbox[0][2]), doubleMath.newmul3(vec, min[i] - bbox[0][2] * tg[0]))));
				vertexes[i * 4 + 1] = newVertex(result, dbase, doubleMath.add3(vecCenter, doubleMath.add3(doubleMath.newmul3(basis[2], bbox[1][2]), doubleMath.newmul3(vec, min[i] - bbox[1][2] * tg[0]))));
				vertexes[i * 4 + 2] = newVertex(result, dbase, doubleMath.add3(vecCenter, doubleMath.add3(doubleMath.newmul3(basis[2], bbox[1][2]), doubleMath.newmul3(vec, max[i] - bbox[1][2] * tg[1]))));
				vertexes[i * 4 + 3] = newVertex(result, dbase, doubleMath.add3(vecCenter, doubleMath.add3(doubleMath.newmul3(basis[2], bbox[0][2]), doubleMath.newmul3(vec, max[i] - bbox[0][2] * tg[1]))));
			}
		}
		
		if (width > m_maxThickFrame) return -1;
		// if frame is too thick
		
		n = mesh.vertexCount();
		
		Vertex[] vertexes3 = new Vertex[n]; // temp storage for detectFrameEnd
		
		tgm[0] = -tg[0];
		tgm[1] = -tg[1]; // turn maximum tangents
		
		// start from first missing section
		int i;
		// Processing starts just after the first missing section so each end pair is met in order
		// around the loop; with every section present i becomes quality2 - 1 and the loop starts
		// at index 0.
		for (i = 0; i < quality2; i++)
		{
			if (vertexes[i * 4] == null) break;
		}
		i = i % quality2 - 1;
		
		for (int p = 0; p < quality2; p++)
		{
			i = (i + 1) % quality2;
			
			int j = i * 4;
			// Indices wrap with % quality8 so the ring closes on itself.
			if (vertexes[j] != null && vertexes[(j + 4) % quality8] != null) // both current and next sections exist
			{
				if (m_export.equals(FACESET))
				{
					for (int k = 0; k < 4; k++)
					{
						int m = j + k;
						int l = j + (k + 1) % 4;
						newTriangle(vertexes[m], vertexes[(m + 4) % quality8], vertexes[l]);
						newTriangle(vertexes[l], vertexes[(m + 4) % quality8], vertexes[(l + 4) % quality8]);
					}
				}
				else
				{
					if (spine.size() == 0) // first section goes ones
					{
						spine.addElement(spinePoint(vertexes, j, m_export, vecCenter));
					}
					
					spine.addElement(spinePoint(vertexes, (j + 4) % quality8, m_export, vecCenter)); // postpatch next section
				}
			}
			else // if one of two sections does not exist
			{
				if (vertexes[j] != null && vertexes[(j + 4) % quality8] == null) // current section exists, next does not
				{
					t = (i + 1) * 3.1415926 / quality;
					vec = doubleMath.add3(doubleMath.newmul3(basis[0], Math.cos(t)), doubleMath.newmul3(basis[1], Math.sin(t)));
					t = (i - 1) * 3.1415926 / quality;
					double[] vec5 = doubleMath.add3(doubleMath.newmul3(basis[0], Math.cos(t)), doubleMath.newmul3(basis[1], Math.sin(t)));
					
					double[] vec6 = doubleMath.vmul3(basis[2], vec);
					double[] vec4 = doubleMath.vmul3(vec5, basis[2]);
					
					// detect the end section
					detectFrameEnd(mesh, result, dbase, vecCenter, vec, vec5, vec6, vec4, basis[2], tg, bbox[0][2], bbox[1][2], vertexes3, vertexes2);
					
					t = i * 3.1415926 / quality;
					vec = doubleMath.add3(doubleMath.newmul3(basis[0], Math.cos(t)), doubleMath.newmul3(basis[1], Math.sin(t)));
					vec4 = doubleMath.vmul3(basis[2], vec);
					
					int m = (j + quality8 - 4) % quality8;
					
					// check whether the end section points backwards
					{
						if (
							((doubleMath.smul3(doubleMath.sub3(vecCenter, vertexes2[0].getPoint().position().get()), vec4)) < 0) || 
							((doubleMath.smul3(doubleMath.sub3(vecCenter, vertexes2[1].getPoint().position().get()), vec4)) < 0) || 
							((doubleMath.smul3(doubleMath.sub3(vecCenter, vertexes2[2].getPoint().position().get()), vec4)) < 0) || 
							((doubleMath.smul3(doubleMath.sub3(vecCenter, vertexes2[3].getPoint().position().get()), vec4)) < 0))
						{
							if (vertexes[m] != null) // if previous section exist
							{
								// replace current section by previous one
								if (m_export.equals(FACESET))
								{
									for (int k = 0; k < 4; k++)
									{
										deleteTriangles(vertexes[j + k]);
										vertexes[j + k] = vertexes[m + k];
									}
								}
								else spine.setSize(spine.size() - 1); // delete spine point represented by current section
							}
						}
					}
					
					// construct last part of the frame
					if (m_export.equals(FACESET))
					{
						for (int k = 0; k < 4; k++)
						{
							m = (k + 1) % 4;
							
							newTriangle(vertexes[j + k], vertexes2[k], vertexes[j + m]);
							newTriangle(vertexes[j + m], vertexes2[k], vertexes2[m]);
						}
						// create frame end
						newTriangle(vertexes2[0], vertexes2[2], vertexes2[1]);
						newTriangle(vertexes2[0], vertexes2[3], vertexes2[2]);
					}
					else
					{
						spine.addElement(spinePoint(vertexes2, 0, m_export, vecCenter));
					}
				}
				
				else if (vertexes[j] == null && vertexes[(j + 4) % quality8] != null) // current section does not exist, next does
				{
					t = i * 3.1415926 / quality;
					vec = doubleMath.add3(doubleMath.newmul3(basis[0], Math.cos(t)), doubleMath.newmul3(basis[1], Math.sin(t)));
					t = (i + 2) * 3.1415926 / quality;
					double[] vec5 = doubleMath.add3(doubleMath.newmul3(basis[0], Math.cos(t)), doubleMath.newmul3(basis[1], Math.sin(t)));
					
					double[] vec6 = doubleMath.vmul3(vec, basis[2]);
					double[] vec4 = doubleMath.vmul3(basis[2], vec5);
					detectFrameEnd(mesh, result, dbase, vecCenter, vec, vec5, vec6, vec4, doubleMath.newmul3(basis[2], -1), tgm, -bbox[1][2], -bbox[0][2], vertexes3, vertexes2);
					
					if (!m_export.equals(FACESET))
					{
						spine.addElement(spinePoint(vertexes2, 0, m_export, vecCenter));
					}
					t = (i + 1) * 3.1415926 / quality;
					vec = doubleMath.add3(doubleMath.newmul3(basis[0], Math.cos(t)), doubleMath.newmul3(basis[1], Math.sin(t)));
					vec4 = doubleMath.vmul3(vec, basis[2]);
					
					int l = (j + 4) % quality8;
					int m = (j + 8) % quality8;
					
					// check whether the start section points forwards
					if (
						(((doubleMath.smul3(doubleMath.sub3(vecCenter, vertexes2[0].getPoint().position().get()), vec4)) < 0) || 
						((doubleMath.smul3(doubleMath.sub3(vecCenter, vertexes2[1].getPoint().position().get()), vec4)) < 0) || 
						((doubleMath.smul3(doubleMath.sub3(vecCenter, vertexes2[2].getPoint().position().get()), vec4)) < 0) || 
						((doubleMath.smul3(doubleMath.sub3(vecCenter, vertexes2[3].getPoint().position().get()), vec4)) < 0)) &&
						vertexes[m] != null) // if next after next section exist
					{
						// replace next section by the one after it
						if (m_export.equals(FACESET))
						{
							for (int k = 0; k < 4; k++)
							{
								deleteTriangles(vertexes[l + k]);
								vertexes[l + k] = vertexes[m + k];
							}
						}
					}
					else
					{
						if (!m_export.equals(FACESET))
						{
							spine.addElement(spinePoint(vertexes, l, m_export, vecCenter));
						}
					}
					
					// construct first part of the frame
					
					if (m_export.equals(FACESET))
					{
						for (int k = 0; k < 4; k++)
						{
							m = (k + 1) % 4;
							newTriangle(vertexes2[k ^ 1], vertexes[(j + 4 + k) % quality8], vertexes2[m ^ 1]);
							newTriangle(vertexes2[m ^ 1], vertexes[(j + 4 + k) % quality8], vertexes[(j + 4 + m) % quality8]);
						}
						// create frame end
						newTriangle(vertexes2[0], vertexes2[2], vertexes2[1]);
						newTriangle(vertexes2[0], vertexes2[3], vertexes2[2]);
					}
				}
			}
		}
		// remove small objects
		
		n = result.vertexCount();
		vertexes = new Vertex[n]; // room for every vertex of the result
		int m = 0;
		Enumeration en = result.vertexFirst();
		for (i = 0; i < n; i++)
		{
			Vertex vert;
			vert = (Vertex) en.nextElement();
			if (vert.triangleCount() == 0) vertexes[m++] = vert;
		}
		for (i = 0; i < m; i++) // delete unused vertexes
			vertexes[i].deleteThis();
			
		if (m_export.equals(EXTRUSION))
		{
			crossSection.setSize(5);
			
			t = Math.abs(bbox[1][2] - bbox[0][2]) / 2;
			
			crossSection.set(0, new double[] { width / 2 + t * tg[1], t });
			crossSection.set(1, new double[] { width / 2 - t * tg[1], -t });
			crossSection.set(2, new double[] { -width / 2 - t * tg[0], -t });
			crossSection.set(3, new double[] { -width / 2 + t * tg[0], t });
			crossSection.set(4, new double[] { width / 2 + t * tg[1], t });
			
			if ( doubleMath.smul3(  doubleMath.vmul3(  doubleMath.sub3( (double[]) spine.get(1), (double[]) spine.get(0) ), 
						doubleMath.sub3( (double[]) spine.get(2), (double[]) spine.get(1) ) ), 
					doubleMath.vmul3( doubleMath.sub3( (double[]) spine.get(0), vecCenter ), 
						doubleMath.sub3( (double[]) spine.get(1), (double[]) spine.get(0) ) ) ) < 0 )
				for (i = 0; i < 5; i++)
					crossSection.set(i, doubleMath.newmul2( (double[]) crossSection.get(i), -1) );
		}
		
		return 0;
	}
	
	/**
	// find mesh's triangles crossing the section plane
	// and update tangents of the inner or outer side
	*/
	private void updateTg(Mesh mesh, double[] center, double[] basis0, double[] basis1, double[] tg, double[] tgm)
	{
		// direction, perpendicular to the plane
		double[] perp;
		
		// reset starting point
		double[] vecZero = new double[3];
		double[] vec2d = new double[2];
		
		// normal vector of the section plane
		perp = doubleMath.vmul3(basis0, basis1);
		
		// find nearest and farthest points to center on section plane
		double c = touchLine(center, basis0, perp, basis0, mesh);
		double d = - touchLine(center, doubleMath.newmul3(basis0, -1), perp, vecZero, mesh);
		c = (c + d) / 2; // average center on axis
		
		// count number of triangles in the mesh
		int n = mesh.triangleCount();
		// triangle iterator
		Enumeration en = mesh.triangleFirst();
		
		// mesh's triangles iterator
		for (int i = 0; i < n; i++)
		{
			Triangle tri;
			tri = (Triangle) en.nextElement();
			
			// if intersects section plane
			if (doubleMath.smul3(doubleMath.sub3( tri.getVertex(0).getPoint().position().get(), center ) , basis0 ) > 0 && intersectPlaneTriangle(tri, center, perp, basis0, basis1, vec2d))
			{
				d = doubleMath.vecmodsq2(vec2d); // squared length of the scaled normal
				int k = 
				(doubleMath.smul3(doubleMath.sub3(tri.getVertex(0).getPoint().position().get(), center), basis0) < c ? 0 : 1); // select which side
				
				// keep the tangent of the biggest not too steep triangle
				if (tgm[k] < d && Math.abs(vec2d[1] / Math.sqrt(d)) < .8)
				{
					// A wall slope is the normal's out-of-plane over in-plane component; a zero
					// in-plane component gives infinity.
					tg[k] = vec2d[1] / vec2d[0];
					tgm[k] = d;
				}
			}
		}
	}
	
	
	/**
	 * Creates a new vertex.
	*/
	private Vertex newVertex(Mesh mesh, Database dbase, double[] position)
	{
		return mesh.newVertex(dbase.newPoint(position));
	}
	
	/**
	// find end section of frame part or frame between two section planes
	*/
	private void detectFrameEnd(Mesh mesh,Mesh resultMesh, Database dbase, double[] center, double[] vec, double[] vec2, double[] vec3, double[] vec4, double[] basis2, double[] tg, double bbox0z, double bbox1z, Vertex[] vertexes3, Vertex[] vertexes2)
	{
		// temp vectors
		double[] vec5;
		int num = 0; // number of mesh's points in the sector
		
		int n = mesh.vertexCount();
		Enumeration en = mesh.vertexFirst();
		
		// get only mesh's points that lie in the sector
		for (int k = 0; k < n; k++)
		{
			Vertex vert;
			double[] pos;
			vert = (Vertex) en.nextElement();
			pos = vert.getPoint().position().get();
			// get vertex vector
			vec5 = doubleMath.sub3(pos, center);
			// if vertex fits in the sector
			if ((doubleMath.smul3(vec5, vec3) > 0) && (doubleMath.smul3(vec5, vec4) > 0))
			{
				// remember vertex to fetch it as needed
				vertexes3[num++] = vert;
			}
		}
		
		DoubleWrapper dotAint = new DoubleWrapper();
		DoubleWrapper dotDir = new DoubleWrapper();
		
		touchPlane(vertexes3, num, center, doubleMath.newmul3(vec3, -1), basis2, vec, tg[0],-1, true, dotAint, dotDir);
		
		// The values are copied out because the same wrappers are reused for the second side.
		double dotAint_frameEnd0_0 = dotAint.value;
		double dotDir_frameEnd0_0 = dotDir.value;
		
		vertexes2[0] = newVertex(resultMesh, dbase, doubleMath.add3( doubleMath.add3( center, doubleMath.newmul3(basis2, bbox0z) ), doubleMath.sub3( doubleMath.newmul3(vec, dotAint_frameEnd0_0 - bbox0z * tg[0]), doubleMath.newmul3(vec3, dotDir_frameEnd0_0) ) ));
		vertexes2[1] = newVertex(resultMesh, dbase, doubleMath.add3( doubleMath.add3( center, doubleMath.newmul3(basis2, bbox1z) ), doubleMath.sub3( doubleMath.newmul3(vec, dotAint_frameEnd0_0 - bbox1z * tg[0]), doubleMath.newmul3(vec3, dotDir_frameEnd0_0) ) ));
		
		touchPlane(vertexes3, num, center, doubleMath.newmul3(vec3, -1), basis2, vec, tg[1], 1, true, dotAint, dotDir);
		double dotAint_frameEnd1_0 = dotAint.value;
		double dotDir_frameEnd1_0 = dotDir.value;
		
		vertexes2[2] = newVertex(resultMesh, dbase, doubleMath.add3( doubleMath.add3( center, doubleMath.newmul3(basis2, bbox1z) ), doubleMath.sub3( doubleMath.newmul3(vec, dotAint_frameEnd1_0 - bbox1z * tg[1]), doubleMath.newmul3(vec3, dotDir_frameEnd1_0) ) ));
		vertexes2[3] = newVertex(resultMesh, dbase, doubleMath.add3( doubleMath.add3( center, doubleMath.newmul3(basis2, bbox0z) ), doubleMath.sub3( doubleMath.newmul3(vec, dotAint_frameEnd1_0 - bbox0z * tg[1]), doubleMath.newmul3(vec3, dotDir_frameEnd1_0) ) ));
	}
	
	/** deletes all triangles incident to vertex 'vert' */
	private void deleteTriangles(Vertex vert)
	{
		int n = vert.triangleCount();
		
		// The first triangle is fetched afresh each time because deleting one changes the vertex's
		// own triangle list.
		for (int i = 0; i < n; i++)
		{
			// triangle interface
			Triangle tri = (Triangle) vert.triangleFirst().nextElement();
			
			// remove triangle
			tri.deleteThis();
		}
	}
	
	/** counts spine point from the four section vertexes starting at 'where' */
	private double[] spinePoint(Vertex[] arr, int where, Object exportMode, double[] center)
	{
		double[] vec;
		if ( exportMode.equals(EXTRUSION) )
		{
			// for extrusion spine point is average vertexes position in the section
			return doubleMath.newdiv3( doubleMath.add3( doubleMath.add3( arr[where].getPoint().position().get(), arr[where + 1].getPoint().position().get()), 
														doubleMath.add3( arr[where + 2].getPoint().position().get(), arr[where + 3].getPoint().position().get() ) ), 
										4.
									);
		}
		else // for ILS we need one point moved away from the center by offset
		{
			vec = doubleMath.newdiv3( doubleMath.add3( arr[where + 2].getPoint().position().get(), arr[where + 3].getPoint().position().get() ), 2.0 );
			double[] norm = doubleMath.norm(doubleMath.sub3( vec, center ) );
			return doubleMath.add3( vec, doubleMath.newmul3( norm, m_offset ) );
		}
	}
	
	// find end of stringer between two planes perpendicular to its axis
	
	/** return true if detection matter is succeded */
	private boolean detectStringerEnd(Mesh mesh,Mesh mesh2, Database dbase, double outside, double inside, double[] average, double[][] basis, Vertex[] vertexes3, Vertex[] vertexes2, double[] sectionSize)
	{
		// temp vector
		double[] vec;
		double[][] vecs = new double[4][];
		int num = 0; // number of mesh's points between the planes
		// get all mesh's points that lie between the planes
		int n = mesh.vertexCount();
		Enumeration en = mesh.vertexFirst();
		for (int k = 0; k < n; k++)
		{
			Vertex vert;
			vert = (Vertex) en.nextElement();
			// get vertex vector
			vec = doubleMath.sub3( vert.getPoint().position().get(), average);
			// position along the stringer axis
			double t = doubleMath.smul3(vec, basis[0]);
			// Keeps vertices whose axial position lies between the two planes, whichever order
			// they are in.
			if ((t > outside ? 1 : 0) != (t > inside ? 1 : 0))
			{
				// remember vertex to fetch it as needed
				vertexes3[num++] = vert;
			}
		}
		// No vertices in the slab means no end is found there and the caller clears its stored
		// end.
		if (num == 0) // if there are no points between the planes
		{
			return false;
		}
		// direction to the stringer end
		double[] basis0 = ((outside > inside) ? basis[0] : doubleMath.newmul3(basis[0], -1));
		// outermost points in four diagonal directions
		vecs[0] = touchPlane2(vertexes3, num, doubleMath.add3( doubleMath.add3(basis0, basis[1]), basis[2] ) );
		vecs[1] = touchPlane2(vertexes3, num, doubleMath.sub3( doubleMath.add3(basis0, basis[1]), basis[2] ) );
		vecs[2] = touchPlane2(vertexes3, num, doubleMath.sub3( doubleMath.sub3(basis0, basis[1]), basis[2] ) );
		vecs[3] = touchPlane2(vertexes3, num, doubleMath.add3( doubleMath.sub3(basis0, basis[1]), basis[2]) );
		
		if (m_thickVar) // if thickness was specified by variation
		{
			// adjust stringer end
			adjustStringerSection(vecs, sectionSize);
		}
		for (int k = 0; k < 4; k++)
			vertexes2[k] = newVertex(mesh2, dbase, vecs[k]);
			
		return true;
	}
	
	/** finds outermost point of tringles mesh in given direction */
	private double[] touchPlane2(Vertex[] arr, int num, double[] norm)
	{
		double max = -9e9;
		// outermost mesh's point
		Vertex vert = arr[0];
		
		// find outermost vertex perpendicular to plane's direction
		for (int i = 0; i < num; i++)
		{
			double t;
			// vertex
			double[] pos ;
			pos = arr[i].getPoint().position().get();
						
			t = doubleMath.smul3(norm, pos);
			if (max < t) // found greater (to given direction) point
			{
				max = t;
				vert = arr[i];
			}
		}
		return vert.getPoint().position().get();
	}
	
	/** adjust stringer section to have given symmetric rectangle size */
	private void adjustStringerSection(double[][] arr, double[] sectionSize)
	{
		// first direction of the section
		double[] dir1 = doubleMath.sub3( doubleMath.add3( arr[0], arr[1] ), doubleMath.add3( arr[2], arr[3] ) );
		
		// second direction of the section
		double[] dir2 = doubleMath.sub3( doubleMath.sub3( arr[0], arr[1] ), doubleMath.sub3( arr[2], arr[3] ) );
		
		// set correct end vector length
		if (!doubleMath.is0(dir1)) doubleMath.mul3( dir1, sectionSize[0] / doubleMath.vecmod3(dir1) );
		if (!doubleMath.is0(dir2)) doubleMath.mul3( dir2, sectionSize[1] / doubleMath.vecmod3(dir2) );
		
		double[] vec = doubleMath.newdiv3( doubleMath.add3( doubleMath.add3( arr[0], arr[1] ),
		                                                    doubleMath.add3( arr[2], arr[3] ) ), 4.);
		arr[0] = doubleMath.add3( doubleMath.add3( vec, dir1 ), dir2 );
		arr[1] = doubleMath.sub3( doubleMath.add3( vec, dir1 ), dir2 );
		arr[2] = doubleMath.sub3( doubleMath.sub3( vec, dir1 ), dir2 );
		arr[3] = doubleMath.add3( doubleMath.sub3( vec, dir1 ), dir2 );
	}
	
	/**
	 * Creates triangle in the right order.
	 */
	private void newTriangle(Vertex a, Vertex b, Vertex c)
	{
		// Vertices are reordered for clockwise meshes so faces stay outward in either orientation.
		if (m_ccw) result.newTriangle(new Vertex[] { a, b, c });
		else result.newTriangle(new Vertex[] { a, c, b });
	}
	
	// =================================================- = Nested Classes --=
	
	/**
	* Description of class holding common field information about ready to use algorithms classes.
	*/
	private class Field
	{
		public String name; //!< name of field
		public String descr; //!< discription of field
		public String type; //!< parameter type, can be Integer, Double,
		// Boolean, String, Integer[], Double[][],
		// Mesh
		public Object value; //!< value, can be Integer, Double,
		// Boolean, String, Integer[], Double[][],
		// Mesh
		public Object defValue; //!< default value
		
		/** Constructor of field */
		//!< @param name field name
		//!< @param type field type
		//!< @param value field value
		//!< @param descr field discription
		public Field(String name, String type, Object value, String descr)
		{
			this.name = name;
			this.descr = descr;
			this.type = type;
			this.value = value;
			this.defValue = value;
		}
	};
	
	/**
	 * A mutable holder so touchPlane can return two extra values.
	 */
	private class DoubleWrapper
	{
		public DoubleWrapper() {}
		public DoubleWrapper(double init) 
		{
			value = init;
		}
		
		public double value;
	}
}
