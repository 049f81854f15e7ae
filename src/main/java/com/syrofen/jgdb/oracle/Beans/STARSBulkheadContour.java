/*
 * Builds, for one mesh laid out along X, a series of YZ-plane rectangles that bound its cross
 * sections. run requires exactly one mesh and quality >= 2. It takes an orientation from
 * FindBasisMatrix, derives two axes across X and finds the X range of the vertices. At each of
 * quality planes of constant X it intersects every edge and records the extent of the crossing
 * points along those axes. Corners go to the read-only "contour" and "Xrange" fields, read with
 * getField after a successful run.
 */
package com.syrofen.jgdb.oracle.Beans;

import com.syrofen.jgdb.api.gdb.DatabaseBean;
import com.syrofen.jgdb.api.gdb.Edge;
import com.syrofen.jgdb.api.gdb.Mesh;
import com.syrofen.jgdb.api.gdb.ProgressClient;
import com.syrofen.jgdb.api.gdb.Vertex;
import com.syrofen.jgdb.oracle.util.math.doubleMath;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

public class STARSBulkheadContour extends DatabaseBean {
	private java.util.TreeMap fields = new java.util.TreeMap(); //Field by name
	private ProgressClient m_progress;
	private String m_error = "";

	public STARSBulkheadContour() {
		fields.put("quality", new Field("Integer", new Integer(10), "Quality of contour detection"));
		fields.put("contour", new Field("double[][][]", null, "" + "quality*4*2 array containing sequence of 2D "
				+ "rectangles defined in the YZ planes, representing the geometry contour (read-only)"));
		fields.put("Xrange", new Field("double[]", null, "range of X coordinates (read-only)"));

		if (m_debugInfo) {
			System.out.println("STARSBulkheadContour bean loaded");
			System.out.println(getDiscription());
		}
	}

	public String getDiscription() {
		return "STARSBulkheadContour bean calculates\nthe contours of a bulkhead (BHD).";
	}

	public java.util.Enumeration getFields() {
		Vector names = new Vector();
		Object[] arr = fields.keySet().toArray();
		for (int i = 0; i < arr.length; i++)
				names.addElement((String) arr[i]);
		return names.elements();
	}

	public String getDiscription(String field) {
		Field fld = (Field) fields.get(field);
		if (fld == null) {
			throw new NoSuchElementException();
		}
		return fld.descr;
	}

	public final String getType(String field) {
		Field fld = (Field) fields.get(field);
		if (fld == null) {
			throw new NoSuchElementException();
		}
		return fld.type;
	}

	public final Object getDefaultValue(String field) {
		Field fld = (Field) fields.get(field);
		if (fld == null) {
			throw new NoSuchElementException();
		}
		return fld.defValue;
	}

	public final void setField(String field, Object val) {
		// The name check precedes the lookup, so unknown names also raise this RuntimeException
		// rather than NoSuchElementException.
		if (!field.equals("quality")) {
			throw new RuntimeException(field + " is read-only");
		}
		Field fld = (Field) fields.get(field);
		if (fld == null) {
			throw new NoSuchElementException();
		}
		fld.value = val;
	}

	public final Object getField(String field) {
		Field fld = (Field) fields.get(field);
		if (fld == null) {
			throw new NoSuchElementException();
		}
		return fld.value;
	}

	public int getVersion() {
		return 0x00010001;
	}

	public long run(Mesh[] pm) {
		m_error = "";
		if (pm.length != 1) {
			return error("Can process only one Mesh");
		}
		int quality = ((Integer) ((Field) fields.get("quality")).value).intValue();

		if (quality < 2) {
			return error("quality<2");
		}

		com.syrofen.jgdb.api.gdb.DatabaseBean bean;

		bean = new FindBasisMatrix();

		if (bean.run(pm) == -1) {
			return error("FindBasisMatrix: " + bean.getLastError());
		}

		double[][] basis = (double[][]) bean.getField("basis");
		// assuming that object is a Bulkhead shifted along X axis
		//make changes in basis to make Y axe horisontally
		basis[1] = doubleMath.norm(doubleMath.vmul3(basis[2], new double[] { 1, 0, 0 }));
		basis[2] = doubleMath.norm(doubleMath.vmul3(new double[] { 1, 0, 0 }, basis[1]));

		Mesh mesh = pm[0];
		int n = mesh.vertexCount();
		// An empty mesh ends the run with -1 before any output field is written.
		if (n == 0) {
			return -1;
		}

		Enumeration en = mesh.vertexFirst();
		//get range of X coordinates
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;

		for (int i = 0; i < n; i++) {
			Vertex vert = (Vertex) en.nextElement();
			double x = vert.getPoint().position().x();
			if (min > x) {
				min = x;
			}
			if (max < x) {
				max = x;
			}
		}
		double[][][] contour = new double[quality][4][2];

		//loop for all X
		for (int i = 0; i < quality; i++) {
			// Slices stay just inside the range: for quality 10, i = 0 gives min +
			// 0.0011*(max-min) and i = 9 gives min + 0.9989*(max-min), so no plane passes exactly
			// through the extreme vertices.
			double x = min + (i + 0.01) / (quality - 0.98) * (max - min);
			//calculate section in (Y,Z) coordinates
			n = mesh.edgeCount();
			en = mesh.edgeFirst();
			// Running minimum and maximum of the crossing points along the two axes; if no edge
			// crosses the plane they stay at +/-Double.MAX_VALUE and the rectangle is built from
			// those.
			double[] bsquare1 = new double[] { Double.MAX_VALUE, Double.MAX_VALUE };
			double[] bsquare2 = new double[] { -Double.MAX_VALUE, -Double.MAX_VALUE };
			for (int j = 0; j < n; j++) {
				Edge edge = (Edge) en.nextElement();
				double[] dot = new double[2];
				double[][] vecs = new double[2][];
				for (int k = 0; k < 2; k++) {
					Vertex vert = edge.getVertex(k);
					vecs[k] = vert.getPoint().position().get();
					dot[k] = vecs[k][0] - x;
				}
				// The signed X distances differ in sign only when the endpoints lie strictly on
				// both sides; an endpoint exactly on the plane gives 0 and the edge is skipped.
				if (dot[0] * dot[1] < 0) //crossing a section
				{
					// Interpolation weighted by the signed distances, (v1*d0 - v0*d1)/(d0 - d1),
					// whose X component works out to exactly x.
					double[] vec = doubleMath.newdiv3(doubleMath.sub3(doubleMath.newmul3(vecs[1], dot[0]), doubleMath
							.newmul3(vecs[0], dot[1])), dot[0] - dot[1]);
					double[] vec2d2 = new double[] { doubleMath.smul3(vec, basis[1]), doubleMath.smul3(vec, basis[2]) };
					for (int l = 0; l < 2; l++) {
						if (bsquare1[l] > vec2d2[l]) {
							bsquare1[l] = vec2d2[l];
						}
						if (bsquare2[l] < vec2d2[l]) {
							bsquare2[l] = vec2d2[l];
						}
					}
				}
			}
			// Corners run (min,min), (min,max), (max,max), (max,min) in the two-axis frame; each
			// becomes a 3D vector and only its Y and Z components are stored.
			double[] vec = doubleMath.add3(doubleMath.newmul3(basis[1], bsquare1[0]), doubleMath.newmul3(basis[2],
					bsquare1[1]));
			contour[i][0][0] = vec[1];
			contour[i][0][1] = vec[2];
			vec = doubleMath.add3(doubleMath.newmul3(basis[1], bsquare1[0]), doubleMath.newmul3(basis[2], bsquare2[1]));
			contour[i][1][0] = vec[1];
			contour[i][1][1] = vec[2];
			vec = doubleMath.add3(doubleMath.newmul3(basis[1], bsquare2[0]), doubleMath.newmul3(basis[2], bsquare2[1]));
			contour[i][2][0] = vec[1];
			contour[i][2][1] = vec[2];
			vec = doubleMath.add3(doubleMath.newmul3(basis[1], bsquare2[0]), doubleMath.newmul3(basis[2], bsquare1[1]));
			contour[i][3][0] = vec[1];
			contour[i][3][1] = vec[2];
		}
		((Field) fields.get("contour")).value = contour;
		((Field) fields.get("Xrange")).value = new double[] { min, max };
		return 0;
	}

	public String getLastError() {
		return m_error;
	}

	public void setProgressClient(com.syrofen.jgdb.api.gdb.ProgressClient client) {
		m_progress = client;
	}

	/**
	 * Records the message for getLastError and gives the -1 failure code that run returns.
	 */
	private long error(String str) {
		m_error = str;
		return -1;
	}

	private class Field {
		public String descr;
		public String type;
		public Object value;
		public Object defValue;

		public Field(String type, Object value, String descr) {
			this.descr = descr;
			this.type = type;
			this.value = value;
			this.defValue = value;
		}
	}
}
