/*
 * Public mutable record of a node's type, switch choice, name, DEF label and solid flag.
 */
package com.syrofen.u3d.main;

public class MetaData
{
    public String type = "";
    public int whichChoice = -1;//for switches
    public String name = "";
    public String DEF = "";
    public boolean solid = true;
    
    public MetaData(){};
    
}
