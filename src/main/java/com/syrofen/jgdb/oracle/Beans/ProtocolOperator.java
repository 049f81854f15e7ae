/*
 * Reversible step that Protocol moves out and back in as its position changes.
 */
package com.syrofen.jgdb.oracle.Beans;

public interface ProtocolOperator {
	void moveIn();

	void moveOut();
}
