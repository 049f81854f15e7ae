/*
 * Declares an empty class with only a no-argument constructor.
 */
package com.syrofen.u3d.blocks;

public class NodeBlockBase {
    public NodeBlockBase() 
    {
        
    };
}
