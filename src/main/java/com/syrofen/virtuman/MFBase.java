/*
 * Capacity bookkeeping for a growable array whose storage lives in subclasses. Subclasses report
 * and change length and capacity; this class decides when and how much to grow.
 * makeRoomForOneElement grows only when the array is full.
 */
package com.syrofen.virtuman;

public abstract class MFBase {
	/*
	 ===============================================================================
	 PUBLIC INTERFACE
	 ===============================================================================
	 */

	public abstract int getLength();

	public abstract void setLength(int value);

	public abstract int getCapacity();

	public abstract void setCapacity(int value);

	/**
	 * Adds the previous increment plus one, then keeps the old capacity as the next increment.
	 * Assuming setCapacity applies the requested value, capacities starting from 0 go 1, 2, 4, 7,
	 * 12.
	 */
	public void grow() {
		int capacity = getCapacity();
		setCapacity(capacityIncrement + capacity + 1);
		capacityIncrement = capacity;
	}

	/**
	 * Never shrinks: a value at or below the current capacity does nothing, and a negative value
	 * throws.
	 */
	public void ensureCapacity(int value) {
		if (value < 0) {
			throw new IllegalArgumentException("`value' is negative");
		} else if (value > getCapacity()) {
			setCapacity(value);
		}
	}

	public void makeRoomForOneElement() {
		if (getLength() == getCapacity()) {
			grow();
		}
	}

	/*
	 ===============================================================================
	 FIELDS
	 ===============================================================================
	 */

	private int capacityIncrement;

}
