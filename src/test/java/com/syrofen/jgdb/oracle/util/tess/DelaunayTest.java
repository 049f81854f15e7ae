/*
 * Tests Delaunay.triangulate on a concave U, a ten-point star and a quadrilateral, with and
 * without the Delaunay option. It also tests FanTess flip undo on a hexagon. Contours are lifted
 * into the tilted plane z = x. assertTiles judges the results by the (x, y) values: the triangle
 * count, the winding against the outline, whether each centroid is inside, and whether the areas
 * sum to the polygon's.
 */
package com.syrofen.jgdb.oracle.util.tess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syrofen.jgdb.api.gdb.Vec;
import com.syrofen.jgdb.oracle.util.math.Vec3dF;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import org.junit.Test;

public class DelaunayTest {

    /** Contour points (x, y) placed in the tilted plane z = x. */
    private static Vec[] contour(double[][] xy) {
        Vec[] c = new Vec[xy.length];
        for (int i = 0; i < xy.length; i++) c[i] = new Vec3dF(xy[i][0], xy[i][1], xy[i][0]);
        return c;
    }

    private static double area(double[] a, double[] b, double[] c) {
        // Signed area from the cross product, positive for counter-clockwise a, b, c. For (0,0),
        // (1,0), (0,1): (1·1 − 0·0)/2 = 0.5.
        return ((b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0])) / 2;
    }

    /**
     * n-2 triangles, each wound like the contour with its centre inside, whose areas add up to
     * the polygon's: the polygon is covered once.
     */
    private static void assertTiles(double[][] xy, int[][] tris) {
        int n = xy.length;
        // A simple polygon with n corners splits into n − 2 triangles: 6 for the U, 8 for the
        // star.
        assertEquals(n - 2, tris.length);
        double polygon = 0, sum = 0;
        // A fan from corner 0 gives the signed polygon area even for concave outlines, since parts
        // outside cancel with opposite sign.
        for (int i = 1; i < n - 1; i++) polygon += area(xy[0], xy[i], xy[i + 1]);
        for (int[] t : tris) {
            double a = area(xy[t[0]], xy[t[1]], xy[t[2]]);
            // A product above zero requires the same sign, so a flipped or flat triangle fails.
            assertTrue("winding of " + t[0] + "," + t[1] + "," + t[2], a * polygon > 0);
            double[] m = {(xy[t[0]][0] + xy[t[1]][0] + xy[t[2]][0]) / 3, (xy[t[0]][1] + xy[t[1]][1] + xy[t[2]][1]) / 3};
            assertTrue("centre inside", inside(xy, m));
            sum += a;
        }
        assertEquals(polygon, sum, 1e-9);
    }

    private static boolean inside(double[][] xy, double[] p) {
        boolean in = false;
        // Even-odd ray casting: each edge that crosses the horizontal line through p, to the right
        // of p, flips in. j trails i, so the closing edge from last to first is tested too.
        for (int i = 0, j = xy.length - 1; i < xy.length; j = i++)
            if ((xy[i][1] > p[1]) != (xy[j][1] > p[1])
                && p[0] < (xy[j][0] - xy[i][0]) * (p[1] - xy[i][1]) / (xy[j][1] - xy[i][1]) + xy[i][0]) in = !in;
        return in;
    }

    @Test
    public void triangulatesConcaveOutlines() {
        double[][] u = {{0, 0}, {3, 0}, {3, 3}, {2, 3}, {2, 1}, {1, 1}, {1, 3}, {0, 3}};
        double[][] star = new double[10][];
        for (int i = 0; i < 10; i++) {
            double r = i % 2 == 0 ? 2 : 0.8, a = Math.PI * i / 5;
            // Stored from index 9 down, so the star runs clockwise. Alternating radii 2 and 0.8
            // make it concave at the inner points.
            star[9 - i] = new double[] {r * Math.cos(a), r * Math.sin(a)};
        }
        for (boolean delaunay : new boolean[] {false, true}) {
            assertTiles(u, new Delaunay().triangulate(contour(u), delaunay));
            assertTiles(star, new Delaunay().triangulate(contour(star), delaunay));
        }
    }

    /** B(2,-0.5) and D(2,3) lie across AC; the Delaunay split of ABCD is the diagonal BD. */
    @Test
    public void delaunayPicksTheBetterDiagonal() {
        double[][] quad = {{0, 0}, {2, -0.5}, {4, 0}, {2, 3}};
        int[][] tris = new Delaunay().triangulate(contour(quad), true);
        assertTiles(quad, tris);
        for (int[] t : tris) {
            String s = "" + t[0] + t[1] + t[2];
            // Both triangles must hold vertices 1 and 3, which only the diagonal BD gives. Indices
            // are joined as digits, which works for 0..3.
            assertTrue(s, s.contains("1") && s.contains("3"));
        }
    }

    private static Set<String> triangles(FanTess fan) {
        Set<String> s = new TreeSet<>();
        for (Object o : fan.getData()) {
            // Cloned before sorting so the fan's own arrays keep their order. The sorted triple
            // makes the set ignore vertex order within a triangle.
            int[] t = ((int[]) o).clone();
            Arrays.sort(t);
            s.add(Arrays.toString(t));
        }
        return s;
    }

    /** Two flips of the hexagon's fan, then two undos, give the fan back. */
    @Test
    public void fanTessUndoesEachFlipInTurn() throws Exception {
        Vec[] hexagon = new Vec[6];
        for (int i = 0; i < 6; i++) hexagon[i] = new Vec3dF(Math.cos(Math.PI * i / 3), Math.sin(Math.PI * i / 3), 0);
        FanTess fan = new FanTess();
        // Six unit-circle points in the z = 0 plane, with normal +Z.
        assertTrue(fan.setData(hexagon, 6, new Vec3dF(0, 0, 1)));
        fan.triangulate(false);
        Set<String> before = triangles(fan);
        fan.flipEdge(0);
        fan.flipEdge(1);
        fan.undoflip();
        fan.undoflip();
        // Set comparison ignores triangle order, so only the final set of triangles must match.
        assertEquals(before, triangles(fan));
    }
}
