/*
 * Triangulates a simple polygon given as 3D points by projecting it onto its plane and growing
 * triangles from a work stack of open diagonals. The public triangulate builds a normal and two
 * plane axes, then stores the 2D projection in contour2d, which every private helper reads.
 * checkConvexity must run after that projection, because the convex flag lets intersectContour and
 * existPointsInside skip their scans. For each open edge, findBestTriangle ranks candidate apexes
 * with betterTriangle, and validTriangle decides whether a candidate can be accepted.
 */
package com.syrofen.jgdb.oracle.util.tess;

import com.syrofen.jgdb.api.gdb.Point;
import com.syrofen.jgdb.api.gdb.Vec;
import com.syrofen.jgdb.api.gdb.Vertex;
import com.syrofen.jgdb.oracle.util.math.Vec3dF;

import java.util.Vector;

public class Delaunay {
    private class Vec2d { // 2D vector - only for internal use
        public double x;
        public double y;

        public Vec2d() {
            x = 0;
            y = 0;
        }

        public Vec2d(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Scratch record filled by findBestTriangle; intersections also adds the count of contour
     * points inside the triangle, so only zero means a clean triangle.
     */
    private class BestTriangle { // data describing best triangle
        boolean empty = true;
        int a;
        int b;
        int c;  // triangle indeces
        boolean ahead; // is c after a focus AB
        boolean goodAngle; // are a, b and their midpoint inside angle dce
        double cos; // angle cos
        double intersections; // number of intersections
    }

    /**
     * Projected vertices with the same indices as the input; overwritten by each triangulate call,
     * so one instance cannot serve two calls at once.
     */
    private Vec2d[] contour2d;
    private boolean convex;

    public int[][] triangulate(Vec[] contour, boolean delaunay) {
        Vector stack = new Vector();
        int n = contour.length;

        if (n<3) {
            return new int[0][3];
        }

        // A simple polygon with n vertices splits into exactly n-2 triangles, which also bounds
        // the triangles counter.
        int[][] triangulation = new int[n-2][3];
        int triangles= 0;

        if (n == 3) {
            triangulation[0][0] = 0;
            triangulation[0][1] = 1;
            triangulation[0][2] = 2;
            return triangulation;
        }


        // get perpendicular vector to contour plane
        Vec norm = new Vec3dF();
        int i;
        // Summed fan cross products give twice the area vector, whose direction is the normal even
        // for concave contours; for the unit square (0,0,0),(1,0,0),(1,1,0),(0,1,0) the terms are
        // (0,0,1) twice, so norm is (0,0,2).
        for(i = 1; i < n-1; i++) {// resulting vec = sum of all triangle vectors
            norm = add(norm, cross(subtract(contour[i], contour[0]), subtract(contour[i+1], contour[0])));
        }

        // Collinear or coincident points leave a zero sum, so any axis stands in.
        if (norm.x()==0 && norm.y()==0 && norm.z()==0) {
            norm = new Vec3dF(1.0,0.0,0.0); // pick an arbitrary perp
        }

        // get vector not parallel to norm
        Vec basis1;
        // If norm.x is zero the x axis is perpendicular to norm, otherwise the y axis cannot be
        // parallel to it, so the cross product below never vanishes.
        if (norm.x()==0) {
            basis1 = new Vec3dF (1.0,0.0,0.0);
        } else {
            basis1 = new Vec3dF (0.0,1.0,0.0);
        }

        // get base vectors of plane
        Vec basis2 = normalize(cross(norm,basis1));
        basis1 = normalize(cross(basis2,norm));

        // make 2D projection
        contour2d = new Vec2d[n];
        for (i = 0; i < n; i++) {
            contour2d[i] = new Vec2d(dot(contour[i], basis1), dot(contour[i], basis2));
        }

        checkConvexity();

        BestTriangle bestTriangle = new BestTriangle();
        // find first triangle
        for (i = 0; i < n; i++) {
            findBestTriangle(i, (i + 1) % n, bestTriangle, delaunay); // try each segment
            if (validTriangle(bestTriangle)) {
                break;
            }
        }
        int a = bestTriangle.a;
        int b = bestTriangle.b;
        int c = bestTriangle.c;
        triangulation[0] = new int[]{a, b, c};
        triangles = 1;

        // Stack entries are diagonals whose left side is still untriangulated; a side that joins
        // neighbouring vertices is a contour edge and is not pushed.
        if (a != (c + 1) % n) {
            stack.addElement(new int[]{a, c});
        }
        if (c != (b + 1) % n) {
            stack.addElement(new int[]{c, b});
        }

        while (stack.size() > 0) {
            int m = stack.size();
            // Reset once per round so candidates from every stack edge compete in one ranking.
            bestTriangle.empty = true;
            int[] edge;
            for (i = 0; i < m; i++) {
                edge = (int[]) stack.get(i);
                a = edge[0];
                b = edge[1];
                findBestTriangle(a, b, bestTriangle, delaunay);
                if (validTriangle(bestTriangle)) {
                    break;
                }
            }

            a = bestTriangle.a;
            b = bestTriangle.b;
            c = bestTriangle.c;
            // The chosen edge is removed by moving the last entry into its slot, which reorders
            // the stack.
            for(i = 0; i < m; i++) {
                edge = (int[]) stack.get(i);
                if (edge[0] == a && edge[1] == b) {
                    stack.setElementAt(stack.get(m - 1), i);
                    stack.removeElementAt(m - 1);
                    break;
                }
            }
            if (i == m) {
                System.out.println("Fuck!");
                return triangulation;
            }
            triangulation[triangles] = new int[] {a, b, c};
            triangles++;
            if (a != (c + 1) % n) {
                stack.addElement(new int[]{a, c});
            }
            if (c != (b + 1) % n) {
                stack.addElement(new int[]{c, b});
            }
        }

        return triangulation;
    }

    public int[][] triangulate(Point[] contour, boolean delaunay) {
        int n = contour.length;
        Vec[] vecs = new Vec[n];
        for (int i = 0; i < n; i++) {
            vecs[i] = contour[i].position();
        }
        return triangulate(vecs, delaunay);
    }

    public int[][] triangulate(Vertex[] contour, boolean delaunay) {
        int n = contour.length;
        Vec[] vecs = new Vec[n];
        for (int i = 0; i < n; i++) {
            vecs[i] = contour[i].getPoint().position();
        }
        return triangulate(vecs, delaunay);
    }

    private Vec cross(Vec vec1, Vec vec2) {
        return new Vec3dF(vec1.y() * vec2.z() - vec1.z() * vec2.y(),
                vec1.z() * vec2.x() - vec1.x() * vec2.z(),
                vec1.x() * vec2.y() - vec1.y() * vec2.x());
    }

    private Vec add(Vec vec1, Vec vec2) {
        return new Vec3dF(vec1.x() + vec2.x(), vec1.y() + vec2.y(), vec1.z() + vec2.z());
    }

    private Vec subtract(Vec vec1, Vec vec2) {
        return new Vec3dF(vec1.x() - vec2.x(), vec1.y() - vec2.y(), vec1.z() - vec2.z());
    }

    /**
     * Sums the crossing strength of segment ab with every contour edge cd that shares no endpoint
     * with it; a pair adds to the sum only if each segment reaches the other's line.
     */
    private double intersectContour(int a, int b) {
        double intersections = 0;

        if (convex) {
            return 0;
        }

        // get a and b perpendicular
        Vec2d vec = perp2d(a, b);

        int n = contour2d.length;
        for(int c = 0; c < n; c++) {
            int d = (c + 1) % n;
            if (a==c || a==d || b==c || b==d) {
                continue;
            }
            // if cd crosses line ab add to intersections
            double s = semiIntersect(contour2d[a], contour2d[b], vec, contour2d[c], contour2d[d]);
            if (s > 0) {
                intersections += s * semiIntersect(contour2d[c],
                        contour2d[d], perp2d(c, d), contour2d[a], contour2d[b]);
            }
        }


        return intersections;
    }

    /**
     * perp is a normal of the line through a; dot1 and dot2 are the signed offsets of c and d from
     * it. Collinear cd counts as touching unless both points lie beyond b or both lie before a.
     */
    private double semiIntersect(Vec2d a, Vec2d b, Vec2d perp, Vec2d c, Vec2d d) {
        // if ab segment was crossed by cd return positive value else return 0
        // the bigger the value the better segments are crossed
        double dot1 = (c.x-a.x) * perp.x + (c.y-a.y) * perp.y; // dot of vec a->c and perp vec
        double dot2 = (d.x-a.x) * perp.x + (d.y-a.y) * perp.y; // dot of vec a->d and perp vec

        if (dot1 == 0 && dot2 == 0) {
            Vec2d vec = new Vec2d((b.x - a.x), (b.y - a.y)); // vec a->b
            if ((c.x-b.x)*vec.x + (c.y-b.y)*vec.y > 0 && (d.x-b.x)*vec.x + (d.y-b.y)*vec.y > 0) {
                return 0;
            }
            if ((c.x-a.x)*vec.x + (c.y-a.y)*vec.y < 0 && (d.x-a.x)*vec.x + (d.y-a.y)*vec.y < 0) {
                return 0;
            }
            return 0.01;
        }
        if (dot1 == 0 || dot2 == 0) {
            return 0.01;
        }

        if ((dot1 > 0) == (dot2 > 0)) {
            return 0;
        }

        // Opposite sides give 0.01 plus a balance term that peaks when the offsets are equal:
        // offsets 1 and -1 give 0.51, while 3 and -1 give 0.31.
        return 0.01 + Math.abs(dot1 * dot2) / (dot1 * dot1 + dot2 * dot2);
    }

    private Vec normalize(Vec vec) {
        double x = vec.x();
        double y = vec.y();
        double z = vec.z();

        double len = Math.sqrt(x * x + y * y + z * z);
        // A zero vector is returned unchanged rather than divided by zero.
        if (len == 0) {
            len = 1;
        }
        return new Vec3dF(x / len, y / len, z / len);
    }

    private double dot(Vec vec1, Vec vec2) {
        return vec1.x() * vec2.x() + vec1.y() * vec2.y() + vec1.z() * vec2.z();
    }

    /**
     * Counts vertices strictly left of all three edges a->b, b->c and c->a, that is, strictly
     * inside a counter-clockwise triangle; points on an edge are not counted. b serves as origin
     * for the first two tests because it lies on both lines.
     */
    private int existPointsInside(int a, int b, int c) {
        int points = 0;

        if (convex) {
            return 0;
        }

        // count contour points lying inside abc triangle
        Vec2d perp1 = perp2d(a, b);
        Vec2d perp2 = perp2d(b, c);
        Vec2d perp3 = perp2d(c, a);

        int n = contour2d.length;
        for(int i = 0; i < n; i++) {
            if (i == a || i == b || i == c) {
                continue;
            }
            double dx = contour2d[i].x - contour2d[b].x;
            double dy = contour2d[i].y - contour2d[b].y;
            if (dx * perp1.x + dy * perp1.y > 0 && dx * perp2.x + dy * perp2.y > 0) {
                dx = contour2d[i].x - contour2d[c].x;
                dy = contour2d[i].y - contour2d[c].y;
                if (dx * perp3.x + dy * perp3.y > 0) {
                    points++;
                }
            }
        }

        return points;
    }

    private Vec2d perp2d(int a, int b) { //returns a->b vector rotated left by 90 degrees
        return new Vec2d(contour2d[a].y - contour2d[b].y, contour2d[b].x - contour2d[a].x);
    }

    /**
     * Requires a strict left turn at every vertex, so a collinear vertex already fails. It also
     * allows only one switch from falling to rising x, because a contour that turns left
     * everywhere but winds more than once starts rising more than once.
     */
    private void checkConvexity() {
        boolean was = false;
        boolean prev, cur;

        convex = false;

        // polygon is convex if every turn goes the same way and x direction changes at most twice
        int n = contour2d.length;
        // Seeded with the closing segment so the switch at the wrap from vertex n-1 to 0 is
        // counted.
        prev = contour2d[0].x > contour2d[n-1].x; // direction of the closing segment
        for(int i = 0; i < n; i++) {
            int i1 = (i + 1) % n;
            int i2 = (i + 2) % n;
            Vec2d perp = perp2d(i, i1);
            if ((contour2d[i2].x - contour2d[i1].x) * perp.x + (contour2d[i2].y - contour2d[i1].y) * perp.y <= 0) {
                return;
            }
            cur = contour2d[i1].x > contour2d[i].x;
            if (cur && !prev) {
                if (was) {
                    return;
                } else {
                    was = true;
                }
            }
            prev = cur;
        }
        convex = true;
    }

    /**
     * Candidates run forward from b+1 to a-1, the chain enclosed with edge ab. Each one's
     * intersections include crossings of ab, ac and cb with the contour, plus the vertices lying
     * inside abc.
     */
    private void findBestTriangle(int a, int b, BestTriangle bestTriangle, boolean delaunay) {
        // searching best triangle ABC
        BestTriangle tempTriangle = new BestTriangle();

        Vec2d perp = perp2d(a,b);
        double intersectFocus = intersectContour(a, b);
        int n = contour2d.length;
        for (int c = (b+1) % n; c != a; c = (c+1) % n) {
            tempTriangle.intersections = intersectFocus + intersectContour(a, c) + intersectContour(c, b);
            tempTriangle.ahead = (contour2d[c].x-contour2d[a].x)*perp.x + (contour2d[c].y-contour2d[a].y)*perp.y > 0;
            tempTriangle.intersections += existPointsInside(a, b, c);

            // get cos(A C B)
            double x1 = contour2d[a].x - contour2d[c].x;
            double y1 = contour2d[a].y - contour2d[c].y;
            double x2 = contour2d[b].x - contour2d[c].x;
            double y2 = contour2d[b].y - contour2d[c].y;
            double s = (x1 * x1 + y1 * y1) * (x2 * x2 + y2 * y2);
            // Guards coincident points; the cosine is then 0.
            if (s==0) s = 1;
            tempTriangle.cos = (x1 * x2 + y1 * y2) / Math.sqrt(s);

            // do CA, CB and their midpoint lie inside angle DCE ?
            int d = ((c + n - 1) % n); // prev element
            int e = ((c + 1) % n); // next element
            Vec2d vecA = new Vec2d(contour2d[a].x - contour2d[c].x, contour2d[a].y - contour2d[c].y);
            Vec2d vecB = new Vec2d(contour2d[b].x - contour2d[c].x, contour2d[b].y - contour2d[c].y);
            Vec2d vecD = new Vec2d(contour2d[d].x - contour2d[c].x, contour2d[d].y - contour2d[c].y);
            Vec2d vecE = new Vec2d(contour2d[e].x - contour2d[c].x, contour2d[e].y - contour2d[c].y);
            Vec2d vecF = new Vec2d((vecA.x + vecB.x) / 2, (vecA.y + vecB.y) / 2);
            boolean up = vecE.x * vecD.y - vecD.x * vecE.y > 0;
            tempTriangle.goodAngle = insideAngle(vecD, vecE, up, vecA)
                    && insideAngle(vecD, vecE, up, vecB)
                    && insideAngle(vecD, vecE, up, vecF);

            // Fields are copied because bestTriangle belongs to the caller and persists across
            // calls.
            if (bestTriangle.empty || betterTriangle(tempTriangle, bestTriangle)) {
                bestTriangle.empty = false;
                bestTriangle.a = a;
                bestTriangle.b = b;
                bestTriangle.c = c;
                bestTriangle.intersections = tempTriangle.intersections;
                bestTriangle.ahead = tempTriangle.ahead;
                bestTriangle.goodAngle = tempTriangle.goodAngle;
                bestTriangle.cos = tempTriangle.cos;
                // Without delaunay the first valid candidate is kept; otherwise every apex is
                // ranked.
                if (!delaunay && validTriangle(bestTriangle)) {
                    return; // scan until first valid triangle
                }
            }
        }
    }

    // check if vec is inside angle between vecD and vecE
    private boolean insideAngle(Vec2d vecD, Vec2d vecE, boolean up, Vec2d vec) {
        // True when vec lies clockwise of vecD (insideD) or counter-clockwise of vecE (insideE),
        // counting the boundary rays as inside.
        boolean insideD = vec.x * vecD.y - vecD.x * vec.y >= 0;
        boolean insideE = vecE.x * vec.y - vec.x * vecE.y >= 0;
        return up ? insideD && insideE : insideD || insideE;
    }

    /**
     * Ranks candidates by goodAngle, then ahead, then fewer intersections, then angle at c. For
     * ahead candidates a smaller cosine (wider angle) wins, e.g. 0.2 beats 0.5; this picks the
     * apex whose circumcircle through ab holds no other candidate. Equal cosines keep the earlier
     * one.
     */
    private boolean betterTriangle(BestTriangle tri1, BestTriangle tri2) {
        if (tri1.goodAngle && !tri2.goodAngle) {
            return true;
        }
        if (!tri1.goodAngle && tri2.goodAngle) {
            return false;
        }
        if (tri1.ahead && !tri2.ahead) {
            return true;
        }
        if (!tri1.ahead && tri2.ahead) {
            return false;
        }
        if (tri1.intersections < tri2.intersections) {
            return true;
        }
        if (tri1.intersections > tri2.intersections) {
            return false;
        }

        return tri1.ahead == (tri1.cos < tri2.cos);
    }

    private boolean validTriangle(BestTriangle tri) {
        return !tri.empty && tri.intersections == 0 && tri.ahead && tri.goodAngle;
    }
}
