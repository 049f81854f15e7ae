package com.syrofen.stdio.vrml;

import com.syrofen.stdio.VRMLGetTraverse;
import com.syrofen.stdio.VRMLTraverse;

/** 
 *  This class is intended to store unknown or unsupported nodes as text
 *	so they could be copied into output during traversal.
 */
public class UnknownNode extends Node {

    public UnknownNode() {
    }

    /**
     *	Makes a node of the given type holding its text.
     */
    public UnknownNode(String type, String text) {
    	this.type = type;
    	this.text = text;
    }

    /**
     *	Reads node definition as text.
     	@param traverser Traverser to read with.
     */
    public final void read(VRMLGetTraverse traverser) throws Exception {
    	// The one-element array is an out parameter that receives the node type.
    	String t[] = new String[1];
    	this.text = traverser.getNodeAsText(t);
    	this.type = t[0];
    }

    /**
     *	Outputs node definition as text.
     	@param traverser Traverser to write to.
     */
    public final void traverse(VRMLTraverse traverser) {
    	String nodeName = getName();
    	traverser.putNodeAsText(nodeName, text);
    }
    
    /**
     *	Returns type of unknown node. 
     *	@return Type of node.
     */
    public final String getType(){
    	return this.type;
    }
    
    /**
     *	Returns text of unknown node. 
     *	@return Text of node.
     */
    public final String getText(){
    	return this.text;
    }
    
    private String text;
    private String type;
};
