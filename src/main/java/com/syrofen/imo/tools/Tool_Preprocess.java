/*
 * Merges selected shapes and their close vertices by running a Preprocessor over meshes built from
 * the scene, then applies the outcome as a single undoable edit. start shows the options dialog
 * and gathers each selected shape into parallel vectors of nodes, world matrices, bounding boxes
 * and material codes. It then calls preprocess with the shape count and itself as the callback.
 * The callbacks use that index to read world-space meshes and to write back results, filling the
 * new-geometry and deleted-node vectors that PreprocessUndo applies on redo and reverses on undo.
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
import com.syrofen.imo.visual.Material;
import com.syrofen.jgdb.api.gdb.Mesh;
import com.syrofen.jgdb.oracle.Beans.BoundBox;
import com.syrofen.jgdb.oracle.Beans.Preprocessor;
import com.syrofen.jgdb.oracle.util.math.Pos;

import java.awt.Frame;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

//-----------------------------------------------------------------------
//
//	Tool_Preprocess
//	
//	Preprocesses selected shapes in the scene:
//	1. Concatenates vertices that lie close to each other. 
//	2. Merges close shapes
//
//-----------------------------------------------------------------------
public class Tool_Preprocess implements IMO_Tool, Preprocessor.PreprocessorCallback
{
	private static String m_version = "3.0.0.1";
	/**
	 * m_nodes through m_deletedNodes are assigned only while start runs, and entry i of each
	 * per-shape vector belongs to the same shape.
	 */
	private Vector m_nodes;					// selected shapes
	private Vector m_oldGeometries;			// geometries of old shapes
	private Vector m_newGeometries;			// geometries of new shapes
	private Vector m_attributes;
	private Vector m_matrices;
	private Vector m_bboxes;
	private Vector m_deletedNodes;
	private ProgressClient m_progress;
	
	private boolean cont = true;

	public void setProgressClient(ProgressClient m_progressClient)
	{
		m_progress = m_progressClient;
	}

	public final String getName() { return "Preprocess"; }
	public final String getDescription() { return "Connects close shapes, merges close points"; }
	public final String getVersion() { return m_version; }
	public final Icon getIcon() {
        return new ImageIcon(Tool_Optimizer.class.getResource("preprocess.GIF"));

    }

	// starts the tool and shows the options dialog
	public final boolean start(Frame parent, MOScene scene, View view)
	{
		// A null scene returns true without showing the dialog.
		if(scene==null) return true;
		try {
			// show dialog
			Tool_Preprocess_Dialog dlg = new Tool_Preprocess_Dialog(parent);
			dlg.show();
			if(!dlg.ok) return false;
			
			m_nodes = new Vector();
			m_oldGeometries = new Vector();
			m_newGeometries = new Vector();
			m_attributes = new Vector();
			m_matrices = new Vector();
			m_bboxes = new Vector();
			m_deletedNodes = new Vector();
			Iterator iterNodes=scene.getAllNodes();
			if(iterNodes==null) {
				JOptionPane.showMessageDialog(IMOFrame.get(),"Scene is empty"); return false; }
				
			while(iterNodes.hasNext()) {
				MONode node = (MONode)iterNodes.next();
				// Takes shape nodes whose selected() returns 3 and whose isUse is false; the two
				// null placeholders keep the geometry vectors aligned with m_nodes until setMesh
				// fills them.
				if(node.isShape() && node.selected()==3 && !node.isUse()) {
					Geometry geom = node.getGeometry();
					m_newGeometries.add(null);
					m_oldGeometries.add(null);	
					m_nodes.add(node);

					// create mesh from the shape
					Mesh mesh = (new GeometryMeshHelper()).addGeometry(geom);
					// The 12-float global matrix is widened to doubles and applied, so the mesh is
					// in world space; the same array is kept so setMesh can map results back.
					float matr1[] = node.getGlobalMatrix();
					double matr2[] = null;
					if(matr1!=null) {
						matr2 = new double[12];
 						for(int i=0; i<12; i++) matr2[i] = matr1[i];
						mesh.applyTransform(matr2);
					}
					m_matrices.add(matr2);
					BoundBox bbox = new BoundBox();
					bbox.meshBoundBox(mesh);
					m_bboxes.add(bbox);
					// get shape's material
					if(dlg.sameMaterial) {
						Material mat = geom.getMaterialObject();
						String str = mat.ambientIntensity+" "+toString(mat.diffuseColor)+" "+toString(mat.emissiveColor)+
							" "+mat.shininess+" "+toString(mat.specularColor)+" "+mat.transparency;
						m_attributes.add(new Integer(str.hashCode()));
					}
					else
						m_attributes.add(new Integer(0));
				}
			}
			
			// The vectors grow together, so an empty one means no node passed the filter.
			if(m_oldGeometries.size()==0) {
				JOptionPane.showMessageDialog(IMOFrame.get(),"No IndexedFaceSets selected"); return false; }

			// create preprocessor and start it 
			Preprocessor prepr = new Preprocessor();
			prepr.radius = dlg.radius;
			// preprocess calls back into this object by index, so every vector must be complete
			// before this call.
			if(!prepr.preprocess(m_nodes.size(), this))
				JOptionPane.showMessageDialog(IMOFrame.get(),"Error in preprocessor");
			else {
				// apply results and show them
				PreprocessUndo undo = new PreprocessUndo(scene, m_nodes, m_oldGeometries, m_newGeometries, m_deletedNodes);
				// redo applies the new geometries and deletions for the first time, and the edit
				// is then registered so that undo can reverse them.
				undo.redo();
				IMOFrame.getUndoManager().addEdit(undo);
				IMOFrame.get().updateUndo();
				// For example, 5 selected shapes with 2 deleted reports "5 shapes merged to 3".
				String str = "Preprocess successfully completed.\n"+(m_nodes.size())+" shapes merged to "+(m_nodes.size()-m_deletedNodes.size());
				JOptionPane.showMessageDialog(IMOFrame.get(),str);
			}
			// Only start's own references are dropped; the undo edit still holds the node,
			// geometry and deleted-node vectors.
			m_nodes = null;
			m_oldGeometries = null;
			m_newGeometries = null;
			m_attributes = null;
			m_matrices = null;
			m_bboxes = null;
			m_deletedNodes = null;
			return true;
		} catch(Exception exc) {
			exc.printStackTrace();
			String str = exc.getMessage();
			// A non-empty message is shown on its own line below the exception class name.
			if(str!=null && str.length()>0) str = "\n" + str; else str = "";
			JOptionPane.showMessageDialog(IMOFrame.get(), exc.getClass().getName()+str);
			m_nodes = null;
			m_oldGeometries = null;
			m_newGeometries = null;
			m_attributes = null;
			m_matrices = null;
			m_bboxes = null;
			m_deletedNodes = null;
			return false;
		}
	}

	/**
	 * Rebuilds a fresh mesh from the node's current geometry and moves it into world space with
	 * the stored matrix.
	 */
	public Mesh getMesh(int index)
	{
		Mesh mesh = (new GeometryMeshHelper()).addGeometry(((MONode)m_nodes.get(index)).getGeometry());
		double matr[] = (double[])m_matrices.get(index);
		if(matr!=null) mesh.applyTransform(matr);
		return mesh;
	}
	
	public int getAttributes(int index)
	{
		return ((Integer)m_attributes.get(index)).intValue();
	}

	public BoundBox getBBox(int index)
	{
		return (BoundBox)m_bboxes.get(index);
	}
	
	/**
	 * Keeps the current geometry for undo and maps the mesh back to the node's local space. It
	 * then writes the mesh into a copy, so the node itself is unchanged until redo.
	 */
	public void setMesh(int index, Mesh mesh)
	{
		Geometry geom = ((MONode)m_nodes.get(index)).getGeometry();
		m_oldGeometries.set(index, geom);
		double matr1[] = (double[])m_matrices.get(index);
		if(matr1!=null) {
			float matr2[] = new float[12];
			for(int i=0; i<12; i++) matr2[i] = (float)matr1[i];
			// Pos.invertPos works on floats, so the matrix is narrowed, inverted and written back
			// into matr1, the very array held in m_matrices at this index.
			matr2 = Pos.invertPos(matr2);
			for(int i=0; i<12; i++) matr1[i] = matr2[i];
			mesh.applyTransform(matr1);
		}
		geom = geom.copyGeometry();
		(new GeometryMeshHelper()).updateGeometry(geom, mesh);
		m_newGeometries.set(index, geom);
	}
	
	/**
	 * Only records the node; it leaves the scene when the edit is redone.
	 */
	public void deleteMesh(int index)
	{
		m_deletedNodes.add(m_nodes.get(index));
	}

	private String toString(float col[])
	{
		return ""+col[0]+' '+col[1]+' '+col[2];
	}
	
	// Undoable edit of the preprocessing
    public static class PreprocessUndo implements UndoableEdit {
    	private MOScene m_scene;
		private Vector m_nodes;
		private Vector m_oldGeometries;
		private Vector m_newGeometries;
		private Vector m_deletedNodes;

		public PreprocessUndo(MOScene scene, Vector nodes, Vector oldGeometries, Vector newGeometries, Vector deletedNodes)
		{
			m_scene = scene;
			m_nodes = nodes;
			m_oldGeometries = oldGeometries;
			m_newGeometries = newGeometries;
			m_deletedNodes = deletedNodes;
		}
		
        /**
         * Null marks a shape that setMesh never touched, so only shapes with a stored old geometry
         * are restored, and the deleted nodes are added back to the scene.
         */
        public void undo() throws CannotUndoException { 
			for(int i=0; i<m_nodes.size(); i++) {
	    		Geometry geom = (Geometry)m_oldGeometries.get(i);
	    		if(geom!=null) ((MONode)m_nodes.get(i)).setGeometry(geom);
	    	}
			for(int i=0; i<m_deletedNodes.size(); i++) {
    			m_scene.addNode((MONode)m_deletedNodes.elementAt(i));
			}
			IMOFrame.updateAllVisualNodesPresentations();
			IMOFrame.updateTableNodes();
	    	m_scene.update3D();
			IMOFrame.get().updateUndo();
		}

        public boolean canUndo() { return true; }
        public boolean canRedo() { return true; }

        /**
         * Mirrors undo: non-null new geometries replace the node geometry and the recorded nodes
         * are removed, then the views and the node table are refreshed.
         */
        public void redo() throws CannotRedoException {
			for(int i=0; i<m_nodes.size(); i++) {
	    		Geometry geom = (Geometry)m_newGeometries.get(i);
	    		if(geom!=null) ((MONode)m_nodes.get(i)).setGeometry(geom);
	    	}
			for(int i=0; i<m_deletedNodes.size(); i++) {
    			m_scene.deleteNode((MONode)m_deletedNodes.elementAt(i));
			}
			IMOFrame.updateAllVisualNodesPresentations();
			IMOFrame.updateTableNodes();
	    	m_scene.update3D();
			IMOFrame.get().updateUndo();
		}

        public void die() {
        	m_scene = null;
            m_nodes = null;
			m_oldGeometries = null;	
			m_newGeometries = null;	
		}

        /**
         * Returning false keeps each preprocess run as a separate undo step.
         */
        public boolean addEdit(UndoableEdit anEdit) { return false; }
        public boolean replaceEdit(UndoableEdit anEdit) { return false; }
        public boolean isSignificant() { return true; }

        public String getPresentationName() { return "Preprocess"; }
        public String getUndoPresentationName() { return "Undo Preprocess"; }
        public String getRedoPresentationName() { return "Redo Preprocess"; }
	}
}
