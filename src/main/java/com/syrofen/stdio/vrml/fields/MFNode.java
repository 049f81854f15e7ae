/*
 * Holds the ordered child nodes of a multi-valued node field and reads, writes, compares and
 * copies them. The two read methods parse nodes from a VRMLGetTraverse: one reads to the end of
 * input, the other a bracketed list or a single node. traverse replays each node into a
 * VRMLTraverse, and addValue, getValue and removeValue edit the list in place.
 */
package com.syrofen.stdio.vrml.fields;

import com.syrofen.stdio.VRMLGetTraverse;
import com.syrofen.stdio.VRMLTraverse;
import com.syrofen.stdio.vrml.Field;
import com.syrofen.stdio.vrml.MFField;
import com.syrofen.stdio.vrml.Node;

import java.io.StreamTokenizer;
import java.util.Vector;

/**
 *	Type of multiple valued field with Node.
 */
public class MFNode extends MFField {
    /**
     * Both constructors and read assign a new Vector, so the list is not null after construction.
     */
    private Vector m_nodes = null;
    
    public MFNode(){m_nodes = new Vector();}
    public MFNode(Vector array){
    	m_nodes = new Vector();
    	for(int i=0;i< array.size();i++) m_nodes.add(array.elementAt(i));
   	}
       
    public final void read (VRMLGetTraverse traverser) {
    	Node n;
    	
    	m_nodes = new Vector();
    	
    	// Each pass pushes the current token back for getNode, drops a node that failed to parse,
    	// then advances; the loop ends at end of input.
    	while(traverser.tokenizer().ttype != StreamTokenizer.TT_EOF){
		    traverser.tokenizer().pushBack();

			n = null;
			try{
				n = traverser.getNode(null);
			}catch(Exception e){ }
			
					
			if(n != null) m_nodes.addElement(n);
		    traverser.getNextToken(); 	
	    }
    }

    public final void read (VRMLGetTraverse traverser, Node node) {
    	Node n = null;
    	
    	if(m_nodes == null) m_nodes = new Vector();
    	else m_nodes.clear();
    	
    	if(traverser.arrayBegin()){ // read "["
    		while(!traverser.arrayEnd()){ // until "]"    			
    			// arrayEnd read a token to test for "]", and pushing it back lets getNode start
    			// from it.
    			traverser.tokenizer().pushBack();
    			try{
	    			n = traverser.getNode(node);
    			}catch(Exception e){
    				// Unlike the other read, a parse error here aborts the whole field, wrapped in
    				// a RuntimeException.
    				throw new RuntimeException(e);    				
    			}
    			
    			if(n != null) m_nodes.addElement(n);
    		}
    	}else{
    		// no "[", so read single node
			traverser.tokenizer().pushBack();
			try{
    			n = traverser.getNode(node);
			}catch(Exception e){
				throw new RuntimeException(e);    				
			}
    		
    		if(n != null) m_nodes.addElement(n);
    	}

    }
    
    public final void traverse (VRMLTraverse traverser) { 
    	// An empty list is still written as start and finish calls, giving an empty list in the
    	// output.
    	if(m_nodes == null || m_nodes.size() == 0){
    		traverser.startMFValue();
    		traverser.finishMFValue();
    	}else{
			// Exactly one node is written without brackets; three nodes give start, three node
			// traversals, finish.
			if(m_nodes.size() != 1) traverser.startMFValue();
    		
			for(int i=0;i<m_nodes.size();i++) ((Node)m_nodes.elementAt(i)).traverse(traverser);
			
			if(m_nodes.size() != 1) traverser.finishMFValue();
    	}
    }
    
    public final int getLength() { return m_nodes != null ? m_nodes.size() : 0; }
    
    public final void addValue(Node value){
    	if(m_nodes == null) m_nodes = new Vector();
    	m_nodes.addElement(value);
    }
    
    public final Node getValue(int i){
    	// An index outside the list throws ArrayIndexOutOfBoundsException from Vector.elementAt.
    	return (Node)m_nodes.elementAt(i);    
    }
    
    /**
     * An empty list equals a null argument and another empty MFNode; a different runtime class is
     * unequal; otherwise Vector.equals compares the nodes pairwise with their own equals.
     */
    public boolean equals(Object vec){
    	boolean vec1IsNull = m_nodes == null || m_nodes.size() == 0;
    	if(vec == null) return vec1IsNull;
    	if(!vec.getClass().equals(this.getClass())) return false;
    	MFNode vf = (MFNode) vec;
    	boolean vec2IsNull = vf.m_nodes == null || vf.m_nodes.size() == 0;
    	if(vec1IsNull && vec == null) return true;
    	if(vec1IsNull != vec2IsNull) return false;
        if(this.m_nodes == vf.m_nodes) return true;
        if(this.m_nodes == null && vf.m_nodes.size() == 0 ) return true;
        if(vf.m_nodes == null && this.m_nodes.size() == 0 ) return true;
        if(this.m_nodes == null || vf.m_nodes == null) return false;
		return this.m_nodes.equals(vf.m_nodes);
    }
    
    public boolean removeValue(Node value){
    	// Removes only the first entry equal to value and reports whether one was found.
    	return m_nodes.remove(value);
    }
    
    public final Field cloneThis(){
    	// The copy has a new Vector holding the same node objects, so the nodes themselves are
    	// shared.
    	return new MFNode(m_nodes);
    }
}
