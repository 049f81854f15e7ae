/*
 * Pairs a parent name with a float matrix array kept by reference.
 */
package com.syrofen.u3d.main;

public class parentInfo {
    public String name;
    public float[] matrix;
    
    public parentInfo(String n, float[] data)
    {
        name = n;
        matrix = data;
    }
}
