package com.syrofen.imo.core;

import com.syrofen.imo.IMOFrame;
import com.syrofen.imo.core.nodes.Group;
import com.syrofen.imo.core.nodes.Shape;
import com.syrofen.imo.core.nodes.Transform;
import com.syrofen.imo.visual.Geometry;
import com.syrofen.imo.visual.Material;
import com.syrofen.jgdb.api.gdb.Mesh;
import com.syrofen.jgdb.oracle.Beans.BoundBox;
import com.syrofen.jgdb.oracle.Beans.Splitter;
import com.syrofen.jgdb.oracle.gdb.RDatabase;
import com.syrofen.jgdb.oracle.gdb.RMesh;
import com.syrofen.jgdb.oracle.picker.ifs.Picker;
import com.syrofen.jgdb.oracle.util.math.Pos;
import com.syrofen.stdio.VRMLTraverse;
import com.syrofen.stdio.vrml.Node;
import com.syrofen.stdio.vrml.UseNode;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

/**
 * Basic class for VRML nodes of the scene tree.
*/

public abstract class MONode {

    private final void addToUses(MONode node) {
        m_uses.add(node);
    }

    public final void setMatrix(float[] matrix) {
        m_matrix = matrix;
    }

    private String m_nodeName = null;

    /*
    *  Initialization code for node. Here goes node binding into scene
    *  and, if the node is a USE of another node, pairing it with
    *  its original.
    *
    * @param vrmlScene scene, which includes this node
    * @param source source node corresponding to this node
    */
    public abstract void init(MOScene vrmlScene, Node source);

    /**
     * Creates a node for the VRML type: Shape, Group or Transform; null for any other type.
     */
    public static MONode create(String vrmlType) {
        if ("Shape".equals(vrmlType)) {
            return new Shape();
        }
        if ("Group".equals(vrmlType)) {
            return new Group();
        }
        if ("Transform".equals(vrmlType)) {
            return new Transform();
        }
        return null;
    }

    //------------------------------------------------------------
    // Setting and obtaining scene
    //------------------------------------------------------------
    protected MOScene m_scene;

    public final void setScene(MOScene scene) {
        m_scene = scene;
    }

    /**
     * Adds this node and all its children to all nodes of the scene.
     */
    public final void addToAllNodes(MOScene scene) {
        setScene(scene);
        m_scene.addToAllNodes(this);
        MONode[] childs = getChilds();
        for (int i = 0; i < childs.length; i++) {
            childs[i].addToAllNodes(scene);
        }
    }

    /**
     * Removes this node and its children from all nodes in scene
     */
    public final void remFmAllNodes() {
        m_scene.remFmAllNodes(this);
        MONode[] childs = getChilds();
        for (int i = 0; i < childs.length; i++) {
            childs[i].remFmAllNodes();
        }
    }

    /** Common code for node initialization */
    protected void initSuperNode(MOScene vrmlScene, Node source) {
        m_scene = vrmlScene;
        m_scene.addToAllNodes(this);
        if (!m_passiveMode) {
            setVisible(IMOFrame.getVisibleMenu());
        }
        // A USE node does not register a name, so the DEF name belongs to the original alone.
        if (!source.isUse() && source.getName() != null) {
            m_nodeName = source.getName();
            m_scene.addNamedNode(this, m_nodeName);
        }
    }

    /** If set, nodes do not take their visibility from the menu setting on initialization */
    public static boolean m_passiveMode = false;
    public Vector m_uses = new Vector();

    /**
     * Returns true only when the USE name resolves. An unresolved USE stays a plain node, with no
     * link to any original.
     */
    protected final boolean checkForUse(MOScene workSpace, Node sourceNode) {
        if (sourceNode instanceof UseNode) {
            UseNode use = (UseNode) sourceNode;
            MONode orig = workSpace.getNodeByName(use.getName());
            if (orig != null) {
                m_use = true;
                m_original = orig;
                // The original records each USE, so later selection changes on the original reach
                // it.
                m_original.addToUses(this);
                return true;
            }
        }
        return false;
    }

    //------------------------------------------------------------
    // Proxy methods to inner Geometry object
    //------------------------------------------------------------
    public boolean isShape() {
        return false;
    }

    public boolean isTransform() {
        return false;
    }

    /** Returns geometry associated with this node; null by default */
    public Geometry getGeometry() {
        return null;
    }

    /** Sets geometry associated with this node; default does nothing */
    public void setGeometry(Geometry geometry) {
    }

    // ------------------------------------------------------------
    // Selection
    //-------------------------------------------------------------
    public static final int NOT_SELECTED = 1;
    public static final int PARTIALLY_SELECTED = 2;
    public static final int SELECTED = 3;

    private int m_selected = NOT_SELECTED;

    public final void setSelected(boolean value) {
        setSelectedInt(value ? SELECTED : NOT_SELECTED);
    }

    /**
     * Return selection property of node.
     * Selection property is a value kept by node to store
     * and manage selection status of node. It is an integer with
     * possible values NOT_SELECTED, PARTIALLY_SELECTED and SELECTED.
     * A USE node returns the selection of its original.
     *
     * @return  selection property of  this node
     *
     * @see setSelected
     *, setSelectedInt
     */
    public final int selected() {
        if (m_original != null) {
            return m_original.selected();
        }
        return m_selected;
    }

    /**
     * calculates selection property of node from its children. This method is called
     * for recalculation of selection properties in bottom-to-top
     * direction.
     *
     * @see setSelected
     * , setSelectedInt
     */
    public final void calcSelected() {
        int resultValue;
        int childSelected;
        boolean foundSelected = false;
        boolean foundNotSelected = false;
        // A node with no children ends up NOT_SELECTED, since neither flag is raised by an empty
        // loop.
        MONode[] children = getChilds();
        for (int i = 0; i < children.length; i++) {
            childSelected = children[i].selected();
            // PARTIALLY_SELECTED counts as both "not fully selected" and "something selected", so
            // a single partial child makes the parent partial.
            if (childSelected != SELECTED) {
                foundNotSelected = true;
            }
            if (childSelected != NOT_SELECTED) {
                foundSelected = true;
            }
        }
        if (!foundSelected) {
            resultValue = NOT_SELECTED;
        } else if (!foundNotSelected) {
            resultValue = SELECTED;
        } else {
            resultValue = PARTIALLY_SELECTED;
        }
        // Stopping when the value is unchanged keeps the upward recalculation from running all the
        // way to the root on every call.
        if (m_selected == resultValue) {
            return;
        }
        m_selected = resultValue;
        if (m_parent != null) {
            m_parent.calcSelected();
        }
        // Each USE node takes the new value directly, so a USE of this node shows the same state
        // as its original after a recalculation.
        for (int i = m_uses.size() - 1; i >= 0; i--) {
            ((MONode) m_uses.get(i)).setSelectedInt(resultValue);
        }
    }

    public final void updateParentSelected() {
        if (m_parent != null) {
            m_parent.calcSelected();
        }

    }

    /** sets selection property of node directly. If some conditions need to be setted, use calcSelected */
    protected final void setSelectedInt(int selectedValue) {
        // A USE node keeps no selection of its own; the change goes to its original, which then
        // pushes the value to every USE.
        if (m_original != null) {
            m_original.setSelectedInt(selectedValue);
            // The USE's own parent counts it like any other child.
            if (m_parent != null) {
                m_parent.calcSelected();
            }
        } else {
            // Even when the value is unchanged the parent is still recalculated, so a parent whose
            // aggregate is out of date is corrected.
            if (m_selected == selectedValue) {
                if (m_parent != null) {
                    m_parent.calcSelected();
                }
                return;
            }
            m_selected = selectedValue;
            // USE nodes forward straight back to this node, whose value is already equal on that
            // second call, so the early return above ends the round trip.
            for (int i = m_uses.size() - 1; i >= 0; i--) {
                ((MONode) m_uses.get(i)).setSelectedInt(selectedValue);
            }
            // Children are set before the parent recalculates, so the parent sees the final child
            // states when it aggregates them.
            MONode[] childs = getChilds();
            if (childs != null) {
                for (int i = 0; i < childs.length; i++) {
                    childs[i].setSelectedInt(selectedValue);
                }
            }
            if (m_parent != null) {
                m_parent.calcSelected();
            }
        }
    }

    // ------------------------------------------------------------
    //  Children, Parent and Icon
    // ------------------------------------------------------------
    /*
    * Returns the simple class name of this node
    */
    public String getNodeName() {
        // Takes the text after the last dot of Class.toString, e.g. "class a.b.Shape" gives
        // "Shape". It is also the base name of the icon file.
        return getClass().toString().substring(getClass().toString().lastIndexOf(".") + 1);
    }

    /*
    * Return DEF name of this node.
    * A non-null string
    */
    public final String getDefName() {
        return m_nodeName != null ? m_nodeName : "";

    }

    /** Sets DEF name to this node; a numeric suffix is appended if the name is already taken */
    public final void setDefName(String name) {
        // A USE node has no name of its own, so the rename goes to the original.
        if (isUse()) {
            m_original.setDefName(name);
            return;
        }
        //remove from old hashtable
        m_scene.remNamedNode(this);
        // An empty or null name clears the name and skips re-registering and the scene change
        // notice.
        if (name == null || name.length() == 0) {
            m_nodeName = "";
        } else {
            String newName = name;
            int count = 0;
            // Appends _1, _2 and so on until the name is free; e.g. with "Box" and "Box_1" taken,
            // the result is "Box_2". The old entry was removed above, so the node's own former
            // name counts as free.
            while (m_scene.getNodeByName(newName) != null) {
                count++;
                newName = name + "_" + count;
            }
            m_nodeName = newName;
            //add to new hashtable
            m_scene.addNamedNode(this, m_nodeName);
            m_scene.Changed();
        }
    }


    final Vector m_childs = new Vector();

    /** The sibling that followed this node when it was deleted; MOScene.addNode puts it back there */
    MONode m_nextSibling = null;

    /** Adds a child to this node */
    public final void addChild(MONode child) {
        m_childs.add(child);
        // Sets the parent link, but does not remove the child from an earlier parent's list.
        child.setParent(this);
    }

    /** Removes a child from this nodes */
    public final void remChild(MONode child) {
        // The child's parent link is left unchanged.
        m_childs.remove(child);
    }

    /** Returns the children of this node */
    public final MONode[] getChilds() {
        return (MONode[]) m_childs.toArray(new MONode[0]);
    }

    public final int getChoildsCount() {
        return m_childs.size();
    }

    /** Gives a picture corresponding to this node */
    public final JComponent getIconComponent() {
        if (isUse()) {
            JPanel panel = new JPanel();
            panel.setLayout(null);
            // A 17 by 15 panel with the small USE mark at the bottom left and the original's icon
            // placed against the right edge.
            panel.setPreferredSize(new Dimension(17, 15));
            panel.setBackground(Color.WHITE);
            JLabel useLabel = new JLabel();
            useLabel.setIcon(new ImageIcon(MONode.class.getResource("use.GIF")));
            panel.add(useLabel);
            useLabel.setBounds(0, 8, 7, 7);
            JComponent icon = m_original.getIconComponent();
            panel.add(icon);
            icon.setBounds(17 - icon.getPreferredSize().width,
                           0,
                           icon.getPreferredSize().width,
                           icon.getPreferredSize().height);
            return panel;
        } else {
            String imageName = getNodeName();
            if (imageName.equals("Shape")) {
                // A Shape icon shows whether the shape has no mesh geometry, which is drawn as a
                // primitive, or has a face set.
                imageName = getGeometry() == null ? "Primitive" : "IndexedFaceSet";
            }
            ImageIcon result = null;
            try {
                result = new ImageIcon(MONode.class.getResource(imageName + ".GIF"));

                // A missing image gives an icon height of -1, so the placeholder image is used
                // instead.
                if (result == null || result.getIconHeight() == -1) {
                    result = new ImageIcon(MONode.class.getResource("Undefined.GIF"));
                }

            } catch (Exception e) {
                result = new ImageIcon(MONode.class.getResource("Undefined.GIF"));

            }
            return new JLabel(result);

        }
    }

    public final ImageIcon getCheckboxImage() {
        int state = selected();
        if (state == SELECTED) {
            return new ImageIcon(MONode.class.getResource("checked.GIF"));
        } else if (state == NOT_SELECTED) {
            return new ImageIcon(MONode.class.getResource("unchecked.GIF"));
        } else {
            return new ImageIcon(MONode.class.getResource("partially.GIF"));
        }
    }

    /** Gives a parent node */
    public MONode getParent() {
        return m_parent;
    }

    /** Setting a parent node */
    public void setParent(MONode node) {
        m_parent = node;
    }


    // ------------------------------------------------------------
    //  "USE" handling
    // ------------------------------------------------------------
    private MONode m_parent;
    private boolean m_use = false;
    private MONode m_original = null;

    /** Return if node this corresponds to USEd node */
    public final boolean isUse() {
        return m_use;
    }


    // ------------------------------------------------------------
    //  RENDERING
    // ------------------------------------------------------------
    protected float[] m_matrix = null;

    /**
     * Render scene.
     * View parameter is object that actually renders the scene.
     * matrix is start matrix by which shape renders its geometry
     */
    public void render(View view, float[] matrix) {
        // A USE node draws the original's geometry with the matrix it received from its own
        // parent, so each USE appears at its own position.
        if (m_original != null) {
            m_original.render(view, matrix);
        } else {
            if (isShape()) {
                // This tests the field, not selected(), so a USE only reaches here through its
                // original and the original's own state is used.
                boolean sel = m_selected == SELECTED;
                if (sel || !m_scene.getSelectedOnly()) {
                    if (isVisible()) {
                        if (getGeometry() != null) {
                            getGeometry().setHighlight(sel && m_scene.getHighlightSelection());
                            view.renderGeometry(getGeometry(),
                                                matrix, selected() > NOT_SELECTED);
                        }
                    }
                }
            } else {
                MONode[] m_childs = getChilds();
                if (m_childs != null && m_childs.length > 0) {
                    // The parent matrix is applied on the left of this node's matrix, so this
                    // node's transform acts first and the parent's after it; a null on either side
                    // means that side adds no transform.
                    float[] newmatr = m_matrix;
                    if (matrix != null) {
                        if (m_matrix != null) {
                            newmatr = Pos.multiplyPosPos(matrix, m_matrix);
                        } else {
                            newmatr = matrix;
                        }
                    }
                    for (int i = 0; i < m_childs.length; i++) {
                        m_childs[i].render(view, newmatr);
                    }
                }
            }
        }
    }


    // ------------------------------------------------------------
    //  PICK
    // ------------------------------------------------------------
    /**
     * Runs pick methods on this node; use properly for supernode.
     * Here goes obtaining pick result, nearest node and distance from pick point
     *
     * @param origin observer position
     * @param dir direction
     * @param dist double array with 1 item that contains distance
     * @param pickedNode to store data about nearest node from its pick point
     * @param use USE node for present node -- used in recursive calls, for others must be null.
     *
     */
    public void pick(float origin[], float dir[], double[] dist, MONode[] pickedNode, MONode use) {
        // The original is passed as the tester while this USE is passed along, so a hit reports
        // the USE that was clicked rather than the shared original.
        if (m_original != null) {
            m_original.pick(origin, dir, dist, pickedNode, this);
            return;
        }
        if (getGeometry() != null) {
            if ((!m_scene.getSelectedOnly() || selected() == MONode.SELECTED)) {
                if (m_visible) {
                    double value = getGeometry().pick(origin, dir);
                    // dist[0] holds the nearest distance found so far; the caller has to seed it
                    // with a large value, and a hit only counts when strictly nearer.
                    if (dist[0] > value) {
                        dist[0] = value;
                        if (use == null) {
                            pickedNode[0] = this;
                        } else {
                            pickedNode[0] = use;
                        }
                    }
                }
            }
        } else {
            MONode[] m_childs = getChilds();
            if (m_childs != null && m_childs.length > 0) {
                float neworigin[] = origin;
                float newdir[] = dir;
                if (m_matrix != null) {
                    // The ray is brought into the children's local space with the inverse matrix;
                    // the direction uses the no-move product, so translation is not applied to it.
                    float inv[] = Pos.invertPos(m_matrix);
                    neworigin = Pos.multiplyPosVec(inv, origin);
                    newdir = Pos.multiplyPosVecNoMove(inv, dir);
                }
                for (int i = 0; i < m_childs.length; i++) {
                    m_childs[i].pick(neworigin, newdir, dist, pickedNode, use);
                }
            }
        }
    }


    // ------------------------------------------------------------
    //  For separating
    // ------------------------------------------------------------
    /** Supports method for separating plane recalculation */
    public float touchPlane(float[] dir, float[] m, boolean selectedonly) {
        if (m_original != null) {
            return m_original.touchPlane(dir, m, selectedonly);
        }
        if (getGeometry() != null) {
            // Negative max float means "no extent"; it is returned when this shape is excluded by
            // the selected-only filter.
            float answer = -Float.MAX_VALUE;
            if (!selectedonly || selected() == SELECTED) {
                BoundBox box = getGeometry().getBBox();
                // The three bits of i pick min or max on x, y and z, giving all eight box corners;
                // for example, i = 5 (binary 101) is (max x, min y, max z).
                for (int i = 0; i < 8; i++) {
                    float corner[] = {
                        ((i & 1) > 0) ? (float) box.m_bbMax.x : (float) box.m_bbMin.x,
                        ((i & 2) > 0) ? (float) box.m_bbMax.y : (float) box.m_bbMin.y,
                        ((i & 4) > 0) ? (float) box.m_bbMax.z : (float) box.m_bbMin.z};
                    if (m != null) {
                        corner = Pos.multiplyPosVec(m, corner);
                    }
                    // The dot product with dir is the corner's distance along dir, and the largest
                    // one gives the plane that touches the shape.
                    float val = dir[0] * corner[0] + dir[1] * corner[1] + dir[2] * corner[2];
                    if (answer < val) {
                        answer = val;
                    }
                }
            }
            return answer;
        } else {
            MONode[] m_childs = getChilds();
            if (m_childs != null && m_childs.length > 0) {
                float newmatr[] = m_matrix;
                if (m != null) {
                    if (m_matrix != null) {
                        newmatr = Pos.multiplyPosPos(m, m_matrix);
                    } else {
                        newmatr = m;
                    }
                }
                return touchPlane(m_childs, dir, newmatr, selectedonly);
            }
        }
        return -Float.MAX_VALUE;
    }

    /** Supports method for separating plane recalculation */
    public static float touchPlane(MONode[] nodes, float[] dir, float[] view, boolean selectedonly) {
        float distance = -Float.MAX_VALUE;
        for (int i = 0; i < nodes.length; i++) {
            float val = nodes[i].touchPlane(dir, view, selectedonly);
            if (distance < val) {
                distance = val;
            }
        }
        return distance;
    }


    // ------------------------------------------------------------
    //  For bounding box methods
    // ------------------------------------------------------------
    /** Gives a matrix corresponding to this node */
    public float[] getOwnMatrix() {
        return m_matrix;
    }

    /**
     * Calculates the matrix accepting all transform properties of parent nodes
     *
     * @return Global matrix for this node;
     * may be null, if parents do not influence to position
     */
    public float[] getGlobalMatrix() {
        // Walks from the parent up to the root; each higher matrix is multiplied on the left, so
        // the result maps local coordinates to world coordinates. Null means no ancestor has a
        // matrix.
        float[] result = null;
        MONode current = m_parent;
        while (current != null) {
            float[] resultadd = current.getOwnMatrix();
            if (resultadd != null) {
                if (result == null) {
                    result = resultadd;
                } else {
                    result = Pos.multiplyPosPos(resultadd, result);
                }
            }
            current = current.getParent();
        }
        return result;
    }

    /**
     * Catches the shapes which are pointed by rectangle
     * @param gleft left border
     * @param gright right border
     * @param gbottom bottom border
     * @param gtop top border
     * @param matrixabove matrix
     * @param onlySelected whether only selected shapes are considered
     * @param stepmode pick mode passed to the picker
     * @param result collects the shapes
     */
    public void pickRectangle(float gleft, float gright, float gbottom, float gtop,
                              float[] matrixabove,
                              boolean onlySelected, int stepmode, Vector result) {
        if (m_original != null) {
            m_original.pickRectangle(gleft, gright, gbottom, gtop,
                                     matrixabove, onlySelected, stepmode, result);
        } else if (getGeometry() != null) {
            if ((!onlySelected || m_selected == SELECTED)) {
                if (m_visible) {
                    RMesh mesh = new RMesh(new RDatabase());
                    BoundBox box = getGeometry().getBBox();
                    if (Picker.pick(getGeometry(), box, matrixabove, gleft, gright, gbottom, gtop, stepmode)) {
                        result.add(this);
                    }
                }
            }
        } else {
            MONode[] m_childs = getChilds();
            if (m_childs != null && m_childs.length > 0) {
                float[] newmatr = matrixabove;
                if (m_matrix != null) {
                    // Unlike render, matrixabove is used without a null check and goes straight
                    // into the product with this node's matrix.
                    newmatr = Pos.multiplyPosPos(newmatr, m_matrix);
                }
                for (int i = 0; i < m_childs.length; i++) {
                    m_childs[i].pickRectangle(gleft, gright, gbottom, gtop, newmatr, onlySelected, stepmode, result);
                }
            }
        }
    }

    //------------------------------------------------------------------
    // For trasparence mode
    //------------------------------------------------------------------
    private boolean m_transparent = false;

    public void setTranspare(boolean Transparent) {
        m_transparent = Transparent;
    }

    public boolean isTranspare() {
        return m_transparent;
    }

    //------------------------------------------------------------------
    // For visibility mode
    //------------------------------------------------------------------
    private boolean m_visible = true;

    /**
     * Visibility is pushed down to every descendant, so a parent's setting overrides any earlier
     * child settings.
     */
    public final void setVisible(boolean visible) {
        m_visible = visible;
        MONode[] childs = getChilds();
        for (int i = 0; i < childs.length; i++) {
            childs[i].setVisible(visible);
        }
    }

    public final boolean isVisible() {
        return m_visible;
    }

    public final Icon getVisibleIcon() {
        return isVisible() ? new ImageIcon(MONode.class.getResource("visible.gif")) : new
                ImageIcon(MONode.class.getResource("unvisible.gif"));
    }

    public static final Icon getMenuIcon(boolean visible) {
        return visible ? new ImageIcon(MONode.class.getResource("visible.gif")) : new
                ImageIcon(MONode.class.getResource("unvisible.gif"));
    }

    //-------------------------------------------------------------------
    // Saving
    //-------------------------------------------------------------------
    public final void traverseOrUse(VRMLTraverse traversal, boolean selonly) {
        if (isUse()) {
            // A USE is written as a reference to the original's DEF name. With selonly it is
            // skipped only when it is not selected at all, so a partial selection still writes it.
            if (selected() == NOT_SELECTED && selonly) {
                return;
            }
            traversal.useNode(m_original.getDefName());
        } else {
            traverse(traversal, selonly);
        }
    }

    protected abstract void traverse(VRMLTraverse traversal, boolean selonly);

    //------------------------------------------------------------------
    // Auxiliary
    //------------------------------------------------------------------
    private final float delta = 0.001f;

    /**
     * Tolerance is 0.001, e.g. 0.0005 counts as zero and 0.002 does not.
     */
    public final boolean is0(float x) {
        return Math.abs(x) < delta;
    }

    public final boolean is0(double x) {
        return Math.abs(x) < delta;
    }


    public MONode getOriginal() {
        return m_original;
    }

    /**
     * Merge all child shapes into one.
     * @param m_vrmlScene scene containing this node
     * @return always null; the undo edit is registered with the undo manager
     */
    public UndoableEdit mergeChilds(MOScene m_vrmlScene) {

        // The inverse of this node's global matrix brings every child shape's world coordinates
        // back into this node's space, where the merged shape is placed.
        float[] firstMatrix = getGlobalMatrix();
        if (firstMatrix == null) {
            // Twelve values in the layout Pos uses; here they stand for the identity, used when no
            // ancestor has a transform.
            firstMatrix = new float[] {
                0, 0, 0, 1, 0, 0,
                0, 1, 0, 0, 0, 1
            };
        }
        firstMatrix = Pos.invertPos(firstMatrix);

        Vector geometries = new Vector();
        Vector meshes = new Vector();
        GeometryMeshHelper m_helper = new GeometryMeshHelper();

        // create destination mesh
        Mesh newMesh = m_helper.createMesh();
        // The empty destination mesh comes first in the array passed to the splitter; the source
        // meshes follow it.
        meshes.add(newMesh);

        Vector nodes = new Vector();
        addChildShapes(this, nodes);
        for (int i = 0; i < nodes.size(); i++) {
            MONode node = (MONode) nodes.elementAt(i);
            float[] nodeMatrix = node.getGlobalMatrix();
            if (nodeMatrix == null) {
                nodeMatrix = new float[] {
                    0, 0, 0, 1, 0, 0,
                    0, 1, 0, 0, 0, 1
                };
            }

            // The product maps shape-local coordinates to world and then into this node's space,
            // so the merged mesh fits its new parent.
            nodeMatrix = Pos.multiplyPosPos(firstMatrix, nodeMatrix);

            Mesh mesh = m_helper.addGeometry(node.getGeometry());

            // transform all coords

            double[] doubleMatrix = new double[12];
            // Narrows the float matrix to the double array that applyTransform takes; all 12
            // entries are copied.
            for (int j = 0; j < 12; j++) {
                doubleMatrix[j] = nodeMatrix[j];
            }
            mesh.applyTransform(doubleMatrix);

            geometries.add(node.getGeometry());
            meshes.add(mesh);
        }

        // This is checked only after the loop, so with no shapes the empty destination mesh is
        // built and then dropped.
        if (geometries.size() == 0) {
            JOptionPane.showMessageDialog(IMOFrame.get(), "No IndexedFaceSets selected");
            return null;
        }

        Splitter splitter = new Splitter();
        splitter.setField("mode", Splitter.MERGE);
        long err = splitter.run((Mesh[]) meshes.toArray(new Mesh[0]));
        // The splitter reports failure as -1; its text, if any, goes on a new line after the main
        // message.
        if (err == -1) {
            String error = splitter.getLastError();
            if (error != null && error.length() > 0) {
                error = "\n" + error;
            } else {
                error = "";
            }
            JOptionPane.showMessageDialog(IMOFrame.get(), "Merge failed" + error);
            return null;
        }

        Mesh result = ((Mesh[]) splitter.getField("result"))[0];

        // The merged shape takes the material of the first collected geometry only; the materials
        // of the other shapes are lost.
        Geometry newGeometry = m_helper.cteateGeometry(result, ((Geometry) geometries.elementAt(0)).getMaterialObject());
        Shape shape = new Shape();
        shape.setScene(m_vrmlScene);
        // The new shape gets this node's parent, so it takes the place of the deleted node in the
        // tree.
        shape.setParent(getParent());
        shape.setGeometry(newGeometry);
        shape.setSelected(true);

        m_vrmlScene.addNode(shape);
        m_vrmlScene.deleteNode(this);

        IMOFrame.updateAllVisualNodesPresentations();
        IMOFrame.updateTableNodes();
        m_vrmlScene.update3D();

        // The edit is registered here, so callers must not register the null that is returned.
        IMOFrame.getUndoManager().addEdit(new UndoMergeChilds(m_vrmlScene, shape, this));
        IMOFrame.get().updateUndo();

        JOptionPane.showMessageDialog(IMOFrame.get(), "Shapes merged successfully");

        return null;
    }

    private static class UndoMergeChilds implements UndoableEdit {
        private MOScene m_scene;
        private MONode m_originalNode;
        private MONode m_deletedNodes;

        public UndoMergeChilds(MOScene scene, MONode originalNode, MONode deletedNodes) {
            m_scene = scene;
            m_originalNode = originalNode;
            m_deletedNodes = deletedNodes;
        }

        public void undo() throws CannotUndoException {
            // Undo swaps the nodes back in the opposite order from redo: the merged shape is
            // removed before the old subtree returns.
            m_scene.deleteNode(m_originalNode);
            m_scene.addNode(m_deletedNodes);

            IMOFrame.updateAllVisualNodesPresentations();
            IMOFrame.updateTableNodes();
            m_scene.update3D();
            IMOFrame.get().updateUndo();
        }

        public boolean canUndo() {
            return true;
        }

        public boolean canRedo() {
            return true;
        }

        public void redo() throws CannotRedoException {
            // canUndo and canRedo always return true, so this swap can be repeated any number of
            // times.
            m_scene.addNode(m_originalNode);
            m_scene.deleteNode(m_deletedNodes);

            IMOFrame.updateAllVisualNodesPresentations();
            IMOFrame.updateTableNodes();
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
            return "Merger All";
        }

        public String getUndoPresentationName() {
            return "Undo Merge All Shapes";
        }

        public String getRedoPresentationName() {
            return "Redo Merge All Shapes";
        }

    }

    /**
     * Only shapes with geometry are collected; every other node, including a shape without
     * geometry, is descended into, so the search goes down to any depth.
     */
    public static void addChildShapes(MONode parent, Vector shapes) {
        MONode[] nodes = parent.getChilds();
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i].isShape() && nodes[i].getGeometry() != null) {
                shapes.add(nodes[i]);
            } else {
                addChildShapes(nodes[i], shapes);
            }
        }
    }

    /**
     * Turns a USE shape into an independent shape that holds its own copy of the original's
     * geometry. Non-USE nodes, non-shapes, and originals without geometry are left as they are.
     */
    public final void unuse() {
        if (!isUse()) {
            return;
        }
        if (!isShape()) {
            return;
        }
        MONode node = getOriginal();
        if (node.isShape() && node.getGeometry() != null) {
            Geometry geom = node.getGeometry();
            GeometryMeshHelper helper = new GeometryMeshHelper();
            Mesh mesh = helper.addGeometry(geom);
            // The copy gets its own material: the original's, written out to a shape and read back.
            Node look = new com.syrofen.stdio.vrml.nodes.Shape();
            geom.getMaterialObject().updateVRML(look);
            Geometry myGeom = helper.cteateGeometry(mesh, new Material(look));
            setGeometry(myGeom);
            // The selection and visibility of this node stay as they are; the original no longer
            // passes its selection on to it.
            m_selected = node.selected();
            node.m_uses.remove(this);
            m_use = false;
            m_original = null;
            m_scene.Changed();
            IMOFrame.updateAllVisualNodesPresentations();
        } else {
            return;
        }
    }

}
