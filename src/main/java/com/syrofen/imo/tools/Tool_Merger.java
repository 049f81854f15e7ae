/*
 * Merges the selected shapes into a single shape that takes the place of the first one selected.
 * start collects each selected shape node that has geometry and converts it to a mesh. It
 * transforms every mesh after the first using the first node's matrix, then runs a Splitter in
 * MERGE mode over all of them. The merged mesh becomes the first node's geometry, with the first
 * geometry's material. The other nodes are removed from the scene, and a MergerUndo records the
 * old geometry and the removed nodes so the merge can be reversed.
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
import com.syrofen.jgdb.oracle.Beans.Splitter;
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

public class Tool_Merger implements IMO_Tool {
	
	private static String m_version = "3.0.0.1";
	
	final public String getName() {return "Merger Tool";}
	final public String getDescription() {return "Merge Selected Shapes to one";}
	final public String getVersion() {return m_version;}
	private boolean cont = true;
	private ProgressClient m_progress ;
	
	public void setProgressClient ( ProgressClient progressClient ) {
		m_progress = progressClient;
	}
	final public Icon getIcon() {
		return new ImageIcon(Tool_Merger.class.getResource("merge.GIF"));
	}

	final public boolean start(Frame parent, MOScene scene, View view) {

		// A null scene counts as success and changes nothing.
		if (scene == null) return true;
		try {
			Iterator iterNodes = scene.getAllNodes();
			if (iterNodes == null) {
				JOptionPane.showMessageDialog(IMOFrame.get(), "Scene is empty");
				return false;
			}
			float notify = 0.0f;
			float[] firstMatrix = null;
			int allTriangleCount = 0;
			if (m_progress != null) {
				m_progress.activate(true);
			}
			// Load selected models from the scene
			if (m_progress != null) {
				cont = m_progress.notify(notify, "  Loading models...");
			}
			Vector geometries = new Vector();
			Vector meshes = new Vector();
			Vector nodes = new Vector();
			GeometryMeshHelper m_helper = new GeometryMeshHelper();
			while (iterNodes.hasNext()) {
				MONode node = (MONode) iterNodes.next();
				if (node.isShape() && (node.selected() == 3) && (node.getGeometry() != null)) {
					Geometry geometry = node.getGeometry();
					Mesh mesh = m_helper.addGeometry(geometry);
					float[] matrix = node.getGlobalMatrix();
					if ( matrix == null ) {
						// When a node has no global matrix, a fixed 12-value matrix is used
						// instead, so the Pos calls below always get 12 entries.
						matrix = new float[]{0.0f,0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f};
					}
					// The first node's mesh is left untransformed. invertPos of its matrix is
					// kept, and each later node's matrix is multiplied with it before the product
					// is applied to that node's mesh.
					if ( firstMatrix == null ) {
						firstMatrix = Pos.invertPos(matrix);
					} else {
						matrix = Pos.multiplyPosPos(firstMatrix, matrix);
						// applyTransform takes doubles, so the 12 float entries are widened one by
						// one.
						double[] dm = new double[12];
						for (int j=0; j < 12; j++) {
							dm[j] = (double) matrix[j];							
						}
						mesh.applyTransform(dm);
					}
					meshes.add(mesh);
					nodes.add(node);
					geometries.add(geometry);
					allTriangleCount += geometry.getTraingleCount();
				}
			}
			if (geometries.size() == 0) {
				JOptionPane.showMessageDialog(IMOFrame.get(), "No IndexedFaceSets selected");
				return false;
			}
            // A merge needs at least two shapes, so both zero and one selected shape return false
            // with a message.
            if (geometries.size() == 1) {
                JOptionPane.showMessageDialog(IMOFrame.get(), "Only one IndexedFaceSets selected, need more one");
                return false;
            }
			Splitter splitter = new Splitter();
			if (m_progress != null) {
				m_progress.notify(notify, "  Mergering...");
				splitter.setProgressClient(m_progress);
			}
			// The mode must be set to MERGE before run, because the same Splitter class is also
			// used for other modes.
			splitter.setField("mode", Splitter.MERGE);
			if (splitter.run((Mesh[])meshes.toArray(new Mesh[0])) == -1) {
				String str = splitter.getLastError();
				if (str != null && str.length() > 0) {
					str = "\n" + str;
				} else {
					str = "";
				}
				JOptionPane.showMessageDialog(IMOFrame.get(), "Merge failed" + str);
				return false;
			}
			if (m_progress != null) {
				m_progress.notify(notify, "  completing...");
			}
			// The merged output is the first element of the Mesh array that the splitter stores in
			// its result field.
			Mesh result = ((Mesh[])splitter.getField("result"))[0];
            
			Geometry firstGeometry = (Geometry) geometries.elementAt(0);
			MONode majorNode = (MONode) nodes.get(0);
			// The new geometry reuses the first shape's material object and replaces the geometry
			// on the first node, so that node's place and matrix in the scene are kept.
			Geometry newGeometry = m_helper.cteateGeometry(result,((Geometry) geometries.elementAt(0)).getMaterialObject() );
			majorNode.setGeometry(newGeometry);
            Vector deletedNodes = new Vector();
			// Index 0 is the node that received the merged geometry, so only the nodes from index
			// 1 onward are removed.
			for (int i = 1; i < nodes.size(); i++) {
				MONode node = (MONode) nodes.get(i);
                MONode deletedNode = node;
				// Climbs from the node while each parent has exactly one child, and deletes the
				// highest node reached. For a chain A to B to C, where B holds only C and A has
				// two children, the walk goes from C to B, stops at A, and deletes B along with C.
				while( true ) {
                    if ( deletedNode.getParent() == null ) break;
                    MONode parentNode = deletedNode.getParent();
                    if ( parentNode.getChoildsCount() != 1 ) break;
                    deletedNode = parentNode;
                }
				scene.deleteNode ( deletedNode );
                // The removed subtree roots are kept so that undo can add them back and redo can
                // remove them again.
                deletedNodes.add(deletedNode);   
			}
			if (m_progress != null) {
				m_progress.activate(false);
			}
			IMOFrame.updateAllVisualNodesPresentations();
			IMOFrame.updateTableNodes();
			scene.update3D();
			// The merge is already applied, so the edit is added without calling redo. It must be
			// built after setGeometry, because its constructor reads the merged geometry from
			// majorNode.
			IMOFrame.getUndoManager().addEdit (new MergerUndo(scene, majorNode, firstGeometry, deletedNodes ));
			IMOFrame.get().updateUndo();
			// The count includes the node that kept the merged geometry, so three selected shapes
			// report "3 shapes merged successfully".
			JOptionPane.showMessageDialog(IMOFrame.get(), nodes.size() + " shapes merged successfully");
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			String str = ex.getMessage();
			if (str != null && str.length() > 0) {
				str = "\n" + str;
			} else {
				str = "";
			}
			JOptionPane.showMessageDialog(IMOFrame.get(), str = ex.getClass().getName() + str);
			return false;
		}
	}
    /**
     * A static nested class, so it holds only the scene, the node, both geometries and the removed
     * nodes, with no reference to the tool.
     */
    public static class MergerUndo implements UndoableEdit {
        private MOScene m_scene;
        private MONode m_originalNode;
        private Geometry m_originalGeometry;
        private Geometry m_newGeometry;
        private Vector m_deletedNodes;
        
        public MergerUndo ( MOScene scene, MONode originalNode,  Geometry originalGeometry, Vector deletedNodes) {
            m_scene = scene;
            m_originalNode = originalNode;
            m_originalGeometry = originalGeometry;
            // Whatever geometry the node has at construction time becomes the redo state.
            m_newGeometry = m_originalNode.getGeometry();
            m_deletedNodes = deletedNodes;
	    }

        /**
         * Undo restores the first node's original geometry and passes each removed node back to
         * scene.addNode, then refreshes the visual nodes, the node table, the 3D view and the undo
         * menu.
         */
        public void undo() throws CannotUndoException {
            m_originalNode.setGeometry(m_originalGeometry);
            for ( int i=0; i<m_deletedNodes.size(); i++ ) {
                m_scene.addNode((MONode)m_deletedNodes.elementAt(i) );
            }
            IMOFrame.updateAllVisualNodesPresentations();
            IMOFrame.updateTableNodes();
            m_scene.update3D();
            IMOFrame.get().updateUndo();
        }

        /**
         * Both canUndo and canRedo are constant true, independent of whether the edit was last
         * undone or redone.
         */
        public boolean canUndo() {return true;}

        public boolean canRedo() {return true;}

        public void redo() throws CannotRedoException {
            m_originalNode.setGeometry(m_newGeometry);
            for ( int i=0; i<m_deletedNodes.size(); i++ ) {
                m_scene.deleteNode((MONode)m_deletedNodes.elementAt(i) );
            }
            IMOFrame.updateAllVisualNodesPresentations();
            IMOFrame.updateTableNodes();
            m_scene.update3D();
            IMOFrame.get().updateUndo();
        }

        public void die() {
        }

        /**
         * Returning false keeps the undo manager from merging later edits into this one.
         */
        public boolean addEdit(UndoableEdit anEdit) {
            return false;
        }

        public boolean replaceEdit(UndoableEdit anEdit) {
            return false;
        }

        public boolean isSignificant() {return true;}

        public String getPresentationName() { return "Merger"; }

        public String getUndoPresentationName() {return "Undo Merge Shapes";}

        public String getRedoPresentationName()  {return "Redo Merge Shapes"; }
    }

}
