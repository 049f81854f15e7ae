/*
 * Holds the top-level nodes, the routes and the DEF name table of a VRML scene. readScene asks the
 * traverser for nodes until end of input, then lets it add routes, and finally adopts its DEF
 * table. traverseScene writes the nodes in order and then the routes by node name. Both are
 * synchronized and set the shared static debug flag for their run, restoring the previous value at
 * normal completion.
 */
package com.syrofen.stdio.vrml;

import com.syrofen.stdio.VRMLGetTraverse;
import com.syrofen.stdio.VRMLTraverse;

import java.io.StreamTokenizer;
import java.util.Hashtable;
import java.util.Vector;

/**
 *  	VRML/X97 Scene class.
 */

public class Scene extends Node
{
	private Vector m_nodes = new Vector();
	private Vector m_routes = new Vector();
	private Hashtable m_deffedNodes = new Hashtable();

	/**
	 * Inner class tying a field of one node to a field of another.
	 */
	public class Route 
	{
		public Node fromNode;
		public Node toNode;
		public String fromField;
		public String toField;

		public Route(Node fromNode,String fromField,Node toNode,String toField)
		{
			this.fromNode = fromNode;
			this.fromField =fromField;
			this.toNode = toNode;
			this.toField = toField; 
		}
	}

	public synchronized void traverseScene(VRMLTraverse traverser)
	{
		traverseScene(traverser, false);
	}

	public synchronized void traverseScene(VRMLTraverse traverser, boolean gdb_out)
	{
		boolean oldValue = m_debugInfo;
		m_debugInfo = gdb_out;

		node_dbg_out("Start writing Scene");

		traverser.startScene();	
		if(m_nodes != null)
		{
			final int n = m_nodes.size();
			for(int i=0; i<n; i++)
			{
				((Node)m_nodes.get(i)).traverse(traverser);
			}
		}
		node_dbg_out("Writing routes");

		for(int i=0; i<m_routes.size(); i++)
		{
			Route route = (Route)m_routes.get(i);
			// Routes are written by node name, so a node without a name passes null here.
			traverser.addRoute(route.fromNode.getName(),route.fromField, 
					route.toNode.getName(),route.toField);
		}

		traverser.finishScene();
		node_dbg_out("End writing Scene");
		m_debugInfo = oldValue;
	}

	public synchronized void readScene(VRMLGetTraverse traverser)
	{
		readScene(traverser, false);
	}

	public synchronized void readScene(VRMLGetTraverse traverser, boolean gdb_out)
	{
		boolean oldValue = m_debugInfo;
		m_debugInfo = gdb_out;

		node_dbg_out("Start reading Scene");

		if(m_nodes == null)
			m_nodes = new Vector();

		// Each node is read starting from the current token, which is pushed back first.
		// getNextToken then advances so the loop can detect end of input.
		while(traverser.tokenizer().ttype != StreamTokenizer.TT_EOF)
		{
			traverser.tokenizer().pushBack();

			Node node = null;
			try
			{
				node = traverser.getNode(this);
			}
			catch (Exception e)
			{
				// Any node error becomes a RuntimeException carrying the tokenizer's current line
				// number.
				throw new RuntimeException("scene read : line "+traverser.tokenizer().lineno()+" : "+e.toString());
			}
			if(node != null)
				m_nodes.addElement(node);

			traverser.getNextToken();
		}

		node_dbg_out("Processing routes");

		if(m_routes == null)
			m_routes = new Vector();

		traverser.getRoutes(this);

		// Take over the DEF table collected by the traverser
		m_deffedNodes = traverser.getDeffedNodesTable();

		node_dbg_out("End reading Scene");

		m_debugInfo = oldValue;
	}

	/**
	 * Returns 0 rather than failing when the node list is null.
	 */
	public int getNoodesLength()
	{
		return m_nodes != null ? m_nodes.size() : 0;
	}

	public Node[]  getRootNodes()
	{
		if (m_nodes == null)
			return null;
		return (Node[])m_nodes.toArray(new Node[0]);
	}

	public void addRoute(Node fromNode,String fromField,Node toNode,String toField)
	{
		m_routes.add(new Route(fromNode, fromField, toNode, toField));
	}

	public Route[]  getRoutes()
	{
		return (Route[])m_routes.toArray(new Route[0]);
	}

	public void addRootNode(Node node)
	{
		m_nodes.add(node);
	}

	public void removeFromRoot(Node node) 
	{
		for(int i=0; i<m_nodes.size(); i++)
		{
			if(((Node)m_nodes.elementAt(i)).equals(node))
				m_nodes.remove(i);
		}
	}

	public Node getNodeByName(String name) 
	{
		return (Node)m_deffedNodes.get(name);
	}

	/**
	 * Nodes with a null or empty name are not registered, and a repeated name replaces the earlier
	 * node.
	 */
	public void addToDefTable(Node node)
	{
		if(node.getName() != null && node.getName().length() > 0)
			m_deffedNodes.put(node.getName(),node);
	}

	public void removeFromDefTable(Node node) 
	{
		// Removal is by name, so it removes whichever node currently holds that name.
		if(node.getName() != null && node.getName().length() > 0)
			m_deffedNodes.remove(node.getName());
	}
}
