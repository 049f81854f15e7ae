/*
 * Drives the frame's commands on a shared VRML file as a user would, clicking menu items, tool bar
 * buttons and Scene Tree popup items. It then checks the tree, selection states, undo history,
 * messages and saved files. A Swing Timer started once scans the showing windows every 50 ms on
 * the event dispatch thread: it closes message boxes while recording their text, and passes other
 * dialogs to dialogAction. A test sets dialogAction before the click that opens a dialog, and it
 * is dropped once it reports the dialog handled. Before each test the file is reopened and the
 * undo history and messages are cleared, so every test starts from the tree that START describes.
 */
package com.syrofen.imo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.syrofen.imo.core.MONode;
import com.syrofen.imo.core.MOScene;
import com.syrofen.imo.io.VRMLFileReader;
import com.syrofen.imo.io.VRMLFileWriter;
import com.syrofen.imo.tools.Tool_Optimizer_OptionsDialog;
import com.syrofen.imo.tools.Tool_Optimizer_ResultDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The window's commands on a file of four shapes: Group Pair {Red, Transform Green {GreenBox}},
 * Transform Holder {Blue}, a Transform holding USE Red, and Yellow at the top level. Menu items
 * and buttons are clicked as a user would; message boxes they show are closed and remembered.
 */
public class WindowCommandsTest {

    /**
     * The path is relative, so the tests must run with the project root as the working directory.
     */
    private static final String FILE = "src/test/resources/cmds/shapes.wrl";

    private static IMOFrame frame;

    /** Closes message boxes (remembering their text) and hands other dialogs to dialogAction */
    private static Timer closer;

    /**
     * Text of each message box the timer closed, in order. It is written on the event dispatch
     * thread and read by tests after invokeAndWait has returned.
     */
    private static final List<String> messages = new ArrayList<String>();

    /**
     * Written by the test thread and read by the timer on the event dispatch thread.
     */
    private static volatile DialogAction dialogAction;

    private interface DialogAction {
        /**
         * Returns true when the dialog was handled, which drops the action. A false return keeps
         * it, so it is offered again on the next tick.
         */
        boolean act(Window dialog);
    }

    @BeforeClass
    public static void startWindow() throws Exception {
        IMOFrame.main(new String[] {FILE});
        onEdt(new Runnable() {
            public void run() {
                frame = IMOFrame.get();
                // If a dialog is modal, its own event loop keeps dispatching timer events, so the
                // closer can still act while click is blocked inside doClick.
                closer = new Timer(50, new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        Window[] windows = Window.getWindows();
                        for (int i = 0; i < windows.length; i++) {
                            // Hidden windows stay in getWindows after they are disposed, so only
                            // showing ones are looked at, and the main frame is never touched.
                            if (!windows[i].isShowing() || windows[i] == frame) {
                                continue;
                            }
                            JOptionPane pane = find(windows[i], JOptionPane.class, null);
                            if (pane != null) {
                                // getMessage returns an Object, so valueOf turns it into the text
                                // that the tests compare.
                                messages.add(String.valueOf(pane.getMessage()));
                                windows[i].dispose();
                            } else if (dialogAction != null && dialogAction.act(windows[i])) {
                                dialogAction = null;
                            }
                        }
                    }
                });
                closer.start();
            }
        });
    }

    @AfterClass
    public static void closeWindow() throws Exception {
        onEdt(new Runnable() {
            public void run() {
                closer.stop();
                frame.dispose();
            }
        });
    }

    @Before
    public void openFile() throws Exception {
        onEdt(new Runnable() {
            public void run() {
                frame.openVRMLOnStart(FILE);
                // Discarding here stops an undo in this test from reaching edits left over from an
                // earlier one.
                IMOFrame.getUndoManager().discardAllEdits();
                messages.clear();
            }
        });
    }

    private static void onEdt(Runnable job) throws Exception {
        SwingUtilities.invokeAndWait(job);
    }

    /** The first component of the type (with the text, if given) inside c */
    private static <T extends Component> T find(Component c, Class<T> type, String text) {
        // A component matches by type alone when no text is given. Otherwise it must be a button
        // whose text or tool tip equals the text, so non-buttons never match a text.
        if (type.isInstance(c) && (text == null || (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
                || (c instanceof AbstractButton && text.equals(((AbstractButton) c).getToolTipText())))) {
            return type.cast(c);
        }
        // A JMenu keeps its items in its popup, so getMenuComponents is needed to reach them.
        Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents()
            : c instanceof Container ? ((Container) c).getComponents() : new Component[0];
        for (int i = 0; i < children.length; i++) {
            T found = find(children[i], type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks the menu item or tool bar button with this text or tool tip */
    private static void click(final String text) throws Exception {
        onEdt(new Runnable() {
            public void run() {
                // The menu bar is searched first, so a menu item wins over a tool bar button with
                // the same text.
                AbstractButton b = find(frame.getJMenuBar(), AbstractButton.class, text);
                if (b == null) {
                    b = find(frame.getContentPane(), AbstractButton.class, text);
                }
                assertNotNull(text, b);
                // The click runs inside invokeAndWait, so a modal dialog opened by the action
                // keeps this call waiting until the closer or dialogAction shuts it.
                b.doClick(0);
            }
        });
    }

    /**
     * true undoes one edit and false redoes one.
     */
    private static void undo(final boolean undo) throws Exception {
        onEdt(new Runnable() {
            public void run() {
                if (undo) {
                    IMOFrame.getUndoManager().undo();
                } else {
                    IMOFrame.getUndoManager().redo();
                }
            }
        });
    }

    private static MOScene scene() {
        return IMOFrame.getScene();
    }

    private static MONode node(String name) {
        return scene().getNodeByName(name);
    }

    private static MONode use() {
        // The USE of Red is the only child of the third root.
        return scene().getRootNodes()[2].getChilds()[0];
    }

    /** Type and DEF name of each root, and how often each node is listed in all nodes */
    private static String roots() {
        StringBuilder out = new StringBuilder();
        MONode[] roots = scene().getRootNodes();
        for (int i = 0; i < roots.length; i++) {
            out.append(roots[i].getNodeName()).append(' ').append(roots[i].getDefName()).append(';');
        }
        List<Object> all = new ArrayList<Object>();
        // Every node must appear once. START's count is 9: Pair, Red, Green, GreenBox, Holder,
        // Blue, the third Transform, its USE and Yellow.
        for (Iterator it = scene().getAllNodes(); it.hasNext();) {
            Object n = it.next();
            assertFalse("listed twice: " + ((MONode) n).getDefName(), all.contains(n));
            all.add(n);
        }
        return out.append(all.size()).toString();
    }

    private static final String START = "Group Pair;Transform Holder;Transform ;Shape Yellow;9";

    @Test
    public void selectingAChildMarksItsParentsAndItsUsesAndInvertSelectionFlipsEachShapeOnce() throws Exception {
        assertEquals(START, roots());
        // Selecting Red alone leaves Pair partial, since Pair has two children, while the USE of
        // Red and its Transform become fully selected.
        node("Red").setSelected(true);
        assertEquals(MONode.PARTIALLY_SELECTED, node("Pair").selected());
        assertEquals(MONode.SELECTED, use().selected());
        assertEquals(MONode.SELECTED, use().getParent().selected());
        // With GreenBox selected, Green is full and so both of Pair's children are, which makes
        // Pair full.
        node("GreenBox").setSelected(true);
        assertEquals(MONode.SELECTED, node("Pair").selected());
        assertEquals(MONode.SELECTED, node("Green").selected());

        // Red and GreenBox flip off, and Blue and Yellow flip on, which selects Holder through
        // Blue.
        click("Invert selection");
        assertEquals(MONode.NOT_SELECTED, node("Red").selected());
        assertEquals(MONode.NOT_SELECTED, node("Pair").selected());
        assertEquals(MONode.SELECTED, node("Holder").selected());
        assertEquals(MONode.SELECTED, node("Yellow").selected());

        click("Select all");
        assertEquals(MONode.SELECTED, node("Pair").selected());
        assertEquals(MONode.SELECTED, use().selected());
    }

    @Test
    public void deleteSelectionRemovesTheSelectedNodesAndUndoPutsThemBack() throws Exception {
        node("Yellow").setSelected(true);
        node("Green").setSelected(true);
        click("Delete selection");
        assertEquals(Arrays.asList("Deleted successfully"), messages);
        // Removing Yellow, Green and GreenBox leaves 6 of the 9 nodes. Red was not selected, so
        // Pair is left with Red and is not selected.
        assertEquals("Group Pair;Transform Holder;Transform ;6", roots());
        assertEquals(1, node("Pair").getChilds().length);
        assertEquals(MONode.NOT_SELECTED, node("Pair").selected());

        undo(true);
        assertEquals(START, roots());
        // Undo brings Green back selected, so Pair is partial again.
        assertEquals(MONode.PARTIALLY_SELECTED, node("Pair").selected());
        undo(false);
        assertEquals("Group Pair;Transform Holder;Transform ;6", roots());
    }

    @Test
    public void deleteNodeOfTheTreeAndItsUndoPutTheNodeBackInItsPlaceBeforeTheUseOfItsShape() throws Exception {
        treeMenu(node("Pair"), "Delete Node");
        // Pair and its three descendants go, leaving 5 nodes; the USE of Red stays in the tree.
        assertEquals("Transform Holder;Transform ;Shape Yellow;5", roots());
        assertTrue(scene().getChanged());
        undo(true);
        assertEquals(START, roots());

        final File saved = File.createTempFile("undone", ".wrl");
        // Only the name is kept; the save creates the file again.
        saved.delete();
        saved.deleteOnExit();
        dialogAction = new DialogAction() {
            public boolean act(Window dialog) {
                JFileChooser chooser = find(dialog, JFileChooser.class, null);
                if (chooser == null) {
                    return false;
                }
                chooser.setSelectedFile(saved);
                chooser.approveSelection();
                return true;
            }
        };
        click("Save As...");
        String text = new String(new GZIPInputStream(new FileInputStream(saved)).readAllBytes(), "UTF-8");
        // The undo must put Pair back as the first root, so the DEF of Red is written before the
        // USE that refers to it.
        assertTrue(text, text.indexOf("DEF Red") >= 0 && text.indexOf("DEF Red") < text.indexOf("USE Red"));
    }

    /** Right click on the node's row in the Scene Tree, then the item of the menu that pops up */
    private static void treeMenu(final MONode node, final String item) throws Exception {
        onEdt(new Runnable() {
            public void run() {
                JTree tree = find(frame.getContentPane(), JTree.class, null);
                for (int i = 0; i < tree.getRowCount(); i++) {
                    // Rows are matched by identity, because the tree's path components are the
                    // MONode objects themselves.
                    if (tree.getPathForRow(i).getLastPathComponent() == node) {
                        Rectangle row = tree.getRowBounds(i);
                        // A single button 3 click at the middle of the row with the popup trigger
                        // flag set, as a right click.
                        tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0,
                            row.x + row.width / 2, row.y + row.height / 2, 1, true, MouseEvent.BUTTON3));
                    }
                }
                AbstractButton b = null;
                for (Window w : Window.getWindows()) {
                    // Every showing window is searched, the frame included, so the popup item is
                    // found whether it is in its own window or in the frame. The first match is
                    // kept.
                    b = b == null && w.isShowing() ? find(w, AbstractButton.class, item) : b;
                }
                assertNotNull(item, b);
                b.doClick(0);
            }
        });
    }

    @Test
    public void mergeAllMakesOneShapeOfAllAndUndoRestoresEachNodeOnce() throws Exception {
        click("Merge All");
        assertEquals(Arrays.asList("Shapes merged successfully"), messages);
        MONode[] roots = scene().getRootNodes();
        // 48 triangles are four shapes of 12 each.
        assertEquals(2, roots.length);
        assertEquals(48, roots[1].getGeometry().getTraingleCount());
        // the yellow box lies 2 below the origin in its own coordinates, the blue one 2 above
        float minY = Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        float[] coords = roots[1].getGeometry().getCoordArray();
        // The loop starts at 1 and steps by 3, so it reads the y of every point.
        for (int i = 1; i < roots[1].getGeometry().getPointsCount() * 3; i += 3) {
            minY = Math.min(minY, coords[i]);
            maxY = Math.max(maxY, coords[i]);
        }
        // Boxes reaching 0.5 around centres at -2 and 2 give -2.5 and 2.5, so each shape's own
        // transform was applied while merging.
        assertEquals(-2.5f, minY, 1e-5);
        assertEquals(2.5f, maxY, 1e-5);

        undo(true);
        assertEquals(START, roots());
        undo(false);
        assertEquals(2, scene().getRootNodes().length);
    }

    @Test
    public void mergeChildsOfAGroupAndItsUndo() throws Exception {
        onEdt(new Runnable() {
            public void run() {
                node("Pair").mergeChilds(scene());
            }
        });
        assertEquals(Arrays.asList("Shapes merged successfully"), messages);
        // The merged shape is added as the fourth root. Its 24 triangles are Red and GreenBox, and
        // the count of 6 shows that the USE of Red stays.
        MONode merged = scene().getRootNodes()[3];
        assertEquals(24, merged.getGeometry().getTraingleCount());
        assertEquals("Transform Holder;Transform ;Shape Yellow;Shape ;6", roots());
        undo(true);
        assertEquals(START, roots());
    }

    @Test
    public void unuseGivesTheUseItsOwnGeometry() throws Exception {
        final MONode use = use();
        onEdt(new Runnable() {
            public void run() {
                use.unuse();
            }
        });
        assertFalse(use.isUse());
        assertTrue(scene().getChanged());
        assertEquals(12, use.getGeometry().getTraingleCount());
        // The former USE gets a geometry and a material of its own, so selecting Red no longer
        // selects it.
        assertTrue(use.getGeometry() != node("Red").getGeometry());
        assertTrue(use.getGeometry().getMaterialObject() != node("Red").getGeometry().getMaterialObject());
        node("Red").setSelected(true);
        assertEquals(MONode.NOT_SELECTED, use.selected());
    }

    @Test
    public void saveSelectionWritesOnlyTheSelectedShapesTheirParentsAndTheirUses() throws Exception {
        node("Blue").setSelected(true);
        node("Red").setSelected(true);
        File saved = File.createTempFile("selection", ".wrl");
        saved.deleteOnExit();
        // what File > Save Selection writes
        VRMLFileWriter.writeMOSceneToFile(scene(), saved.getPath(), true, true);
        MOScene read = new MOScene();
        VRMLFileReader.readMOSceneFromFile(read, saved.getPath(), frame);
        MONode[] roots = read.getRootNodes();
        // Three roots come back: Pair keeps only its selected child Red, Holder keeps Blue, and
        // the third Transform keeps its USE, which still refers to the written Red.
        assertEquals(3, roots.length);
        assertEquals("Pair", roots[0].getDefName());
        assertEquals(1, roots[0].getChilds().length);
        assertEquals("Red", roots[0].getChilds()[0].getDefName());
        assertEquals("Blue", roots[1].getChilds()[0].getDefName());
        assertTrue(roots[2].getChilds()[0].getOriginal() == roots[0].getChilds()[0]);
    }

    @Test
    public void saveSelectionLeavesTheRestOfTheSceneUnsaved() throws Exception {
        File saved = File.createTempFile("selection", ".wrl");
        saved.deleteOnExit();
        // Marks the scene as changed. Saving only a selection must leave it marked, because the
        // rest of the scene is still unwritten.
        scene().Changed();
        node("Red").setSelected(true);
        choose(saved, false);
        click("Save Selection...");
        assertTrue(saved.length() > 0);
        assertTrue(scene().getChanged());
    }

    @Test
    public void aNonAsciiNameIsSavedAndReadBack() throws Exception {
        node("Red").setDefName("Gr\u00f6\u00dfe_\u03a9");
        File saved = File.createTempFile("names", ".wrl");
        saved.deleteOnExit();
        VRMLFileWriter.writeMOSceneToFile(scene(), saved.getPath(), true, false);
        MOScene read = new MOScene();
        VRMLFileReader.readMOSceneFromFile(read, saved.getPath(), frame);
        // The name has to come back character for character through writing and reading.
        assertEquals("Gr\u00f6\u00dfe_\u03a9", read.getRootNodes()[0].getChilds()[0].getDefName());
    }

    @Test
    public void materialEditorOkRecoloursTheSelectionAndCancelRestoresEachShape() throws Exception {
        node("Yellow").setSelected(true);
        node("Blue").setSelected(true);
        // the editor starts from the first selected shape, Blue (0 0 1); red goes to full
        editMaterial("Cancel");
        assertEquals("[0.0, 0.0, 1.0]", Arrays.toString(node("Blue").getGeometry().getMaterialObject().diffuseColor));
        assertEquals("[1.0, 1.0, 0.0]", Arrays.toString(node("Yellow").getGeometry().getMaterialObject().diffuseColor));
        editMaterial("OK");
        // The red channel of Blue goes from 0 to 1. Yellow gets the editor's whole colour and not
        // just its red channel, so it also turns from 1 1 0 to 1 0 1.
        assertEquals("[1.0, 0.0, 1.0]", Arrays.toString(node("Blue").getGeometry().getMaterialObject().diffuseColor));
        assertEquals("[1.0, 0.0, 1.0]", Arrays.toString(node("Yellow").getGeometry().getMaterialObject().diffuseColor));
        assertTrue(scene().getChanged());
    }

    /** Action > Edit Material..., red slider to full, then the button */
    private static void editMaterial(final String button) throws Exception {
        dialogAction = new DialogAction() {
            public boolean act(Window dialog) {
                if (!(dialog instanceof MaterialEditor)) {
                    return false;
                }
                // The first slider group is taken as the red one; 1000 is its full value.
                find(find(dialog, SliderWithLabelAndText.class, null), JSlider.class, null).setValue(1000);
                find(dialog, AbstractButton.class, button).doClick(0);
                return true;
            }
        };
        click("Edit Material...");
    }

    @Test
    public void creaseAngleTunerOkSetsTheAngleUndoRestoresItAndCancelLeavesIt() throws Exception {
        node("Red").setSelected(true);
        final float before = node("Red").getGeometry().getCreaseAngle();
        tuneCreaseAngle("2", "Ok");
        assertEquals(2f, node("Red").getGeometry().getCreaseAngle(), 1e-6);
        undo(true);
        assertEquals(before, node("Red").getGeometry().getCreaseAngle(), 1e-6);
        undo(false);
        tuneCreaseAngle("3", "Cancel");
        assertEquals(2f, node("Red").getGeometry().getCreaseAngle(), 1e-6);
    }

    private static void tuneCreaseAngle(final String radians, final String button) throws Exception {
        // The tuner is still showing once click has returned, so it is handled here rather than
        // through dialogAction.
        click("Crease Angle Tuner...");
        onEdt(new Runnable() {
            public void run() {
                Window[] windows = Window.getWindows();
                for (int i = 0; i < windows.length; i++) {
                    if (windows[i] instanceof CreaseAngleTuner && windows[i].isShowing()) {
                        JTextField value = find(windows[i], JTextField.class, null);
                        value.setText(radians);
                        // postActionEvent commits the typed value as pressing Enter would, before
                        // the button is clicked.
                        value.postActionEvent();
                        find(windows[i], AbstractButton.class, button).doClick(0);
                        ((JDialog) windows[i]).dispose();
                    }
                }
            }
        });
    }

    @Test
    public void undoAndRedoAfterOptimizingAndHealingGiveEachStepItsOwnGeometry() throws Exception {
        onEdt(new Runnable() {
            public void run() {
                frame.openVRMLOnStart("src/test/resources/tools/tjunction.wrl");
                IMOFrame.getUndoManager().discardAllEdits();
                node("TBOX").setSelected(true);
            }
        });
        // The optimizer runs at full quality, then the tool at index 2 heals the cracks.
        // Optimizing at 900 per mille then takes the shape from 18 triangles to 12.
        optimize(1000, "");
        runTool(2);
        assertTrue(messages.toString(), messages.get(0).startsWith("All cracks fixed"));
        assertEquals(18, triangles());
        optimize(900, "");
        assertEquals(12, triangles());
        undo(true);
        undo(true);
        undo(true);
        // Three undos reach the start with 17 triangles. The first redo keeps 17, since the
        // optimizer at full quality did not change the count, and the second redo restores the
        // healed 18.
        assertEquals(17, triangles());
        undo(false);
        assertEquals(17, triangles());
        undo(false);
        assertEquals(18, triangles());
        // Cancelling leaves 18 triangles and keeps the redo history, so the next redo still gives
        // 12.
        optimize(900, "Cancel");
        assertEquals(18, triangles());
        undo(false);
        assertEquals(12, triangles());
        undo(true);
        assertEquals(18, triangles());
    }

    private static int triangles() {
        return node("TBOX").getGeometry().getTraingleCount();
    }

    /** The tool chosen in the Tools tab, then the Start Geometry Tool button */
    private static void runTool(final int index) throws Exception {
        onEdt(new Runnable() {
            public void run() {
                // Picks the tool by its position in the list, since runTool takes an index.
                find(frame.getContentPane(), JList.class, null).setSelectedIndex(index);
            }
        });
        click("Start Geometry Tool...");
    }

    /** The Optimizer: its options taken as they are, the quality slider set (per mille), then the button */
    private static void optimize(final int quality, final String button) throws Exception {
        dialogAction = new DialogAction() {
            public boolean act(Window dialog) {
                if (dialog instanceof Tool_Optimizer_OptionsDialog) {
                    find(dialog, AbstractButton.class, "").doClick(0);
                }
                // It always returns false, so the action stays in place while the tool runs and is
                // cleared by optimize itself afterwards.
                return false;
            }
        };
        runTool(0);
        // Cleared so that it cannot act on dialogs opened later.
        dialogAction = null;
        onEdt(new Runnable() {
            public void run() {
                Window[] windows = Window.getWindows();
                for (int i = 0; i < windows.length; i++) {
                    // The result dialog is still showing after runTool returns; its slider is set
                    // before the button is clicked.
                    if (windows[i] instanceof Tool_Optimizer_ResultDialog && windows[i].isShowing()) {
                        find(windows[i], JSlider.class, null).setValue(quality);
                        find(windows[i], AbstractButton.class, button).doClick(0);
                    }
                }
            }
        });
    }

    @Test
    public void hideAndShowChangeTheSelectedShapesOnly() throws Exception {
        node("Yellow").setSelected(true);
        click("Hide Selection");
        assertFalse(node("Yellow").isVisible());
        assertTrue(node("Red").isVisible());
        click("Show Selection");
        assertTrue(node("Yellow").isVisible());
    }

    @Test
    public void aFileDroppedOnTheFrameIsOpened() throws Exception {
        // drop is called on the frame's own DropTarget with an event whose flavors and data come
        // from the Transferable below. acceptDrop is emptied because no real drag is under way.
        final DropTarget target = frame.getDropTarget();
        final Transferable files = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] {DataFlavor.javaFileListFlavor};
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.javaFileListFlavor.equals(flavor);
            }

            public Object getTransferData(DataFlavor flavor) {
                return Arrays.asList(new File("src/test/resources/window/two_boxes.wrl"));
            }
        };
        onEdt(new Runnable() {
            public void run() {
                // as the drag and drop system hands a drop of one file from a file manager
                target.drop(new DropTargetDropEvent(target.getDropTargetContext(), new Point(300, 300),
                    DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY_OR_MOVE) {
                    public DataFlavor[] getCurrentDataFlavors() {
                        return files.getTransferDataFlavors();
                    }

                    public Transferable getTransferable() {
                        return files;
                    }

                    public void acceptDrop(int action) {
                    }
                });
            }
        });
        assertEquals("Left", scene().getRootNodes()[0].getDefName());
        assertTrue(frame.getTitle().endsWith("two_boxes.wrl"));
    }

    @Test
    public void openingAFileLeavesNothingToSave() throws Exception {
        onEdt(new Runnable() {
            public void run() {
                // The scene is marked changed first, so the assertion shows that opening a file
                // clears the flag.
                scene().Changed();
                frame.openVRMLOnStart(FILE);
            }
        });
        assertFalse(scene().getChanged());
    }

    /** Picks the file in the next file chooser, then answers No if asked to save changes */
    private static void choose(final File file, final boolean thenNo) {
        dialogAction = new DialogAction() {
            public boolean act(Window dialog) {
                if (dialog instanceof SaveChangesDialog) {
                    find(dialog, AbstractButton.class, "No").doClick(0);
                    return true;
                }
                JFileChooser chooser = find(dialog, JFileChooser.class, null);
                if (chooser != null) {
                    chooser.setSelectedFile(file);
                    chooser.approveSelection();
                }
                // With thenNo the action stays after the chooser is handled, so it can still
                // answer No on the save question that follows.
                return chooser != null && !thenNo;
            }
        };
    }

    @Test
    public void aFailedOpenShowsTheEmptySceneAndSaveThenAsksForANameInsteadOfWritingOverTheEarlierFile() throws Exception {
        final File earlier = File.createTempFile("earlier", ".wrl");
        File text = File.createTempFile("text", ".wrl");
        File saved = File.createTempFile("saved", ".wrl");
        earlier.deleteOnExit();
        text.deleteOnExit();
        saved.deleteOnExit();
        // A copy of the shared model is what the later Save must not overwrite.
        byte[] model = Files.readAllBytes(new File(FILE).toPath());
        Files.write(earlier.toPath(), model);
        Files.write(text.toPath(), "plain text".getBytes("UTF-8"));
        onEdt(new Runnable() {
            public void run() {
                frame.openVRMLOnStart(earlier.getPath());
            }
        });
        choose(text, false);
        click("Open...");
        assertEquals(1, messages.size());
        // Opening plain text shows one message, and the tree and scene are left empty.
        assertTrue(messages.get(0), messages.get(0).contains("is not a VRML 2.0 file"));
        assertEquals(0, scene().getRootNodes().length);
        assertEquals(0, find(frame.getContentPane(), JTree.class, null).getRowCount());

        choose(saved, false);
        // Save asks for a name through the chooser, and the earlier file keeps its bytes.
        click("Save");
        assertTrue(saved.length() > 0);
        assertArrayEquals(model, Files.readAllBytes(earlier.toPath()));
    }

    @Test
    public void openingAFileStartsAnEmptyUndoHistory() throws Exception {
        node("Yellow").setSelected(true);
        click("Delete selection");
        // The delete leaves an edit to undo, and Open must clear it, also disabling the Undo menu
        // item.
        assertTrue(IMOFrame.getUndoManager().canUndo());
        choose(new File(FILE), true);
        click("Open...");
        assertEquals(START, roots());
        assertFalse(IMOFrame.getUndoManager().canUndo());
        assertFalse(find(frame.getJMenuBar(), AbstractButton.class, "Undo").isEnabled());
    }
}
