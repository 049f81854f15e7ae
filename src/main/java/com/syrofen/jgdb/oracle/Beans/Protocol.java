/*
 * Keeps an ordered list of ProtocolOperator entries and a position counting how many of the newest
 * ones are moved out. Setting "move" to i calls moveOut or moveIn on just enough entries to reach
 * position i. "clear" drops all entries and resets the position, and "size" and "position" read
 * the state.
 */
package com.syrofen.jgdb.oracle.Beans;

import com.syrofen.jgdb.api.gdb.DatabaseUnit;

import java.util.Enumeration;
import java.util.Vector;

public class Protocol extends DatabaseUnit {

	public Protocol() {
		fields.add("size");
		fields.add("move");
		fields.add("position");
		if (m_debugInfo) {
			System.out.println("*********************");
			System.out.println("Protocol Unit Loaded. Package oracle.oracle.Beans");
			System.out.println(getDiscription());
			System.out.println("*********************");
		}
	}

	private final Vector fields = new Vector();

	public String getDiscription() {
		String s = "Protocol, No have fields\nFields: "
				+ "1  - \"size\" type::Integer, protocol size\n" + "        2  - \"move\" type::Integer, "
				+ "IN Field protocol move to position\n" + "        3  - \"position\" type::Integer, OUT Field "
				+ "current position\n        4  - \"clear\"  type::null, IN Field";
		return s;
	};

	public Enumeration getFields() {
		return fields.elements();
	};

	public String getDiscription(String field) {
		return null;
	}

	public String getType(String field) {
		return new String("Integer");
	};

	public Object getDefaultValue(String field) {
		return null;
	}

	/**
	 * Number of entries, counted from the end of m_operators, currently moved out; move targets
	 * must stay between 0 and size().
	 */
	private int m_pos = 0;

	public void setField(String field, Object val) {
		if (field.equals("move")) {
			int i = ((Integer) val).intValue();
			_move(i);
		};
		// setField accepts "clear" although getFields does not list it.
		if (field.equals("clear")) {
			_clear();
		};
	};

	public Object getField(String field) {
		if (field.equals("size")) {
			return new Integer(size());
		};
		if (field.equals("position")) {
			return new Integer(m_pos);
		};
		return null;
	};

	public final int size() {
		return m_operators.size();
	}

	public final void _clear() {
		m_pos = 0;
		m_operators.clear();
	}

	public final void _move(int i) {
		if (m_pos < i) //move out
		{
			// Moves out newest first: with 5 entries, position 0 and i = 2, moveOut runs on
			// indices 4 then 3.
			for (int j = size() - m_pos - 1; size() - j <= i; j--) {
				((ProtocolOperator) m_operators.elementAt(j)).moveOut();
			}
			m_pos = i;
		};

		if (m_pos > i) //move in
		{
			final int m = size() - m_pos;
			// Moves back in the oldest moved-out entry first: with 5 entries, position 2 and i =
			// 0, moveIn runs on indices 3 then 4, reversing the move-out order.
			for (int j = m; size() - j > i; j++) {
				((ProtocolOperator) m_operators.elementAt(j)).moveIn();
			}
			m_pos = i;
		};

	}

	private final Vector m_operators = new Vector();

	public final void addOperator(final ProtocolOperator operator) {
		m_operators.add(operator);
	}
}
