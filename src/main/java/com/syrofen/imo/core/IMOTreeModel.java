/*
 * Presents an MOScene as a Swing tree, with the model object itself as a hidden root whose
 * children are the scene's root nodes. It also draws each row, edits a node's name in place, and
 * handles clicks, keys, a context menu and moving nodes by drag and drop. Clicks and drag events
 * come in through listeners on the JTree, change nodes or the scene, and then fire
 * treeStructureChanged so the tree reloads the affected part. Call setMOTreeContainer and
 * setMOScene before the tree is used, because nearly every handler reads both m_sceneTree and
 * m_scene.
 */
package com.syrofen.imo.core;

import com.syrofen.imo.IMOFrame;
import com.syrofen.imo.MergeAllHelper;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.Timer;
import javax.swing.border.LineBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * One object fills every role the JTree needs: model, renderer, editor, drop target, drag gesture
 * listener and drag source listener. Because of that, drag state such as px, py, sourseForFrag and
 * _pathLast is shared by the drop-target and drag-source callbacks.
 */
public class IMOTreeModel implements TreeModel, TreeCellRenderer, TreeCellEditor, DropTargetListener, DragGestureListener, DragSourceListener {
    private MOScene m_scene;
    private JTree m_sceneTree;

    /**
     * Fires once per restart; the drag-source dragOver restarts it whenever the row under the
     * cursor changes, and drop stops it.
     */
    private Timer _timerHover;

    public IMOTreeModel() {
        // expands a collapsed node after hovering over it for a second while dragging
        _timerHover = new Timer(1000, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // _pathLast is set only by the drag-source dragOver, so this runs on the last row
                // the cursor rested on.
                if (m_sceneTree.isCollapsed(_pathLast)) {
                    m_sceneTree.expandPath(_pathLast);
                    // Expanding moves rows, so the marker line is erased here; the next dragOver
                    // draws a new one.
                    updateLine(m_sceneTree.getGraphics(), -1, -1);
                }
            }
        });
        // Without this the same path would be re-expanded every second for the rest of the drag.
        _timerHover.setRepeats(false);
    }

    /**
     * Attaches the click and Delete-key handlers to the given tree; both reach m_scene, so a scene
     * must be set before the user acts.
     */
    public final void setMOTreeContainer(JTree container) {
        this.m_sceneTree = container;
        m_sceneTree.addMouseListener(new MouseListener() {
            public final void mouseClicked(MouseEvent e) {
                IMOTreeModel.this.TreeMouseClicked(e);
            }

            public final void mousePressed(MouseEvent e) {
            }

            public final void mouseReleased(MouseEvent e) {
            }

            public final void mouseEntered(MouseEvent e) {
            }

            public final void mouseExited(MouseEvent e) {
            }
        });

        m_sceneTree.addKeyListener(new KeyListener() {
            public final void keyTyped(KeyEvent e) {
            }

            public final void keyReleased(KeyEvent e) {
            }

            public final void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                    TreePath path = m_sceneTree.getSelectionPath();
                    if (path != null) {
                        MONode node = (MONode) path.getLastPathComponent();
                        if (node != null) {
                            // The Delete key removes only the node at the end of the first
                            // selected path, through the scene's unduDeleteNode.
                            m_scene.unduDeleteNode(node);
                        }
                    }
                }
            }
        });
    }

    public final void setMOScene(MOScene scene) {
        this.m_scene = scene;
        // The scene changed entirely, so the whole tree is reloaded from the root.
        updateTree();
    }

    /**
     * Builds the path by walking getParent up to a node with no parent, then puts the model root
     * in front, e.g. C under B under A gives [model, A, B, C].
     */
    public void OpenAndSelectPath(MONode node) {
        Vector v = new Vector();
        while (node != null) {
            v.add(0, node);
            node = node.getParent();
        }
        v.add(0, getRoot());
        m_sceneTree.setSelectionPath(new TreePath(v.toArray()));
        m_sceneTree.scrollPathToVisible(new TreePath(v.toArray()));
        // Fires a structure change at the new lead selection so the tree reloads that branch.
        UpdateTreeClickedpath();
    }

    /**
     * Tells every TreeModelListener that the subtree at the lead selection path changed.
     */
    public final void UpdateTreeClickedpath() {
        EventListener[] l = (EventListener[]) listenerList.getListeners(TreeModelListener.class);
        for (int i = 0; i < l.length; i++)
            ((TreeModelListener) l[i]).treeStructureChanged(new TreeModelEvent(this, m_sceneTree.getLeadSelectionPath()));
    }

    /**
     * Rebuilds the node's full path the same way as OpenAndSelectPath, so only that node's subtree
     * is reloaded rather than the whole tree.
     */
    public void updateTree(MONode node) {
        Vector v = new Vector();
        while (node != null) {
            v.add(0, node);
            node = node.getParent();
        }
        v.add(0, getRoot());
        EventListener[] l = (EventListener[]) listenerList.getListeners(TreeModelListener.class);
        for (int i = 0; i < l.length; i++)
            ((TreeModelListener) l[i]).treeStructureChanged(new TreeModelEvent(this, new TreePath(v.toArray())));
    }

    public void updateTree() {
        EventListener[] l = (EventListener[]) listenerList.getListeners(TreeModelListener.class);
        for (int i = 0; i < l.length; i++)
            ((TreeModelListener) l[i]).treeStructureChanged(new TreeModelEvent(this, new TreePath(getRoot())));
    }

    public int getIndexOfChild(Object parent, Object child) {
        // Under the model root the children are the scene's root nodes.
        if (parent == this) {
            // With no scene, or no root nodes, the child is reported as not found (-1).
            MONode[] nodes = m_scene == null ? null : m_scene.getRootNodes();
            return nodes == null ? -1 : Arrays.asList(nodes).indexOf(child);
        }
        // Any parent other than the model itself is taken to be an MONode.
        MONode[] childs = ((MONode) parent).getChilds();
        return Arrays.asList(childs).indexOf(child);
    }

    public int getChildCount(Object parent) {
        // With no scene every object has no children, so isLeaf reports true and the tree shows
        // only the root.
        if (m_scene == null) return 0;
        if (parent == this) {
            MONode nodes[] = m_scene.getRootNodes();
            if (nodes != null)
                return nodes.length;
            else
                return 0;
        } else {
            MONode[] aNode = ((MONode) parent).getChilds();
            if (aNode != null)
                return aNode.length;
            else
                return 0;
        }
    }

    public Object getChild(Object parent, int index) {
        if (m_scene == null) return null;
        if (parent == this) {
            MONode[] nodes = m_scene.getRootNodes();
            if (nodes == null)
                return null;
            // The index is not range-checked here; JTree passes indices below getChildCount.
            return nodes[index];
        } else {
            MONode aNode[] = ((MONode) parent).getChilds();
            if (aNode == null)
                return null;
            if (aNode.length > index)
                return aNode[index];
            else
                return null;
        }
    }

    /**
     * Holds the JTree's TreeModelListeners; every update method above loops over it.
     */
    private EventListenerList listenerList = new EventListenerList();

    public void removeTreeModelListener(TreeModelListener l) {
        listenerList.remove(TreeModelListener.class, l);
    }

    public void addTreeModelListener(TreeModelListener l) {
        listenerList.add(TreeModelListener.class, l);
    }

    /**
     * A node is a leaf exactly when it has no children, so an empty Transform or Group is drawn as
     * a leaf too.
     */
    public boolean isLeaf(Object node) {
        return getChildCount(node) == 0;
    }

    public Object getRoot() {
        return this;
    }

    /**
     * Renaming bypasses this method; stopCellEditing writes the name to the node directly.
     */
    public void valueForPathChanged(TreePath treePath, Object newValue) {
    }


    //================================ CTreeCellrender ================================

    public Component getTreeCellRendererComponent(JTree tree, Object value,
                                                  boolean selected, boolean expanded,
                                                  boolean leaf, int row,
                                                  boolean hasFocus) {
        // New components are built on every call, so no row shares state with another.
        JLabel label = new JLabel();
        JPanel panel = new JPanel();
        JLabel checkLabel = new JLabel();

        label.setOpaque(true);
        panel.setBackground(Color.WHITE);
        // Only objects whose class name contains "nodes" are drawn; the root is this model, whose
        // class name lacks it, so the root row is a blank white panel.
        if (value.getClass().getName().indexOf("nodes") == -1)
            return panel;
        String nodeName = ((MONode) value).getNodeName();
        String defName;
        // A USE node shows the DEF name of its original, so every use of a node shows the same
        // name.
        if (((MONode) value).isUse())
            defName = ((MONode) value).getOriginal().getDefName();
        else
            defName = ((MONode) value).getDefName();
        label.setFont(new Font("Verdana", Font.BOLD, 10));
        if (!selected) {
            label.setBackground(Color.WHITE);
        } else {
            label.setBackground(Color.BLUE);
            label.setForeground(Color.WHITE);
        }
        // The order of icons fixes the click areas checked in TreeMouseClicked: checkbox first,
        // then the visibility icon for shapes only.
        checkLabel.setIcon(((MONode) value).getCheckboxImage());
        panel.add(checkLabel, null);
        if (((MONode) value).isShape())
            panel.add(new JLabel(((MONode) value).getVisibleIcon()));
        panel.add(((MONode) value).getIconComponent());

        // The label reads as the node name, a space, then the DEF name, or just the node name when
        // there is no DEF name.
        if (defName != null)
            label.setText(nodeName + " " + defName);
        else
            label.setText(nodeName);
        panel.add(label, null);
        return panel;
    }

    /**
     * Refreshes the tree through IMOFrame's static UpdateTreeClickedpath, then redraws the 3D view
     * through the scene's update3D.
     */
    protected void updateByClickCheckBox() {
        IMOFrame.UpdateTreeClickedpath();
        m_scene.update3D();
    }

    private final void TreeMouseClicked(MouseEvent e) {
        int selRow = m_sceneTree.getRowForLocation(e.getX(), e.getY());
        final TreePath selPath = m_sceneTree.getPathForLocation(e.getX(), e.getY());
        // Clicks outside every row do nothing; selPath is non-null whenever selRow is not -1.
        if (selRow != -1) {
            if (e.getButton() == MouseEvent.BUTTON1) {
                //Single click
                if (e.getClickCount() == 1) {
                    final Rectangle bounds = m_sceneTree.getRowBounds(selRow);
                    // Hit areas are measured from the row's left and top edges. An x offset of 5
                    // to 22 and a y offset of 8 to 16 is the checkbox. A click at x 110 on a row
                    // starting at x 100 gives offset 10 and toggles the checkbox. Offset 22
                    // matches this branch first, because of the else-if.
                    if (e.getX() - bounds.getX() >= 5 && e.getX() - bounds.getX() <= 22 && e.getY() - bounds.getY() >= 8 && e.getY() - bounds.getY() <= 16) {
                        MONode node = (MONode) selPath.getLastPathComponent();
                        // A selected() value above 2 clears the selection and any other value sets
                        // it, e.g. 3 gives false and 0 gives true.
                        node.setSelected(node.selected() > 2 ? false : true);
                        updateByClickCheckBox();
                    } else if (e.getX() - bounds.getX() >= 22 && e.getX() - bounds.getX() <= 39 && e.getY() - bounds.getY() >= 8 && e.getY() - bounds.getY() <= 16) {
                        MONode node = (MONode) selPath.getLastPathComponent();
                        if (node.isShape()) {
                            node.setVisible(!node.isVisible());
                            updateByClickCheckBox();
                        }
                    }
                }

                //Double click
                if (e.getClickCount() == 2)
                    m_scene.fitNode((MONode) selPath.getLastPathComponent());
            } else if (e.getButton() == MouseEvent.BUTTON3) {
                //Popup Menu
                JPopupMenu menu = new JPopupMenu();
                JMenuItem fitItem = new JMenuItem("Fit In");
                fitItem.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ae) {
                        m_scene.fitNode((MONode) selPath.getLastPathComponent());
                    }
                });
                JMenuItem deleteItem = new JMenuItem("Delete Node");
                deleteItem.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ae) {
                        m_scene.unduDeleteNode((MONode) selPath.getLastPathComponent());
                    }
                });
                JMenuItem mergeItem = new JMenuItem("Merge Childs");
                mergeItem.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ae) {
                        ((MONode) selPath.getLastPathComponent()).mergeChilds(m_scene);
                    }
                });
                JMenuItem unuseItem = new JMenuItem("Unuse Node");
                // Captured as final so the Unuse action below acts on the row that was
                // right-clicked even if the selection changes later.
                final MONode node = (MONode) selPath.getLastPathComponent();

                // Unuse is offered only for a USE node whose node name is exactly "Shape".
                if (node.isUse() && node.getNodeName().equals("Shape"))
                    unuseItem.setEnabled(true);
                else
                    unuseItem.setEnabled(false);
                unuseItem.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ae) {
                        node.unuse();
                    }
                });

                JMenuItem collapseItem = new JMenuItem("Collapse All");
                collapseItem.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ae) {
                        // Acts on the clicked path alone through JTree.collapsePath; the expand
                        // item below does the same through expandPath.
                        m_sceneTree.collapsePath(selPath);
                    }
                });
                JMenuItem expandItem = new JMenuItem("Expand All");
                expandItem.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ae) {
                        m_sceneTree.expandPath(selPath);
                    }
                });

                menu.add(fitItem);
                menu.add(deleteItem);
                menu.add(mergeItem);
                menu.add(unuseItem);
                menu.addSeparator();
                menu.add(collapseItem);
                menu.add(expandItem);
                // The menu is rebuilt on each right-click, so its items always act on the current
                // selPath.
                menu.show(m_sceneTree, e.getX(), e.getY());
            }
        }
    }

    //======================= CTreeCellEditor ===========================


    private static class EditorTextField extends JPanel {
        private final IMOTreeModel m_model;
        private final MONode m_node;
        private final JTextField m_textField;

        public final MONode getNode() {
            return m_node;
        }

        public final String getText() {
            return m_textField.getText();
        }

        /**
         * Builds the same row layout as the renderer, with a text field in place of the name
         * label, so the row keeps its shape while editing.
         */
        public EditorTextField(IMOTreeModel model, MONode node) {
            String name;
            if (node.isUse())
                name = node.getOriginal().getDefName();
            else
                name = node.getDefName();
            // A null or empty DEF name starts the field with "unnamed".
            if (name == null)
                name = "unnamed";
            else if (name.equals(""))
                name = "unnamed";
            m_textField = new JTextField(name);
            m_textField.setFont(new Font("Verdana", Font.PLAIN, 10));
            m_textField.setBorder(new LineBorder(Color.black));
            m_model = model;
            m_node = node;
            // Pressing Enter commits the name, then tells the JTree's editor listeners so the tree
            // removes the editor.
            m_textField.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    if (m_model.stopCellEditing())
                        m_model.fireEditingStopped();
                }
            });

            // The panel starts at 200 by 15 pixels with a white background, like the rendered
            // rows.
            setSize(200, 15);
            setAlignmentY(Component.TOP_ALIGNMENT);
            setBackground(Color.white);
            add(new JLabel(m_node.getCheckboxImage()));
            if (m_node.isShape()) {
                add(new JLabel(m_node.getVisibleIcon()));
            }
            add(m_node.getIconComponent());
            add(m_textField);
        }

    } // class EditorTextField

    private EditorTextField editorField;

    /**
     * A new editor panel is made for each edit and kept in editorField until editing stops or is
     * cancelled.
     */
    public final Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row) {
        // This is turned on again each time editing starts.
        tree.setShowsRootHandles(true);
        editorField = new EditorTextField(this, (MONode) value);
        return editorField;
    }

    /**
     * Returns the panel rather than a string; the new name is applied in stopCellEditing instead.
     */
    public Object getCellEditorValue() {
        return editorField;
    }

    public boolean isCellEditable(EventObject anEvent) {
        // A null event means editing was started by code, which is always allowed.
        if (anEvent == null) return true;

        // Key and other non-mouse events never start editing.
        if (!(anEvent instanceof MouseEvent)) return false;
        MouseEvent event = (MouseEvent) anEvent;

        int selRow = m_sceneTree.getRowForLocation(event.getX(), event.getY());
        TreePath selPath = m_sceneTree.getPathForLocation(event.getX(), event.getY());
        TreePath cuurentSeletion = m_sceneTree.getLeadSelectionPath();

        if (selRow != -1) {
            // Editing starts only on a row that is already the lead selection, so a first click
            // selects and a later click edits.
            if (cuurentSeletion != null && cuurentSeletion.equals(selPath)) {
                final Rectangle bounds = m_sceneTree.getRowBounds(selRow);
                // A single left click at an x offset of 40 or more and a y offset of 8 to 16, to
                // the right of the checkbox and visibility icons, opens the editor.
                if (event.getClickCount() == 1 && event.getButton() == MouseEvent.BUTTON1 && event.getClickCount() == 1)
                    if (event.getX() - bounds.getX() >= 40 && event.getY() - bounds.getY() >= 8 && event.getY() - bounds.getY() <= 16)
                        return true;
            }
        }
        return false;
    }

    /**
     * The editing click never changes the selection.
     */
    public final boolean shouldSelectCell(EventObject anEvent) {
        return false;
    }

    /**
     * With no editor open there is nothing to commit, and success is reported.
     */
    public final boolean stopCellEditing() {
        if (editorField == null) return true;
        // The text goes to the node that was edited, even when that node is a USE node.
        editorField.getNode().setDefName(editorField.getText());
        MONode node = editorField.getNode();
        // For a USE node, refreshing starts from its original, whose DEF name the renderer shows
        // for all uses.
        if (node.isUse())
            node = node.getOriginal();
        updateTree(node);
        // Every node in the original's m_uses list is refreshed too, so each row showing the
        // shared name is redrawn.
        for (int i = 0; i < node.m_uses.size(); i++) {
            updateTree((MONode) node.m_uses.get(i));
        }
        // Clearing the field makes a second stop or cancel a no-op.
        editorField = null;
        return true;
    }

    /**
     * Throws away the typed text and only refreshes the tree.
     */
    public final void cancelCellEditing() {
        IMOFrame.UpdateTreeClickedpath();
        editorField = null;
    }

    /**
     * Holds the CellEditorListeners that the JTree registers.
     */
    private final Vector listeners = new Vector();

    public final void addCellEditorListener(CellEditorListener l) {
        listeners.add(l);
    }

    public final void removeCellEditorListener(CellEditorListener l) {
        listeners.remove(l);
    }

    protected final void fireEditingStopped() {
        if (listeners.size() > 0) {
            ChangeEvent ce = new ChangeEvent(this);
            // Walks backwards, so a listener may remove itself during the call without another
            // being skipped.
            for (int i = listeners.size() - 1; i >= 0; i--)
                ((CellEditorListener) listeners.elementAt(i)).editingStopped(ce);
        }
    }

    //======================== Drag drop operation ===========================


    int px, py;

    // erases the previous drop marker line (XOR) and remembers the new position
    private final void updateLine(Graphics g, int x, int y) {
        // XOR mode makes drawing the same line twice erase it. The old line is redrawn to remove
        // it, and px or py set to -1 means no line is on screen. The new position is only stored,
        // not drawn, so the caller decides whether to draw it.
        g.setXORMode(Color.white);
        if (px != -1 && py != -1) {
            g.drawLine(px, py, px + 100, py);
        }

        px = x;
        py = y;
    }

    /**
     * Clears the marker state at the start of each drag over the tree, so no stale line is
     * XOR-drawn.
     */
    public final void dragEnter(DropTargetDragEvent dtde) {
        py = -1;
        px = -1;
        // Only move drags are accepted.
        if (dtde.getDropAction() != DnDConstants.ACTION_MOVE) {
            dtde.rejectDrag();
        } else
            dtde.acceptDrag(dtde.getDropAction());
    }

    /**
     * True when the node appears anywhere in the path, which means the path's last node is that
     * node or one of its descendants.
     */
    private static final boolean pathContain(TreePath path, MONode node) {
        for (int i = 0; i < path.getPathCount(); i++)
            if (path.getPathComponent(i).equals(node))
                return true;
        return false;
    }

    /**
     * Positions the marker at 50 pixels right of the row's left edge, at the row's bottom.
     */
    public final void dragOver(DropTargetDragEvent dtde) {
        if (dtde.getDropAction() != DnDConstants.ACTION_MOVE) {
            dtde.rejectDrag();
        }
        Point p = dtde.getLocation();
        TreePath selPath = m_sceneTree.getPathForLocation(p.x, p.y);
        if (selPath != null) {
            MONode node = (MONode) selPath.getLastPathComponent();
            Component comp = dtde.getDropTargetContext().getComponent();
            Rectangle pp = ((JTree) comp).getPathBounds(selPath);
            Graphics gr = comp.getGraphics();
            // A row at x 20, y 40 with height 18 puts the marker from (70, 58) to (170, 58).
            updateLine(gr, pp.x + 50, pp.y + pp.height);
            // Drops are shown only on Transform or Group nodes that are neither the dragged node
            // nor below it, so a node is never offered a move into its own subtree.
            if ((node.getNodeName().equals("Transform") || node.getNodeName().equals("Group")) && !pathContain(selPath, sourseForFrag)) {
                gr.drawLine(px, py, px + 100, py);
                dtde.acceptDrag(dtde.getDropAction());
            } else {
                // The line was not drawn, so the sentinel stops the next updateLine from
                // XOR-drawing a line that was never on screen.
                py = -1;
                px = -1;
            }
        } else {
            Component comp = dtde.getDropTargetContext().getComponent();
            Graphics gr = comp.getGraphics();
            // Over empty space the marker is drawn at the top-left, which stands for moving the
            // node to the top level.
            updateLine(gr, 5, 2);
            gr.drawLine(px, py, px + 100, py);
            dtde.acceptDrag(dtde.getDropAction());
        }
    }

    /**
     * Accepts whatever action the user changes to.
     */
    public final void dropActionChanged(final DropTargetDragEvent dtde) {
        dtde.acceptDrag(dtde.getDropAction());
    }

    /**
     * Removes the marker when the cursor leaves the tree.
     */
    public final void dragExit(DropTargetEvent dte) {
        Component comp = dte.getDropTargetContext().getComponent();
        updateLine(comp.getGraphics(), -1, -1);
    }

    public final void drop(DropTargetDropEvent ev) {
        // Stops any pending expansion from the hover timer after the drop.
        _timerHover.stop();
        ev.acceptDrop(ev.getDropAction());
        Component comp = ev.getDropTargetContext().getComponent();
        updateLine(comp.getGraphics(), -1, -1);
        Point p = ev.getLocation();
        final TreePath selPath = m_sceneTree.getPathForLocation(p.x, p.y);
        if (selPath != null) {
            MONode node = (MONode) selPath.getLastPathComponent();
            Transferable transfer = ev.getTransferable();
            DataFlavor[] df = ev.getCurrentDataFlavors();
            ev.dropComplete(true);
            try {
                // The source path comes from the first data flavor, which for drags started in
                // dragGestureRecognized is the JVM-local TreePath. Failures reading it end the
                // drop with no menu.
                TreePath pathSource = (TreePath) transfer.getTransferData(df[0]);
                MONode source = (MONode) pathSource.getLastPathComponent();
                // Unlike dragOver, this checks only that the target is not the source itself
                // before offering the move.
                if ((node.getNodeName().equals("Transform") || node.getNodeName().equals("Group")) && !source.equals(node)) {
                    JPopupMenu menu = new JPopupMenu();
                    JMenuItem fitItem = new JMenuItem("Move with positions");
                    // The move runs later, when the user picks a menu item: 1 for "Move with
                    // positions", 0 for "Simple move".
                    fitItem.addActionListener(new MyActionListener(m_scene, source, node, 1));
                    JMenuItem deleteItem = new JMenuItem("Simple move");
                    deleteItem.addActionListener(new MyActionListener(m_scene, source, node, 0));
                    menu.add(fitItem);
                    menu.add(deleteItem);
                    menu.show(m_sceneTree, p.x, p.y);
                }
                // The drag is over, so the dragged node is forgotten.
                sourseForFrag = null;
            } catch (Exception ex) {
            }
        } else {
            Transferable transfer = ev.getTransferable();
            DataFlavor[] df = ev.getCurrentDataFlavors();
            ev.dropComplete(true);
            try {
                TreePath pathSource = (TreePath) transfer.getTransferData(df[0]);
                MONode source = (MONode) pathSource.getLastPathComponent();
                // Dropping on empty space passes a null target; it is offered only for nodes that
                // have a parent, since top-level nodes are already there.
                if (source.getParent() != null) {
                    JPopupMenu menu = new JPopupMenu();
                    JMenuItem fitItem = new JMenuItem("Move with positions");
                    fitItem.addActionListener(new MyActionListener(m_scene, source, null, 1));
                    JMenuItem deleteItem = new JMenuItem("Simple move");
                    deleteItem.addActionListener(new MyActionListener(m_scene, source, null, 0));
                    menu.add(fitItem);
                    menu.add(deleteItem);
                    menu.show(m_sceneTree, p.x, p.y);
                }
                sourseForFrag = null;
            } catch (Exception ex) {
            }
        }
        ev.dropComplete(true);
    }

    /**
     * Carries the drop details to MergeAllHelper.DragADropNode when a move item is chosen; a null
     * node means the top level.
     */
    private static class MyActionListener implements ActionListener {
        private MOScene m_scene;
        private MONode source;
        private MONode node;
        private int action;

        public MyActionListener(MOScene scene, MONode s, MONode n, int a) {
            this.m_scene = scene;
            this.source = s;
            this.node = n;
            action = a;
        }

        public void actionPerformed(ActionEvent ae) {
            MergeAllHelper.DragADropNode(m_scene, source, node, action);
        }
    }

    //======================================== DragGesture =========================


    private MONode sourseForFrag = null;

    /**
     * Only move gestures start a drag, matching the move-only check in dragEnter.
     */
    public void dragGestureRecognized(DragGestureEvent e) {
        if (e.getDragAction() != DnDConstants.ACTION_MOVE) return;
        JTree tree = (JTree) e.getComponent();
        Point ptDragOrigin = e.getDragOrigin();
        TreePath path = tree.getPathForLocation(ptDragOrigin.x, ptDragOrigin.y);
        if (path != null) {
            MONode node = (MONode) path.getLastPathComponent();
            // Remembered so dragOver can refuse drops into the dragged node's own subtree.
            sourseForFrag = node;
            tree.setSelectionPath(path);

            Transferable transferable = new CTransferableTreePath(path);

            try {
                // This object is passed as the drag source listener, so its drag-source dragOver
                // runs during the drag and drives the hover timer.
                e.startDrag(new Cursor(Cursor.HAND_CURSOR), transferable, this);
            } catch (Exception ex) {
            }
        }
    }


    //==================================== DragSource =============================

    public void dragEnter(DragSourceDragEvent e) {
    }

    /**
     * The row the cursor was last nearest to during a drag; the hover timer expands it.
     */
    private TreePath _pathLast;

    public void dragOver(DragSourceDragEvent e) {
        Point pm = e.getLocation();
        Point pt = m_sceneTree.getLocationOnScreen();
        // Converts from screen to tree coordinates, e.g. the tree at (200, 100) on screen and the
        // cursor at (260, 180) gives (60, 80).
        pm.x -= pt.x;
        pm.y -= pt.y;
        TreePath path = m_sceneTree.getClosestPathForLocation(pm.x, pm.y);
        // Paths are compared by reference, and a change restarts the one-second timer, so only a
        // row held under the cursor for a full second expands.
        if (path != _pathLast) {
            _pathLast = path;
            _timerHover.restart();
        }
    }

    public void dragExit(DragSourceEvent e) {
    }

    public void dropActionChanged(DragSourceDragEvent e) {
    }

    public void dragDropEnd(DragSourceDropEvent e) {
        if (e.getDropSuccess()) {
            e.getDropAction();
        }
    }

    /**
     * Wraps the dragged TreePath for drag and drop inside this JVM.
     */
    class CTransferableTreePath implements Transferable {
        /**
         * The JVM-local MIME type passes the TreePath object itself without serialization.
         */
        public final DataFlavor TREEPATH_FLAVOR = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType, "TreePath");
        private TreePath _path;
        private DataFlavor[] _flavors = {TREEPATH_FLAVOR,};

        public CTransferableTreePath(TreePath path) {
            _path = path;
        }

        public DataFlavor[] getTransferDataFlavors() {
            return _flavors;
        }

        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return Arrays.asList(_flavors).contains(flavor);
        }

        /**
         * Only the MIME type is compared, so any flavor with this MIME type gets the path.
         */
        public synchronized Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            if (flavor.isMimeTypeEqual(TREEPATH_FLAVOR.getMimeType())) {
                return _path;
            } else {
                throw new UnsupportedFlavorException(flavor);
            }
        }
    }
}
