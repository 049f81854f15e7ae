/*
 * Represents one scene-graph node whose fields live in a FieldDefinitions table. read consumes
 * property names from a VRMLGetTraverse, creates each field object by reflection from its declared
 * type name, and stores it. traverse writes the node to a VRMLTraverse, skipping fields equal to
 * their defaults.
 */
package com.syrofen.stdio.vrml;

import com.syrofen.stdio.VRMLGetTraverse;
import com.syrofen.stdio.VRMLTraverse;
import com.syrofen.stdio.vrml.fields.MFNode;
import com.syrofen.stdio.vrml.fields.SFNode;

/**
 *  	VRML/X97 Node class. 
 */

public class Node 
{
	/**
	 * Static, so one flag governs debug output for every node; Scene switches it around its read
	 * and write calls.
	 */
	protected static boolean m_debugInfo = false;

	public static void node_dbg_out(String message)
	{
		if(m_debugInfo)
			System.out.println(message);
	}

	public String getName()
	{
		return m_name;
	}

	public void setName(String name)
	{
		m_name = name;
	}

	public boolean isUse()
	{
		return false;
	}

	/**
	 * The simple class name serves as the node type written by traverse.
	 */
	public String getType()
	{
		String fullClassName = getClass().getName();
		int dotPosition = fullClassName.lastIndexOf('.');
		return fullClassName.substring(dotPosition+1);
	}

	public String[] getFieldsNames()
	{
		return m_fields.getFieldsNames();
	}

	public com.syrofen.stdio.vrml.Field[]  getFieldsValues()
	{
		return m_fields.getFieldsValues();
	}

	public Field getField(String field)
	{
		return m_fields.getField(field);
	}

	public void setField(String field,Field field_value)
	{
		m_fields.setField(field, field_value);
	}

	public String getFieldType(String field)
	{
		return m_fields.getFieldType(field);
	}


	private String m_name = null;
	protected final FieldDefinitions m_fields; 

	public Node()
	{
		m_fields = new FieldDefinitions();
	}

	public void read(VRMLGetTraverse traverser) throws Exception
	{
		traverser.nodeBegin();

		while(!traverser.nodeEnd())
		{
			// The token just examined is pushed back so getString reads it again as the property
			// name.
			traverser.tokenizer().pushBack();
			String propertyName = traverser.getString();

			if(propertyName.equals("ROUTE"))
			{
				traverser.readRoute();
			}
			else 
			{
				String fieldType = m_fields.hasField(propertyName);
				// An unknown property aborts the read of the node with an exception naming the
				// node class.
				if(fieldType == null)
					throw new Exception("Node "+getClass().getName()+" has not property "+propertyName);

				Field field = createField(fieldType);
				if(field == null)
				{
					node_dbg_out(getType()+"."+propertyName+": Cant create field "+ fieldType);
					continue;
				}
				// SFNode and MFNode fields are given this node as their parent while reading.
				if(fieldType.equals("SFNode"))
					((SFNode)field).read(traverser, this);
				else if(fieldType.equals("MFNode"))
					((MFNode)field).read(traverser, this);
				else
					field.read(traverser);
				setField(propertyName, field);
			}
		}
	}

	public void traverse(VRMLTraverse traverser)
	{
		String nodeType = getType();
		String nodeName = getName();
		traverser.startNode(nodeType, nodeName);

		// Write non-node fields first, then MF and node fields
		boolean isNodeLetter;
		final Object[] fields = getFieldsNames();
		// Pass 0 writes fields whose type neither starts with "MF" nor ends with "Node", for
		// example SFFloat. Pass 1 writes the rest, such as MFString or SFNode.
		for (int j=0; j<2; j++)
		{
			nodeLoop:
				for (int i=0; i<fields.length; i++)
				{
					final String type = m_fields.getFieldType((java.lang.String) fields[i]);
					isNodeLetter = type.startsWith("MF")||type.endsWith("Node");
					if(j==1!=isNodeLetter)
						continue nodeLoop;
					//
					final Field value = m_fields.getField((java.lang.String) fields[i]);
					Field defaultValue = m_fields.getFieldDefaultValue((java.lang.String) fields[i]);
					// This also skips a field whose value and default are both null.
					if(value == defaultValue || (value != null && value.equals(defaultValue)))
						continue nodeLoop;
					//
					traverser.startField((java.lang.String) fields[i]);
					value.traverse(traverser);
					traverser.finishField();
				}			
		}
		traverser.finishNode();
	}

	/**
	 * Builds a field from its type name. For example, "SFVec3f" loads
	 * com.syrofen.stdio.vrml.fields.SFVec3f through its no-argument constructor. Any lookup or
	 * instantiation failure returns null instead of throwing.
	 */
	public final static com.syrofen.stdio.vrml.Field createField(String fieldName)
	{
		Class fieldClass = null;
		try{ fieldClass = Class.forName("com.syrofen.stdio.vrml.fields."+fieldName); }catch (Exception Ex) {}
		if(fieldClass == null)
			return null;

		com.syrofen.stdio.vrml.Field field = null;
		try{ field = ((com.syrofen.stdio.vrml.Field) fieldClass.newInstance()); }catch (Exception Ex) {}
		return field;
	}
}
