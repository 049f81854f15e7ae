/*
 * Heals cracks in the geometry of selected shape nodes and makes the change undoable. start
 * collects each qualifying node, keeps its current geometry and a copy, and converts each geometry
 * to a mesh through a single GeometryMeshHelper. It then runs BederovHealer once over all the
 * meshes. If the healer reports fixes, each healed mesh is written into the matching copy, and a
 * HealerUndo swaps the copies into the nodes and goes onto the application's undo manager. The
 * result code decides the path: -1 is failure, 0 means nothing to heal, 2 means partly healed, and
 * any other value is reported as fully healed.
 */
package com.syrofen.imo.tools;

import com.syrofen.imo.IMOFrame;
import com.syrofen.imo.ProgressClient;
import com.syrofen.imo.core.GeometryMeshHelper;
import com.syrofen.imo.core.IMO_Tool;
import com.syrofen.imo.core.MONode;
import com.syrofen.imo.core.MOScene;
import com.syrofen.imo.core.View;
import com.syrofen.imo.visual.Geometry;
import com.syrofen.jgdb.api.gdb.Mesh;
import com.syrofen.jgdb.oracle.Beans.BederovHealer;

import java.awt.Frame;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

public class Tool_Healer implements IMO_Tool {
	private static String m_version = "3.0.0.1";

	/**
	 * Progress reporting is optional, and every use of m_progress is guarded by a null check.
	 */
	private ProgressClient m_progress ;
	public Tool_Healer() {}
	
	public void setProgressClient ( ProgressClient progressClient ) {
		m_progress = progressClient;
	}

	final public String getName() {return "Geometry Healer";}
	final public String getDescription() {return "Healing of cracks and T-junctions in CAD geometry";}
	final public String getVersion() {return m_version;}
	
	final public Icon getIcon() {
		return new ImageIcon(Tool_Optimizer.class.getResource("healer.GIF"));
	}

	final public boolean start(Frame parent, MOScene scene, View view) {
		// A null scene counts as success and changes nothing.
		if (scene == null) return true;
		try {

			// The four vectors below are filled together in one loop, so index i names the same
			// node in each of them. The write-back loop and HealerUndo both rely on this
			// alignment.
			Vector m_nodes = new Vector();
			Vector m_firstGeometries = new Vector();
			Vector m_lastGeometries = new Vector();
			GeometryMeshHelper m_helper = new GeometryMeshHelper();

			Vector meshes = new Vector();
			Iterator iterNodes = scene.getAllNodes();
			if (iterNodes == null) {
				JOptionPane.showMessageDialog(IMOFrame.get(), "Scene is empty");
				return false;
			}
			if (m_progress != null) {
				m_progress.activate(true);
			}
			float notify = 0.0f;
			int allTriangleCount = 0;
			if (m_progress != null) {
				cont = m_progress.notify(notify, "  Loading models...");
			}
			while (iterNodes.hasNext()) {
				MONode node = (MONode) iterNodes.next();
				// Only shape nodes whose selected() returns 3 are healed.
				if (node.isShape() && node.selected() == 3 ) {
					Geometry geom = node.getGeometry();
					// A copy receives the healed mesh, so geom, which older undo steps may hold,
					// stays as it is, and undo restores it.
					m_lastGeometries.add(geom.copyGeometry());
					m_firstGeometries.add(geom);
					meshes.add(m_helper.addGeometry(geom));
					m_nodes.add (node);
					allTriangleCount += geom.getTraingleCount();
				}
			}
			if (m_firstGeometries.size() == 0) {
				JOptionPane.showMessageDialog(IMOFrame.get(), "No IndexedFaceSets selected");
				return false;
			}
			BederovHealer healer = new BederovHealer();
			if (m_progress != null) {
				m_progress.notify(notify, "  Healing...");
				healer.setProgressClient(m_progress);
			}
			// All meshes go to the healer in a single call, so it works on them together instead
			// of one shape at a time.
			long result = healer.run((Mesh[])meshes.toArray(new Mesh[0]));
			// On failure the healer's last error, if it is not empty, is appended on a new line.
			// No geometry is changed and no undo entry is made.
			if ((result == -1)) {
				String str = healer.getLastError();
				if (str != null && str.length() > 0) {
					str = "\n" + str;
				} else {
					str = "";
				}
				JOptionPane.showMessageDialog(IMOFrame.get(), "Healing failed" + str);
				return false;
			}
			if (m_progress != null) {
				m_progress.activate(false);
			}
			String str;
			// A result of 0 skips the write-back, so the scene and the undo history stay untouched
			// and only the message is shown.
			if (result == 0) {
				str = "No cracks found";
			} else {
				if (result == 2) {
					str = "Not all cracks fixed";
				} else {
					str = "All cracks fixed";
				}
				// The broken-edge counts are read back as Integer fields, for example "Before
				// healing: 12 cracks / After healing: 3 cracks" when the result is 2.
				str += "\nBefore healing: " + ((Integer) healer.getField("originalBrokenEdges")).intValue() + " cracks";
				str += "\nAfter healing: " + ((Integer) healer.getField("resultBrokenEdges")).intValue() + " cracks";
				// Update scene
				for (int i=0; i<meshes.size(); i++) {
					// The healed mesh at index i is written into the copy at the same index.
					m_helper.updateGeometry((Geometry)m_lastGeometries.elementAt(i), (Mesh)meshes.elementAt(i));
				}
				// The originals become the undo state and the healed copies the redo state.
				// Calling redo here applies the heal through the same code path that a later Redo
				// uses, and only then is the edit recorded.
				HealerUndo undo = new HealerUndo(scene, m_nodes, m_firstGeometries, m_lastGeometries);
				undo.redo();
				IMOFrame.getUndoManager().addEdit(undo);
				IMOFrame.get().updateUndo();
			}
			JOptionPane.showMessageDialog(IMOFrame.get(), str);
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			String str = ex.getMessage();
			if (str != null && str.length() > 0) {
				str = "\n" + str;
			} else {
				str = "";
			}
			JOptionPane.showMessageDialog(IMOFrame.get(), ex.getClass().getName() + str);
			return false;
		}
	}
	
	private boolean cont = true;
	
	/**
	 * Holds the very Vector objects that start built, not copies, and swaps whole Geometry objects
	 * between them and the nodes.
	 */
	class HealerUndo implements UndoableEdit {
		private MOScene m_scene;
		private Vector nodes = new Vector();
		private Vector oldGeoms = new Vector();
		private Vector newGeoms = new Vector();
	
		public HealerUndo(MOScene scene, Vector n, Vector oldG, Vector newG) {
			m_scene = scene;
			nodes = n;
			oldGeoms = oldG;
			newGeoms = newG;
		}
		/**
		 * Puts back each node's pre-heal geometry, then refreshes the view and the undo menu
		 * state.
		 */
		public void undo() throws CannotUndoException {
			for (int i = 0; i < nodes.size(); i++) {
				((MONode) nodes.elementAt(i)).setGeometry((Geometry) oldGeoms.elementAt(i));
			}
			IMOFrame.get().updateView();
			IMOFrame.get().updateUndo();
		}

		/**
		 * Both canUndo and canRedo depend on nodes being non-empty, so both turn false once die
		 * has cleared the vectors.
		 */
		public boolean canUndo() {
			return (nodes.size() > 0);
		}

		public boolean canRedo() {
			return canUndo();
		}

		public void redo() throws CannotRedoException {
			for (int i = 0; i < nodes.size(); i++) {
				((MONode) nodes.elementAt(i)).setGeometry((Geometry) newGeoms.elementAt(i));
			}
			IMOFrame.get().updateView();
			IMOFrame.get().updateUndo();
		}

		public void die() {
			nodes.clear();
			oldGeoms.clear();
			newGeoms.clear();
		}

		/**
		 * Returning false keeps the undo manager from folding later edits into this one.
		 */
		public boolean addEdit(javax.swing.undo.UndoableEdit anEdit) {
			return false;
		}

		public boolean replaceEdit(javax.swing.undo.UndoableEdit anEdit) {
			return false;
		}

		public boolean isSignificant() {
			return true;
		}

		public String getPresentationName() {
			return "Healing";
		}

		public String getUndoPresentationName() {
			return "Undo Healing";
		}

		public String getRedoPresentationName() {
			return "Redo Healing";
		}
	}
}
