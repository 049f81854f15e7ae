package com.syrofen.imo.core;

import com.syrofen.imo.IMOFrame;
import com.syrofen.imo.core.nodes.Unknown;
import com.syrofen.jgdb.oracle.util.storage.ObjectPair;
import com.syrofen.stdio.VRMLTraverse;
import com.syrofen.stdio.utils.FileUtils;
import com.syrofen.stdio.utils.TextReader;
import com.syrofen.stdio.vrml.Node;
import com.syrofen.stdio.vrml.Scene;
import com.syrofen.stdio.vrml.UnknownNode;

import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.swing.JOptionPane;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

/**
 * MO scene
 */
public class MOScene implements GeometryContainer {
  /**
   * This is true if the viewer work in Passive mode
   */
  public static boolean m_passiveMode = false;

  /**
   * Initialize passive mode
   */
  public static void initPassiveMode() {
    // Both flags are set: MONode keeps its own passive flag and this class keeps its own copy, so
    // setting only one leaves the two out of step.
    MONode.m_passiveMode = true;
    m_passiveMode = true;
  }

  /**
   * Show selected (visually selected nodes) nodes only
   */
  private boolean m_selectedOnly = false;

  /**
   * Highlight selection. Color nodes in other color.
   */
  private boolean m_highlightSelection = true;

  /**
   * loaded root nodes
   */
  private final Vector m_rootNodes = new Vector();

  /** all nodes in scene */
  private final LinkedList m_allNodes = new LinkedList();

  /**
   * Adds the specified node to all nodes
   * @param node
   */
  public final void addToAllNodes(final MONode node) {
    // Duplicates are not checked; a node added twice shows up twice in getAllNodes and needs two
    // removals.
    m_allNodes.add(node);
  }

  /**
   * Removes the specified node from all nodes
   * @param node
   */
  public final void remFmAllNodes(final MONode node) {
    m_allNodes.remove(node);
  }

  /**
   * Sets the show selected (visually selected nodes) nodes only
   *
   * @param value
   */
  public void setSelectedOnly(final boolean value) {
    m_selectedOnly = value;
    update3D();
  }

  /**
   * Gets the show selected (visually selected nodes) nodes only
   *
   * @return
   */
  public boolean getSelectedOnly() {
    return m_selectedOnly;
  }

  /**
   * Sets the highlight selection. Color nodes in other color.
   *
   * @param value
   */
  public void setHighlightSelection(final boolean value) {
    m_highlightSelection = value;
    update3D();
  }

  /**
   * Gets the highlight selection. Color nodes in other color.
   *
   * @return
   */
  public boolean getHighlightSelection() {
    return m_highlightSelection;
  }

  /**
   * Shared by render, fit and repaint loops; only add, remove and updateGeometry hold the lock, so
   * fitSelection, fitNode and update3D can iterate while another thread changes the list.
   */
  LinkedList m_geometryListeners = new LinkedList();

  /**
   * Gets all nodes in scene
   * 
   * @return
   */
  public Iterator getAllNodes() {
    // The iterator is live over the list itself, so adding or removing nodes while a caller
    // iterates fails on the next step.
    return m_allNodes.listIterator(0);
  }

  /**
   * Adds listener for scene geometry
   *
   * @param listener
   */
  public final synchronized void addListener(final View listener) {
    // Every open registers the frame's view again; a view already listening is not added twice.
    if (!m_geometryListeners.contains(listener)) {
      m_geometryListeners.add(listener);
    }
  }

  /**
   * Removes listener for scene geometry
   *
   * @param listener
   */
  public final synchronized void remListener(final View listener) {
    m_geometryListeners.remove(listener);
  }

  /**
   * Updates the geometry
   */
  public final synchronized void updateGeometry(final View listener) {
    // The listener argument is ignored: every registered view gets a full frame, each one walking
    // all root nodes again between startFrame and finishFrame.
    Iterator iter = m_geometryListeners.iterator();
    while (iter.hasNext()) {
      View v = (View)iter.next();
      v.startFrame();
      // call render for "ALL" listeners
      MONode nodes[] = getRootNodes();
      for (int i = 0; i < nodes.length; i++) {
        // the _overrideAppearance is null
        nodes[i].render(v, null);
      }
      v.finishFrame();
    }
  }

  /**
   * Graphical invocation to find the node to which the ray with origin {@code from} and direction {@code dir} points.
   *
   * @param from         position of click
   * @param dir          ray direction
   * @param clickCount   number of clicks - 1 means pick, other values fit the selection
   * @param ctrl         control is pressed (means add to select)
   */
  public void click(final float from[], final float dir[], final int clickCount, final boolean ctrl) {
    if (clickCount == 1) {
      // One-element arrays act as in/out slots: pick narrows min to the closest hit found so far
      // and stores that node, so the nearest node over all roots wins.
      double min[]      = new double[] {Double.MAX_VALUE};
      MONode pickedNode[] = new MONode[1];
      MONode nodes[]      = getRootNodes();
      for (int i = 0; i < nodes.length; i++) {
        nodes[i].pick(from, dir, min, pickedNode, null);
      }
      if (!ctrl) {
        // Without Ctrl the earlier selection is cleared first, so a click on empty space deselects
        // everything.
        selectAll(false);
      }
      if (pickedNode[0] != null) {
        // Toggles the picked node: it is selected only if selected() was 1 before, so selected()
        // == 1 reads as "not selected" here.
        pickedNode[0].setSelected(pickedNode[0].selected() == 1);
        IMOFrame.OpenAndSelectPath(pickedNode[0]);
      }
      update3D();
    } else {
      // Any click count other than 1, a double click for instance, fits the view to the selection
      // and does not pick.
      fitSelection();
    }
  }

  /**
   * Selects the node within specified rectangle
   *
   * @param tgx1
   * @param tgx2
   * @param tgy1
   * @param tgy2
   * @param matrix
   * @param mode
   */
  public void pickRectangle(final float tgx1, final float tgx2, final float tgy1, final float tgy2, final float[] matrix, final int mode) {
    Vector pickedNodes = new Vector();
    MONode nodes[] = getRootNodes();
    for (int i = 0; i < nodes.length; i++) {
      nodes[i].pickRectangle(tgx1, tgx2, tgy1, tgy2, matrix, m_selectedOnly, mode, pickedNodes);
    }
    // Rectangle picking always replaces the selection; there is no additive mode here.
    selectAll(false);
    for (int i = 0; i < pickedNodes.size(); i++) {
      ((MONode)pickedNodes.get(i)).setSelected(true);
    }
    IMOFrame.updateAllVisualNodesPresentations();
    update3D();
  }

  /**
   * Select/Deselect all nodes
   *
   * @param value
   *          is true - select all nodes; is false - deselect all nodes
   */
  public void selectAll(final boolean value) {
    MONode nodes[] = getRootNodes();
    for (int i = 0; i < nodes.length; i++) {
      nodes[i].setSelected(value);
    }
  }

  /**
   * Inverts selection
   */
  public void invertSelection() {
    Iterator iter = getAllNodes();
    if (iter == null) {
      return;
    }
    while (iter.hasNext()) {
      MONode node = (MONode)iter.next();
      MONode[] childs = node.getChilds();
      if (((childs == null) || (childs.length == 0)) && !node.isUse()) {
        // Only leaf nodes are toggled, with the same 1-means-unselected test as in click; a USE
        // follows its original, which is toggled on its own.
        node.setSelected(node.selected() == 1);
      }
    }
  }

  /**
   * Fits the view to show selection
   */
  public void fitSelection() {
    Iterator iter    = m_geometryListeners.iterator();
    while (iter.hasNext()) {
      ((View)iter.next()).fit(true);
    }
  }

  /**
   * Fits the view to show node
   */
  public void fitNode(final MONode node) {
    Iterator iter    = m_geometryListeners.iterator();
    while (iter.hasNext()) {
      ((View)iter.next()).fitNode(node);
    }
  }

  /**
   * Calculates bbox the scene in specified direction
   *
   * @param dir
   * @param onlySelected
   * @return
   */
  public float touchPlane(final float dir[], final boolean onlySelected) {
    return MONode.touchPlane(getRootNodes(), dir, null, onlySelected);
  }

  /**
   * Updates the 3d scene and will cause a repaint
   */
  public void update3D() {
    Iterator iter = m_geometryListeners.iterator();
    while (iter.hasNext()) {
      ((View)iter.next()).repaint();
    }
  }

  private Vector m_nodesNames = new Vector();

  /**
   * Adds a node with a specific name for search using this name
   */
  public final void addNamedNode(final MONode node, final String name) {
    m_nodesNames.add(new ObjectPair(node, name));
  }

  /**
   * Removes named node from named nodes list
   */
  public final void remNamedNode(final MONode node) {
    for (int i = 0; i < m_nodesNames.size(); i++) {
      ObjectPair pair = (ObjectPair)m_nodesNames.elementAt(i);
      // Matches by identity; only the first entry for the node is removed, so a node registered
      // under two names keeps the second one.
      if (pair.first == node) {
        m_nodesNames.remove(pair);
        break;
      }
    }
  }

  /**
   * Returns a node by name
   *
   * @param name Name of a node that must be returned
   * @return A node with name 'name' or null if a node not found
   */
  public final MONode getNodeByName(final String name) {
    for (int i = 0; i < m_nodesNames.size(); i++) {
      ObjectPair pair = (ObjectPair)m_nodesNames.elementAt(i);
      // The first registered match wins when several nodes share a name; a null name argument
      // simply finds nothing.
      if (pair.second.equals(name)) {
        return ((MONode)pair.first);
      }
    }
    return null;
  }

  /**
   * Returns a nodes by name pattern
   *
   * @param name Pattern name of a node that must be returned
   * @return A nodes whose names contain 'name', an empty array if none found
   */
  public final MONode[] getNodeByNamePattern(final String name) {
    // it's "H:HELLOWWORLD -client -classpath ALL" name - it's special name - return all
    if (name.equals("H:HELLOWWORLD -client -classpath ALL")) {
      Vector nextLevelNodes = new Vector();
      for (int i = 0; i < m_nodesNames.size(); i++) {
        ObjectPair pair = (ObjectPair)m_nodesNames.elementAt(i);
        nextLevelNodes.add(pair.first);
      }
      MONode[] result = new MONode[nextLevelNodes.size()];
      for (int i = 0; i < nextLevelNodes.size(); i++) {
        result[i] = (MONode)nextLevelNodes.elementAt(i);
      }
      return result;
    } else {
      // find nodes with specified name
      Vector nextLevelNodes = new Vector();
      for (int i = 0; i < m_nodesNames.size(); i++) {
        ObjectPair pair = (ObjectPair)m_nodesNames.elementAt(i);
        if (((String)pair.second).indexOf(name) >= 0) {
          nextLevelNodes.add(pair.first);
        }
      }
      // create array and fill the array
      MONode result[] = new MONode[nextLevelNodes.size()];
      for (int i = 0; i < nextLevelNodes.size(); i++) {
        result[i] = (MONode)nextLevelNodes.elementAt(i);
      }
      return result;
    }
  }

  /**
   * Read scene definition
   *
   * @param sc            scene loaded from file
   * @return              an array of loaded top level nodes
   */
  public final MONode[] readScene(final Scene sc) {
    Node[] nodes = sc.getRootNodes();
    MONode result[] = new MONode[nodes.length];
    for (int i = 0; i < nodes.length; i++) {
      String type = nodes[i].getType();
      // Types that MONode.create does not know become Unknown only when the parsed node is an
      // UnknownNode; any other unrecognised node leaves a null slot in the result.
      MONode node = MONode.create(type);
      if (node == null) {
        if (nodes[i] instanceof UnknownNode) {
          node = new Unknown(this, nodes[i]);
        }
      }
      if (node != null) {
        m_rootNodes.add(node);
        result[i] = node;
        // The node goes into m_rootNodes before init runs, so init already sees it as a root.
        node.init(this, nodes[i]);
      }
    }
    // Routes are read after all roots are initialised because they resolve endpoints by DEF name,
    // which presumably gets registered during init; routes naming unknown nodes are dropped.
    readRoutes(sc);
    return result;
  }

  /** find root scene nodes */
  public final MONode[] getRootNodes() {
    // Returns a fresh array, so callers may change the root list while looping over the result.
    return (MONode[])m_rootNodes.toArray(new MONode[] {});
  }

  /** add node to scene */
  public final void addNode(final MONode newNode) {
    // A deleted node goes back before the sibling that followed it, if that one is still there.
    Vector list = newNode.getParent() == null ? m_rootNodes : newNode.getParent().m_childs;
    int place = list.indexOf(newNode.m_nextSibling);
    list.add(place >= 0 ? place : list.size(), newNode);
    // Registration and the selection refresh come after linking, so the node is already attached
    // to its parent or to the roots.
    newNode.addToAllNodes(this);
    newNode.setSelectedInt(newNode.selected());
    Changed();
  }

  /** delete node from scene */
  public final void deleteNode(final MONode delNode) {
    Vector list = delNode.getParent() == null ? m_rootNodes : delNode.getParent().m_childs;
    int place = list.indexOf(delNode) + 1;
    delNode.m_nextSibling = (place > 0 && place < list.size()) ? (MONode)list.get(place) : null;
    list.remove(delNode);
    // Parent selection state is updated before the node leaves the node list.
    delNode.updateParentSelected();
    delNode.remFmAllNodes();
    Changed();
  }

  /**
   * add selected node
   *
   * @param node
   */
  public boolean addSelected(final MONode node[], final boolean replace, final Frame parent) {
    if (node == null) {
      return true;
    }
    for (int i = 0; i < node.length; i++) {
      // check for correct node name
      if (!node[i].isUse() && (node[i].selected() != 1)) {
        String name = node[i].getDefName();
        if ((name != null) && (getNodeByName(name) != null)) {
          // duplicated name
          int answer = JOptionPane.showConfirmDialog(parent, "\"" + name
              + "\"\nA node with this name already exists in the scene.\nDo you still want to add it?\nIf you choose Yes, the new node will be renamed.",
              "Duplicated DEF name", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
          if (answer == JOptionPane.YES_OPTION) {
            checkValidName(node[i]);
          } else if (answer == JOptionPane.NO_OPTION) {
            // "No" drops the node and skips it: once deselected, selected() is 1, so the add below
            // does not run.
            node[i].setSelected(false);
            deleteNode(node[i]);
          } else {
            // Cancel stops at once; nodes earlier in the array are already added and Changed is
            // not called.
            return false;
          }
        }
      }
      // Nodes not yet in the scene are added; the others are skipped, so a repeated call does not
      // add twice.
      if (node[i].selected() != 1) {
        addNode(node[i]);
      }
    }
    Changed();
    return true;
  }

  private void checkValidName(MONode node) {
    // set new name
    String basicName = node.getDefName();
    if ((basicName == null) || (basicName.length() == 0)) {
      return;
    }
    String newName = basicName;
    int counter = 0;
    // Suffixes count up from _1 until the name is free; for example, with "Box" and "Box_1" taken,
    // the result is "Box_2".
    while (getNodeByName(newName) != null) {
      counter++;
      newName = basicName + "_" + counter;
    }
    node.setDefName(newName);
    // check childs
    MONode childs[] = node.getChilds();
    // Children are renamed on their own recursively; getChilds has to return a non-null array
    // here.
    for (int i = 0; i < childs.length; i++) {
      checkValidName(childs[i]);
    }
  }

  /**
   * Traverses the scene
   *
   * @param os
   */
  public synchronized void traverse(final VRMLTraverse os, final boolean onlySelected) {
    os.startScene();
    MONode node[] = getRootNodes();
    for (int i = 0; i < node.length; i++) {
      node[i].traverseOrUse(os, onlySelected);
    }
    // Routes are written after all nodes, so each DEF name already exists when a route refers to
    // it.
    traverseRoutes(os, onlySelected);
    os.finishScene();
  }

  private boolean m_sceneChanged = false;

  /**
   * gives whether scene changed
   */
  public final boolean getChanged() {
    return m_sceneChanged;
  }

  /** set that scene changed */
  public final void Changed() {
    m_sceneChanged = true;
    // Every mutation path goes through here so the frame can refresh its title or name display.
    IMOFrame.updateVisualNames();
  }

  /** reset that scene changed flag */
  public final void Saved() {
    m_sceneChanged = false;
    IMOFrame.updateVisualNames();
  }

  /**
   * clear scene
   */
  public final void clearScene() {
    // Routes are cleared along with the nodes. An empty scene has nothing left to save.
    m_routes.clear();
    m_allNodes.clear();
    m_nodesNames.clear();
    m_rootNodes.clear();
    m_sceneChanged = false;
  }

  // ROUTES
  /**
   * Internal class to store Route information
   *
   */
  public class MORoute {

    /**
     * Node at route start
     */
    public final MONode fromNode;

    /**
     * Node at route end
     */
    public final MONode toNode;

    /**
     * Field at route start
     */
    public final String fromField;

    /**
     * Field at route end
     */
    public final String toField;

    /**
     * Constructs route
     *
     * @param fromNode
     * @param fromField
     * @param toNode
     * @param toField
     */
    public MORoute(final MONode fromNode, final String fromField, final MONode toNode, final String toField) {
      this.fromNode = fromNode;
      this.fromField = fromField;
      this.toNode = toNode;
      this.toField = toField;
    }
  };

  /**
   * The List of Routes
   */
  private final Vector m_routes = new Vector();

  private final void readRoutes(final Scene sc) {
    Scene.Route readRoutes[] = sc.getRoutes();
    for (int i = 0; i < readRoutes.length; i++) {
      Scene.Route route = readRoutes[i];
      MONode fromNode = getNodeByName(route.fromNode.getName());
      MONode toNode = getNodeByName(route.toNode.getName());
      // Routes whose end cannot be resolved by name are skipped quietly and do not stop loading.
      if ((fromNode == null) || (toNode == null)) continue;
      MORoute moroute = new MORoute(fromNode, route.fromField, toNode, route.toField);
      m_routes.add(moroute);
    }
  }

  private final void traverseRoutes(final VRMLTraverse os, final boolean onlySelected) {
    int i;
    for (i = 0; i < m_routes.size(); i++) {
      MORoute route = (MORoute)m_routes.elementAt(i);
      MONode fromNode = route.fromNode;
      MONode toNode = route.toNode;

      // In selection-only export a route is written only when both ends pass selected() != 1,
      // following this class's selected() convention.
      if (!m_allNodes.contains(fromNode) || !m_allNodes.contains(toNode)) {
        continue;
      }
      if (!onlySelected || ((fromNode.selected() != 1) && (toNode.selected() != 1))) {
        os.addRoute(fromNode.getDefName(), route.fromField, toNode.getDefName(), route.toField);
      }
    }
  }

  /** undo for delete - used in undo manager */
  private static final class UndoDelete implements UndoableEdit {

    private MOScene m_scene;

    private MONode m_node;

    public UndoDelete(final MOScene scene, final MONode node) {
      m_scene = scene;
      m_node = node;
    }

    public void undo() throws CannotUndoException {
      // Undo puts the same node object back through addNode, so the parent link and the next
      // sibling it still holds decide where it returns.
      m_scene.addNode(m_node);
      IMOFrame.get().updateUndo();
      IMOFrame.updateTableNodes();
      IMOFrame.updateAllVisualNodesPresentations(m_node.getParent());
      m_scene.update3D();
    }

    public boolean canUndo() {
      return true;
    }

    public boolean canRedo() {
      return true;
    }

    public void redo() throws CannotRedoException {
      m_scene.deleteNode(m_node);
      IMOFrame.get().updateUndo();
      IMOFrame.updateTableNodes();
      IMOFrame.updateAllVisualNodesPresentations(m_node.getParent());
      m_scene.update3D();
    }

    public void die() {
    }

    public boolean addEdit(final UndoableEdit anEdit) {
      // Each delete remains a separate undo step; it never merges with neighbouring edits.
      return false;
    }

    public boolean replaceEdit(final UndoableEdit anEdit) {
      return false;
    }

    public boolean isSignificant() {
      return true;
    }

    public String getPresentationName() {
      return "Delete Node";
    }

    public String getUndoPresentationName() {
      return "Undo Delete Node";
    }

    public String getRedoPresentationName() {
      return "Redo Delete Node";
    }
  }

  /** undo delete */
  public final void unduDeleteNode(final MONode node) {
    // The edit is created before the deletion but holds only references, so it needs no snapshot.
    UndoDelete undo = new UndoDelete(this, node);
    deleteNode(node);
    IMOFrame.get().getUndoManager().addEdit(undo);
    IMOFrame.get().updateUndo();
    IMOFrame.updateTableNodes();
    IMOFrame.updateAllVisualNodesPresentations(node.getParent());
    update3D();
  }

  public final void addVRMLToScene(URL file2load) throws Throwable {
    Scene sc = new Scene();
    TextReader in = new TextReader();
    // Both the path and the URL are passed; FileUtils chooses how to open the source.
    InputStream fs2 = FileUtils.openInputStream(file2load.getPath(), file2load);
    InputStream must_be_gzip = new BufferedInputStream(fs2);
    // Compression is detected from the buffered stream so that gzip and plain files both load; the
    // buffer lets the check peek without losing bytes.
    if (FileUtils.isCompressed(must_be_gzip)) {
      must_be_gzip = new GZIPInputStream(must_be_gzip);
    }
    in.load(must_be_gzip);
    sc.readScene(in);
    readScene(sc);
    must_be_gzip = null;
    // Only the underlying stream is closed, and only on success; an exception thrown while reading
    // leaves it open.
    FileUtils.closeInputStream(fs2);
  }
}
