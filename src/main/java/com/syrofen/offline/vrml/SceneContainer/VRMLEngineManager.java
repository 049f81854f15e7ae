/*
 * Renders a VRML file offline into an image file. addVRMLScene parses the file, gunzipping it when
 * needed, into a Scene and then into the MOScene. addShapesToView wraps each visible shape node
 * that has geometry in a ShapeManager with the node's global matrix and registers it with the
 * OffLineView. main then loads the scene from the first argument, adds the shapes, sets the
 * camera, renders and writes the image to the second argument, in that order.
 */
package com.syrofen.offline.vrml.SceneContainer;

import com.syrofen.imo.core.MONode;
import com.syrofen.imo.core.MOScene;
import com.syrofen.imo.visual.Geometry;
import com.syrofen.jgdb.oracle.util.ImageManager;
import com.syrofen.offline.vrml.renderMan.OffLineView;
import com.syrofen.stdio.utils.FileUtils;
import com.syrofen.stdio.utils.TextReader;
import com.syrofen.stdio.vrml.Scene;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

public class VRMLEngineManager {

    private final MOScene m_scene = new MOScene();
    private final OffLineView m_view = new OffLineView();

    /**
     * MOScene.initPassiveMode runs for each new manager, before any scene is read.
     */
    public VRMLEngineManager() {
        MOScene.initPassiveMode();
    }

    /**
     * Returns true once the file has been read into m_scene; any exception is printed and turns
     * into false.
     */
    public final boolean addVRMLScene(String filename) {
        try {
            Scene sc = new Scene();
            TextReader reader = new TextReader();
            InputStream stream = FileUtils.openInputStream(filename);
            InputStream input = new BufferedInputStream(stream);
            // Compressed input gets a GZIPInputStream over the buffered stream, so plain and gzip
            // files load the same way.
            if (FileUtils.isCompressed(input)) {
                input = new GZIPInputStream(input);
            }
            reader.load(input);
            sc.readScene(reader);
            m_scene.readScene(sc);
            return true;
        } catch (Exception e) { e.printStackTrace(); }
        return false;
    }

    public static void GetFormats() {
        // Get list of all ImageIO read formats
        String[] readFormats = ImageIO.getReaderMIMETypes();

        // Get list of all ImageIO write formats
        String[] writeFormats = ImageIO.getWriterMIMETypes();

        // Display results
        System.out.println("Readers: " + Arrays.asList(readFormats));
        System.out.println("Writers: " + Arrays.asList(writeFormats));
    }

    public static void main(String[] args) {
        int w = 1130;
        int h = 530;
        VRMLEngineManager manager = new VRMLEngineManager();
        int bcolor = -1;
        // The boolean result is ignored; rendering goes ahead either way.
        manager.addVRMLScene(args[0]);
        manager.addShapesToView();

        // Twelve floats handed unchanged to the view's world position: zeros everywhere except
        // ones at indices 3, 7 and 11.
        float[] pos12 = new float[12];
        pos12[0] = 0;
        pos12[1] = 0;
        pos12[2] = 0;
        pos12[3] = 1;
        pos12[4] = 0;
        pos12[5] = 0;
        pos12[6] = 0;
        pos12[7] = 1;
        pos12[8] = 0;
        pos12[9] = 0;
        pos12[10] = 0;
        pos12[11] = 1;

        manager.setCameraPosition(pos12);
        manager.renderImage(w, h, bcolor);
        manager.saveImageToPNG(args[1]);
    }

    /**
     * Stores the position on the view and clears its m_ortogonal flag.
     */
    private final void setCameraPosition(float[] pos){
        m_view.setWorldPos(pos);
        m_view.m_ortogonal = false;
    }

    /**
     * Reads the view's color buffer, size and back color, so it belongs after renderImage; any
     * exception from writing is caught and dropped.
     */
    public final void saveImageToPNG(String filename) {
        int[] cbuf = m_view.getColorBuffer();
        BufferedImage image = ImageManager.createImage(m_view.getWidth(), m_view.getHeight(), cbuf, m_view.getBackColor(),
                BufferedImage.TYPE_INT_RGB);
        try {
            ImageManager.writeImageToFile(2, filename, image);
        } catch (Exception e) { }
    }

    /**
     * The back color is set before startRender, and render and finishRender follow in that order.
     */
    private final void renderImage(int w, int h, int backColor) {
        m_view.setBackColor(backColor);
        m_view.startRender(w, h);
        m_view.render();
        m_view.finishRender();
    }

    /**
     * Nodes failing any of the three tests are skipped without error.
     */
    private final void addShapesToView() {
        Iterator nodes = m_scene.getAllNodes();

        while (nodes.hasNext()) {
            MONode node = (MONode) nodes.next();
            if (node.isShape() && node.getGeometry() != null && node.isVisible()) {
                Geometry geom = node.getGeometry();
                ShapeManager shapeManager = new ShapeManager(geom, node.getGlobalMatrix());
                m_view.addShapeManager(shapeManager);
            }
        }
    }

    /**
     * Empties both the scene and the shapes registered with the view.
     */
    public final void clearShapes() {
        m_scene.clearScene();
        m_view.clearView();
    }
}
