/*
 * Immutable 2D vector; sub returns the difference pointing from its first argument to its second.
 */
package com.syrofen.jgdb.oracle.util.math;

public class Vec2dF
{

	public final double x, y;

	public Vec2dF(double x, double y)
	{
		this.x = x;
		this.y = y;
	}

	public static Vec2dF sub(Vec2dF from, Vec2dF to)
	{
		return new Vec2dF(to.x - from.x, to.y - from.y);
	}
}
