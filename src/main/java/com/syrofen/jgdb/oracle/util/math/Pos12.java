/*
 * Four final three-element double arrays; references are fixed, contents stay writable.
 */
package com.syrofen.jgdb.oracle.util.math;

public class Pos12 {

   public final double[] ortx = new double[3];
   public final double[] orty = new double[3];
   public final double[] ortz = new double[3];
   public final double[] orig = new double[3];

}
