/*
 * Builds a Scene from a stream of VRMLTraverse callbacks, using a stack of open nodes, a stack of
 * open fields and a map from DEF names to finished nodes. startNode creates a node by type name
 * and attaches it to the field open on the enclosing node. finishNode pops it, registers its name,
 * and gives it to the scene as a root when no node encloses it. startField opens or creates a
 * field on the top node; put calls set single values directly or append to shared buffers, which
 * finishField copies into the multi-valued field. Every start call needs its matching finish call,
 * nested in order.
 */
package com.syrofen.stdio.vrml;

import com.syrofen.jgdb.oracle.util.math.vectorFloat;
import com.syrofen.jgdb.oracle.util.math.vectorInt;
import com.syrofen.stdio.VRMLTraverse;
import com.syrofen.stdio.vrml.fields.MFColor;
import com.syrofen.stdio.vrml.fields.MFFloat;
import com.syrofen.stdio.vrml.fields.MFInt32;
import com.syrofen.stdio.vrml.fields.MFNode;
import com.syrofen.stdio.vrml.fields.MFRotation;
import com.syrofen.stdio.vrml.fields.MFString;
import com.syrofen.stdio.vrml.fields.MFTime;
import com.syrofen.stdio.vrml.fields.MFVec2f;
import com.syrofen.stdio.vrml.fields.MFVec3f;
import com.syrofen.stdio.vrml.fields.SFBool;
import com.syrofen.stdio.vrml.fields.SFColor;
import com.syrofen.stdio.vrml.fields.SFFloat;
import com.syrofen.stdio.vrml.fields.SFInt32;
import com.syrofen.stdio.vrml.fields.SFNode;
import com.syrofen.stdio.vrml.fields.SFRotation;
import com.syrofen.stdio.vrml.fields.SFString;
import com.syrofen.stdio.vrml.fields.SFTime;
import com.syrofen.stdio.vrml.fields.SFVec2f;
import com.syrofen.stdio.vrml.fields.SFVec3f;

import java.util.NoSuchElementException;
import java.util.TreeMap;
import java.util.Vector;

public class TraverseSceneBuilder implements VRMLTraverse{

	/**
	 * The scene only receives root nodes from finishNode, useNode and putNodeAsText; the three
	 * collections start empty.
	 */
	public TraverseSceneBuilder(Scene scene){
		this.m_scene = scene;
		m_node = new Vector();
		m_field = new Vector();
		m_nodes = new TreeMap();
	}
	
	/**
	 * Turns a bare VRML type name into a class name in the nodes package, e.g. "Group" becomes
	 * com.syrofen.stdio.vrml.nodes.Group.
	 */
	private final String  getFullClassName(String cn){
		return "com.syrofen.stdio.vrml.nodes." + cn;
	}

	/**
	 * Node types map to classes in the nodes package by name, e.g. "Shape" to
	 * com.syrofen.stdio.vrml.nodes.Shape. An unknown type or a failed instantiation
	 * returns null and the node is skipped.
	 */
	private final Node createNode(String type, String name){
		type = getFullClassName(type);
		
		Class cls = null;
		try{
			// Any lookup failure, such as no class of that name, is turned into null rather than
			// passed on.
			cls = Class.forName(type);
		}catch(Exception e){
			cls = null;
		}
		
		if(cls == null) return null;
		
		Node node = null;
		try{
			// newInstance needs an accessible no-argument constructor and fails for abstract
			// classes; any such exception, or a class that is not a Node, ends in null.
			node = (Node)cls.newInstance();
		}catch(Exception e){
			node = null;
		}
		if(node == null) return null;
		
		// The name comes from the DEF clause and may be null for unnamed nodes.
		node.setName(name);
				
		return node;
	}
	
	/**
	 * Null means either an empty stack or a null placeholder on top, and callers treat both the
	 * same way.
	 */
	public final Node lastNode(){ try{return (Node) m_node.lastElement();}catch(NoSuchElementException e){ return null;}};
	/**
	 * Null means either no open field, or an open field its node does not know, and callers ignore
	 * values in both cases.
	 */
	public final Field lastField(){ try{return (Field) m_field.lastElement();}catch(NoSuchElementException e){ return null;}};
	
	public void startScene(){ }
    public void finishScene(){ }
	public void startProto (String name, boolean bInternal){ };
	
	public void finishProto (){ }
    public void addField(String kind, String type, String name){}
    /**
     * A node that cannot be created is pushed as a null placeholder, so its field callbacks
     * find no node on top.
     */
    public void startNode(String nodename, String as){
    	Field field;
    	Node node = createNode(nodename, as);
    	
      	// The push happens even for null so that the pop in finishNode always matches this call.
      	m_node.add(node);
    	
    	// The field still open on the stack belongs to the enclosing node, so the new node fills
    	// an SFNode or is appended to an MFNode; at top level there is none and the node becomes a
    	// root in finishNode.
    	field = lastField();
    	if(field != null && node != null){
    		if(field instanceof SFNode) ((SFNode)field).setValue(node);
    		if(field instanceof MFNode) ((MFNode)field).addValue(node);
    	}    	
    }
    
    /**
     * Every finished named node is registered by name for later USE, so a duplicate name replaces
     * the earlier entry. A node closed with an empty stack behind it is a root.
     */
    public void finishNode(){
    	Node node = lastNode();
    	// The size check lets an unmatched finishNode pass without error.
    	if(m_node.size() > 0) m_node.remove(m_node.size() - 1);
    	if(node != null){
	    	// Registered for later USE even when nested, not only when it is a root.
	    	if(node.getName() != null) m_nodes.put(node.getName(), node);
    	}
    	
    	// Only after the pop does an empty stack show that nothing enclosed this node.
    	if(node != null && m_node.size() == 0) m_scene.addRootNode(node);
    }
    
    public void useNode(String inode){
    	Node node;
    	
    	node = (Node)m_nodes.get(inode);
    	// An unknown name is dropped silently.
    	if(node == null) return;
    	
    	// Wrapping instead of inserting the original makes traversal write a USE reference rather
    	// than a second copy of the node.
    	UseNode useNode = new UseNode(node);
    	Field field = lastField();
    	if(field != null){
    		if(field instanceof SFNode) ((SFNode)field).setValue(useNode);
    		if(field instanceof MFNode) ((MFNode)field).addValue(useNode);
    	}else{
    		// With no field and no open node the reference is a top-level USE; inside a node
    		// without a known field it is dropped.
    		if(m_node.size() == 0) m_scene.addRootNode(useNode);
    	}
    	
    }
    public void putNULL(){}
    /**
     * A node kept as text becomes an UnknownNode that writes the same text back; the text starts
     * with the node's type.
     */
    public void putNodeAsText(String name, String text){
    	// The type is the first token before whitespace or a brace, e.g. " Foo{ a 1 }" trims to
    	// "Foo{ a 1 }" and yields "Foo".
    	Node node = new UnknownNode(text.trim().split("[\\s{]")[0], text);
    	node.setName(name);
    	Field field = lastField();
    	// instanceof is false for null, so a missing field needs no separate check here.
    	if(field instanceof SFNode) ((SFNode)field).setValue(node);
    	if(field instanceof MFNode) ((MFNode)field).addValue(node);
    	if(name != null) m_nodes.put(name, node);
    	// Unlike startNode, text nodes never go on the node stack, so the root decision is made
    	// here.
    	if(field == null && m_node.size() == 0) m_scene.addRootNode(node);
    }
    
    public void startField(String name){
    	Field field;
    	Node node = lastNode();
    	// Null is still pushed so finishField pops the same entry and later values are ignored.
    	if(node == null){ m_field.add(null); return; }
    	
    	field = node.getField(name);
    	String ftype = node.getFieldType(name);
    	// A node gets a field only when a value arrives for it and its declared type is known; an
    	// undeclared name pushes null.
    	if(field == null && ftype != null){
    		field = Node.createField(ftype);
    		if(field != null) node.setField(name, field);
    	}
    	
    	m_field.add(field);
    	
    	// Clearing here keeps leftovers from an earlier field out of this one.
    	m_floatArray.clear();
    	m_intArray.clear();
    	m_stringArray.clear();
    }
    
    public void finishField(){
    	Field field = lastField();
    	if(m_field.size() > 0) m_field.remove(m_field.size() - 1);
		
    	if(field == null) ;
    	else if(field.getType().startsWith("MF")){
    		String type = field.getType();
    		// These types all gather their values in the float buffer, flattened in arrival order;
    		// two MFVec3f vectors give six entries.
    		if(type.equals("MFFloat") || type.equals("MFColor") || type.equals("MFRotation") || 
    		   type.equals("MFVec2f") || type.equals("MFVec3f")){
    			MFFloat f = (MFFloat)field;
    			int size = m_floatArray.getSize();
    			// An empty value list leaves any array the field already had unchanged.
    			if(size > 0){
    				float[] a = new float[size];
    				// The buffer is cleared and reused for every field, so exactly size entries
    				// are copied into an array the field owns.
    				float[] s = m_floatArray.getBase();
    				System.arraycopy(s, 0, a, 0, size);
    				f.setArray(a);
    			}
    		}
    		    		
    		if(type.equals("MFTime")){
    			MFTime f = (MFTime)field;
    			int size = m_floatArray.getSize();
    			if(size > 0){
    				double[] a = new double[size];
    				float[] s = m_floatArray.getBase();
    				// putTime stored each time as float, so these doubles carry only float
    				// precision.
    				for(int i=0;i<size;i++) a[i] = s[i];
    				f.setArray(a);
    			}
    		}
    				
    		if(type.equals("MFString")){
    			MFString f = (MFString)field;
    			int size = m_stringArray.size();
    			if(size > 0){
    				String[] a = new String[size];
    				for(int i=0;i<size;i++) a[i] = (String)m_stringArray.elementAt(i);
    				f.setArray(a);
    			}
    		}
    		
    		if(type.equals("MFInt32")){
    			MFInt32 f = (MFInt32)field;
    			int size = m_intArray.getSize();
    			if(size > 0){
    				int[] a = new int[size];
    				int[] s = m_intArray.getArray();
    				for(int i=0;i<size;i++) a[i] = s[i];
    				f.setArray(a);
    			}
    		}
    		
    	}
    	// Cleared again so values put while no field is open do not reach the next field.
    	m_floatArray.clear();
    	m_intArray.clear();
    	m_stringArray.clear();
    		    		
    }
    public void associateField(String name){}
    public void startMFValue(){}//nothing
    public void finishMFValue(){}//nothing
    public void putBool(boolean v){
    	// This local hides the member stack of the same name and is just the currently open field.
    	Field m_field = lastField();
    	if(m_field != null && m_field instanceof SFBool) ((SFBool)m_field).setValue(v);
    }
    public void putColor(float r, float g, float b){
    	Field m_field = lastField();
    	if(m_field != null){
    		if(m_field instanceof MFColor){
    			// Three entries per color; two colors give six floats, which MFColor.getLength
    			// reports as 2.
    			m_floatArray.add(r);
    			m_floatArray.add(g);
    			m_floatArray.add(b);
    		}
    		if(m_field instanceof SFColor) ((SFColor)m_field).setValue(r, g, b); 
    	}
    }
    public void putInt(int v){
    	Field m_field = lastField();
    	if(m_field != null){
    		if(m_field instanceof MFInt32) m_intArray.add(v);
    		if(m_field instanceof SFInt32) ((SFInt32)m_field).setValue(v);
    	}
    }
    public void putFloat(float v){
    	Field m_field = lastField();
    	if(m_field != null){
    		// MFColor, MFRotation and MFVec2f extend MFFloat, so a plain float sent to one of them
    		// is appended to the same buffer.
    		if(m_field instanceof MFFloat) m_floatArray.add(v);
    		if(m_field instanceof SFFloat) ((SFFloat)m_field).setValue(v);
    	}
    }
    public void putRotation(float x, float y, float z, float t){
    	Field m_field = lastField();
    	if(m_field != null){
    		if(m_field instanceof MFRotation){
    			// Four entries per rotation: axis x, y, z, then the angle.
    			m_floatArray.add(x);
    			m_floatArray.add(y);
    			m_floatArray.add(z);
    			m_floatArray.add(t);
    		}
    		if(m_field instanceof SFRotation) ((SFRotation)m_field).setValue(x, y, z, t);
    	}    	
    }
    public void putString(String v){
    	Field m_field = lastField();
    	if(m_field != null){
	    		if(m_field instanceof MFString) m_stringArray.add(v);
	    		if(m_field instanceof SFString) ((SFString)m_field).setValue(v);
    	}
    }
    public void putTime(double v){
    	Field m_field = lastField();
    	if(m_field != null){
    		// Times share the float buffer and are narrowed to float, then widened back to double
    		// in finishField.
    		if(m_field instanceof MFTime) m_floatArray.add((float)v);
    		if(m_field instanceof SFTime) ((SFTime)m_field).setValue((float)v);
    	}
    }
    public void putVec3f(float x, float y, float z){
    	Field m_field = lastField();
    	if(m_field != null){
    		if(m_field instanceof MFVec3f){
    			// Three entries per vector in the shared float buffer.
    			m_floatArray.add(x);
    			m_floatArray.add(y);
    			m_floatArray.add(z);
    		}
    		if(m_field instanceof SFVec3f) ((SFVec3f)m_field).setValue(x, y, z);
    	}    	
    }
    
    public void putVec2f(float x, float y){
    	Field m_field = lastField();
    	if(m_field != null){
    		if(m_field instanceof MFVec2f){
    			// Two entries per vector; three pairs give six floats, read as length 3 by
    			// MFVec2f.
    			m_floatArray.add(x);
    			m_floatArray.add(y);
    		}
    		if(m_field instanceof SFVec2f) ((SFVec2f)m_field).setValue(x,y);
    	}    	
    }

    
    //nothing
    public void putIs(String is){}
    public void startProtoField(String kind, String type, String name){}
    public void finishProtoField(){}
    
    public void startProtoBody(boolean bInternal){};
    public void finishProto(boolean bInternal){};

    public void putImage(int width, int height, int components, int[] pixels){}
    public void addRoute (String fromNode, String fromField, String toNode, String toField) {}

    /**
     * Stack of open nodes, top last; null entries stand for nodes that could not be created.
     */
    private Vector	m_node;
	/**
	 * Stack of open fields, top last; a nested node's fields sit above the enclosing node's field.
	 */
	private Vector	m_field;
	/**
	 * DEF name to node, used by useNode; a later node with the same name replaces the earlier one.
	 */
	private TreeMap m_nodes;
	private final Scene 	m_scene;
    /**
     * Scratch buffers for the multi-valued field being read, cleared at each field start and
     * finish.
     */
    private final vectorFloat	m_floatArray = new vectorFloat(100);
    private final vectorInt		m_intArray = new vectorInt(100);
    private final Vector	m_stringArray = new Vector(); 
    
}
