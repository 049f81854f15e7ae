/*
 * Launches the program through its main method on a fixed VRML file and checks the window it
 * builds. The tests cover the loaded scene tree, a gzipped save that reopens to the same tree,
 * mouse picking in the 3D view, how often a registered view is drawn, and rectangle picking after
 * fitting. All tests share one frame and its current scene, so a test that reopens the file resets
 * the tree for the tests after it. Swing state is only touched inside invokeAndWait, and describe
 * flattens a tree into text so two trees can be compared as strings.
 */
package com.syrofen.imo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.syrofen.imo.core.MONode;
import com.syrofen.imo.core.MOScene;
import com.syrofen.imo.core.View;
import com.syrofen.imo.io.VRMLFileWriter;
import com.syrofen.imo.visual.Geometry;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the window as the program does, with a file of two Transforms holding a Shape each, a
 * USE of one of them and a Viewpoint the scene has no class for.
 */
public class IMOFrameWindowTest {

    /**
     * The path is relative, so the tests must run with the project root as the working directory.
     */
    private static final String FILE = "src/test/resources/window/two_boxes.wrl";

    /**
     * Set once in startWindow after main has built the window, and disposed in closeWindow.
     */
    private static IMOFrame frame;

    @BeforeClass
    public static void startWindow() throws Exception {
        IMOFrame.main(new String[] {FILE});
        // An empty job queued behind whatever main posted to the event dispatch thread;
        // invokeAndWait returns only after it has run, so the frame is read only once that earlier
        // work is done.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
        frame = IMOFrame.get();
    }

    @AfterClass
    public static void closeWindow() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                frame.dispose();
            }
        });
    }

    /**
     * Blocks until the job has run on the event dispatch thread; an assertion failing inside comes
     * back wrapped in an InvocationTargetException, so it still fails the calling test.
     */
    private static void onEdt(Runnable job) throws Exception {
        SwingUtilities.invokeAndWait(job);
    }

    /** One line per node: type, DEF name, USE target, matrix, material and faces */
    private static String describe(MONode[] nodes, String indent) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < nodes.length; i++) {
            MONode node = nodes[i];
            // Each node gives one line and its children follow at once, indented two more spaces,
            // so the text records the tree's order as well as its content.
            out.append(indent).append(node.getNodeName()).append(' ').append(node.getDefName());
            if (node.isUse()) {
                // A USE is shown by its original's DEF name, so the output depends on which node
                // it refers to and not on any data of its own.
                out.append(" USE ").append(node.getOriginal().getDefName());
            }
            float[] m = node.getOwnMatrix();
            if (m != null) {
                for (int j = 0; j < 12; j++) {
                    // Adding 0.0f turns -0.0 into 0.0, so a zero's sign alone cannot make two
                    // equal trees print differently; Locale.ROOT keeps the decimal point a dot
                    // whatever the default locale is.
                    out.append(String.format(Locale.ROOT, " %.4f", m[j] + 0.0f));
                }
            }
            Geometry g = node.getGeometry();
            if (g != null) {
                float[] d = g.getMaterialObject().diffuseColor;
                out.append(" diffuse ").append(d[0]).append(' ').append(d[1]).append(' ').append(d[2]);
                out.append(" points ").append(g.getPointsCount());
                // The loops are bounded by the point and index counts rather than by array
                // lengths, so only entries inside those counts are compared.
                for (int j = 0; j < g.getPointsCount() * 3; j++) {
                    out.append(' ').append(g.getCoordArray()[j]);
                }
                out.append(" triangles");
                for (int j = 0; j < g.getIndexArraySize(); j++) {
                    out.append(' ').append(g.getIndexArray()[j]);
                }
            }
            out.append('\n').append(describe(node.getChilds(), indent + "  "));
        }
        return out.toString();
    }

    @Test
    public void fileNamedOnTheCommandLineOpensAndItsSavedFileReopensToTheSameTree() throws Exception {
        final MOScene scene = IMOFrame.getScene();
        MONode[] roots = scene.getRootNodes();
        // The five roots are the two Transforms, the Transform holding the USE, the Viewpoint and
        // a Group.
        assertEquals(5, roots.length);
        assertEquals("Transform Left", roots[0].getNodeName() + " " + roots[0].getDefName());
        assertEquals("Transform Right", roots[1].getNodeName() + " " + roots[1].getDefName());
        assertEquals("Unknown Start", roots[3].getNodeName() + " " + roots[3].getDefName());
        // a Shape of a primitive has no Geometry; a node of any other type is Unknown
        MONode[] group = roots[4].getChilds();
        assertEquals("Group Shape Brick Unknown", roots[4].getNodeName() + " " + group[0].getNodeName()
                + " " + group[0].getDefName() + " " + group[1].getNodeName());
        assertEquals(null, group[0].getGeometry());
        MONode box = roots[0].getChilds()[0];
        assertEquals("Shape RedBox", box.getNodeName() + " " + box.getDefName());
        // Eight corner points and 36 indices, that is, twelve triangles of three indices each.
        assertEquals(8, box.getGeometry().getPointsCount());
        assertEquals(12 * 3, box.getGeometry().getIndexArraySize());
        assertEquals(1f, box.getGeometry().getMaterialObject().diffuseColor[0], 0);
        MONode use = roots[2].getChilds()[0];
        assertTrue(use.isUse());
        // The comparison is by identity: the USE refers to the Transform object at the first root,
        // not to its Shape and not to a copy.
        assertTrue(use.getOriginal() == roots[0]);
        // translation -1.5 0 0, rotation 0 1 0 0.5: x axis goes to (cos, 0, -sin)
        float[] m = roots[0].getOwnMatrix();
        // m[0] is the x translation and m[3] and m[5] are the image of the x axis; for the angle
        // 0.5, cos is about 0.8776 and -sin is about -0.4794.
        assertEquals(-1.5f, m[0], 1e-5);
        assertEquals((float) Math.cos(0.5), m[3], 1e-5);
        assertEquals((float) -Math.sin(0.5), m[5], 1e-5);
        // The title is the path exactly as it was passed to main.
        assertEquals(new File(FILE).getPath(), frame.getTitle());

        // Snapshot taken before saving, compared with the tree that is reopened from the saved
        // file.
        final String before = describe(roots, "");
        final File saved = File.createTempFile("window", ".wrl");
        saved.deleteOnExit();
        // what File > Save As writes, gzipped
        VRMLFileWriter.writeMOSceneToFile(scene, saved.getPath(), true, false);
        String text = new String(new GZIPInputStream(new FileInputStream(saved)).readAllBytes(), "UTF-8");
        // These three checks show that the Viewpoint, the Box primitive and the other Unknown node
        // come back out as text of their own type.
        assertTrue(text, text.contains("Viewpoint{position 0 1 12 description \"start\"}"));
        assertTrue(text, text.contains("Box{size 1 2 3}"));
        assertTrue(text, text.contains("NavigationInfo{type \"EXAMINE\"}"));

        onEdt(new Runnable() {
            public void run() {
                // Reopening replaces the frame's scene, so IMOFrame.getScene is fetched again
                // below rather than reused from the variable above.
                frame.openVRMLOnStart(saved.getPath());
            }
        });
        assertEquals(before, describe(IMOFrame.getScene().getRootNodes(), ""));
    }

    /**
     * A depth-first search of the component tree; it returns the first View found, or null if none
     * is found.
     */
    private static View findView(Component c) {
        if (c instanceof View) {
            return (View) c;
        }
        if (c instanceof Container) {
            Component[] children = ((Container) c).getComponents();
            for (int i = 0; i < children.length; i++) {
                View v = findView(children[i]);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    @Test
    public void clickOnAShapeSelectsItAndCtrlClickAddsAnother() throws Exception {
        onEdt(new Runnable() {
            public void run() {
                frame.openVRMLOnStart(FILE);
                MOScene scene = IMOFrame.getScene();
                View view = findView(frame.getContentPane());
                assertNotNull(view);
                MONode[] roots = scene.getRootNodes();
                MONode use = roots[2].getChilds()[0];
                MONode pyramid = roots[1].getChilds()[0];
                float[] centre = new float[] {0, 0, -1};
                float[] back = new float[] {0, 0, 1};

                // view from the left, camera centred on the USE of the left box
                view.setRotation(new float[] {0, 0, -1, 0, 1, 0, 1, 0, 0});
                view.fitNode(use);
                // After fitNode the same pair of points hits the fitted node. With false the
                // selection is replaced, and picking the USE also selects the Transform it refers
                // to.
                view.click(back, centre, 1, false);
                assertEquals(MONode.SELECTED, use.selected());
                assertEquals(MONode.SELECTED, roots[0].selected());
                assertEquals(MONode.NOT_SELECTED, pyramid.selected());

                view.fitNode(pyramid);
                // With true the picked shape is added, so the Transform stays selected.
                view.click(back, centre, 1, true);
                assertEquals(MONode.SELECTED, pyramid.selected());
                assertEquals(MONode.SELECTED, roots[0].selected());

                // A plain click replaces the selection, so the left Transform is cleared while the
                // pyramid stays selected.
                view.click(back, centre, 1, false);
                assertEquals(MONode.SELECTED, pyramid.selected());
                assertEquals(MONode.NOT_SELECTED, roots[0].selected());
            }
        });
    }

    /** Counts the frames it is asked to draw */
    private static class CountingView extends View {
        int frames = 0;

        public void startFrame() {
            frames++;
        }

        public void finishFrame() {
        }
    }

    @Test
    public void viewRegisteredOnEveryOpenDrawsOneFramePerUpdate() throws Exception {
        onEdt(new Runnable() {
            public void run() {
                MOScene scene = new MOScene();
                CountingView view = new CountingView();
                // The same view is added twice; the assertion below needs updateGeometry to start
                // one frame for it, not two.
                scene.addListener(view);
                scene.addListener(view);
                scene.updateGeometry(view);
                assertEquals(1, view.frames);
            }
        });
    }

    @Test
    public void fittedSceneLiesInsideTheView() throws Exception {
        onEdt(new Runnable() {
            public void run() {
                frame.openVRMLOnStart(FILE);
                MOScene scene = IMOFrame.getScene();
                View view = findView(frame.getContentPane());
                view.setRotation(new float[] {1, 0, 0, 0, 0, 1, 0, -1, 0});
                view.fit(false);
                // the whole view as a rectangle of tangents; mode 1 takes shapes wholly inside
                float tgx = (float) Math.tan(0.392699075);
                // tgx is the half-width at unit distance, about 0.4142; tgy scales it by height
                // over width, so an 800 by 600 view gives tgy about 0.3107.
                float tgy = tgx * view.getHeight() / view.getWidth();
                // Zero translation followed by the identity rotation, in the same twelve-entry
                // layout that getOwnMatrix returns.
                view.pickRectangle(-tgx, tgx, -tgy, tgy, new float[] {0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1}, 1);
                MONode[] roots = scene.getRootNodes();
                assertEquals(MONode.SELECTED, roots[0].getChilds()[0].selected());
                assertEquals(MONode.SELECTED, roots[1].getChilds()[0].selected());
                // half the width holds only part of the scene
                view.pickRectangle(0, tgx, -tgy, tgy, new float[] {0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1}, 1);
                assertEquals(MONode.NOT_SELECTED, roots[0].getChilds()[0].selected());
            }
        });
    }
}
