/*
 * Adapts a PreProcess instance to the DatabaseBean interface: setField("radius") passes a Double
 * radius on as a float, and run hands the meshes to runPreProcess. Results are read back
 * afterwards. Reading "size" returns the length of the deleted-mesh array and rewinds a cursor.
 * Each later "deletedMeshes" read then returns the next entry, so "size" must be read first.
 */
package com.syrofen.jgdb.oracle.Beans;

import com.syrofen.jgdb.api.gdb.DatabaseBean;
import com.syrofen.jgdb.api.gdb.Mesh;

import java.util.Enumeration;
import java.util.Vector;

public class PreProcessBean extends DatabaseBean {
	private static final int BEAN_VERSION = 0x00010002;

	public int getVersion() {
		return BEAN_VERSION;
	}

	public String getAllPartVersionString() {
		return super.getAllPartVersionString() + " modified(27.08.2004)";
	}

	private final PreProcess m_preprocess;

	public PreProcessBean() {
		m_preprocess = new PreProcess();
		m_fields.add(new String("radius"));
		m_fields.add(new String("deletedMeshes"));
		m_fields.add(new String("size"));
	}

	Vector m_fields = new Vector();

	public String getDiscription() {
		return "PreProcess Module, com.syrofen.jgdb.oracle.Beans.PreProcessBean";
	};

	public Enumeration getFields() {
		return m_fields.elements();
	};

	public String getDiscription(String field) {
		return "E_NOT_IMPLEMENT";
	};

	public String getType(String field) {
		return "E_NOT_IMPLEMENT";
	};

	public Object getDefaultValue(String field) {
		return "E_NOT_IMPLEMENT";
	};

	public void setField(String field, Object val) {
		if (field.equals("radius")) {
			// The value must be a Double, or the cast throws ClassCastException; names other than
			// "radius" are ignored.
			double r = ((Double) val).doubleValue();
			m_preprocess.setRadius((float) r);
		};
	};

	/**
	 * Cursor into m_deletedMeshes, shared by the "size" and "deletedMeshes" reads.
	 */
	private int pos = 0;

	public Object getField(String field) {
		if (field.equals("size")) {
			// reading the size restarts the "deletedMeshes" iteration
			pos = 0;
			if (m_preprocess.m_deletedMeshes != null) {
				return new Integer(m_preprocess.m_deletedMeshes.length);
			}
			return new Integer(0);
		}
		if (field.equals("deletedMeshes")) {
			// Each call returns one entry and advances the cursor: with a size of 3, reads one to
			// three return entries 0, 1 and 2.
			return m_preprocess.m_deletedMeshes[pos++];
		}
		return null;
	};

	public long run(Mesh[] mesh) {
		return m_preprocess.runPreProcess(mesh);
	}

	public String getLastError() {
		return "E_NOT_IMPLEMENT";
	}

	public void setProgressClient(com.syrofen.jgdb.api.gdb.ProgressClient client) {
		m_preprocess.setProgressClient(client);
	}
}
