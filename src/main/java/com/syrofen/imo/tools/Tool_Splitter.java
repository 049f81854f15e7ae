/*
 * Splits each selected shape's mesh into its separate pieces with the library Splitter bean. For
 * every mesh the bean splits into more than one result, the original shape is replaced in the
 * scene by a new group with the same DEF name and parent, holding one new selected shape per piece
 * that reuses the original material. Each replacement pushes its own SplitterUndo, so undo and
 * redo swap the group and the original node as a unit, with one undo step per split shape.
 */
package com.syrofen.imo.tools;

import com.syrofen.imo.IMOFrame;
import com.syrofen.imo.ProgressClient;
import com.syrofen.imo.core.GeometryMeshHelper;
import com.syrofen.imo.core.IMO_Tool;
import com.syrofen.imo.core.MONode;
import com.syrofen.imo.core.MOScene;
import com.syrofen.imo.core.View;
import com.syrofen.imo.core.nodes.Group;
import com.syrofen.imo.core.nodes.Shape;
import com.syrofen.imo.visual.Material;
import com.syrofen.jgdb.api.gdb.Mesh;
import com.syrofen.jgdb.oracle.Beans.Splitter;

import java.awt.Frame;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

public class Tool_Splitter implements IMO_Tool {

    private static String m_version = "3.0.0.1";
    private ProgressClient m_progress;
    /**
     * Initialised to true but not read by the code here.
     */
    private boolean cont = true;

    public void setProgressClient(ProgressClient progressClient) {
        m_progress = progressClient;
    }
    
    public final String getName() {
        return "Splitter Tool";
    }

    public final String getDescription() {
        return "Split Selected Shapes";
    }

    public final String getVersion() {
        return m_version;
    }

    public final Icon getIcon() {
        return new ImageIcon(Tool_Merger.class.getResource("splitter.GIF"));
    }

    public final boolean start(Frame parent, MOScene scene, View view) {

        if (scene == null) return true;

        try {
            GeometryMeshHelper m_helper = new GeometryMeshHelper();
            Vector materials = new Vector();
            Vector meshes = new Vector();
            Vector nodes = new Vector();
            // Fills nodes and meshes as parallel vectors, so index i of each refers to the same
            // shape; the materials loop keeps that alignment.
            ToolsHelpers.LoadingModels(scene,m_progress,m_helper,nodes,meshes);
            for(int i=0; i < nodes.size(); i++){
                MONode node = (MONode)nodes.elementAt(i);
                materials.add( node.getGeometry().getMaterialObject() );
            }   

            // Materials are gathered before this check, which is harmless since an empty nodes
            // vector means that loop does not run.
            if (nodes.size() == 0){
                JOptionPane.showMessageDialog(IMOFrame.get(),"No IndexedFaceSets selected");
                return false;
            }

            Splitter splitter = new Splitter();
            splitter.setField("mode", Splitter.SPLIT);
            // Cleanup is switched off so the bean only separates pieces.
            splitter.setField("cleanup", new Boolean(false));

            for(int i=0, n=meshes.size(); i < n; i++){
                // A return of -1 marks a failed run on this mesh; that shape is left as it is and
                // the loop moves on.
                if(splitter.run(new Mesh[]{(Mesh)meshes.elementAt(i)}) == -1L)
                    continue;
                
                Mesh[] result = (Mesh[])splitter.getField("result");
                // A single result means the mesh is one piece, so replacing it with a group would
                // change nothing.
                if( result.length == 1 )
                    continue;
 
                MONode originalShape = (MONode)nodes.elementAt(i);
                String groupName = originalShape.getDefName();
                
                Group group = new Group();
                group.setScene(scene);
                if(groupName != null)
                    group.setDefName(groupName);
                
                // The group takes the original's parent and name so it sits where the shape was
                // before the shape is removed.
                group.setParent(originalShape.getParent());
                scene.addNode(group);
                scene.deleteNode( originalShape );
                
                // The edit is pushed before the pieces are added, but it refers to the group
                // object, so children attached to the group afterwards are undone and redone with
                // it.
                IMOFrame.getUndoManager().addEdit( new SplitterUndo(scene, originalShape, group) );
                
                for(int m=0; m < result.length; m++){
                    Mesh mesh = result[m];
                    Shape newShapeNode = new Shape();
                    newShapeNode.setScene(scene);
                    newShapeNode.setSelected( true );
                    // Every piece reuses the material of the shape it came from, found by the same
                    // index i.
                    newShapeNode.setGeometry( m_helper.cteateGeometry( mesh, (Material)materials.elementAt(i) ) );
                    newShapeNode.setParent(group);                        
                    scene.addNode(newShapeNode);
                }
                
                group.setSelected(true);
                IMOFrame.updateTableNodes();
                IMOFrame.updateAllVisualNodesPresentations(group.getParent());
                scene.update3D();
            }

            IMOFrame.get().updateUndo();

            // The count is the number of selected shapes, including ones skipped because they
            // failed or were already one piece.
            JOptionPane.showMessageDialog(IMOFrame.get(), nodes.size() + " shapes successfully splitted");
        } catch (Exception ex) {
            ex.printStackTrace();
            String str = ex.getMessage();
            if (str != null && str.length() > 0)
                str = "\n" + str;
            else
                str = "";
            JOptionPane.showMessageDialog(IMOFrame.get(), str = ex.getClass().getName() + str);
            return false;
        }
        return true;
    }
    
    
    /**
     * Records one replacement of a shape by its split group; it is static so it can be built
     * without a tool instance.
     */
    public static class SplitterUndo implements UndoableEdit {

        private MOScene m_scene;
        private MONode m_originalNode;
        private MONode m_newGroup;
        
        
        public SplitterUndo(MOScene scene, MONode shape, MONode group) {
            m_scene = scene;
            m_originalNode = shape;
            m_newGroup = group;
        }

        /**
         * Adds the original back before removing the group, then refreshes the node table, the
         * presentations under the original's parent, the 3D view and the undo menu.
         */
        public void undo() throws CannotUndoException {
            m_scene.addNode(m_originalNode);
            m_scene.deleteNode(m_newGroup);
            IMOFrame.updateTableNodes();
            IMOFrame.updateAllVisualNodesPresentations(m_originalNode.getParent());
            m_scene.update3D();
            IMOFrame.get().updateUndo();
        }

        public boolean canUndo() {
            return true;
        }

        public boolean canRedo() {
            return true;
        }

        /**
         * Mirror of undo: the group goes back in and the original is removed again, with the same
         * refresh steps.
         */
        public void redo() throws CannotRedoException {
            m_scene.addNode(m_newGroup);
            m_scene.deleteNode(m_originalNode);
            IMOFrame.updateTableNodes();
            IMOFrame.updateAllVisualNodesPresentations(m_newGroup.getParent());
            m_scene.update3D();
            IMOFrame.get().updateUndo();
        }

        public void die() {
        }

        public boolean addEdit(UndoableEdit anEdit) {
            return false;
        }

        public boolean replaceEdit(UndoableEdit anEdit) {
            return false;
        }

        public boolean isSignificant() {
            return true;
        }

        public String getPresentationName() {
            return "Splitter";
        }

        public String getUndoPresentationName() {
            return "Undo Split Shapes";
        }

        public String getRedoPresentationName() {
            return "Redo Split Shapes";
        }
    }
}
