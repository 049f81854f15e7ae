package com.syrofen.virtuman;

import java.util.Enumeration;
import java.util.Vector;

//
// These methods allow enumerating a Vector that may be null, replacing
//
//   for (Enumeration e = v.elements(); e.hasMoreElements(); ...) {...}
//
// by
//
//   for (Enumeration e = enumerateVectorElements(v); e.hasMoreElements(); ...) {...}
//
// This technique also applies to arrays, by preceding the above statement with
//
//   Vector v = arrayToVector(a);
//
// or replacing it by
//
//   Enumeration e = enumerateArrayElements(a);
//

final
public class VectorUtils {

    public static Enumeration enumerateArrayElements(Object[] a) {
        // A null array gives an empty enumeration.
        return enumerateVectorElements(arrayToVector(a));
    }

    public static Enumeration enumerateVectorElements(Vector v) {
        if (v != null) return v.elements();
        // The same empty Vector is shared by all callers, so nothing may ever be added to it.
        return emptyVector.elements();
    }

    public static Vector arrayToVector(Object[] a) {
        if (a == null) return null;
        int n = a.length;
        // The new Vector copies the element references, so changes to the array later do not
        // affect it.
        Vector v = new Vector(n);
        for (int i = 0; i < n; i++) {
            Object o = a[i];
            v.addElement(o);
        }
        return v;
    }

    private static final Vector emptyVector = new Vector();

}
