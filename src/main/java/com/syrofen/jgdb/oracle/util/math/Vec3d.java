/*
 * Mutable 3D vector that implements Vec through public x, y and z fields. Most operations come in
 * three forms. An instance method changes this vector, a static method changes its first argument,
 * and a static _c method returns a new Vec3d and leaves its inputs alone. Rotations take a
 * precomputed sine and cosine instead of an angle.
 */
package com.syrofen.jgdb.oracle.util.math;

import com.syrofen.jgdb.api.gdb.Vec;

/**
 * This file contains Vec3d - vector, which using for 3D calculation
 */

public final class Vec3d implements Vec
{
	public Vec3d()
	{
		x = 0.0;
		y = 0.0;
		z = 0.0;
	}

	public Vec3d(double px, double py, double pz)
	{
		x = px;
		y = py;
		z = pz;
	}

	/**
	 * Factory for a fresh Vec3d with the given components; this vector's own values play no part.
	 */
	public Vec toVec(double nx, double ny, double nz)
	{
		return new Vec3d(nx, ny, nz);
	}

	public double x()
	{
		return x;
	}

	public double y()
	{
		return y;
	}

	public double z()
	{
		return z;
	}

	/**
	 * Returns a new array on each call, so writing to it doesn't change the vector.
	 */
	public double[] get()
	{
		return new double[] { x, y, z };
	}

	public final Vec3dF toVec3dF()
	{
		return new Vec3dF(x, y, z);
	}

	public static final Vec3dF toVec3dF(Vec3d v)
	{
		return new Vec3dF(v.x, v.y, v.z);
	}

	/**
	 * Scales the vector to unit length in place. A zero vector is left unchanged instead of
	 * dividing by zero. Example: (3,0,4) has squared length 25, so the factor is 0.2 and the
	 * result is (0.6,0,0.8).
	 */
	public final void norm()
	{
		double m = x * x + y * y + z * z;

		if (m > 0.0)
		{
			m = 1.0 / Math.sqrt(m);

			x *= m;
			y *= m;
			z *= m;
		}
	}

	public static final void norm(Vec3d v)
	{
		double m = v.x * v.x + v.y * v.y + v.z * v.z;

		if (m > 0.0)
		{
			m = 1.0 / Math.sqrt(m);

			v.x *= m;
			v.y *= m;
			v.z *= m;
		}
	}

	/**
	 * Returns a new unit vector and leaves v alone; for a zero v it returns a new zero vector.
	 */
	public static final Vec3d norm_c(Vec3d v)
	{
		double m = v.x * v.x + v.y * v.y + v.z * v.z;

		if (m > 0.0)
		{
			m = 1.0 / Math.sqrt(m);

			return new Vec3d(v.x * m, v.y * m, v.z * m);
		}
		return new Vec3d();
	}

	public static final double mod(Vec3d v)
	{
		return Math.sqrt(v.x * v.x + v.y * v.y + v.z * v.z);
	}

	public static final double modSq(Vec3d v)
	{
		return v.x * v.x + v.y * v.y + v.z * v.z;
	}

	/**
	 * Rotates in the XY plane; with s=1 and c=0, (1,0,0) becomes (0,1,0). The temporaries keep the
	 * old x so that y is computed from it, and z is untouched.
	 */
	public final void rotXY(double s, double c)
	{
		double xn = x * c - y * s;
		double yn = x * s + y * c;

		x = xn;
		y = yn;
	}

	public final void rotYZ(double s, double c)
	{
		double yn = y * c - z * s;
		double zn = y * s + z * c;

		y = yn;
		z = zn;
	}

	/**
	 * Rotates in the ZX plane from Z toward X: with s=1 and c=0, (0,0,1) becomes (1,0,0) and
	 * (1,0,0) becomes (0,0,-1).
	 */
	public final void rotZX(double s, double c)
	{
		double xn = z * s + x * c;
		double zn = z * c - x * s;

		x = xn;
		z = zn;
	}

	public static final void rotXY(Vec3d v, double s, double c)
	{
		double xn = v.x * c - v.y * s;
		double yn = v.x * s + v.y * c;

		v.x = xn;
		v.y = yn;
	}

	public static final void rotYZ(Vec3d v, double s, double c)
	{
		double yn = v.y * c - v.z * s;
		double zn = v.y * s + v.z * c;

		v.y = yn;
		v.z = zn;
	}

	public static final void rotZX(Vec3d v, double s, double c)
	{
		double xn = v.z * s + v.x * c;
		double zn = v.z * c - v.x * s;

		v.x = xn;
		v.z = zn;
	}

	public static final Vec3d rotXY_c(Vec3d v, double s, double c)
	{
		return new Vec3d(v.x * c - v.y * s, v.x * s + v.y * c, v.z);
	}

	public static final Vec3d rotYZ_c(Vec3d v, double s, double c)
	{
		return new Vec3d(v.x, v.y * c - v.z * s, v.y * s + v.z * c);
	}

	public static final Vec3d rotZX_c(Vec3d v, double s, double c)
	{
		return new Vec3d(v.z * s + v.x * c, v.y, v.z * c - v.x * s);
	}

	public final void add(Vec3d other)
	{
		x += other.x;
		y += other.y;
		z += other.z;
	}

	public static final void add(Vec3d v, Vec3d other)
	{
		v.x += other.x;
		v.y += other.y;
		v.z += other.z;
	}

	public static final Vec3d add_c(Vec3d v, Vec3d other)
	{
		return new Vec3d(v.x + other.x, v.y + other.y, v.z + other.z);
	}

	public final void sub(Vec3d other)
	{
		x -= other.x;
		y -= other.y;
		z -= other.z;
	}

	public static final void sub(Vec3d v, Vec3d other)
	{
		v.x -= other.x;
		v.y -= other.y;
		v.z -= other.z;
	}

	public static final Vec3d sub_c(Vec3d v, Vec3d other)
	{
		return new Vec3d(v.x - other.x, v.y - other.y, v.z - other.z);
	}

	public final double smul(Vec3d other)
	{
		return x * other.x + y * other.y + z * other.z;
	}

	/**
	 * Dot product with any Vec, read through its accessors, so other need not be a Vec3d.
	 */
	public final double smul(Vec other)
	{
		return x * other.x() + y * other.y() + z * other.z();
	}

	public static final double smul(Vec3d v, Vec3d other)
	{
		return v.x * other.x + v.y * other.y + v.z * other.z;
	}

	public static final double smul(Vec v, Vec other)
	{
		return v.x() * other.x() + v.y() * other.y() + v.z() * other.z();
	}

	public final void mul(double k)
	{
		x *= k;
		y *= k;
		z *= k;
	}

	public static final void mul(Vec3d v, double k)
	{
		v.x *= k;
		v.y *= k;
		v.z *= k;
	}

	public static final Vec3d mul_c(Vec3d v, double k)
	{
		return new Vec3d(v.x * k, v.y * k, v.z * k);
	}

	/**
	 * Replaces this vector with the cross product of this and other; for example (1,0,0) and
	 * (0,1,0) give (0,0,1). ax and ay are computed first because they need the old z, which is
	 * overwritten before x and y are.
	 */
	public final void vmul(Vec3d other)
	{
		double ax = y * other.z - z * other.y;
		double ay = z * other.x - x * other.z;

		z = x * other.y - y * other.x;
		x = ax;
		y = ay;
	}

	public final void vmul_r(Vec3d v, Vec3d other)
	{
		x = v.y * other.z - v.z * other.y;
		y = v.z * other.x - v.x * other.z;
		z = v.x * other.y - v.y * other.x;
	}

	public static final void vmul(Vec3d v, Vec3d other)
	{
		double ax = v.y * other.z - v.z * other.y;
		double ay = v.z * other.x - v.x * other.z;

		v.z = v.x * other.y - v.y * other.x;
		v.x = ax;
		v.y = ay;
	}

	public static final Vec3d vmul_c(Vec3d v, Vec3d other)
	{
		return new Vec3d(v.y * other.z - v.z * other.y, v.z * other.x - v.x * other.z, v.x * other.y - v.y * other.x);
	}

	/**
	 * Exact comparison with no tolerance, so a value that differs from zero only by rounding
	 * counts as non-zero.
	 */
	public final boolean is0()
	{
		return x == 0.0 && y == 0.0 && z == 0.0;
	}

	/**
	 * Exact componentwise comparison, so vectors that differ only by rounding compare unequal.
	 */
	public final boolean isEq(Vec3d v)
	{
		return x == v.x && y == v.y && z == v.z;
	}

	public static final boolean isEq(Vec3d v, Vec3d other)
	{
		return v.x == other.x && v.y == other.y && v.z == other.z;
	}

	public double x;
	public double y;
	public double z;

}
