/*
 * Shared axis and colour indices, tolerances, flags, an encoding name and string-size hints.
 * Classes pick them up by implementing the interface, as BoundingBox does to write X, Y and Z
 * unqualified.
 */
package com.syrofen.virtuman;

public interface Constants
{
    public final static int UNKNOWN_DURATION = -1;

    public final static boolean MT_SAFE = true;

    public final static boolean OPTIMIZE = true;
    
    /**
     * Charset name handed to Java readers and writers; InputSpecifier uses it as its default
     * encoding.
     */
    public final static String VRML_ENCODING = "UTF8";

    public final static int NO = 0;

    public final static int YES = 1;

    public final static int DEFAULT = Integer.MIN_VALUE;

    /**
     * Indices into three-element coordinate arrays such as BoundingBox's min and max.
     */
    public final static int X = 0;

    public final static int Y = 1;

    public final static int Z = 2;

    public final static int R = 0;

    public final static int G = 1;

    public final static int B = 2;

    public final static double EPSILON = 0.000001;
    
    /**
     * Initial StringBuffer capacities; they only size buffers and do not limit the text.
     */
    public final static int AVG_NUM_STRLEN = 10;

    public final static int AVG_VEC_STRLEN = 32;

    public final static int AVG_ROT_STRLEN = 43;

    public final static int AVG_BOX_STRLEN = 65;

}
