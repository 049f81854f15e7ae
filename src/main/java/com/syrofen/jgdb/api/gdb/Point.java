/*
 * Position held by a Database; created by Database.newPoint and attached to vertices through
 * Vertex.setPoint.
 */
package com.syrofen.jgdb.api.gdb;

public interface Point
{
    public Database database ();
    public void deleteThis ();
    public boolean isGarbage ();
    
    public Vec position ();
}
