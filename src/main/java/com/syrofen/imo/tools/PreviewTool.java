/*
 * Base for mesh tools that run a DatabaseBean on the selected geometry inside a Preview dialog, so
 * the user can try a result before committing it. start resets the per-run vectors, loads nodes,
 * meshes and original geometries through ToolsHelpers, records each node's global matrix, and
 * shows the preview; the dialog then calls back into the previewUser_ methods. The vectors
 * m_nodes, meshes, m_firstGeometries, m_lastGeometries and m_transforms are indexed in parallel,
 * one slot per node. Ok writes the new geometries onto the nodes and registers a StringerUndo;
 * subclasses supply m_bean, the names and setOptions.
 */
package com.syrofen.imo.tools;

import com.syrofen.imo.IMOFrame;
import com.syrofen.imo.ProgressClient;
import com.syrofen.imo.core.GeometryMeshHelper;
import com.syrofen.imo.core.IMO_Tool;
import com.syrofen.imo.core.MONode;
import com.syrofen.imo.core.MOScene;
import com.syrofen.imo.core.NodesGeometryContainer;
import com.syrofen.imo.core.Preview;
import com.syrofen.imo.core.View;
import com.syrofen.imo.visual.Geometry;
import com.syrofen.jgdb.api.gdb.DatabaseBean;
import com.syrofen.jgdb.api.gdb.Mesh;

import java.awt.Frame;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

public abstract class PreviewTool implements IMO_Tool, Preview.previewUserInterface {
  private ProgressClient m_progress;

  public void setProgressClient(ProgressClient progress) {
    m_progress = progress;
  }

  public abstract String getName();

  public abstract String getDescription();

  public abstract String getVersion();

  public abstract Icon getIcon();

  private boolean cont = true;

  private final Vector m_nodes = new Vector();
  private final Vector m_firstGeometries = new Vector();
  private final Vector m_lastGeometries = new Vector();
  private final Vector m_transforms = new Vector();
  private final GeometryMeshHelper m_helper = new GeometryMeshHelper();
  private MOScene m_scene = null;
  private Preview m_preview = null;

  // Открывает диалоговое окно Preview
  public final boolean start(Frame p, MOScene s, View v) {
    // Subclasses treat false as "apply defaults without a dialog", so each start begins from
    // default options.
    setOptions(false);

    // Clearing drops everything left from the previous run before the lists are refilled.
    m_nodes.clear();
    m_firstGeometries.clear();
    m_lastGeometries.clear();
    meshes.clear();
    m_transforms.clear();

    m_scene = s;
    // A null scene ends the tool with success and without any dialog.
    if (m_scene == null) {
      return true;
    }

    ToolsHelpers.LoadingModels(
      m_scene,
      m_progress,
      m_helper,
      m_nodes,
      meshes,
      m_firstGeometries,
      m_lastGeometries);

    m_preview = new Preview(p, getName() + " Tool", this);

    // When the helpers found no nodes, the user is told and false is returned.
    if (m_nodes.size() == 0) {
      JOptionPane.showMessageDialog(IMOFrame.get(), "No IndexedFaceSets selected");
      return false;
    }

    for (int i = 0; i < m_nodes.size(); i++) {
      MONode n = (MONode) m_nodes.elementAt(i);
      // Each transform is stored at the same index as its node so the containers can pair them.
      m_transforms.add(n.getGlobalMatrix());
    }

    // The input container shows the original geometries, placed by each node's global matrix.
    NodesGeometryContainer in = new NodesGeometryContainer(m_firstGeometries, m_transforms);
    m_preview.setInGeometryContainer(in);
    m_preview.show();
    m_preview.dispose();

    // The scene is refreshed only after the preview has been shown and disposed.
    m_scene.update3D();

    // destroy the helper's meshes
    while (m_helper.meshCount() > 0) {
      // Only the first element of the enumeration is taken on each pass; deleting it is what
      // lowers meshCount so the loop ends.
      Mesh mm = (Mesh) m_helper.meshFirst().nextElement();
      m_helper.deleteMesh(mm);
    }
    return true;
  }

  /**
   * One undo step covering several nodes: undo puts each node's old geometry back, and redo
   * reapplies the new one, index by index.
   */
  class StringerUndo implements UndoableEdit {
    private MOScene m_scene;
    private Vector nodes = new Vector();
    private Vector oldGeoms = new Vector();
    private Vector newGeoms = new Vector();

    public StringerUndo(MOScene s) {
      m_scene = s;
    }

    public void add(MONode node, Geometry newGeometry, Geometry oldGeometry) {
      nodes.add(node);
      oldGeoms.add(oldGeometry);
      newGeoms.add(newGeometry);
    }

    public void undo() throws CannotUndoException {
      for (int i = 0; i < nodes.size(); i++) {
        MONode n = (MONode) nodes.elementAt(i);
        n.setGeometry((Geometry) oldGeoms.elementAt(i));
      }
      IMOFrame.get().updateView();
      IMOFrame.get().updateUndo();
    }

    public boolean canUndo() {
      return nodes.size() > 0;
    }

    public boolean canRedo() {
      // Redo is offered whenever undo is, so the edit can flip in both directions while it holds
      // entries.
      return canUndo();
    }

    public void redo() throws CannotRedoException {
      for (int i = 0; i < nodes.size(); i++) {
        MONode n = (MONode) nodes.elementAt(i);
        n.setGeometry((Geometry) newGeoms.elementAt(i));
      }
      IMOFrame.get().updateView();
      IMOFrame.get().updateUndo();
    }

    public void die() {
      nodes.clear();
      oldGeoms.clear();
      newGeoms.clear();
    }

    public boolean addEdit(UndoableEdit anEdit) {
      // Returning false keeps later edits from merging into this one.
      return false;
    }

    public boolean replaceEdit(UndoableEdit anEdit) {
      return false;
    }

    public boolean isSignificant() {
      return true;
    }

    public String getPresentationName() {
      // The names come from the outer fields, which subclasses overwrite in their constructors.
      return m_undoUnitName;
    }

    public String getUndoPresentationName() {
      return m_undoUndoPresentationName;
    }

    public String getRedoPresentationName() {
      return m_undoRedoPresentationName;
    }
  }

  public abstract void setOptions(boolean showOptionsDialog);

  protected DatabaseBean m_bean = null;
  public String m_undoUnitName = "Stringer";
  public String m_undoUndoPresentationName = "Undo Stringers";
  public String m_undoRedoPresentationName = "Redo Stringers";

  // Вызывается при нажатии кнопки Options диалогового окна Preview
  public void previewUser_showOptions() {
    setOptions(true);
  }

  /**
   * Holds one source mesh per node, at the node's index.
   */
  private Vector meshes = new Vector();

  // Вызывается при нажатии кнопки Run диалогового окна Preview
  public void previewUser_runTool() {
    // Runs the bean once per mesh and reads its "result" field; if run returns -1 or the result is
    // null, the original geometry is kept instead. With three meshes where the second fails,
    // m_lastGeometries becomes new0, original1, new2, so it stays aligned with m_nodes.
    try {
      if (m_progress != null) {
        m_progress.activate(true);
        m_progress.notify(0, "  Optimization...");
        m_bean.setProgressClient(m_progress);
      }

      // Cleared so that pressing Run again replaces the earlier results rather than appending to
      // them.
      m_lastGeometries.clear();

      for (int i = 0; i < meshes.size(); i++) {
        long ret = m_bean.run(new Mesh[] { (Mesh) meshes.elementAt(i) });

        Mesh mesh = (Mesh) m_bean.getField("result");

        if (ret != -1 && mesh != null) {
          // The new geometry keeps the initial material of the geometry it replaces.
          m_lastGeometries.add(
            m_helper.cteateGeometry(
              mesh,
              ((Geometry) m_firstGeometries.elementAt(i)).getInitialMaterial()));
        } else {
          m_lastGeometries.add(m_firstGeometries.elementAt(i));
        }
      }

      // send result
      NodesGeometryContainer out =
        new NodesGeometryContainer(m_lastGeometries, m_transforms);
      // The output container reuses the same transforms, so the result is drawn where the original
      // was.
      m_preview.setOutGeometryContainer(out);

      if (m_progress != null) {
        m_progress.activate(false);
      }
    } catch (Exception ex) {
      if (m_progress != null) {
        m_progress.activate(false);
      }
      // Keep the results aligned with m_nodes by falling back to the original geometries.
      m_lastGeometries.clear();
      m_lastGeometries.addAll(m_firstGeometries);
      ex.printStackTrace();
      String message = ex.getMessage();
      if (message != null && message.length() > 0) {
        message = "\n" + message;
      } else {
        message = "";
      }
      JOptionPane.showMessageDialog(IMOFrame.get(), ex.getClass().getName() + message);
    }
  }

  // Вызывается при нажатии кнопки Ok диалогового окна Preview
  public void previewUser_ok() {
    // Reads m_lastGeometries by node index, so it must hold one entry per node when Ok is pressed.
    for (int i = 0; i < m_nodes.size(); i++) {
      MONode n = (MONode) m_nodes.elementAt(i);
      n.setGeometry((Geometry) m_lastGeometries.elementAt(i));
    }
    IMOFrame.get().updateView();

    // undoable edits
    StringerUndo undo = new StringerUndo(m_scene);
    // Arguments follow add's order: the new geometry first, then the original.
    for (int i = 0; i < m_nodes.size(); i++) {
      undo.add(
        (MONode) m_nodes.elementAt(i),
        (Geometry) m_lastGeometries.elementAt(i),
        (Geometry) m_firstGeometries.elementAt(i));
    }
    // Registering with the shared undo manager makes the change reversible from the main frame.
    IMOFrame.getUndoManager().addEdit(undo);
    IMOFrame.get().updateUndo();
  }

  // Вызывается при нажатии кнопки Cancel диалогового окна Preview
  public void previewUser_cancel() {
  }
}
