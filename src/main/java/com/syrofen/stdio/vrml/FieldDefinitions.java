/*
 * Keeps an ordered list of named field records, each with a declared type name, a current value
 * and a default value. Every lookup is a linear search by name. Node uses it as its field table:
 * hasField and getFieldType give the type, getField and setField the current value, and
 * getFieldDefaultValue the default that Node.traverse compares against.
 */
package com.syrofen.stdio.vrml;

import java.util.Vector;

public class FieldDefinitions
{
	private static class FieldDef
	{
		public String name;
		public String type;
		public Field value;
		private Field defaultValue;

		public FieldDef(String name,String type,Field value, Field defaultValue)
		{
			this.name = name;
			this.type = type;
			this.value = value;
			this.defaultValue = defaultValue;
		}
	}

	private final Vector m_fields; 

	public FieldDefinitions()
	{
		m_fields = new Vector();
	}

	/**
	 * A null default is always accepted. Otherwise the default's class name must end with the
	 * type. For example, type "SFFloat" with a com.syrofen.stdio.vrml.fields.SFFloat default is
	 * stored, while a mismatched default silently drops the whole definition.
	 */
	public void addField(String name,String type,Field value, Field default_value)
	{
		// Skip definitions whose default value is not of the declared type
		if(default_value != null && (!default_value.getClass().getName().endsWith(type)))
			return ;

		m_fields.add(new FieldDef(name, type, value, default_value));
	}

	/**
	 * Returns the declared type of the first record with this name, or null if none exists;
	 * Node.read treats null as an unknown property.
	 */
	public final String hasField(String name)
	{
		for(int i=0; i<m_fields.size(); i++)
		{
			FieldDef fdef = (FieldDef)m_fields.elementAt(i);
			if(fdef.name.equals(name))
				return fdef.type;
		}
		return null;
	}

	public final Field getField(String name)
	{
		for(int i=0; i<m_fields.size(); i++)
		{
			FieldDef fdef = (FieldDef)m_fields.elementAt(i);
			if(fdef.name.equals(name))
				return fdef.value;
		}
		return null;
	}

	/**
	 * The loop does not stop at the first match, so every record sharing the name gets the new
	 * value.
	 */
	public final void setField(String name,com.syrofen.stdio.vrml.Field fvalue)
	{
		for(int i=0; i<m_fields.size(); i++)
		{
			FieldDef fdef = (FieldDef)m_fields.elementAt(i);
			if(fdef.name.equals(name))
				fdef.value = fvalue;
		}
	}

	/**
	 * Names and values come back in insertion order, so the two arrays line up index by index.
	 */
	public final String[]  getFieldsNames()
	{
		String[] names = new String[m_fields.size()];
		for(int i=0; i<m_fields.size(); i++)
		{
			FieldDef fdef = (FieldDef)m_fields.elementAt(i);
			names[i] = fdef.name;
		}
		return names;
	}

	public final com.syrofen.stdio.vrml.Field[] getFieldsValues()
	{
		com.syrofen.stdio.vrml.Field[] values = new com.syrofen.stdio.vrml.Field[m_fields.size()];
		for(int i=0; i<m_fields.size(); i++)
		{
			FieldDef fdef = (FieldDef)m_fields.elementAt(i);
			values[i] = fdef.value;
		}
		return values;
	}

	public final String getFieldType(String name)
	{
		for(int i=0; i<m_fields.size(); i++)
		{
			FieldDef fdef = (FieldDef)m_fields.elementAt(i);
			if(fdef.name.equals(name))
				return fdef.type;
		}
		return null;
	}

	public final com.syrofen.stdio.vrml.Field getFieldDefaultValue(String name)
	{
		for(int i=0; i<m_fields.size(); i++)
		{
			FieldDef fdef = (FieldDef)m_fields.elementAt(i);
			if(fdef.name.equals(name))
				return fdef.defaultValue;
		}
		return null;
	}

}
