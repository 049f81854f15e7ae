/*
 * Parses VRML97 text into Node objects with a StreamTokenizer whose syntax turns names, numbers
 * and most punctuation into word tokens. One of the load methods must run first, because it
 * creates the tokenizer. getNode then reads one node statement and, through node.read(this), lets
 * each node class pull its own fields with the get, array and brace methods. All of these share
 * the tokenizer's current position. DEF names are kept in a table for USE lookups, and ROUTE
 * statements are stored as strings that are resolved against that table only when getRoutes runs
 * after parsing.
 */
package com.syrofen.stdio.utils;

import com.syrofen.stdio.VRMLGetTraverse;
import com.syrofen.stdio.vrml.Node;
import com.syrofen.stdio.vrml.Scene;
import com.syrofen.stdio.vrml.UseNode;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Textual VRML97 file reader and loader.
 */
public class TextReader implements VRMLGetTraverse
{

	// Prefix all classes with this package name
	private String getFullClassName(String className) {
		// Node type names map straight to classes in this package, so getNode finds a class for
		// "Transform" only if com.syrofen.stdio.vrml.nodes.Transform exists.
		return "com.syrofen.stdio.vrml.nodes." + className;
	}

	private StreamTokenizer tokenizer;
	/**
	 * Maps each DEF name to its node; a later DEF with the same name replaces the earlier entry,
	 * so USE and ROUTE see the most recent one.
	 */
	private Hashtable deffedNodes = new Hashtable();
	/**
	 * Each entry is a String[4] of from-node, from-field, to-node and to-field, appended in the
	 * order the ROUTE statements are read.
	 */
	private Vector routes = new Vector();

	public TextReader()
	{
	}

	public Hashtable getDeffedNodesTable()
	{
		return deffedNodes;
	}

	/***********************************************************
	* the method is used to feed in and initialize the TextReader
	* inputs:
	*   vrmlFromString is a string containing VRML text
	* outputs:
	*    true - ok, false - file not found
	*/
	public boolean load(String vrmlFromString)
	{

		// Unlike the stream overload, this text is not checked for a header line; a leading header
		// would simply be skipped as a '#' comment.
		Reader reader = new StringReader(vrmlFromString);
		if (reader != null)
		{
			tokenizer = new StreamTokenizer(reader);

			if (tokenizer != null)
			{
				resetTokenizerVRML();
			}
		}
		return tokenizer != null;
	}

	/***********************************************************
	* the method is used to feed in and initialize the TextReader
	* inputs: stream is the input stream where the VRML scene is loaded
	* outputs: true - ok, false - file not found
	*/
	public boolean load(InputStream inputStream)
	{

		// The stream is decoded as UTF-8, and its first 15 characters must be exactly the VRML 2.0
		// header. They are consumed here, so tokenizing starts just after them. A shorter stream,
		// a different header or a read error gives false.
		Reader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
		if (reader != null)
		{
			try {
				char[] buff = new char[15];
				if (reader.read(buff) < 15) return false;
				if (new String(buff).equals("#VRML V2.0 utf8") == false)
				{
					return false;
				}
			} catch (Exception e)
			{
				return false;
			}

			tokenizer = new StreamTokenizer(reader);

			if (tokenizer != null)
			{
				resetTokenizerVRML();
			}
		}
		return tokenizer != null;
	}

	public StreamTokenizer tokenizer()
	{
		return tokenizer;
	}

	public boolean arrayBegin()
	{
		getNextToken();
		// The token is consumed even when it is not '[', so callers that treat brackets as
		// optional push it back.
		return tokenizer.ttype == '[';
	}

	public boolean arrayEnd()
	{
		getNextToken();
		return tokenizer.ttype == ']';
	}

	public boolean getBoolean()
	{
		getNextToken();
		// Boolean's string constructor ignores case, so the VRML literal TRUE gives true, and
		// FALSE or any other word gives false.
		return new Boolean(tokenizer.sval).booleanValue();
	}

	public double getDouble()
	{
		getNextToken();
		// Numbers arrive as word tokens, because digits, '.', '+' and '-' are word characters, so
		// sval holds their text.
		return Double.parseDouble(tokenizer.sval);
	}

	public float getFloat()
	{
		getNextToken();
		return Float.parseFloat(tokenizer.sval);
	}

	public float[] getFloatArray()
	{
		boolean isArray = false;

		// Brackets are optional: a single unbracketed value such as 0.5 is read the same way as [
		// 0.5 ].
		if (arrayBegin())
			isArray = true;
		else
			tokenizer.pushBack();

		int lcount = 0;
		float[] lastfarr = new float[500];
		float[] farr;

		getNextToken();
		// Tokens are collected while their first character looks numeric. The first other token,
		// such as ']' or the next field name, ends the loop and is pushed back. For "[ 1 2 3 ]"
		// this yields {1, 2, 3}, and arrayEnd then consumes the ']'.
		while (tokenizer.ttype == tokenizer.TT_WORD
			&& "0123456789+-.".indexOf(tokenizer.sval.charAt(0)) >= 0)
		{
			// The buffer starts at 500 and doubles when full, so the 501st value grows it to 1000.
			if (lcount >= lastfarr.length)
			{
				farr = new float[lastfarr.length * 2];
				System.arraycopy(lastfarr, 0, farr, 0, lastfarr.length);
				lastfarr = farr;
			}
			lastfarr[lcount++] = Float.parseFloat(tokenizer.sval);
			getNextToken();
		}
		tokenizer.pushBack();
		// The result is trimmed to exactly the values read; an empty list gives a zero-length
		// array.
		farr = new float[lcount];
		System.arraycopy(lastfarr, 0, farr, 0, lcount);

		if (isArray)
			arrayEnd();
		return farr;
	}

	public int[] getIntArray()
	{
		boolean isArray = false;

		if (arrayBegin())
			isArray = true;
		else
			tokenizer.pushBack();

		int lcount = 0;
		int[] lastiarr = new int[500];
		int[] iarr;

		getNextToken();
		while (tokenizer.ttype == tokenizer.TT_WORD
			&& "0123456789+-.".indexOf(tokenizer.sval.charAt(0)) >= 0)
		{
			if (lcount >= lastiarr.length)
			{
				iarr = new int[lastiarr.length * 2];
				System.arraycopy(lastiarr, 0, iarr, 0, lastiarr.length);
				lastiarr = iarr;
			}
			// A token that passed the first-character test but contains a '.', such as 1.5, makes
			// Integer.parseInt throw NumberFormatException.
			lastiarr[lcount++] = Integer.parseInt(tokenizer.sval);
			getNextToken();
		}
		tokenizer.pushBack();
		iarr = new int[lcount];
		System.arraycopy(lastiarr, 0, iarr, 0, lcount);

		if (isArray)
			arrayEnd();
		return iarr;
	}

	public int getInteger()
	{
		getNextToken();
		return Integer.parseInt(tokenizer.sval);
	}

	public void getNextToken()
	{
		try
		{
			// Read errors from the underlying reader are rethrown unchecked, so the get methods
			// need no throws clauses.
			tokenizer.nextToken();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public Node getNode(Node parent)
		throws Exception
	{

		// Reads one statement. It returns null at end of input, after a ROUTE (which is recorded
		// instead), for NULL, and for any non-word token such as a closing bracket.
		tokenizer.nextToken();
		if (tokenizer.ttype == tokenizer.TT_EOF)
			return null;

		if (tokenizer.ttype == tokenizer.TT_WORD)
		{
			// Check for DEF, USE or nodetype
			String def_use = tokenizer.sval;

			// for fast recongition of ROUTES
			if (def_use.equals("ROUTE"))
			{
				readRoute();
				return null;
			}
			if (def_use.equals("NULL"))
			{
				return null;
			}

			String defname = null;
			String nodetype = "";

			if (def_use.equals("DEF"))
			{
				// In "DEF Box1 Box { ... }" the first getString yields Box1 and the second yields
				// the type Box.
				defname = getString();
				nodetype = getString();
			}
			else if (def_use.equals("USE"))
			{
				String usename = getString();
				// A USE has no body, so nothing more is read; the result is a UseNode built from
				// the table entry for that name.
				Node node = (Node) deffedNodes.get(usename);
				return new UseNode(node);
			}
			else
			{
				nodetype = def_use;
			}

			Class nodeClass = null;

            String fullClassName = getFullClassName( nodetype );

			try
			{
                nodeClass = Class.forName( fullClassName );
			}
			catch (Exception e)
			{
				// An unknown type name falls back to UnknownNode; the warning with the line number
				// is printed only for nested nodes, that is, those with a parent.
				if (nodeClass == null)
				{
					if (parent != null)
					{
						Node.node_dbg_out(
							"line "
								+ tokenizer.lineno()
								+ ": Undefined Node: "
								+ nodetype);
					}
					nodeClass =
						Class.forName(
							"com.syrofen.stdio.vrml.UnknownNode");
				}
			}

			// Each node class needs a public no-argument constructor for newInstance.
			Node node = (Node) nodeClass.newInstance();
			// The DEF name is registered before the body is read, so a USE of the same name inside
			// that body already finds this node.
			if (defname != null)
			{
				deffedNodes.put(defname, node);
				node.setName(defname);
			}
			node.read(this);

			return node;
		}
		else
			return null;
	}

	public String getString()
	{
		getNextToken();
		return tokenizer.sval;
	}

	public String[] getStringArray()
	{
		String[] a;
		Object b;
		Vector arr = new Vector();

		// A bracketed list loops until arrayEnd sees ']', pushing back each other token before
		// reading it as a string; without brackets a single token is read.
		if (arrayBegin())
		{
			while (arrayEnd() == false)
			{
				tokenizer.pushBack();
				b = (Object) getString();
				arr.addElement(b);
			}
		}
		else
		{
			tokenizer.pushBack();
			b = (Object) getString();
			arr.addElement(b);
		}

		a = new String[arr.size()];

		arr.copyInto(a);

		return a;
	}

	public boolean nodeBegin()
	{
		getNextToken();
		return tokenizer.ttype == '{';
	}

	public boolean nodeEnd()
	{
		getNextToken();
		return tokenizer.ttype == '}';
	}

	public String getQuotedString()
	{
		StringBuffer s;

		// Between the quotes the tokenizer switches to string syntax, so spaces and '#' are kept,
		// and VRML syntax is restored afterwards. A quote preceded by a backslash does not end the
		// string, and the backslash is kept: the text a\"b comes back as a\"b.
		getNextToken();
		if (this.tokenizer.ttype != '"')
		{
			throw new RuntimeException("Quotes expected");
		}

		s = new StringBuffer(5000);

		resetTokenizerString();
		getNextToken();
		while (true)
		{

			// Reaching end of input before a closing quote throws.
			if (this.tokenizer.ttype == this.tokenizer.TT_EOF)
			{
				throw new RuntimeException("Nonmatching quotes");
			}

			if (this.tokenizer.ttype == this.tokenizer.TT_WORD)
			{
				s.append(this.tokenizer.sval);
			}
			else if (
				(this.tokenizer.ttype == '"')
					&& ((s.length() == 0) || (s.charAt(s.length() - 1) != '\\')))
				break;
			else if (this.tokenizer.ttype >= 0)
			{
				char buf[] = { (char) tokenizer.ttype };
				s.append(buf);
			}

			getNextToken();
		}

		resetTokenizerVRML();
		return s.toString();
	}

	public String getNodeAsText(String[] firstword)
	{
		StringBuffer s;
		String space = "";
		int nestlevel = 0;
		int obcounter = 0;

		s = new StringBuffer(5000);

		// Starts from the token that is already current instead of reading a new one. Words are
		// rebuilt with single spaces between them and no space after punctuation, and
		// firstword[0], if null, receives the first word seen.
		while (tokenizer.ttype != tokenizer.TT_EOF)
		{

			if (tokenizer.ttype == tokenizer.TT_WORD)
			{
				s.append(space + tokenizer.sval);
				space = " ";
				if (firstword[0] == null)
					firstword[0] = tokenizer.sval;
			}
			else
				if (tokenizer.ttype == '"')
				{
					tokenizer.pushBack();
					s.append(space + "\"");
					s.append(getQuotedString());
					s.append("\"");
					space = " ";
					if (nestlevel == 0)
						break;
				}
				else
					if (tokenizer.ttype >= 0)
					{
						char buf[] = { (char) tokenizer.ttype };
						s.append(buf);
						space = "";
					}
			// Copying stops at the '}' that closes the first top-level brace block, at a quoted
			// string outside any brackets, or when a second bracket block closes at top level. So
			// "EXTERNPROTO X [ ] [ \"a.wrl\" ]" is taken whole.
			if (tokenizer.ttype == '{' || tokenizer.ttype == '[')
			{
				nestlevel++;
			}
			if (tokenizer.ttype == '}' || tokenizer.ttype == ']')
			{
				nestlevel--;
				if (nestlevel == 0)
				{
					if (tokenizer.ttype == ']')
					{
						obcounter++;
						if (obcounter == 2)
							break;
					}
					else
						break;
				}
			}
			getNextToken();
		}

		resetTokenizerVRML();
		return s.toString();
	}

	/**
	 * Every printable character except '"', '#', ',' and the brackets and braces becomes a word
	 * character, so names, numbers and values like 1e-3 come through as single word tokens; comma
	 * counts as whitespace.
	 */
	private void resetTokenizerVRML()
	{

		//		 Reset the sytax
		tokenizer.resetSyntax();
		tokenizer.eolIsSignificant(false);

		tokenizer.ordinaryChar('[');
		tokenizer.ordinaryChar(']');
		tokenizer.ordinaryChar('{');
		tokenizer.ordinaryChar('}');

		// Define the word chars
		tokenizer.wordChars('!', '!');
		tokenizer.wordChars('$', '+');
		tokenizer.wordChars('_', '_');
		tokenizer.wordChars('-', 'Z');
		tokenizer.wordChars('\\', '\\');
		tokenizer.wordChars('^', 'z');
		tokenizer.wordChars('|', '|');
		tokenizer.wordChars('~', '~');
		tokenizer.wordChars(0x80, 0xFF);

		tokenizer.commentChar('#');

		tokenizer.whitespaceChars(' ',' ');
		tokenizer.whitespaceChars(',',',');
		tokenizer.whitespaceChars('\t','\t');
		tokenizer.whitespaceChars('\n','\r');

	}

	/**
	 * Every printable character except '"' and '#' becomes a word character, so a quote is the
	 * only token that can end the string; '#' arrives as an ordinary character and is appended.
	 */
	private void resetTokenizerString()
	{
		//		 Reset the sytax
		tokenizer.resetSyntax();
		tokenizer.eolIsSignificant(true);

		tokenizer.wordChars('\t', '\t');
		tokenizer.wordChars('\n', '\r');
		tokenizer.wordChars(' ', '!');
		tokenizer.wordChars('$', '~');

		tokenizer.ordinaryChar('"');

	}

	public void defineRoute(
		String fromnode,
		String fromfield,
		String tonode,
		String tofield)
	{
		routes.add(
			new String[] { fromnode, fromfield, tonode, tofield });
	}

	public void getRoutes(Scene scene)
	{
		for (int i = 0; i < routes.size(); i++)
		{
			String route[] = (String[]) routes.get(i);
			// Names are resolved only now, after parsing, so a ROUTE may name a node that is DEFed
			// later in the file. A route with an unknown end is reported and skipped.
			Node fromnode = (Node) deffedNodes.get(route[0]);
			Node tonode = (Node) deffedNodes.get(route[2]);
			if (fromnode == null)
			{
				Scene.node_dbg_out("ROUTE: node " + route[0] + " not found");
			}
			else if (tonode == null)
			{
				Scene.node_dbg_out("ROUTE: node " + route[2] + " not found");
			}
			else
			{

				String fromfname = route[1];
				String tofname = route[3];

				scene.addRoute(fromnode, fromfname, tonode, tofname);
			}
		}
	}

	public void readRoute()
	{
		String fromnode = getString();
		getString(); // skip "TO"
		String tonode = getString();
		String fromfield, tofield;
		// Each end is split at its first '.', so "Clock.fraction_changed" gives node Clock and
		// field fraction_changed. The middle word, normally TO, is not checked.
		int dot = fromnode.indexOf('.');
		fromfield = fromnode.substring(dot + 1);
		fromnode = fromnode.substring(0, dot);
		dot = tonode.indexOf('.');
		tofield = tonode.substring(dot + 1);
		tonode = tonode.substring(0, dot);
		defineRoute(fromnode, fromfield, tonode, tofield);
	}
}
