/*
 * Starts the application once for the whole class on a scene of boxes, then runs the Splitter tool
 * through the window's own Swing components, as a user would, and checks the scene roots and the
 * tree rows after the split, after undo and after redo. The frame field is set in startWindow and
 * disposed in closeWindow. Component work runs on the event dispatch thread through onEdt. The one
 * exception is the start button's click, which is posted with invokeLater so the test thread
 * returns at once and can poll for the tool's message box in answerMessage. find searches the
 * component tree depth first for the tool list, the start button and the scene tree.
 */
package com.syrofen.imo.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.syrofen.imo.IMOFrame;
import com.syrofen.imo.core.MONode;
import com.syrofen.imo.core.MOScene;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Splitter run as a user runs it: the shape selected, the tool chosen in the Tools tab, the
 * start button pressed, its message answered; then Edit > Undo and Redo.
 */
public class ToolFromWindowTest {

    private static IMOFrame frame;

    @BeforeClass
    public static void startWindow() throws Exception {
        IMOFrame.main(new String[] {"src/test/resources/tools/boxes.wrl"});
        // An empty job run with invokeAndWait returns only after the events already queued ahead
        // of it have run, including any that main posted, so the window is built before
        // IMOFrame.get is read.
        onEdt(new Runnable() {
            public void run() {
            }
        });
        frame = IMOFrame.get();
    }

    @AfterClass
    public static void closeWindow() throws Exception {
        onEdt(new Runnable() {
            public void run() {
                frame.dispose();
            }
        });
    }

    /**
     * Blocks until the job has finished on the event thread. An exception thrown by the job comes
     * back wrapped in InvocationTargetException, so an assertion that fails inside a job still
     * fails the test.
     */
    private static void onEdt(Runnable job) throws Exception {
        SwingUtilities.invokeAndWait(job);
    }

    /**
     * Checks a component before its children, and the children in getComponents order, so the
     * first match in that order is returned; null means no match. With tip null only the type is
     * compared; otherwise the tool tip must equal tip exactly.
     */
    private static <T extends Component> T find(Component c, Class<T> type, String tip) {
        if (type.isInstance(c) && (tip == null || tip.equals(((javax.swing.JComponent) c).getToolTipText())))
            return type.cast(c);
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type, tip);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Waits for the tool's message box, returns its text and presses its OK. */
    private static String answerMessage() throws Exception {
        // Makes 200 tries 50 ms apart, about ten seconds in all, looking for a showing JDialog
        // that holds a JOptionPane. The message is read through String.valueOf, so a null message
        // gives the text "null". The dialog is then hidden on the event thread instead of its
        // button being clicked.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                final JOptionPane pane = w.isShowing() && w instanceof JDialog ? find(w, JOptionPane.class, null) : null;
                if (pane != null) {
                    final JDialog dialog = (JDialog) w;
                    String text = String.valueOf(pane.getMessage());
                    onEdt(new Runnable() {
                        public void run() {
                            dialog.setVisible(false);
                        }
                    });
                    return text;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no message");
    }

    /**
     * Reads the scene afresh through IMOFrame.getScene on every call and returns the first root
     * whose DEF name equals def. Because the call is def.equals, roots without a DEF name cause no
     * error.
     */
    private static MONode root(String def) {
        for (MONode n : IMOFrame.getScene().getRootNodes())
            if (def.equals(n.getDefName()))
                return n;
        return null;
    }

    /**
     * Uses the first JTree in the content pane and lists the node name of each visible row,
     * separated by spaces. getRowCount counts only expanded rows, so children of collapsed nodes
     * are left out.
     */
    private static String treeRows() {
        JTree tree = find(frame.getContentPane(), JTree.class, null);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < tree.getRowCount(); i++)
            rows.append(((MONode) tree.getPathForRow(i).getLastPathComponent()).getNodeName()).append(' ');
        return rows.toString().trim();
    }

    @Test
    public void splitterMakesAGroupOfTwoShapesThatUndoAndRedoSwap() throws Exception {
        final MOScene scene = IMOFrame.getScene();
        onEdt(new Runnable() {
            public void run() {
                // The tool works on the selection, so shape AB is marked selected before the tool
                // is chosen.
                root("AB").setSelected(true);
                JList tools = find(frame.getContentPane(), JList.class, null);
                // Index 7 is taken to be the Splitter. If the list order changes, the name check
                // fails, or the cast throws ClassCastException when another tool type sits at that
                // index.
                tools.setSelectedIndex(7);
                assertEquals("Splitter Tool", ((Tool_Splitter) tools.getSelectedValue()).getName());
            }
        });
        final AbstractButton start = find(frame.getContentPane(), AbstractButton.class, "Start Geometry Tool...");
        assertNotNull(start);
        // The click must not run inside invokeAndWait, because then this thread would wait on the
        // tool while its message box is open and could never answer it.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                start.doClick();
            }
        });
        assertEquals("1 shapes successfully splitted", answerMessage());
        onEdt(new Runnable() {
            public void run() {
                // The split replaces root AB with a Group named AB_1 that holds two halves of 12
                // triangles and 8 points each. Undo must bring back AB with all 24 triangles, and
                // redo must bring back the group while keeping the same scene object, which the
                // identity check on the scene confirms.
                MONode group = root("AB_1");
                assertEquals("Group", group.getNodeName());
                assertEquals(2, group.getChilds().length);
                for (MONode part : group.getChilds()) {
                    assertEquals(12, part.getGeometry().getTraingleCount());
                    assertEquals(8, part.getGeometry().getPointsCount());
                }
                assertEquals(null, root("AB"));
                assertEquals("Shape Shape Shape Group", treeRows());

                IMOFrame.getUndoManager().undo();
                assertEquals(null, root("AB_1"));
                assertEquals(24, root("AB").getGeometry().getTraingleCount());
                assertEquals("Shape Shape Shape Shape", treeRows());

                IMOFrame.getUndoManager().redo();
                assertEquals(null, root("AB"));
                assertTrue(scene == IMOFrame.getScene());
                assertEquals(2, root("AB_1").getChilds().length);
                assertEquals("Shape Shape Shape Group", treeRows());
            }
        });
    }
}
