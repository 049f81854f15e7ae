/*
 * Integer option flags; the nonzero ones use distinct bits, so they can be ORed together.
 */
package com.syrofen.jgdb.api.io;

public final class IODefs
{
    public static int DEFS_NEED_MATERIAL = 0;
    public static int DEFS_NEED_APPERANCE = 1;
    public static int DEFS_NEED_NORMALS = 2;
    public static int DEFS_NEED_COLORS = 4;

}
