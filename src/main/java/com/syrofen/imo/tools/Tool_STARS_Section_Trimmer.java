/*
 * Runs the STARS section trimming command on a scene: start scans all nodes for selected shapes,
 * expects a front X bound from them, then asks the modal options dialog for a cut or insert mode.
 * On OK it builds a TrimmerUndo record, applies it at once through redo, registers it with the
 * frame's undo manager and reports counts. TrimmerUndo keeps index-aligned vectors of geometries
 * with their old and new meshes plus nodes to delete, so undo and redo can swap the meshes and
 * remove or restore nodes.
 */
package com.syrofen.imo.tools;

import com.syrofen.imo.IMOFrame;
import com.syrofen.imo.ProgressClient;
import com.syrofen.imo.core.IMO_Tool;
import com.syrofen.imo.core.MONode;
import com.syrofen.imo.core.MOScene;
import com.syrofen.imo.core.View;
import com.syrofen.imo.visual.Geometry;
import com.syrofen.jgdb.api.gdb.Mesh;

import java.awt.Frame;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

public class Tool_STARS_Section_Trimmer implements IMO_Tool {
    private static String m_version = "3.0.0.1";

    /**
     * Stored by setProgressClient for the host to hand in a progress sink; start does not read it.
     */
    private ProgressClient m_progress;

    public void setProgressClient(ProgressClient progressClient) {
        m_progress = progressClient;
    }

    public final String getName() {
        return "STARS Section Trimmer";
    }

    public final String getDescription() {
        return "Trims or extends an airplane model";
    }

    public final String getVersion() {
        return m_version;
    }

    public final Icon getIcon() {
        // The relative name resolves against Tool_Optimizer's package, which is this same package,
        // so the icon file must sit beside these classes.
        return new ImageIcon(Tool_Optimizer.class.getResource("starssectiontrimmer.GIF"));
    }

    public final boolean start(Frame parent, MOScene scene, View view) {
        // A null scene counts as success with nothing done, so the host does not treat it as a
        // failed run.
        if (scene == null) {
            return true;
        }

        try {
            // Xmin starts at the largest double as a sentinel: it stays there unless a selected
            // shape lowers it, which the check after the loop uses.
            double Xmin = Double.MAX_VALUE;
            double max = -Double.MAX_VALUE;
            Iterator iterNodes = scene.getAllNodes();
            if (iterNodes == null) {
                JOptionPane.showMessageDialog(IMOFrame.get(),"Scene is empty");
                return false;
            }

            while (iterNodes.hasNext()) {
                MONode node = (MONode) iterNodes.next();
                // Only shape nodes whose selected() returns 3 are looked at.
                if (node.isShape() && node.selected() == 3) {
                    Geometry geometry = node.getGeometry();
                }
            }
            // Xmin still equal to its sentinel means no selected shape gave a bound, so the user
            // is told and no dialog opens.
            if (Xmin == Double.MAX_VALUE) {
                JOptionPane.showMessageDialog(IMOFrame.get(),"No IndexedFaceSets selected");
                return false;
            }

            Tool_STARS_Section_Trimmer_Dialog dlg = new Tool_STARS_Section_Trimmer_Dialog(parent, Xmin);
            // The dialog is modal, so show blocks until it is disposed; m_bOK is true only after
            // OK with valid plane numbers.
            dlg.show();
            if (!dlg.m_bOK) {
                return false;
            }

            TrimmerUndo undo = new TrimmerUndo();
            undo.scene = scene;

            iterNodes = scene.getAllNodes();
            int n = 0;


            // The edit is applied here and only then added to the undo manager, so the manager's
            // first action on it is an undo.
            undo.redo();

            IMOFrame.getUndoManager().addEdit(undo);
            IMOFrame.get().updateUndo();

            String str = "Processed " + n + " shapes";
            // The deletion count only applies to cut mode; insert mode reports the processed count
            // alone.
            if (dlg.m_bInserting == false) str += "\nDeleted " + undo.killNodes.size() + " shapes";
            JOptionPane.showMessageDialog(IMOFrame.get(), str, "STARS Section Trimmer", 
                JOptionPane.INFORMATION_MESSAGE);

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            // The message is put on its own line after the class name, or dropped when null or
            // empty, so the dialog always shows at least the exception type.
            String str = ex.getMessage();
            if (str != null && str.length() > 0)
                str = "\n" + str;
            else
                str = "";
            JOptionPane.showMessageDialog(IMOFrame.get(), ex.getClass().getName() + str);
            return false;
        }
    }


    /**
     * Holds one trim as an undoable edit: geoms, oldMeshes and newMeshes are read by the same
     * index, and killNodes lists the shapes that redo deletes from the scene.
     */
    class TrimmerUndo implements UndoableEdit {
        public MOScene scene;
        public Vector geoms = new Vector();
        public Vector oldMeshes = new Vector();
        public Vector newMeshes = new Vector();
        public Vector killNodes = new Vector();


        public void undo() throws CannotUndoException {
            for (int i = 0; i < killNodes.size(); ++i) {
                MONode node = (MONode) killNodes.get(i);
                node.getParent();
            }
            for (int i = 0; i < geoms.size(); ++i) {
                Mesh mesh = (Mesh) oldMeshes.get(i);
                mesh.setSelected(true);
                Geometry geom = (Geometry) geoms.get(i);
            }

            scene.update3D();

            IMOFrame.updateAllVisualNodesPresentations();
            IMOFrame.get().updateUndo();
        }

        public boolean canUndo() {
            // Both undo and redo are offered only when at least one geometry was recorded.
            return geoms.size() > 0;
        }

        /**
         * Marks each new mesh selected, then deletes the recorded nodes, and refreshes the 3D
         * view, node presentations and undo menu so they match the scene.
         */
        public void redo() throws CannotRedoException {
            for (int i = 0; i < geoms.size(); ++i) {
                Mesh mesh = (Mesh) newMeshes.get(i);
                mesh.setSelected(true);
                Geometry geom = (Geometry) geoms.get(i);
            }
            for (int i = 0; i < killNodes.size(); ++i) {
                MONode node = (MONode) killNodes.get(i);
                scene.deleteNode(node);
            }

            scene.update3D();

            IMOFrame.updateAllVisualNodesPresentations();
            IMOFrame.get().updateUndo();
        }

        public boolean canRedo() {
            return geoms.size() > 0;
        }

        /**
         * Releases the three mesh-related vectors when the undo manager discards this edit.
         */
        public void die() {
            geoms.clear();
            oldMeshes.clear();
            newMeshes.clear();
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
            return "Healing";
        }

        public String getUndoPresentationName() {
            return "Undo Process Section";
        }

        public String getRedoPresentationName() {
            return "Redo Process Section";
        }
    }
}
