/*
 * Back-face test against the point given to the constructor. visible takes vmul3 of sub3(p0, p1)
 * and sub3(p0, p2), and returns true when smul3 of that result with sub3(org, p0) is negative.
 */
package com.syrofen.jgdb.oracle.visible;

import com.syrofen.jgdb.api.gdb.Triangle;
import com.syrofen.jgdb.oracle.util.math.doubleMath;

public class VisibilityChecker {

    private final double[] org;

    public VisibilityChecker(double x, double y, double z) {
        org = doubleMath.new3(x, y, z);
    }

    public final boolean visible(Triangle triangle) {
        double[] p0 = triangle.getVertex(0).getPoint().position().get();
        double[] p0p1 = doubleMath.sub3(p0, triangle.getVertex(1).getPoint().position().get());
        double[] p0p2 = doubleMath.sub3(p0, triangle.getVertex(2).getPoint().position().get());
        double[] fvec = doubleMath.vmul3(p0p1, p0p2);
        double[] orgp0 = doubleMath.sub3(org, p0);

        return (doubleMath.smul3(fvec, orgp0) < 0) ? true : false;
    }
}
