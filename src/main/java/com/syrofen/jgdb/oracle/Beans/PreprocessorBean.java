/*
 * Runs Preprocessor on an array of meshes as a DatabaseBean, acting as its callback. Settings live
 * in a TreeMap of Field records that getField and setField access by name, throwing
 * NoSuchElementException for unknown names. run computes one bounding box per mesh and copies the
 * radius into a new Preprocessor. The Preprocessor then reads and replaces meshes through getMesh,
 * setMesh and deleteMesh. These write into the caller's own array, so after run each merged mesh
 * sits in its group's label slot.
 */
package com.syrofen.jgdb.oracle.Beans;

import com.syrofen.jgdb.api.gdb.DatabaseBean;
import com.syrofen.jgdb.api.gdb.Mesh;
import com.syrofen.jgdb.api.gdb.ProgressClient;

import java.util.NoSuchElementException;
import java.util.Vector;

public class PreprocessorBean extends DatabaseBean implements Preprocessor.PreprocessorCallback {
	private java.util.TreeMap fields = new java.util.TreeMap(); //Field by name
	private ProgressClient m_progress;
	private String m_error = "";

	public PreprocessorBean() {
		fields.put("radius", new Field("Double", new Double(0.001), "Vertex concatenation radius"));
		fields.put("attributes", new Field("int[]", null, "" + "Array of integers representing mesh "
				+ "attributes, its length must be equal to number of meshes passed to the \"run\" function. "
				+ "Only Meshes with equal attributes are merged."));

		if (m_debugInfo) {
			System.out.println("PreprocessorBean loaded");
			System.out.println(getDiscription());
		}
	}

	public String getDiscription() {
		return "PreprocessorBean merges Meshes having close vertexes and merges these vertexes.";
	}

	public java.util.Enumeration getFields() {
		Vector names = new Vector();
		// TreeMap keys come out sorted, so the names are listed as "attributes" then "radius".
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
		Field fld = (Field) fields.get(field);
		if (fld == null) {
			throw new NoSuchElementException();
		}
		// No type check here; run later casts radius to Double and attributes to int[], so wrong
		// types fail there.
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

	private Mesh[] meshes;
	private int[] attributes;
	private BoundBox[] bboxes;

	public long run(Mesh[] pm) {
		m_error = "";
		// Held by reference: setMesh and deleteMesh change the caller's array.
		meshes = pm;
		attributes = (int[]) ((Field) fields.get("attributes")).value;

		int n = pm.length;
		// A missing or too short attribute array is replaced by zeros, so every mesh counts as
		// having equal attributes; a longer one is used as given.
		if (attributes == null || attributes.length < n) {
			attributes = new int[n];
		}
		bboxes = new BoundBox[n];

		for (int i = 0; i < n; i++) {
			bboxes[i] = new BoundBox();
			bboxes[i].meshBoundBox(pm[i]);
		}

		Preprocessor prepr = new Preprocessor();
		prepr.radius = ((Double) ((Field) fields.get("radius")).value).doubleValue();

		return prepr.preprocess(n, this) ? 0 : -1;
	}

	public String getLastError() {
		return m_error;
	}

	public void setProgressClient(com.syrofen.jgdb.api.gdb.ProgressClient client) {
		m_progress = client;
	}

	public Mesh getMesh(int i) {
		return meshes[i];
	}

	public int getAttributes(int i) {
		return attributes[i];
	}

	public BoundBox getBBox(int i) {
		return bboxes[i];
	}

	public void setMesh(int i, Mesh mesh) {
		meshes[i] = mesh;
	}

	public void deleteMesh(int i) {
		// A deleted slot gets a new mesh from the same database instead of null, so later getMesh
		// calls on it still return a Mesh.
		meshes[i] = meshes[i].database().newMesh();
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
			// defValue keeps the constructor value; setField changes only value.
			this.defValue = value;
		}
	}
}
