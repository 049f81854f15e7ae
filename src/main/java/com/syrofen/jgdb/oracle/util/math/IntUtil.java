/*
 * Cyclic step helpers over triangle corner indices 0, 1 and 2.
 */
package com.syrofen.jgdb.oracle.util.math;

public class IntUtil {

   public static final int next3(int i) {
      return (i == 2) ? 0 : (i + 1);
   }

   public static final int prev3(int i) {
      return (i == 0) ? 2 : (i - 1);
   }
}
