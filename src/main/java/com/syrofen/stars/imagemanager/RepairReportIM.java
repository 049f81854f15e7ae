/*
 * Renders a report image in which markers placed at scene locations become small VRML shapes, are
 * merged for a while into the inherited scene, are drawn from a set viewpoint and are saved as a
 * PNG file. Callers set the image size and viewpoint, and optionally the background and marker
 * sizing, then add markers with addDot and call prepareImage. prepareImage reads all of those
 * fields. Each marker is scaled by its distance from the camera, so markers farther away are built
 * larger in scene units. The marker nodes are deleted from the scene again once rendering ends.
 */
package com.syrofen.stars.imagemanager;

import com.syrofen.imo.core.MONode;
import com.syrofen.jgdb.oracle.util.math.Pos;
import com.syrofen.jgdb.oracle.util.math.doubleMath;
import com.syrofen.stars.imagemanager.exceptions.IGException;
import com.syrofen.stars.imagemanager.exceptions.IGIOException;
import com.syrofen.stars.imagemanager.exceptions.IGInternalException;
import com.syrofen.stars.imagemanager.exceptions.IGOutOfMemoryException;
import com.syrofen.stdio.utils.TextReader;
import com.syrofen.stdio.vrml.Scene;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Vector;

public class RepairReportIM extends ImageManager
{
    /**
     * Pixel size passed to both renderToImage and saveImageToPNG; it stays zero until setImageSize
     * is called.
     */
    private int m_width;
    private int m_height;

    private float[] m_viewpoint_position;           // viewpoint position [ x, y, z ]
    private float[] m_viewpoint_orientation;        // viewpoint orientation [ 0.0, 1.0, 0.0, <angle in radians> ]

    /**
     * Marker scale is (distance + 0.1) raised to this power, times m_dotSizeMult. With these
     * defaults, a marker 3.9 units from the camera gets 4.0^0.5 * 4 = 8.
     */
    private float   m_dotSizePower = 0.5f;
    private float   m_dotSizeMult  = 4.0f;


    public RepairReportIM()
    {
        super();
        setProperty(1, new Integer(0));
        setProperty(2, new Integer(1));
    }

    /**
     * The location is converted to VRML coordinates once, when the marker is added. Markers build
     * up in the inherited dots list, and nothing in this class clears it. The normal may be null,
     * which means no rotation, and only shape types 1 to 4 produce geometry.
     */
    public final void addDot(String stuctureClass, Location location, float[] normal, int shapeType, float[] color)
    {
        Dot d = new Dot(stuctureClass, location.getVRMLCoordinate(), normal, shapeType, color);
        dots.add(d);
    }

    /**
     * Stores the caller's arrays themselves, so later changes to them reach the next render.
     * Position is read as three values and orientation as an axis-angle quadruple.
     */
    public final void setViewpoint(float[] position, float[] orientation)
    {
        m_viewpoint_position    = position;        // viewpoint position [ x, y, z ]
        m_viewpoint_orientation = orientation;     // viewpoint orientation [ 0.0, 1.0, 0.0, <angle in radians> ]
    }

    public final void setImageSize(int width, int height)
    {
        m_width  = width;
        m_height = height;
    }

    public final boolean prepareImage(String path, String filename) throws IGException
    {
        try
        {
            m_view.clearView();
            m_view.m_ortogonal   = m_orthogonal > 0;

            // Holds the node arrays that m_scene.readScene returns for each marker, so the finally
            // block deletes exactly the nodes that were added.
            Vector dotsScene = new Vector();
            try
            {
            // Builds the camera transform: the viewpoint pose is inverted to map scene coordinates
            // into camera space, then combined with a fixed 2.0944 rad (120 degree) turn about a
            // diagonal axis. GetDotVRML wraps every marker in the same axis with the angle
            // negated.
            float[] matrix = Pos.TransRotToPos(m_viewpoint_position, m_viewpoint_orientation);
            matrix = Pos.invertPos(matrix);
            float[] matrixRot = Pos.RotToPos(new float[] { -0.57735f, 0.57735f, 0.577352f, 2.0944f });
            matrix = Pos.multiplyPosPos(matrix, matrixRot);
            float[] matrixPos = new float[] { matrix[0], matrix[1], matrix[2] };

            for (int i = 0; i < dots.size(); i++)
            {
                Dot dot = (Dot)(dots.elementAt(i));
                dot.m_visible = true;
                // A marker is hidden when its structure pattern contains any invisible shape name
                // as a substring; the first match ends the search. The flag is set to true first,
                // so a marker hidden in an earlier call can show again.
                for (int j = 0; j < m_structureClass.m_unvisibleShapes.size(); j++)
                {
                    if (dot.m_structPattern.indexOf((String)m_structureClass.m_unvisibleShapes.elementAt(j)) != -1)
                    {
                        dot.m_visible = false;
                        break;
                    }
                }

                if (dot.m_visible)
                {
                    float x = dot.m_location[0];
                    float y = dot.m_location[1];
                    float z = dot.m_location[2];
                    // Applies the camera matrix by hand, with entries 0..2 as the translation and
                    // 3..11 as three rotation columns. The length of the result is the marker's
                    // distance from the camera, and only that distance reaches GetDotVRML; the
                    // geometry itself uses the original location.
                    float cx = x * matrix[3] + y * matrix[6] + z * matrix[9] + matrix[0];
                    float cy = x * matrix[4] + y * matrix[7] + z * matrix[10] + matrix[1];
                    float cz = x * matrix[5] + y * matrix[8] + z * matrix[11] + matrix[2];
                    double length = Math.sqrt(cx * cx + cy * cy + cz * cz);
                    String dotStr = GetDotVRML(dot.m_type, dot.m_location, length, dot.m_color, dot.m_normal, m_dotSizePower, m_dotSizeMult);
                    if (dotStr != null)
                    {
                        // Parses the marker text into a standalone Scene and then merges it into
                        // m_scene. GetDotVRML returns null for unknown shape types, and those
                        // markers are skipped.
                        Scene sc = new Scene();
                        TextReader r = new TextReader();
                        r.load(dotStr);
                        sc.readScene(r);
                        dotsScene.add(m_scene.readScene(sc));
                    }
                }
            }

            // The markers are now part of m_scene, so the view and the transparency pass both
            // include them.
            addShapesToView(m_scene);

            m_tranparentClass.processTransparensy(this);

            // Renders with the same matrix used for the distances, so marker sizes match the
            // camera that draws them.
            int[] colorBuffer = renderToImage(m_width, m_height, matrix, null);

            try
            {
                // Path and file name are joined as plain text, so path must already end with a
                // separator.
                saveImageToPNG(path + filename, colorBuffer, m_width, m_height, m_view.getBackColor());
            }
            catch (IOException e)
            {
                throw new IGIOException(e.toString(), e);
            }

            }
            finally
            {
            // Cleanup runs on every path, so the dot nodes never stay in m_scene.
            for (int d = 0; d < dotsScene.size(); d++)
            {
                // Each element is the node array from one readScene call, and every node in it is
                // deleted.
                MONode dot[] = (MONode[])(dotsScene.elementAt(d));
                for (int dd = 0; dd < dot.length; dd++)
                {
                    m_scene.deleteNode(dot[dd]);
                }
            }
            }

            // Reached only after a successful render and save; if anything throws, control goes
            // straight to the catch block below.
            setVisibleAll();
        }
        catch (Throwable e)
        {
            // IGException subclasses, including the IGIOException from saving, pass through
            // unchanged. An OutOfMemoryError triggers a garbage collection and becomes
            // IGOutOfMemoryException, and anything else is wrapped with its stack trace as text.
            // The method therefore returns true or throws, never false.
            if (e instanceof IGException)
                throw (IGException)e;

            if (e instanceof OutOfMemoryError)
            {
                System.gc();
                throw new IGOutOfMemoryException();
            }

            StringWriter bout = new StringWriter();
            PrintWriter pout = new PrintWriter(bout);
            e.printStackTrace(pout);

            throw new IGInternalException(bout.toString(), e);
        }

        return true;
    }


    /**
     * Returns an axis-angle rotation taking +Y onto the normal. The axis is Y cross n and the
     * angle is acos of the cosine between them. When the normal points along +Y, the axis is
     * zero; when it points along -Y, the X axis is used.
     */
    private static final float[] getRotation(float[] normal)
    {
        double[] nn = new double[] { normal[0], normal[1], normal[2] };
        double[] v = new double[] { 0, 1, 0 };
        nn = doubleMath.norm(nn);
        double[] res = doubleMath.vmul3(v, nn);
        double a = doubleMath.cosAngle3(v, nn);
        if (res[0] == 0 && res[1] == 0 && res[2] == 0 && a < 0)
            res = new double[] { 1, 0, 0 };
        // acos gives an angle from 0 to pi. For the normal (1, 0, 0), the axis is Y cross X = (0,
        // 0, -1) and the cosine is 0, so the result is (0, 0, -1, 1.5708), which turns +Y onto +X.
        a = Math.acos(a);
        return new float[] { (float)res[0], (float)res[1], (float)res[2], (float)a };
    }

    private static final String GetDotVRML(int type, float[] location, double length, float[] color, float[] normal, float dotSizePower, float dotSizeMult)
    {
        // The 0.1 offset keeps the size above zero for a marker at the camera position. With the
        // defaults, distance 0 gives 0.1^0.5 * 4, about 1.26.
        double ll = length + 0.1;
        ll = Math.pow(ll, dotSizePower);
        ll = ll*dotSizeMult;
        // Axes are reordered and negated to (-y, z, -x) inside the outer fixed rotation; location
        // (1, 2, 3) becomes " -2.0 3.0 -1.0 ".
        String tran = " " + String.valueOf( -location[1]) + " " + String.valueOf(location[2]) + " " + String.valueOf( -location[0]) + " ";
        String s = String.valueOf(ll);
        String scale = " " + s + " " + s + " " + s + " ";
        String col = " " + String.valueOf(color[0]) + " " + String.valueOf(color[1]) + " " + String.valueOf(color[2]) + " ";
        String rot = "";

        // Without a normal no rotation field is written, so the shape keeps its default
        // orientation.
        if (normal != null)
        {
            float[] rota = getRotation(normal);
            rot = " rotation " + rota[0] + " " + rota[1] + " " + rota[2] + " " + rota[3] + " ";
        }

        // The type indexes m_dots directly; entry 0 is null and there is no entry beyond 4.
        if (type >= 1 && type <= 4)
        {

            // Nesting is an outer Transform with the fixed rotation, then an inner Transform
            // holding scale, translation and optional rotation, then one Shape. That Shape is
            // firstGeomentryDef, followed by the colour, followed by the geometry tail, which
            // closes Material and Appearance.
            String dot =
                "Transform {" +
                "\trotation -0.5773496 0.5773496 0.5773515 -2.0944 children[ Transform {" +
                " scale " + scale + " translation " + tran + rot +
                " children[" +
                firstGeomentryDef + col + m_dots[type] + " ]} ]}";
            return dot;
        }
        else
        {
            return null;
        }

    }

    /**
     * Opens Shape, Appearance and Material and stops right before the diffuseColor value; the
     * m_dots entry supplies the closing braces.
     */
    private static final String firstGeomentryDef =
        "Shape{" +
        "appearance Appearance{" +
        "material DEF M Material{ diffuseColor ";

    /**
     * Indexed by shape type. Each non-null entry starts with " }}" to finish the appearance, then
     * gives one IndexedFaceSet and closes the geometry and the Shape.
     */
    private static final String[] m_dots =
    {
        null,

        " }}" +
        "geometry IndexedFaceSet {ccw TRUE " +
        "coord Coordinate{ point [.05 .05 .05, .05 .05 -.05, .05 -.05 .05, .05 -.05 -.05, -.05 .05 .05, -.05 .05 -.05, -.05 -.05 .05, -.05 -.05 -.05]} coordIndex [4 0 1 5 -1 7 3 2 6 -1 6 2 0 4 -1 2 3 1 0 -1 3 7 5 1 -1 7 6 4 5 ]}}",

        " }}" +
        "geometry IndexedFaceSet {ccw TRUE " +
        "coord Coordinate{   point [ -.037 0 .06, -.014 0 .069, .014 0 .069, .037 0 .06, -.028 .023 .06, 0 .025 .065, .028 .023 .06, -.014 .046 .051, .014 .046 .051, 0 .06 .037, -.051 .014 .046, -.04 .04 .04, -.023 .06 .028, -.06 .028 .023, -.046 .051 .014, -.06 .037 0, -.046 .051 -.014, -.025 .065 0, 0 .069 .014, -.023 .06 -.028, 0 .069 -.014, 0 .06 -.037, .023 .06 .028, .046 .051 .014, .06 .037 0, .025 .065 0, .046 .051 -.014, .023 .06 -.028, .04 .04 .04, .051 .014 .046, .06 .028 .023, .069 .014 0, .065 0 .025, .051 -.014 .046, .069 -.014 0, .06 -.028 .023, .06 -.037 0, .06 .028 -.023, .065 0 -.025, .06 -.028 -.023, .051 .014 -.046, .051 -.014 -.046, .037 0 -.06, .014 .046 -.051, .04 .04 -.04, .028 .023 -.06, -.014 .046 -.051, 0 .025 -.065, .014 0 -.069, -.028 .023 -.06, -.014 0 -.069, -.037 0 -.06, -.028 -.023 -.06, 0 -.025 -.065, .028 -.023 -.06, -.014 -.046 -.051, .014 -.046 -.051, 0 -.06 -.037, .023 -.06 -.028, .04 -.04 -.04, .046 -.051 -.014, 0 -.069 -.014, .025 -.065 0, .046 -.051 .014, 0 -.069 .014, .023 -.06 .028, 0 -.06 .037, -.023 -.06 -.028, -.025 -.065 0, -.023 -.06 .028, -.046 -.051 -.014, -.046 -.051 .014, -.06 -.037 0, -.06 -.028 .023, -.04 -.04 .04, -.014 -.046 .051, -.051 -.014 .046, -.028 -.023 .06, 0 -.025 .065, .014 -.046 .051, .028 -.023 .06, .04 -.04 .04, -.069 .014 0, -.069 -.014 0, -.065 0 .025, -.06 .028 -.023, -.051 .014 -.046, -.065 0 -.025, -.051 -.014 -.046, -.06 -.028 -.023, -.04 .04 -.04, -.04 -.04 -.04 ] }" +
        "coordIndex [ 0 1 4 -1 1 5 4 -1 1 2 5 -1 2 6 5 -1 2 3 6 -1 4 5 7 -1 5 8 7 -1 5 6 8 -1 7 8 9 -1 0 4 10 -1 4 11 10 -1 4 7 11 -1 7 12 11 -1 7 9 12 -1 10 11 13 -1 11 14 13 -1 11 12 14 -1 13 14 15 -1 15 14 16 -1 14 17 16 -1 14 12 17 -1 12 18 17 -1 12 9 18 -1 16 17 19 -1 17 20 19 -1 17 18 20 -1 19 20 21 -1 9 22 18 -1 22 25 18 -1 22 23 25 -1 23 26 25 -1 23 24 26 -1 18 25 20 -1 25 27 20 -1 25 26 27 -1 20 27 21 -1 9 8 22 -1 8 28 22 -1 8 6 28 -1 6 29 28 -1 6 3 29 -1 22 28 23 -1 28 30 23 -1 28 29 30 -1 23 30 24 -1 24 30 31 -1 30 32 31 -1 30 29 32 -1 29 33 32 -1 29 3 33 -1 31 32 34 -1 32 35 34 -1 32 33 35 -1 34 35 36 -1 24 31 37 -1 31 38 37 -1 31 34 38 -1 34 39 38 -1 34 36 39 -1 37 38 40 -1 38 41 40 -1 38 39 41 -1 40 41 42 -1 21 27 43 -1 27 44 43 -1 27 26 44 -1 26 37 44 -1 26 24 37 -1 43 44 45 -1 44 40 45 -1 44 37 40 -1 45 40 42 -1 21 43 46 -1 43 47 46 -1 43 45 47 -1 45 48 47 -1 45 42 48 -1 46 47 49 -1 47 50 49 -1 47 48 50 -1 49 50 51 -1 51 50 52 -1 50 53 52 -1 50 48 53 -1 48 54 53 -1 48 42 54 -1 52 53 55 -1 53 56 55 -1 53 54 56 -1 55 56 57 -1 57 56 58 -1 56 59 58 -1 56 54 59 -1 54 41 59 -1 54 42 41 -1 58 59 60 -1 59 39 60 -1 59 41 39 -1 60 39 36 -1 57 58 61 -1 58 62 61 -1 58 60 62 -1 60 63 62 -1 60 36 63 -1 61 62 64 -1 62 65 64 -1 62 63 65 -1 64 65 66 -1 57 61 67 -1 61 68 67 -1 61 64 68 -1 64 69 68 -1 64 66 69 -1 67 68 70 -1 68 71 70 -1 68 69 71 -1 70 71 72 -1 72 71 73 -1 71 74 73 -1 71 69 74 -1 69 75 74 -1 69 66 75 -1 73 74 76 -1 74 77 76 -1 74 75 77 -1 76 77 0 -1 0 77 1 -1 77 78 1 -1 77 75 78 -1 75 79 78 -1 75 66 79 -1 1 78 2 -1 78 80 2 -1 78 79 80 -1 2 80 3 -1 66 65 79 -1 65 81 79 -1 65 63 81 -1 63 35 81 -1 63 36 35 -1 79 81 80 -1 81 33 80 -1 81 35 33 -1 80 33 3 -1 15 82 13 -1 82 84 13 -1 82 83 84 -1 83 73 84 -1 83 72 73 -1 13 84 10 -1 84 76 10 -1 84 73 76 -1 10 76 0 -1 15 85 82 -1 85 87 82 -1 85 86 87 -1 86 88 87 -1 86 51 88 -1 82 87 83 -1 87 89 83 -1 87 88 89 -1 83 89 72 -1 15 16 85 -1 16 90 85 -1 16 19 90 -1 19 46 90 -1 19 21 46 -1 85 90 86 -1 90 49 86 -1 90 46 49 -1 86 49 51 -1 57 67 55 -1 67 91 55 -1 67 70 91 -1 70 89 91 -1 70 72 89 -1 55 91 52 -1 91 88 52 -1 91 89 88 -1 52 88 51 -1 ]}}  ",

        " }}" +
        "geometry IndexedFaceSet {ccw FALSE " +
        "coord Coordinate{   point [ -5e-6 .1 3.13675e-6, 5e-6 .1 3.13675e-6, 0 .1 -5.5235e-6, -.075 -.06 .0470513, .075 -.06 .0470513, 0 -.06 -.0828525]} coordIndex [  0 1 3 -1 1 4 3 -1 1 2 4 -1 2 5 4 -1 2 0 5 -1 0 3 5 -1 2 1 0 -1 3 4 5 -1 ]}}",

        " }}" +
        "geometry IndexedFaceSet{" +
        "ccw FALSE " +
        "coord Coordinate{point[.009375 -.009375 .009375,.075 -.009375 -.009375, .009375 -.009375 -.009375,.075 -.009375 .009375, -.009375 -.009375 -.075,-.009375 -.009375 -.009375, .009375 -.009375 -.075,-.009375 -.009375 .009375, -.075 -.009375 .009375,-.075 -.009375 -.009375, .009375 .009375 .009375,.075 .009375 -.009375,.075 .009375 .009375, .009375 .009375 -.009375,-.009375 .009375 .075,-.009375 .009375 .009375, .009375 .009375 .075,-.075 .009375 .009375,-.075 .009375 -.009375, -.009375 .009375 -.009375,-.009375 -.009375 .075, .009375 -.009375 .075,.009375 .009375 -.075,-.009375 .009375 -.075, .009375 .075 -.009375,.009375 .075 .009375,-.009375 .075 -.009375, -.009375 .075 .009375,.009375 -.075 -.009375,.009375 -.075 .009375, -.009375 -.075 .009375,-.009375 -.075 -.009375]}" +
        "coordIndex[0 1 2 -1,3 1 0 -1,2 4 5 -1,2 6 4 -1,7 5 8 -1,8 5 9 -1,10 11 12 -1,10 13 11 -1,14 15 16 -1,16 15 10 -1,17 18 19 -1,17 19 15 -1,17 8 18 -1,18 8 9 -1,7 17 15 -1,7 8 17 -1,14 20 15 -1,15 20 7 -1,21 14 16 -1,21 20 14 -1,10 0 16 -1,16 0 21 -1,3 10 12 -1,3 0 10 -1,11 1 12 -1,12 1 3 -1,11 13 2 -1,11 2 1 -1,22 6 13 -1,13 6 2 -1,22 23 4 -1,22 4 6 -1,19 5 23 -1,23 5 4 -1,19 18 9 -1,19 9 5 -1,13 23 22 -1,19 23 13 -1,21 0 7 -1,21 7 20 -1,24 13 25 -1,25 13 10 -1,24 26 19 -1,24 19 13 -1,27 15 26 -1,26 15 19 -1,10 27 25 -1,10 15 27 -1,27 26 24 -1,27 24 25 -1,0 28 29 -1,2 28 0 -1,29 30 7 -1,29 7 0 -1,5 30 31 -1,7 30 5 -1,2 31 28 -1,2 5 31 -1,29 31 30 -1,29 28 31 -1]}}"
    };

    public final void setBackground(float[] color)
    {
        // Components are expected in 0..1; each is scaled to 0..255, truncated, and masked to its
        // low 8 bits. For (1.0, 0.5, 0), r = 255, g = 127 and b = 0, packed with opaque alpha as
        // 0xFFFF7F00.
        int r = (int)(color[0]*255) & 0xFF;
        int g = (int)(color[1]*255) & 0xFF;
        int b = (int)(color[2]*255) & 0xFF;
        m_backGroungColor		= 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Replaces the defaults in the size formula (distance + 0.1)^power * mult used by every
     * following prepareImage call.
     */
    public final void setDotSizeParams(float power, float mult)
    {
        m_dotSizePower = power;
        m_dotSizeMult  = mult;
    }
}
