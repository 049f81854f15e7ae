/*
 * Writes VRML97 text as a traversal calls it back, tracking indentation and line breaks in shared
 * state. startScene must come first, since it writes the header and sets the indent. Each
 * startNode, startProto or startMFValue adds a tab that the matching finish call removes. Flags
 * carry layout decisions between calls: a node's opening brace waits for a field or its closing
 * brace before a newline, a node given as a field value stays on the field's line, and a counter
 * wraps long value lists.
 */
package com.syrofen.stdio.utils;

import com.syrofen.stdio.VRMLTraverse;

import java.io.Writer;

/**
 * VRML traverse class for writing VRML text (utf8) to a character stream
 */
public class TextWriter implements VRMLTraverse
{
	private Writer m_writer;
	private String indent;
	/**
	 * Set by startField, so a node written as the field's value follows the field name instead of
	 * starting an indented line, as in "\tgeometry Box {}".
	 */
	private boolean skipIndent;
	/**
	 * True from a node's "{" until its first field, so an empty node prints as "Box {}" on one
	 * line.
	 */
	private boolean nodeJustStarted;
	/**
	 * Tells finishField that the value already ended its line with a node's closing brace, so no
	 * second newline is written.
	 */
	private boolean nodeJustFinished;
	private boolean skipSpace;
	private boolean mfJustStarted;
	/**
	 * Counts the values written in the current field; processCounter breaks the line after every
	 * 20.
	 */
	private int counter;

	/*****************************************************************
	 * TextWriter constructor.
	 @param writer a character stream used for writing
	 */
	public TextWriter(Writer writer)
	{
		m_writer = writer;
	}
	
	public void startScene()
	{
		write("#VRML V2.0 utf8\n\n");
		indent="";
	}
	
	public void finishScene()
	{
		try
		{
			m_writer.flush();
		}
		catch(Exception e) { throw new RuntimeException(e); }
	}
	
	public void startProto(String name, boolean extern)
	{
		if (extern)
		{
			if(mfJustStarted) write("\n");
			mfJustStarted = false;
			if(!skipIndent) write(indent);
			write("EXTERNPROTO ");
			write(name+"\n");
			write("[\n");
			indent+="\t";
			nodeJustStarted=true;
		}
		else
		{
			if(mfJustStarted) write("\n");
			mfJustStarted = false;
			if(!skipIndent) write(indent);
			write("PROTO ");
			write(name+"\n");
			write("[\n");
			indent+="\t";
			nodeJustStarted=true;
		}
	}

	public void startProtoBody(boolean extern)
	{
		write("]\n");
		
		if (extern)
			write("[\n");
		else
			write("{\n");
	}

	public void putIs(String fieldName)
	{
		write("IS "+fieldName);
	}

	public void finishProto(boolean extern)
	{
		indent=indent.substring(1);
		if(!nodeJustStarted) write(indent);
		
		if (extern)
			write("]\n");
		else
			write("}\n");

		skipIndent=false;
		nodeJustStarted = false;
		nodeJustFinished = true;
	}
	
	public void startProtoField(String fieldType, String dataType, String name)
	{
		write(indent+fieldType+" "+dataType+" "+name);
	}
	
	public void finishProtoField()
	{
		write("\n");
	}
	
	public void startNode(String name, String defname)
	{
		if(mfJustStarted) write("\n");
		mfJustStarted = false;
		if(!skipIndent) write(indent);
		if (defname!=null && defname.length() > 0) write("DEF "+defname+" ");
		write(name+" {");
		indent+="\t";
		nodeJustStarted=true;
	}
	
	public void finishNode()
	{
		// One tab is removed before writing, so the closing brace lines up with the parent's
		// indentation.
		indent=indent.substring(1);
		
		if(!nodeJustStarted) write(indent);
		write("}\n");

		skipIndent=false;
		nodeJustStarted = false;
		nodeJustFinished = true;
	}
	
	public void useNode(String name)
	{
		if(!skipIndent) write(indent);
		write("USE "+name+"\n");

		skipIndent=false;
		nodeJustStarted = false;
	}
	
	public void putNULL()
	{
		if(!skipIndent) write(indent);
		write("NULL");

		nodeJustFinished = false;	
		skipIndent=false;
	}
	
	public void putNodeAsText(String name,String nodeContent)
	{
		if(!skipIndent) write(indent);
		if (name!=null && name.length() > 0) write("DEF "+name+" ");
		write(nodeContent+"\n");

		skipIndent=false;
		nodeJustFinished=true;
	}
	
	public void startField(String name)
	{
		if(nodeJustStarted) write("\n");
		
		nodeJustStarted = false;
		write(indent+name+" ");
		skipIndent=true;
		skipSpace=true;
		counter=0;
		nodeJustFinished=false;
		mfJustStarted = false;
	}
	
	public void finishField()
	{
		if (!nodeJustFinished) write("\n");
		
		nodeJustStarted = false;
		nodeJustFinished=false;
	}

	/** Not implemented yet */
	public void associateField(String otherEndpoint)
	{
		throw new RuntimeException("VRMLTraverse.associateField not implemented in TextWriter");
	}

	/** May be used also with SFField so result put result would be like "[ value ]\n"
	 * instead of just "value"
	 */
	public void startMFValue()
	{
		write("[");
		indent+="\t";
		skipIndent=false;
		// mfJustStarted makes the first node in the list start on a new line and lets an empty
		// list print as "[]".
		mfJustStarted = true;
	}
	
	public void finishMFValue()
	{
		indent=indent.substring(1);
		if(!mfJustStarted) write(indent);
		write("]\n");

		nodeJustFinished=false;
		mfJustStarted = false;
	}
	
	public void putBool(boolean val)
	{
		write(val?"TRUE":"FALSE");
	}
	
	public void putColor(float red,float green,float blue)
	{
		putVec3f(red,green,blue);
	}
	
	public void putInt(int val)
	{
		processCounter();
		if(skipSpace==false) write(" ");
		write(Integer.toString(val));
		skipSpace=false;
	}
	
	public void putFloat(float val)
	{
		processCounter();
		// Floats and vectors are separated by two spaces; ints, strings and times by one.
		if(skipSpace==false) write("  ");
		writeNumber(Float.toString(val));
		skipSpace=false;
	}
	
	public void putRotation(float x,float y,float z,float angle)
	{
		processCounter();
		if(skipSpace==false) write("  ");		
		writeNumber(Float.toString(x));
		write(" ");
		writeNumber(Float.toString(y));
		write(" ");
		writeNumber(Float.toString(z));
		write(" ");
		writeNumber(Float.toString(angle));
		skipSpace=false;
	}
	
	public void putString(String s)
	{
		processCounter();
		if(skipSpace==false) write(" ");
		// Backslashes are escaped before quotes, so a"b becomes "a\"b" and the escapes added for
		// quotes are not doubled.
		write("\""+s.replace("\\", "\\\\").replace("\"", "\\\"")+"\"");
		skipSpace=false;
	}
	
	public void putTime(double t)
	{
		processCounter();
		if(skipSpace==false) write(" ");
		writeNumber(Double.toString(t));
		skipSpace=false;
	}

	public void putVec3f(float x,float y,float z)
	{
		processCounter();
		if(skipSpace==false) write("  ");		
		skipSpace=false;
		writeNumber(Float.toString(x));
		write(" ");
		writeNumber(Float.toString(y));
		write(" ");
		writeNumber(Float.toString(z));
		skipSpace=false;
	}
	
	public void putVec2f(float x,float y)
	{
		processCounter();
		if(skipSpace==false) write("  ");		
		writeNumber(Float.toString(x));
		write(" ");
		writeNumber(Float.toString(y));
		skipSpace=false;
	}

	public void putImage( int x, int y, int bpp, int[] bytearr )
	{
		write(x+" "+y+" "+bpp);
		for (int i=0;i<bytearr.length;i++) {
			// A new indented line starts before every x-th value, giving one image row per line;
			// for x=2 and four values that is two lines of two.
			if(i%x==0)
				write("\n\t"+indent);
			else
				write(" ");
			write(Integer.toString(bytearr[i]));
		}
	}
	
	public void addRoute(
		String fromId,
		String startEvent,
		String toId,
		String endEvent)
	{
		write("ROUTE "+fromId+"."+startEvent+" TO "+toId+"."+endEvent+"\n");
	}
	
	private void write(String s)
	{
		try
		{
			m_writer.write(s);
		}
		catch(Exception e)
		{ throw new RuntimeException(e); }
	}
	
	
	private void writeNumber(String s)
	{
		// Exponent forms and strings without a '.' pass unchanged; otherwise "1.50" becomes "1.5",
		// "2.0" becomes "2" and "0.250" becomes ".25".
		if(s.indexOf('e')>=0 || s.indexOf('E')>=0 || s.indexOf('.')==-1)
		{
			write(s);
			return;
		}
		// strip trailing zeros, a trailing dot and a leading zero
		int l=s.length()-1;
		while(s.charAt(l)=='0') l--;
		if(s.charAt(l)=='.') l--;
		s=s.substring(0,l+1);
		if(s.startsWith("0.")) s=s.substring(1);
		write(s);
	}
	
	private void processCounter()
	{
		// After 20 values the next one starts a new indented line with no leading space; counter
		// is reset and then incremented to 1.
		if(counter==20)
		{
			write("\n"+indent);
			counter=0;
			skipSpace=true;
		}
		counter++;
	}
}
