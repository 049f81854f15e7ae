/*
 * Loads VRML or U3D model files into one shared scene, renders it off-screen into an ARGB pixel
 * buffer, and marks labelled dots on the result. Each file is wrapped in its own named Transform
 * that carries the configured rotation. Dots are given in CAD axes and converted to scene axes
 * when added. Visibility and transparency are switched by matching node names and dot structure
 * patterns. When antialiasing is on, the scene is rendered at double size and averaged down. Dots
 * are projected, sorted and drawn through a DotsDrawManager built by prepareOfflineFontManager,
 * and the image can then be composited into a template image framed by margins.
 */
package com.syrofen.stars.imagemanager;

import com.syrofen.font.OfflineFont;
import com.syrofen.imo.core.MONode;
import com.syrofen.imo.core.MOScene;
import com.syrofen.imo.core.nodes.Shape;
import com.syrofen.imo.visual.Geometry;
import com.syrofen.jgdb.oracle.util.math.Pos;
import com.syrofen.offline.vrml.SceneContainer.ShapeManager;
import com.syrofen.offline.vrml.renderMan.OffLineView;
import com.syrofen.stars.imagemanager.exceptions.IGException;
import com.syrofen.stars.imagemanager.exceptions.IGIOException;
import com.syrofen.stars.imagemanager.exceptions.IGInternalException;
import com.syrofen.stars.imagemanager.exceptions.IGInvalidDataException;
import com.syrofen.stars.imagemanager.exceptions.IGInvalidParameterException;
import com.syrofen.stars.imagemanager.exceptions.IGOutOfMemoryException;
import com.syrofen.stdio.utils.FileUtils;
import com.syrofen.stdio.utils.TextReader;
import com.syrofen.stdio.vrml.Node;
import com.syrofen.stdio.vrml.Scene;
import com.syrofen.stdio.vrml.TraverseSceneBuilder;
import com.syrofen.stdio.vrml.fields.MFNode;
import com.syrofen.stdio.vrml.fields.SFRotation;
import com.syrofen.stdio.vrml.fields.SFVec3f;
import com.syrofen.stdio.vrml.nodes.Transform;
import com.syrofen.u3d.main.u3dConverter;
import com.syrofen.u3d.main.u3dParser;
import com.syrofen.u3d.main.u3dScene;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

/*
 * WARNING: don't use this class in multithreading!!!
 */
public class ImageManager {
    protected static final String m_version = "1.3.1.41";

    public static String getVersion() {
        return m_version;
    }
    
    /**
     * m_scene holds every loaded model and is what all name-pattern lookups search. m_view holds
     * the render settings and the colour buffer of the last render.
     */
    protected final MOScene m_scene;
    protected final OffLineView m_view;
    /**
     * Copied into the Transform of each file loaded after it is set; files already in the scene
     * keep the rotation they were loaded with.
     */
    protected SFRotation m_rotation = new SFRotation();
    
    protected OfflineFont m_offlineFont;

    protected DotsDrawManager m_freePosManager;
    
    /**
     * Both act as flags where any value above zero means on. Antialiasing starts on, so renders
     * are made at twice the requested size by default.
     */
    protected int m_orthogonal = 0;
    protected int m_antialiasing = 1;
    
    /**
     * White with zero alpha bits. It is used as the render background and, in template
     * compositing, to tell empty rendered pixels from model pixels.
     */
    protected int m_backGroungColor = 0x00FFFFFF;
    
    /**
     * Float value used for the quarter and half turns in the side-view matrices below.
     */
    private static final float m_PI = 3.1415925f;         
    
    public ImageManager() {
        m_scene = new MOScene();
        m_view = new OffLineView();
        MOScene.initPassiveMode();
    }
    
    public void setInitialRotation(float x, float y, float z, float angle) {
        m_rotation = new SFRotation(x, y, z, angle);
    }
    
    public final void clearScene() {
        m_scene.clearScene();
    }
    
    /**
     * Picks a reader from the case-insensitive ending of the file name and fills dst. For any
     * other ending, dst is left as it was and true is still returned, so the caller goes on with
     * an empty scene.
     */
    private final boolean readFileToScene(Scene dst, URL filename) throws IOException {
    	//TODO: make a better file type recognition! Open file and check for V1.0 signature!
    	String file = FileUtils.getFileName(filename);
    	if (file.toLowerCase().endsWith("wrl") ||
    		file.toLowerCase().endsWith("wrz") ||
    		file.toLowerCase().endsWith("vrml"))
    	{
    		TextReader reader = new TextReader();
    		
    		InputStream stream = FileUtils.openInputStream(filename.getPath(), filename);
    		InputStream input;
    		input = new BufferedInputStream(stream);
    		// Compression is detected from the stream content, not the extension, so both a plain
    		// .wrz and a gzipped .wrl are read correctly.
    		if (FileUtils.isCompressed(input)) {
    			input = new GZIPInputStream(input);
    		}
    		
    		reader.load(input);
    		dst.readScene(reader);
    		
    		FileUtils.closeInputStream(stream);
    		
    		return true;
    	} else if (file.toLowerCase().endsWith("u3d")) {
    		// The U3D data is parsed into its own scene and then converted into dst through the
    		// builder. The stream is closed in the finally block on both success and failure.
    		TraverseSceneBuilder builder = new TraverseSceneBuilder(dst);
    		u3dScene scene = new u3dScene();
    		u3dParser u3dparser = new u3dParser();
    		
    		InputStream stream = FileUtils.openInputStream(filename.getPath(), filename);
    		try {
    			u3dparser.parseU3D(stream, scene);
        		u3dConverter converter = new u3dConverter();
        		converter.ConvertU3D(scene, builder);
        		return true;    			
    		} catch (Exception e) {
    			e.printStackTrace();
    			throw new IOException("Unable to read U3DFile: "+filename+": "+e.toString());
    		} finally {
    			FileUtils.closeInputStream(stream);
    		}

    	}
    	return true;
    }

    /**
     * Reads the file into a temporary Scene and moves all of its root nodes under one new
     * Transform. That Transform is named after the file, shifted along x by offset and rotated by
     * m_rotation, and the result is merged into m_scene. Each call adds one more top-level
     * Transform.
     */
    public final void addVRMLToScene(URL vrmlfile, float offset) throws IGException {
        try {
            Scene sc = new Scene();
            readFileToScene(sc,vrmlfile);
            String fileName = vrmlfile.getFile();
            // Keeps only the last path segment and tries '\' when there is no '/'. For example,
            // "/models/wing.wrl" gives the Transform name "wing.wrl".
            int index = fileName.lastIndexOf("/");
            if (index == -1) {
                index = fileName.lastIndexOf("\\");
            }
            if (index!=-1) {
                fileName = fileName.substring(index+1);
            }
            Node [] rootNodes = sc.getRootNodes();
    
            // The old roots are taken off the temporary scene first, so that after addRootNode the
            // Transform is its only root.
            for (int i=0;i<rootNodes.length;i++) {
                sc.removeFromRoot(rootNodes[i]);
            }
            Transform trNode = new Transform();
            trNode.setName(fileName);
            SFVec3f field = (SFVec3f)trNode.getField("translation");
            float [] value = field.getValue();
            // Only x is shifted. A translation of (v0,v1,v2) becomes (v0+offset, v1, v2). A
            // missing value is treated as (0,0,0), so an offset of 2.5 then gives (2.5,0,0).
            if (value == null) value = new float[]{ 0, 0, 0 };
            field.setValue(value[0]+offset, value[1], value[2]);
    
            SFRotation rot = (SFRotation)trNode.getField("rotation");
            value = m_rotation.getValue();
            rot.setValue(value[0], value[1], value[2], value[3]);
    
            
            MFNode chfield = (MFNode)trNode.getField("children");
            if (chfield == null) {
                chfield = new MFNode();
                trNode.setField("children", chfield);
            }
            for (int i=0;i<rootNodes.length;i++) {
                chfield.addValue(rootNodes[i]);
            }
            sc.addRootNode(trNode);
            m_scene.readScene(sc);
        } catch (Throwable throwE) {
            if (throwE instanceof IOException) {
                throw new IGIOException(throwE.getMessage(), throwE);
            } else if (throwE instanceof RuntimeException) {
                throw new IGIOException(throwE.getMessage(), throwE);
            } else {
                throw new IGInvalidDataException("VRML "+vrmlfile+" is invalid");
            }
            
        }
    }
    /**
     * Same as the offset overload but leaves the Transform translation unchanged.
     */
    public final void addVRMLToScene(URL vrmlfile) throws IGException {
        try {
            Scene sc = new Scene();
            readFileToScene(sc,vrmlfile);
            
            String fileName = vrmlfile.getFile();
            int index = fileName.lastIndexOf("/");
            if (index == -1) {
                index = fileName.lastIndexOf("\\");
            }
            if (index!=-1) {
                fileName = fileName.substring(index+1);
            }
            Node [] rootNodes = sc.getRootNodes();
    
            for (int i=0;i<rootNodes.length;i++) {
                sc.removeFromRoot(rootNodes[i]);
            }
            Transform trNode = new Transform();
            trNode.setName(fileName);
    
            SFRotation rot = (SFRotation)trNode.getField("rotation");
            float[] value = m_rotation.getValue();
            rot.setValue(value[0], value[1], value[2], value[3]);
    
            
            MFNode chfield = (MFNode)trNode.getField("children");
            if (chfield == null) {
                chfield = new MFNode();
                trNode.setField("children", chfield);
            }
            for (int i=0;i<rootNodes.length;i++) {
                chfield.addValue(rootNodes[i]);
            }
            sc.addRootNode(trNode);
            m_scene.readScene(sc);
            } catch (Throwable throwE) {
                // Unlike the offset overload, an IOException here surfaces as the base IGException
                // rather than IGIOException.
                if (throwE instanceof IOException) {
                    throw new IGException(throwE.getMessage(), throwE);
                } else if (throwE instanceof RuntimeException) {
                    throw new IGIOException(throwE.getMessage(), throwE);
                } else {
                    throw new IGInvalidDataException("VRML "+vrmlfile+" is invalid");
                }
                
            }
    }

    /**
     * Patterns in m_structureClass are hidden on every renderToImage call. m_tranparentClass only
     * collects patterns here.
     */
    protected final ViewSetts m_structureClass = new ViewSetts();    
    protected final ViewSetts m_tranparentClass = new ViewSetts();    

    public final void makeStructureClassTransparent(String pattern) {
        m_tranparentClass.addPatternForUnvisible(pattern);
    }
    public final void hideStructureClass(String pattern) {
        m_structureClass.addPatternForUnvisible(pattern);
    }

    /**
     * Holds Dot instances. start_processDots reorders it in place, so indices are not stable
     * across renders.
     */
    protected final Vector dots = new Vector(); 
    public final void clearDotsArray() {
        dots.clear();
    }
    /**
     * A point in CAD axes. BBL is x and BWL is y, while BSTA is the negated z. For example,
     * setBSTA(5) stores z = -5 and getBSTA returns 5 again.
     */
    public static class Location {
        
        public Location() {
            
        }
        public Location(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
                
        public float getBSTA() {
            return -z;
        }

        public float getBWL() {
            return y;
        }

        public float getBBL() {
            return x;
        }
        
        public Location setBSTA(float value) {
            z = -value;
            return this;
        }

        public Location setBWL(float value) {
            y = value;
            return this;
        }

        public Location setBBL(float value) {
            x = value;
            return this;
        }
        
        public float x;
        public float y;
        public float z;
        
        /**
         * Maps CAD (x,y,z) to scene axes as (-z, -x, y). For example, Location(1,2,3) gives
         * [-3,-1,2], so the scene x equals BSTA.
         */
        protected float[] getVRMLCoordinate() {
            float[] p = new float[3];
            p[0] = -z;
            p[1] = -x;
            p[2] = y;
            return p;
        }
    }
    
    /**
     * The location is converted to scene axes once, here; the stored Dot never sees the CAD values
     * again.
     */
    public final void addDot(String label, String sectionID, Location location, int shapeType, int shapeSize, float[] color) {
        dots.add(new Dot(label, sectionID, location.getVRMLCoordinate(), shapeType, shapeSize, color));
    }
    /**
     * Reads the array as CAD x,y,z and applies the same axis mapping as
     * Location.getVRMLCoordinate. For example, [1,2,3] becomes [-3,-1,2]. The array must have at
     * least three entries.
     */
    protected final void addDot(String label, String sectionID, float[] location, int shapeType, int shapeSize, float[] color) {
        float[] newlocation = new float[]{
        		-location[2], 
        		-location[0],
        		location[1]}; 
        dots.add(new Dot(label, sectionID, newlocation, shapeType, shapeSize, color));
    }
    
    /**
     * Same axis mapping as getVRMLCoordinate, but returned as a new Location whose x,y,z hold
     * scene-axis values.
     */
    protected final Location processCADCoordinates(Location location) {
        return new Location(-location.z, -location.x, location.y);
    }
    
    /**
     * A dot starts hidden, and m_uvCoords stays null until start_processDots finds it on screen.
     */
    protected static class Dot {
        final String m_label;
        final String m_structPattern;
        final float[] m_location;
        final int m_type;
        final float[] m_color;
        final float[] m_normal;
        final int m_geomSize;
        boolean m_visible;
        int[] m_uvCoords;
        
        public Dot(String label, String structPattern, float[] location, int shapeType, int geomSize, float[] color) {
            // The location and colour are copied, so later changes to the caller's arrays do not
            // affect the dot. Only the first three colour components are kept. A null label or
            // pattern (RepairDot allows both) becomes "".
            m_label = label == null ? "" : label;
            m_structPattern = structPattern == null ? "" : structPattern;
            m_location = new float[] { 
            		location[0], 
            		location[1],
            		location[2] }; 
            m_type = shapeType;
            m_color = new float[] { color[0], color[1], color[2] };
            m_geomSize = geomSize;
            m_visible = false;
            m_uvCoords = null;
            m_normal = null;
        }
        /**
         * Unlike the other constructor, this one keeps the caller's location, normal and colour
         * arrays by reference, with an empty label and a geometry size of 0.
         */
        public Dot(String stuctureClass, float[] location, float[] normal, int shapeType, float[] color) {
            m_label = "";
            m_structPattern = stuctureClass == null ? "" : stuctureClass;
            m_location = location;
            m_type = shapeType;
            m_color = color;
            m_normal = normal;
            m_geomSize = 0;
            m_visible = false;
            m_uvCoords = null;
        }
    }
    public static final int DOTTYPE_NOSHAPE = 0;
    public static final int DOTTYPE_BOX = 1;
    public static final int DOTTYPE_SPHERE = 2;
    public static final int DOTTYPE_PRISME = 3;
    public static final int DOTTYPE_CROSS = 4;

    public static final int PROP_ORTHOGONAL = 1;
    public static final int PROP_ANTIALIASING = 2;
    
    /**
     * Unknown property ids and values that are not Integers are ignored silently.
     */
    public void setProperty(int property, Object value) {
        if (property == PROP_ORTHOGONAL) {
            if (value instanceof Integer) {
                m_orthogonal = ((Integer)value).intValue();
            }
        }
        if (property == PROP_ANTIALIASING) {
            if (value instanceof Integer) {
                m_antialiasing = ((Integer)value).intValue();
            }
        }
    }
    /**
     * Returns null for any id other than the two PROP_ constants.
     */
    public Object getProperty(int property) {
        if (property == PROP_ORTHOGONAL) return new Integer(m_orthogonal);
        if (property == PROP_ANTIALIASING) return new Integer(m_antialiasing);
        return null;
    }
    
    /**
     * The default font colour is opaque black in ARGB.
     */
    protected int m_fontColor = 0xFF000000;
    protected String m_fontName = "Arial_B45";    
    protected int m_charactersCount = 2;

    /**
     * Each colour component is scaled by 255, truncated and masked to a byte, and alpha is forced
     * to 0xFF. For example, {1,0,0.5} gives 0xFFFF007F. A value above 1 wraps rather than clamps:
     * 1.5 gives 382 & 0xFF = 126. Call this before prepareOfflineFontManager, which reads
     * m_fontName and m_charactersCount.
     */
    public final void setFontProperties(String font, int characterCount, float[] fontColor) {
        int r = ((int)(fontColor[0]*255))&0xFF;
        int g = ((int)(fontColor[1]*255))&0xFF;
        int b = ((int)(fontColor[2]*255))&0xFF;
        m_fontColor = 0xFF000000|(r<<16)|(g<<8)|b;
        m_fontName = font;
        m_charactersCount = characterCount;
    }

    /**
     * Registers with the view one ShapeManager per shape node that has geometry and is visible,
     * using the node's global matrix. Nodes hidden at this point are not handed to the view.
     */
    protected final void addShapesToView(MOScene scene) {
        Iterator nodes = scene.getAllNodes();
        while (nodes.hasNext()) {
            MONode node = (MONode)nodes.next();
            if (node.isShape() && node.getGeometry()!=null && node.isVisible()) {
                Geometry geom = node.getGeometry();
                ShapeManager shapeManager = new ShapeManager(geom, node.getGlobalMatrix(), node);
                m_view.addShapeManager(shapeManager);
            }
        }
    }
    
    /**
     * Passed as the tolerance argument to every isPointVisible call.
     */
    private float m_delta = 2.0f;
    public final void setDelta(float value) {
        m_delta = value;
    }

    /**
     * Passes the Location's fields as they are, without the CAD-to-scene mapping, and discards the
     * projected pixel position.
     */
    protected final boolean check_visibleLocation(Location location) {
        int[] uvCoords = new int[2];
        return m_view.isPointVisible(new float[] { location.x,location.y,location.z }, uvCoords, m_delta);
    }

    /**
     * Does nothing until prepareOfflineFontManager has created the manager. Only dots already
     * flagged visible are projected; each on-screen dot gets pixel coordinates and a reserved
     * cell, and an off-screen one is flagged hidden. The list is then sorted twice for drawing
     * order.
     */
    protected final void start_processDots() {
        if (m_freePosManager == null) return;
        m_freePosManager.prepare();
        for (int i=0;i<dots.size();i++) {
            Dot dot = (Dot)dots.elementAt(i);
            if (dot.m_visible) {
                int[] uvCoords = new int[2];
                if (m_view.isPointVisible(dot.m_location, uvCoords, m_delta)) {
                    dot.m_visible = true;
                    // The render is twice the output size when antialiasing is on, so coordinates
                    // are halved to match the downsampled image. For example, (801,400) becomes
                    // (400,200).
                    if (m_antialiasing > 0) {
                        uvCoords[0] = uvCoords[0]>>1;
                        uvCoords[1] = uvCoords[1]>>1;
                    }
                    dot.m_uvCoords = uvCoords;
                    // Reserves the dot's own cell in the manager so that later label placement can
                    // avoid it.
                    m_freePosManager.setDotCell(uvCoords[0], uvCoords[1], dot.m_geomSize, false);
                } else {
                    dot.m_visible = false;
                }
            }
        }

       // Exchange sort using compareDots. Hidden dots end up first, followed by visible dots in
       // ascending horizontal position.
       for (int i=0;i<dots.size()-1;i++) {
           for (int j=i+1;j<dots.size();j++) {
               if (compareDots((Dot)dots.elementAt(j), (Dot)dots.elementAt(i))) {
                   Dot d = (Dot)dots.elementAt(j);
                   dots.setElementAt(dots.elementAt(i), j);
                   dots.setElementAt(d, i);
               }
           }
       }
       // Relies on the first sort having made each 100-pixel column band contiguous. Within a
       // band, visible dots are then ordered by ascending vertical position.
       for (int i=0;i<dots.size()-1;i++) {
           for (int j=i+1;j<dots.size();j++) {
               if (compareDotsInBand((Dot)dots.elementAt(j), (Dot)dots.elementAt(i))) {
                   Dot d = (Dot)dots.elementAt(j);
                   dots.setElementAt(dots.elementAt(i), j);
                   dots.setElementAt(d, i);
               }
           }
       }
  }
    /**
     * Returns true when d0 should come before d1. A hidden d0 always does, so hidden dots collect
     * at the front.
     */
    private final boolean compareDots(Dot d0, Dot d1) {
        if (d0.m_visible == false) return true;
        if (d1.m_visible == false) return false;
        return (d1.m_uvCoords[0]>d0.m_uvCoords[0]);
    }
    /**
     * Bands are horizontal coordinate divided by 100. For example, 150 and 199 share band 1, while
     * 200 is in band 2. Dots in different bands, or hidden dots, never swap here.
     */
    private final boolean compareDotsInBand(Dot d0, Dot d1) {
        if (d0.m_visible == false) return false;
        if (d1.m_visible == false) return false;
        if (d1.m_uvCoords[0]/100 == d0.m_uvCoords[0]/100) return (d1.m_uvCoords[1]>d0.m_uvCoords[1]);
        return false;
    }

    protected final int[][] getFontRaster(String label, Dimension size) {
        return (int[][])null;
    }
    
    /**
     * Hands the final output buffer and the font colour to the manager, then draws the dots that
     * are still visible in the sorted order. With db_report set, the buffer's existing content is
     * first marked read-only for placement.
     */
    protected final void finish_processDots(int[] colorBuffer, int m_pitch, int width, int height, int x0, int y0, boolean db_report) throws Exception {
        if (m_freePosManager == null) return;
        m_freePosManager.setColorBufferProperties(colorBuffer, width, height, x0,y0, m_antialiasing, m_fontColor);
        if (db_report) {
            m_freePosManager.setReadOnlyZones(colorBuffer, width, height);
        }
        for (int i=0;i<dots.size();i++) {
            Dot dot = (Dot)dots.elementAt(i);
            if (dot.m_visible) m_freePosManager.processDot(dot);
        }
    }

    /**
     * Applies the background, projection mode and world position, hides the m_structureClass
     * patterns, and renders. It returns a width*height ARGB buffer and optionally saves it to
     * filename. OutOfMemoryError becomes IGOutOfMemoryException, IGExceptions pass through, and
     * anything else is wrapped with its stack trace text.
     */
    protected final int[] renderToImage(int width, int height, float[] pos12, String filename) throws Exception {
        if (width<20 || height<20) {
            throw new IGInvalidParameterException("Width ("+width+") and height ("+height+") of the image cannot be < 20");
        }
        m_view.setBackColor(m_backGroungColor);
        m_view.m_ortogonal = m_orthogonal>0;
        m_view.setWorldPos(pos12);

        // This only hides nodes and does not first reset visibility, so it adds to whatever
        // visibility state is already set.
        m_structureClass.hideStructureClass(this);

        // For example, a 400x300 request renders at 800x600, and the 800x600 buffer is averaged
        // back to 400x300.
        if (m_antialiasing>0) {
            try {
                m_view.startRender(width*2, height*2);
                m_view.render();
                m_view.finishRender();
            } catch (OutOfMemoryError e) {
                throw new IGOutOfMemoryException();
            } catch (Exception e) {
                if (e instanceof IGException) throw e;
                StringWriter error = new StringWriter();
                PrintWriter writer = new PrintWriter(error);
                e.printStackTrace(writer);
                throw new IGInternalException(error.toString(), e);
            }
            int[] cbuf = processAntiAliasing(m_view.getColorBuffer(), m_view.getWidth(), m_view.getHeight());
            if (filename!=null) {
                try {
                    // The view size is still the doubled one, so it is halved to describe the
                    // downsampled buffer.
                    saveImageToPNG(filename, cbuf, m_view.getWidth()>>1, m_view.getHeight()>>1, m_view.getBackColor());
                } catch (IOException e) {
                    throw new IGIOException(e.toString(), e);
                } catch (OutOfMemoryError e) {
                    throw new IGOutOfMemoryException();
                } catch (Exception e) {
                    if (e instanceof IGException) throw e;
                    StringWriter error = new StringWriter();
                    PrintWriter writer = new PrintWriter(error);
                    e.printStackTrace(writer);
                    throw new IGInternalException(error.toString(), e);
                }
            }
            return cbuf;
        } else {
            try {
                m_view.startRender(width, height);
                m_view.render();
                m_view.finishRender();
            } catch (OutOfMemoryError e) {
                throw new IGOutOfMemoryException();
            } catch (Exception e) {
                if (e instanceof IGException) throw e;
                StringWriter error = new StringWriter();
                PrintWriter writer = new PrintWriter(error);
                e.printStackTrace(writer);
                throw new IGInternalException(error.toString(), e);
            }
            // Here any failure while saving, including an IGException, is reported as
            // IGIOException.
            if (filename!=null) {
                try {
                    saveImageToPNG(filename, m_view.getColorBuffer(), m_view.getWidth(), m_view.getHeight(), m_view.getBackColor());
                } catch (Exception e) {
                    throw new IGIOException(e.toString(), e);
                }
            }
            return m_view.getColorBuffer();
        }
    }
    
    /**
     * Builds a BufferedImage from the buffer and background colour, then writes it to the named
     * file.
     */
    protected static final void saveImageToPNG(String filename, int[] cbuf, int width, int height, int bcolor) throws IOException {
        BufferedImage image = com.syrofen.jgdb.oracle.util.ImageManager.createImage(width, height, cbuf, bcolor, 0);
        com.syrofen.jgdb.oracle.util.ImageManager.writeImageToFile(2, filename, image);
    }

    protected static final float[] m_top_matrix = new float[] { 0,0,0, 1, 0,0, 0,1,0, 0,0,1 };
    /**
     * Composes two rotations about center: a quarter turn around x, then a half turn around y. The
     * left and bottom matrices below use a single x rotation of minus a quarter turn and a half
     * turn respectively.
     */
    protected static final float[] getRightMatrix(float[] center) {
        float[] rotationX = Pos.TransformToPos(new float[] { 0,0,0 }, new float[] { 1, 0, 0, m_PI/2 },new float[] { 1,1,1 }, new float[] { 0,0,1,0},center);
        float[] rotationY = Pos.TransformToPos(new float[] { 0,0,0 }, new float[] { 0, 1, 0, m_PI}, new float[] { 1,1,1 }, new float[] { 0,0,1,0},center);
        return Pos.multiplyPosPos(rotationX, rotationY);
    }
    protected static final float[] getLeftMatrix(float[] center) {
        return Pos.TransformToPos(new float[] { 0,0,0 }, new float[] { 1, 0, 0, -m_PI/2 },new float[] { 1,1,1 }, new float[] { 0,0,1,0},center);
    }
    protected static final float[] getBottomMatrix(float[] center) {
        return Pos.TransformToPos(new float[] { 0,0,0 }, new float[] { 1, 0, 0, m_PI}, new float[] { 1,1,1 }, new float[] { 0,0,1,0},center);
    }
    
    int[] m_lastBuf = null;
    int m_lastWidth = -1;
    int m_lastHeight = -1;
    // Downsamples the double-size render by averaging each 2x2 pixel block.
    private final int[] processAntiAliasing(int[] cbuf, int width, int height) {
        // Output pixel (i,j) averages source pixels at columns 2i and 2i+1 of rows 2j and 2j+1.
        // For example, with width 800, output (3,2) starts at source index 6 + 2*1600 = 3206,
        // which is row 4, column 6. Each inner step advances two source rows (width2) and one
        // output row (wn).
        int wn = width>>1;
        int hn = height>>1;
        int[] newcBuf = null;
        if (m_lastBuf!=null && m_lastWidth == wn && m_lastHeight == hn) {
            newcBuf = m_lastBuf;
        } else {
            newcBuf = new int[wn*hn];
            m_lastWidth = wn;
            m_lastHeight = hn;
        }
        
        if (width==2 || height == 2) {
            newcBuf[0] = -1;
            return newcBuf;
        }
        int arrayIndexGorizontal = 0;
        int width2 = width*2;
        for (int i=0;i<wn;i++) {
            int arrayIndex = arrayIndexGorizontal;
            int arrayIndex2 = arrayIndexGorizontal + width;
            int newBufferIndex = i;
            for (int j=0;j<hn;j++) {
                int c00 = cbuf[arrayIndex];
                int c01 = cbuf[arrayIndex+1];
                int c10 = cbuf[arrayIndex2];
                int c11 = cbuf[arrayIndex2+1];
                
                // Each channel is masked in place and four values are summed. The largest red sum,
                // 4*0xFF0000, still fits in a positive int, so no channel carries into another
                // before the shift by 2.
                int rc = (c00&0x00FF0000) + (c01&0x00FF0000) + (c10&0x00FF0000) + (c11&0x00FF0000);
                int gc = (c00&0x0000FF00) + (c01&0x0000FF00) + (c10&0x0000FF00) + (c11&0x0000FF00);
                int bc = (c00&0x000000FF) + (c01&0x000000FF) + (c10&0x000000FF) + (c11&0x000000FF);
                
                // Alpha bits are dropped, so every downsampled pixel has alpha 0.
                newcBuf[newBufferIndex] = ((rc>>2)&0x00FF0000)|((gc>>2)&0x0000FF00)|(bc>>2);
                
                arrayIndex += width2;
                arrayIndex2 += width2;
                newBufferIndex += wn;
            }
            arrayIndexGorizontal += 2;
        }
        return newcBuf;
    }
    /**
     * Despite the name, this clears the transparency flag on every Shape node, resetting before
     * new patterns are applied.
     */
    protected final void setTransparentAll() {
        Iterator nodes = m_scene.getAllNodes();
        while (nodes.hasNext()) {
            MONode node = (MONode)nodes.next();
            if (node instanceof Shape) {
            	node.setTranspare(false);
            }
        }
    }
    /**
     * Only Shape nodes that are direct children or grandchildren of each matching node are made
     * transparent; deeper shapes are not reached.
     */
    protected final void setTransparentTo(String patern) {
        MONode [] nodes = m_scene.getNodeByNamePattern(patern);
        for (int i=0;i<nodes.length;i++) {
            MONode [] childs = nodes[i].getChilds();
            for (int j=0;j<childs.length;j++) {
                MONode node = childs[j];
                if (node instanceof Shape) {
                	node.setTranspare(true);
                } else {
                    MONode[] childs2 = node.getChilds();
                    for (int k=0;k<childs2.length;k++) {
                        MONode node2 = childs2[k];
                        if (node2 instanceof Shape) {
                        	node2.setTranspare(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows every root node and every dot. Dots must pass through here, usually via
     * ViewSetts.processSettings, before start_processDots will consider them.
     */
    protected final void setVisibleAll() {
        MONode [] nodes = m_scene.getRootNodes();
        for (int i=0;i<nodes.length;i++) {
            nodes[i].setVisible(true);
        }
        for (int i=0;i<dots.size();i++) {
            ((Dot)dots.elementAt(i)).m_visible = true;
        }
    }
    /**
     * Matching nodes are hidden through the scene lookup. Dots are hidden when their structure
     * pattern contains the given text, so the pattern "WING" hides a dot tagged "LEFT_WING_A".
     */
    protected final void setUnvisibleTo(String patern) {
        MONode [] nodes = m_scene.getNodeByNamePattern(patern);
        for (int i=0;i<nodes.length;i++) {
            nodes[i].setVisible(false);
        }
        for (int i=0;i<dots.size();i++) {
            Dot dot = ((Dot)dots.elementAt(i));
            if (dot.m_structPattern.indexOf(patern)!=-1) {
                dot.m_visible = false;
            }
        }
    }
    
    private final Vector m_views = new Vector();
    /**
     * Discards all previous views. Valid indices for addPatternForView and processView are then 0
     * to count-1, and any other index throws from Vector.elementAt.
     */
    protected final void generateViews(int count) {
        m_views.clear();
        for (int i=0;i<count;i++) {
            m_views.add(new ViewSetts());
        }
    }
    protected final void addPatternForView(int index, String pattern) {
        ((ViewSetts)m_views.elementAt(index)).addPatternForUnvisible(pattern);
    }
    protected final void processView(int index) {
        ((ViewSetts)m_views.elementAt(index)).processSettings(this);
    }

    /**
     * A list of name patterns used either for hiding or for transparency.
     */
    protected static class ViewSetts {
        public final Vector m_unvisibleShapes = new Vector();

        protected final void addPatternForUnvisible(String pattern) {
            m_unvisibleShapes.add(pattern);
        }

        /**
         * Resets visibility first, so the result depends only on this view's patterns.
         * hideStructureClass below skips the reset and adds to the current state.
         */
        protected final void processSettings(ImageManager im) {
            im.setVisibleAll();
            for (int i=0;i<m_unvisibleShapes.size();i++) {
                im.setUnvisibleTo((String)m_unvisibleShapes.elementAt(i));
            }
        }
        protected final void hideStructureClass(ImageManager im) {
            for (int i=0;i<m_unvisibleShapes.size();i++) {
                im.setUnvisibleTo((String)m_unvisibleShapes.elementAt(i));
            }
        }
        protected final void processTransparensy(ImageManager im) {
            im.setTransparentAll();
            for (int i=0;i<m_unvisibleShapes.size();i++) {
                im.setTransparentTo((String)m_unvisibleShapes.elementAt(i));
            }
        }
    }
    
    
    /**
     * Pixel widths of the frame in the template that surrounds the area where the rendered image
     * is placed.
     */
    protected static class margins {
        int m_top;
        int m_bottom;
        int m_left;
        int m_right;

        margins() {}
    }
    
    int TEMPL_GRID_SIZE = 32;
    /**
     * Splits the template into 32-pixel cells, adding one extra row and column to cover a partial
     * last cell; for example, a width of 1000 gives 32 columns. A cell is flagged 1 when more than
     * TEMPL_GRID_SIZE*3 (96 of up to 1024) of its pixels are non-empty.
     */
    protected int[][] processTemplateFroReport(BufferedImage bi, int twidth, int theight) {
        int h_grid = theight/TEMPL_GRID_SIZE;
        int w_grid = twidth/TEMPL_GRID_SIZE;
        int[][] m_grid = new int[w_grid+1][h_grid+1];                
        for (int i=0;i<w_grid+1;i++) {
            for (int j=0;j<h_grid+1;j++) {
                int count = 0;
                int xpos = i*TEMPL_GRID_SIZE;
                int ypos = j*TEMPL_GRID_SIZE;
                for (int x=0;x<TEMPL_GRID_SIZE;x++) {
                    for (int y=0;y<TEMPL_GRID_SIZE;y++) {
                        if (xpos+x<twidth && ypos+y<theight) {
                            int tcolor = bi.getRGB(xpos+x, ypos+y);
                            // getRGB returns ARGB, so only a pixel with zero alpha and white RGB
                            // counts as empty; opaque white counts as content.
                            if (tcolor != 0x00FFFFFF) count++;
                        }
                    }
                }
                boolean need_red = count>(TEMPL_GRID_SIZE*3);
                m_grid[i][j] = need_red ? 1 : 0;
            }
        }
        return m_grid;
    }

    boolean m_advancedTemplate = true;
    /**
     * Copies the template rectangle [x0,x1)x[y0,y1) into cbuf, which uses the template width as
     * its stride. pitch is added after each row to reach x0 on the next row. In advanced mode,
     * empty pixels in flagged cells become half-alpha white; otherwise pure red pixels with zero
     * alpha do.
     */
    private void processImageTemplatePart(int[] cbuf, int x0, int y0, int x1, int y1, int width, int pitch, BufferedImage bi, int[][] grid) {
        int index = y0*width+x0;
        if (m_advancedTemplate) {
            for (int j=y0;j<y1;j++) {
                for (int i=x0;i<x1;i++) {
                    int tcolor = bi.getRGB(i, j);
                    // The shift by 5 divides by 32 and must stay in step with TEMPL_GRID_SIZE.
                    if (grid[i>>5][j>>5]==1 && tcolor == 0x00FFFFFF) {
                        cbuf[index] = 0x7FFFFFFF;
                    } else {
                        cbuf[index] = tcolor;
                    }
                    index++;
                }
                index+=pitch;
            }
        } else {
            for (int j=y0;j<y1;j++) {
                for (int i=x0;i<x1;i++) {
                    int tcolor = bi.getRGB(i, j);
                    if (tcolor == 0x00FF0000) {
                        cbuf[index] = 0x7FFFFFFF;
                    } else {
                        cbuf[index] = tcolor;
                    }
                    index++;
                }
                index+=pitch;
            }
        }
    }
    /**
     * Fills the framed area from the rendered image, which has row stride pp. Template content
     * wins; otherwise the rendered colour is used, with alpha set to 0x7F where the cell is
     * flagged or the pixel differs from the background. The rendered image must be exactly pp wide
     * and cover every framed row.
     */
    private void processImageAirplanePart(int[] cbuf, int x0, int y0, int x1, int y1, int width, int pitch,
            BufferedImage bi, int[][] grid, int[] image, int m_left, int m_top, int pp) {
        int index = y0*width+x0;
        
        // The rendered pixel for template (i,j) is at pp*(j-m_top) + (i-m_left). For example, with
        // m_left 20, m_top 50 and pp 760, template (20,51) reads rendered index 760.
        int ay = pp*(y0-m_top);
        if (m_advancedTemplate) {
            for (int j=y0;j<y1;j++) {
                int aindex = ay+x0-m_left;
                for (int i=x0;i<x1;i++) {
                    int tcolor = bi.getRGB(i, j);
                    int airplaneColor = image[aindex];
                    if (tcolor != 0x00FFFFFF) {
                        cbuf[index] = tcolor;
                    } else if (grid[i>>5][j>>5]==1) {
                        cbuf[index] = airplaneColor|0x7F000000;
                    } else if (airplaneColor != m_backGroungColor) {
                        cbuf[index] = airplaneColor | 0x7F000000;
                    } else {
                        cbuf[index] = airplaneColor;
                    }
                    index++;
                    aindex++;
                }
                index+=pitch;
                ay+=pp;
            }
        } else {
            for (int j=y0;j<y1;j++) {
                int aindex = ay+x0-m_left;
                for (int i=x0;i<x1;i++) {
                    int tcolor = bi.getRGB(i, j);
                    int airplaneColor = image[aindex];
                    if (tcolor != 0x00FFFFFF && tcolor != 0x00FF0000) {
                        cbuf[index] = tcolor;
                    } else if (tcolor == 0x00FF0000) {
                        cbuf[index] = airplaneColor|0x7F000000;
                    } else if (airplaneColor != 0x00FFFFFF) {
                        cbuf[index] = airplaneColor | 0x7F000000;
                    } else {
                        cbuf[index] = airplaneColor;
                    }
                    index++;
                    aindex++;
                }
                index+=pitch;
                ay+=pp;
            }
        }
    }
    /**
     * Returns a buffer the size of the template with the rendered image placed inside the margins,
     * and writes the template size into size. For example, an 800x600 template with margins
     * 50/30/20/20 needs a 760-wide image of at least 520 rows.
     */
    protected int[] processImageWithTemplate(int[] image, URL template, margins m, int back_color, Dimension size) throws Exception {
        BufferedImage bi = null;
        try {
            bi = ImageIO.read(template);
            // ImageIO.read returns null when no reader accepts the data. Calling getWidth turns
            // that into an exception, which is reported as an unreadable template.
            bi.getWidth();
        } catch (Exception e) {
            throw new IGIOException("Cannot open the template file: "+template, e);
        }
        try {
            int theight = bi.getHeight();
            int twidth = bi.getWidth();

            int[][] m_grid = null;
            if (m_advancedTemplate) {
                m_grid = processTemplateFroReport(bi, twidth, theight);
            }

            int[] cbuf = new int[theight*twidth];
                        
            // The rendered image's row stride, which is the template width minus both side
            // margins.
            int pitch = twidth-m.m_left -m.m_right;
            int imore = twidth-m.m_right;
            int jmore = theight-m.m_bottom;
                        
            int index = 0;
            // The order is the top strip, left strip, framed centre, right strip and bottom strip.
            // Each call's pitch moves index to the same x0 on the next row.
            processImageTemplatePart(cbuf, 0, 0, twidth, m.m_top, twidth, 0, bi, m_grid);
            processImageTemplatePart(cbuf, 0, m.m_top, m.m_left, theight-m.m_bottom, twidth, twidth-m.m_left, bi, m_grid);
            processImageAirplanePart(cbuf, m.m_left, m.m_top, twidth-m.m_right, theight-m.m_bottom, twidth, m.m_right+m.m_left, bi, m_grid,
                    image, m.m_left, m.m_top, pitch);
            processImageTemplatePart(cbuf, twidth-m.m_right, m.m_top, twidth, theight-m.m_bottom, twidth, twidth-m.m_right, bi, m_grid);
            processImageTemplatePart(cbuf, 0, theight-m.m_bottom, twidth, theight, twidth, 0, bi, m_grid);

            size.setSize(twidth, theight);
            return cbuf;
        } catch (Exception e) {
            throw new IGInvalidParameterException("The dimensions of the template image "+template.toString()+
                    " are inconsistent with defined margins"); 
        }
    }
    
    private InputStream getFontInputStream(String fontName) {
    	// Looks up the font on the class path by name with a .fdt suffix, and yields null when no
    	// such resource exists.
    	return getClass().getClassLoader().getResourceAsStream("com/syrofen/stars/imagemanager/fonts/"+fontName+".fdt");
    }
    
    /**
     * Loads the font named by m_fontName and builds the DotsDrawManager for the given image size.
     * Dot processing does nothing until this has run.
     */
    public final void prepareOfflineFontManager(String offlineFont, int imageWidth, int imageHeight) throws IGException {
        m_offlineFont = new OfflineFont();
        try {
        	InputStream stream = getFontInputStream(m_fontName);
        	if (stream == null) {
        		throw new IGInvalidDataException("Font "+m_fontName+" cannot be found.");
        	}
            m_offlineFont.readFont(stream);
        } catch (Exception e) {
            throw new IGInvalidDataException("Font "+m_fontName+" cannot be readed.");
        }
        // Label cells are sized from the loaded font's glyph width and height.
        m_freePosManager = new DotsDrawManager(imageWidth, imageHeight, 
                m_offlineFont.m_width, m_offlineFont.m_height, 
                m_offlineFont, m_charactersCount);
    }

	public void setTransparensy(float value) {
		m_view.setTransparency(value);
	}
}
