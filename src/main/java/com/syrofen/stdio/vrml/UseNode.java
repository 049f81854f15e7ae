/*
 * Stands in for an already defined node so it can appear again as a USE reference. Every accessor
 * and mutator forwards to the wrapped node, and traverse writes only a useNode call with that
 * node's name.
 */
package com.syrofen.stdio.vrml;

import com.syrofen.stdio.VRMLTraverse;

/**
 *	This class "references" other node which should go under USE statement
 *  during traverse
 */
public class UseNode extends Node{
	public UseNode(Node defNode){this.defNode = defNode;}
	
	public String getName(){return defNode.getName();}
	/**
	 * Renaming here renames the original, which changes the name every reference to it writes.
	 */
	public void setName(String name){defNode.setName(name);}
	
	public String getType(){return defNode.getType();}
	public String[] getFieldsNames(){return defNode.getFieldsNames();}
	public Field[] getFieldsValues(){return defNode.getFieldsValues();}
	public Field getField(String field){return defNode.getField(field);}
	/**
	 * Changes made through the reference change the original node and so every other use of it.
	 */
	public void setField(String field, Field field_value){defNode.setField(field, field_value);}
	public String getFieldType(String field){return defNode.getFieldType(field);}
	
	/**
	 * Writes only the name, so the defining node must be written earlier under that name for the
	 * output to resolve.
	 */
	public void traverse(VRMLTraverse traverser){traverser.useNode(getName());}
	public boolean isUse(){ return true;}
	public Node getOriginal(){return defNode;}
	
	private Node defNode;
}
