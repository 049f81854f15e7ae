/*
 * Affine transform helpers over float arrays. A 12-element "pos" holds a translation in indices
 * 0..2 and a 3x3 matrix stored column by column in 3..11, so element (row y, column z) sits at
 * 3+z*3+y; a 4-element rotation holds an axis followed by an angle in radians. RotToPos and
 * PosToRot convert between the two, the multiply methods compose or apply transforms, and
 * multiplyPosPos(a, b) applies b first. TransformToPos builds a pos from translation, rotation,
 * scale, scale orientation and center, and PosToTransform splits one back (center taken as zero)
 * through a singular value decomposition whose private helpers use row-major doubles. A second
 * group treats 4-element arrays as quaternions with the scalar last and uses them in
 * calcOrientation.
 */
package com.syrofen.jgdb.oracle.util.math;

public class Pos {

	/**
	 * Builds the rotation matrix for axis r[0..2] and angle r[3] with zero translation; the axis
	 * is normalized first. Example: axis (0,0,1), angle π/2 gives s=1, c=0, so p[4]=1 and p[6]=-1,
	 * a first column (0,1,0) that turns x onto y.
	 */
	public static final float[] RotToPos(float[] r) {
		float[] p =  new float[12];
		// Sine and cosine are taken before r is replaced, because norm returns a new 3-element
		// array that drops the angle. A zero-length axis leaves x=y=z=0, and the matrix becomes c
		// times the identity.
		float s =(float) Math.sin(r[3]);
		float c =(float) Math.cos(r[3]);
		float k = 1-c;
		r = norm(r);
		float x=r[0];
		float y=r[1];
		float z=r[2];
		// p[4] is row 1 of column 0 and p[6] is row 0 of column 1. Each mirrored pair shares the
		// (1−c) product and differs only in the sign of the sine term.
		p[3]=x*x*k+c;
		p[7]=y*y*k+c;
		p[11]=z*z*k+c;
		p[4]=x*y*k+z*s;
		p[5]=x*z*k-y*s;
		p[6]=x*y*k-z*s;
		p[8]=y*z*k+x*s;
		p[9]=x*z*k+y*s;
		p[10]=y*z*k-x*s;
		return p;
	}

	/**
	 * Recovers a unit axis and an angle in [−π, π] from the matrix part of p, ignoring
	 * translation. The identity gives c=1 and zero for every built component, so the zero-length
	 * branch returns {0,0,1,0}.
	 */
	public static final float[] PosToRot(float[] p) {
		float[] r = new float[4];
		// cosine of the rotation angle from the trace of the matrix
		float c = (p[3] + p[7] + p[11] - 1) / 2;
		// find largest diagonal element
		int leading;
		// Strict comparisons send ties to the later index, so three equal diagonals pick index 2.
		if ( p[3] > p[7] ) {
			leading = (p[3] > p[11]) ? 0 : 2;
		}
		else {
			leading = (p[7] > p[11]) ? 1 : 2;
		}
		// Each case builds 2(1−c)·(leading component)·(x,y,z): diagonal minus c, plus sums of
		// mirrored off-diagonal pairs, where the sine terms cancel. Starting from the largest
		// diagonal keeps this vector well away from zero whenever the angle is not zero.
		switch (leading) {
		case 0:
			r[0] = 2 * (p[3] - c);
			r[1] = p[4] + p[6];
			r[2] = p[5] + p[9];
			break;
		case 1:
			r[1] = 2 * (p[7] - c);
			r[2] = p[8] + p[10];
			r[0] = p[4] + p[6];
			break;
		case 2:
			r[2] = 2 * (p[11] - c);
			r[0] = p[5] + p[9];
			r[1] = p[8] + p[10];
			break;
		}
		// Length zero happens when 1−c is zero, that is, no rotation, so any axis will do.
		float len = vecmod(r);
		if (len == 0) {
			return new float[] { 0, 0, 1, 0 };
		}
		r[0] /= len;
		r[1] /= len;
		r[2] /= len;
		// Find largest axis component
		float xx=Math.abs(r[0]);
		float yy=Math.abs(r[1]);
		float zz=Math.abs(r[2]);
		if ( xx > yy ) {
			leading = (xx > zz) ? 0 : 2;
		}
		else {
			leading = (yy > zz) ? 1 : 2;
		}
		switch (leading) {
		case 0:
			// p[8]−p[10] equals 2·x·sin(angle), so dividing by 2·r[0] gives the sine with the axis
			// sign folded in, and atan2 with c yields the matching angle. The other two cases use
			// the y and z pairs in the same way.
			r[3] = (float) Math.atan2(((p[8] - p[10]) / (2 * r[0])), c);
			break;
		case 1:
			r[3] = (float) Math.atan2(((p[9] - p[5]) / (2 * r[1])), c);
			break;
		case 2:
			r[3] = (float) Math.atan2(((p[4] - p[6]) / (2 * r[2])), c);
			break;
		}
		return r;
	}

	/**
	 * Returns a new 3-element unit vector, or the very same array (extra elements included) when
	 * its length is zero.
	 */
	public static final float[] norm(float[] vec) {
		float len = vecmod(vec);
		if ( len == 0 )
			return vec;
		else
			return new float[]{ vec[0]/len, vec[1]/len, vec[2]/len };
	}

	public static final float vecmod(float[] vec) {
		return (float)Math.sqrt( vec[0]*vec[0] + vec[1]*vec[1] + vec[2]*vec[2]);
	}

	/**
	 * Applying the result equals applying p2 and then p1. x=0 treats p2's translation as an extra
	 * column, giving t1 + M1·t2, and x=1..3 give M1·M2. Translation slots start from p1[y], and
	 * matrix slots start at zero.
	 */
	public static final float[] multiplyPosPos(float[] p1, float[] p2) {
		float[] p = new float[12];
		for ( int y=0; y<3; y++ ) {
			p[y]=p1[y];
			for ( int x=0; x<4; x++ ) {
				float s = 0;
				for ( int z=0; z<3; z++ )
					s += p1[(z+1)*3+y]*p2[x*3+z];
				p[x*3+y] += s;
			}
		}
		return p;
	}

	public static final float[] multiplyPosVec(final float[] p, final float[] v) {
		float[] r = new float[3];
		for (int y = 0; y < 3; y++) {
			float s = p[y];
			for (int z = 0; z < 3; z++)
				s += p[(z + 1) * 3 + y] * v[z];
			r[y] = s;
		}
		return r;
	}

	public static final float[] multiplyPosVecNoMove(final float[] p, final float[] v) {
		float[] r = new float[3];
		for (int y = 0; y < 3; y++) {
			float s = 0;
			for (int z = 0; z < 3; z++)
				s += p[(z + 1) * 3 + y] * v[z];
			r[y] = s;
		}
		return r;
	}

	/**
	 * p's translation has no effect, because PosToRot reads only indices 3..11. r is applied
	 * before p's matrix.
	 */
	public static final float[] multiplyPosRot(float[] p, float[] r) {
		return PosToRot( multiplyPosPos(p, RotToPos(r)) );
	}

	public static final float[] multiplyRotRot(float[] r1, float[] r2) {
		return PosToRot( multiplyPosPos(RotToPos(r1),RotToPos(r2)) );
	}

	public static final float [] TransRotToPos(float [] t, float [] r) {
		float[] p = RotToPos( r );
		for ( int i=0; i<3; i++ )
			p[i]=t[i];
		return p;
	}

	/**
	 * The matrix part becomes the adjugate over the determinant, and the translation becomes
	 * −M⁻¹·t.
	 */
	public static final float [] invertPos(float[] s) {
		float[] p = new float[12];
		for ( int i=0; i<3; i++ )
			for ( int j=0; j<3; j++ ) {
				// Cyclic indices give each 2x2 minor its cofactor sign without an explicit
				// (−1)^(i+j). The value stored at row i, column j is the cofactor of M at row j,
				// column i, which is the adjugate entry.
				int i1=(i+1)%3;
				int i2=(i+2)%3;
				int j1=(j+1)%3;
				int j2=(j+2)%3;
				p[3+i+j*3]=s[3+i1*3+j1]*s[3+i2*3+j2]-s[3+i1*3+j2]*s[3+i2*3+j1];
			}

		// Row 0 of M dotted with column 0 of the adjugate gives the determinant. When it is zero,
		// the division is skipped.
		float d=p[3]*s[3]+p[4]*s[6]+p[5]*s[9];
		if ( d!=0 )
			for ( int i=3; i<12; i++ )
				p[i]/=d;

		for ( int i=0; i<3; i++ )
			p[i]=-s[0]*p[3+i]-s[1]*p[6+i]-s[2]*p[9+i];
		return p;
	}
	
	/**
	 * Applies −center, inverse scaleOrientation, scale, scaleOrientation, rotation, then
	 * translation+center to a point. Example: no rotation, scale (2,2,2), center (1,0,0),
	 * translation 0: the point (1,0,0) moves to 0, scales to 0 and returns to (1,0,0), so the
	 * center stays fixed.
	 */
	public static final float[] TransformToPos(float[] translation, 
	float[] rotation,
	float[] scale,
	float[] scaleOrientation,
	float[] center) {
		float[] pos = {
			translation[0] + center[0],
			translation[1] + center[1],
			translation[2] + center[2],
			1, 0, 0, 0, 1, 0, 0, 0, 1
		};
		float[] q = RotToPos(rotation);
		pos = multiplyPosPos(pos, q);
		q = RotToPos(scaleOrientation);
		pos = multiplyPosPos(pos, q);
		q = new float[]{
			0, 0, 0,
			scale[0], 0, 0,
			0, scale[1], 0,
			0, 0, scale[2]
		};
		pos = multiplyPosPos(pos, q);
		// Negating the angle inverts scaleOrientation, so scaling acts along the rotated axes.
		q = RotToPos(new float[]{
			scaleOrientation[0],
			scaleOrientation[1],
			scaleOrientation[2],
			-scaleOrientation[3]
		});
		pos = multiplyPosPos(pos, q);
		q = new float[]{
			-center[0],
			-center[1],
			-center[2],
			1, 0, 0, 0, 1, 0, 0, 0, 1
		};
		pos = multiplyPosPos(pos, q);
		return pos;
	}

	/**
	 * Writes into the caller's arrays. With M = U·S·Vᵀ, scale is S, scaleOrientation is V and
	 * rotation is U·Vᵀ, because M = (U·Vᵀ)·(V·S·Vᵀ).
	 */
	public static final void PosToTransform(
	float[] pos,
	float[] translation, 
	float[] rotation,
	float[] scale,
	float[] scaleOrientation) {
		for (int i = 0; i < 3; i++) {
			translation[i] = pos[i];
		}
		// Repacks the column-major matrix into row-major doubles, the a[row*3+col] layout the SVD
		// helpers use.
		double[] a = {pos[3], pos[6], pos[9], pos[4], pos[7], pos[10], pos[5], pos[8], pos[11]};
		double[] v = new double[9];
		double[] w = new double[3];
		// Afterwards a holds U, w the singular values and v holds V, all row-major.
		SVDecomposition(a, w, v);
		// Turns U and V into determinant +1 matrices. A mirrored M comes back with all three
		// scales negative.
		CheckRightRotations2(a, v, w);
		for (int i = 0; i < 3; i++) {
			scale[i] = (float) w[i];
		}
		// Equal scales make the scale axes ambiguous. When all three match, any orientation works,
		// so the identity is used.
		boolean bScaleXY = FloatsEqual(scale[0], scale[1]);
		boolean bScaleXZ = FloatsEqual(scale[0], scale[2]);
		boolean bScaleYZ = FloatsEqual(scale[1], scale[2]);
		if (bScaleXY && bScaleXZ) {
			scaleOrientation[0] = 0;
			scaleOrientation[1] = 0;
			scaleOrientation[2] = 1;
			scaleOrientation[3] = 0;
		} else {
			// The columns of this pos matrix are the columns of V.
			copyArray(scaleOrientation, PosToRot(
				new float[]{0, 0, 0, (float) v[0], (float) v[3], (float) v[6], 
				(float) v[1], (float) v[4], (float) v[7], (float) v[2], (float) v[5], (float) v[8]}));
			// When a pair of scales matches, the two matching axes can spin within their plane,
			// and this block picks a repeatable choice. m is the pos column of the distinct axis,
			// m2 the column replaced by a perpendicular vector, and m3 the column rebuilt by a
			// cross product.
			if (bScaleXZ || bScaleXY || bScaleYZ) {
				int j, m, k, coef, m2, m3;
				if (bScaleXZ) {
					j = 1;
					m = 6;
					k = 2;
					coef = 1;
					m2 = 3;
					m3 = 9;
				} else if (bScaleXY) {
					j = 2;
					m = 9;
					k = 1;
					coef = -1;
					m2 = 3;
					m3 = 6;
				} else {
					j = 0;
					m = 3;
					k = 1;
					coef = 1;
					m2 = 9;
					m3 = 6;
				}
				float[] posSO = RotToPos(scaleOrientation);
				// Flips the distinct axis so its y component is positive, or failing that its x,
				// then its z component, so the result does not depend on the sign the SVD
				// produced.
				if (posSO[m + 1] < 0 || 
					posSO[m + 1] == 0 && (posSO[m] < 0 || 
					posSO[m] == 0 && posSO[m + 2] < 0)) {
					for (int i = 0; i < 3; i++) {
						posSO[m + i] = -posSO[m + i];
					}
				}
				float[] vf = new float[3];
				// vf is e_j × axis: zero at index j and perpendicular to the distinct axis.
				// Example: j=1, axis (a,b,c) gives (c, 0, −a).
				vf[(j + 1) % 3] = -posSO[m + (j + 2) % 3];
				vf[(j + 2) % 3] = posSO[m + (j + 1) % 3];
				// When the axis lies near e_j, that product is too short to normalize well. A
				// second axis e_k gives another perpendicular vector, zero at index k.
				if (vecmod(vf) < 0.1) {
					vf = new float[3];
					vf[(k + 1) % 3] = coef * posSO[m + (k + 2) % 3];
					vf[(k + 2) % 3] = -coef * posSO[m + (k + 1) % 3];
				}
				vf = norm(vf);
				for (int i = 0; i < 3; i++) {
					posSO[m2 + i] = vf[i];
				}
				// m4 and m5 are the columns that cyclically follow m3 (3→6→9→3), so m4 × m5
				// completes a right-handed orthonormal frame. Example: m3=6 gives m4=9 and m5=3.
				int m4 = m3 % 9 + 3;
				int m5 = m4 % 9 + 3;
				for (int i = 0; i < 3; i++) {
					int i2 = (i + 1) % 3;
					int i3 = (i + 2) % 3;
					posSO[m3 + i] = posSO[m4 + i2] * posSO[m5 + i3] - posSO[m4+ i3] * posSO[m5 + i2];
				}
				copyArray(scaleOrientation, PosToRot(posSO));
			}
		}
		// vf is Vᵀ and at is U, so mRot = U·Vᵀ. Turning V within the plane of two equal scales
		// leaves V·S·Vᵀ unchanged, so the original V stays valid here.
		float[] vf = {0, 0, 0,
			(float) v[0], (float) v[1], (float) v[2], 
			(float) v[3], (float) v[4], (float) v[5], 
			(float) v[6], (float) v[7], (float) v[8]};
		float[] at = {0, 0, 0,
			(float) a[0], (float) a[3], (float) a[6], 
			(float) a[1], (float) a[4], (float) a[7], 
			(float) a[2], (float) a[5], (float) a[8]};
		float[] mRot = multiplyPosPos(at, vf);
		copyArray(rotation, PosToRot(mRot));
	}

	// Singular value decomposition of a 3x3 row-major matrix:
	// a is replaced by U, w receives the singular values, v receives V.
	private static final void SVDecomposition(double[] a, double[] w, double[] v) {
		int nm = 0;
		double anorm, c, f, g, h, s, x, y, z, r;
		anorm = g = 0.0;
		double[] rv1 = new double[3];
		// w receives the diagonal and rv1 the superdiagonal, with rv1[0] = 0. anorm is the scale
		// for later tests, which treat a value as negligible when adding it to anorm changes
		// nothing.
		anorm = biDiag(a, w, rv1);
		initialWV(a, w, v, rv1);
		// Works from the bottom singular value up, with at most 30 shifted QR sweeps per k.
		// Without convergence, the loop moves on to k−1.
		for (int k = 2; k >= 0; k--) {
			for (int its = 1; its <= 30; its++) {
				boolean flag = true;
				int l;
				// Finds the top l of the unreduced block that ends at k. rv1[0] stays 0, so the
				// first test always stops at l=0 and w[−1] is never read.
				for (l = k; l >= 0; l--) {
					nm = l - 1;
					if (Math.abs(rv1[l]) + anorm == anorm) {
						flag = false;
						break;
					}
					if (Math.abs(w[nm]) + anorm == anorm) {
						break;
					}
				}
				// w[l−1] is negligible, so rotations on columns nm and i of U clear the
				// superdiagonal from l to k.
				if (flag) {
					c = 0.0;
					s = 1.0;
					for (int i = l; i <= k; i++) {
						f = s * rv1[i];
						if (Math.abs(f) + anorm != anorm) {
							g = w[i];
							h = PYTHAG(f, g);
							w[i] = h;
							h = 1.0 / h;
							c = g * h;
							s = -f * h;
							for (int j = 0; j < 3; j++) {
								y = a[j * 3 + nm];
								z = a[j * 3 + i];
								a[j * 3 + nm] = y * c + z * s;
								a[j * 3 + i] = z * c - y * s;
							}
						}
					}
				}
				z = w[k];
				// Converged: a negative w[k] is flipped together with column k of V, which keeps
				// U·S·Vᵀ unchanged.
				if (l == k) {
					if (z < 0.0) {
						w[k] = -z;
						for (int j = 0; j < 3; j++) {
							v[j * 3 + k] = -v[j * 3 + k];
						}
					}
					break;
				}
				// The shift comes from the bottom 2x2 minor of the block.
				x = w[l];
				nm = k - 1;
				y = w[nm];
				g = rv1[nm];
				h = rv1[k];
				f = ((y - z) * (y + z) + (g - h) * (g + h)) / (2.0 * h * y);
				g = PYTHAG(f, 1.0);
				r = (f >= 0 ? g : -g);
				f = ((x - z) * (x + z) + h * (y / (f + r) - h)) / x;
				s = c = 1.0;
				// Chases the bulge down the block. Each j rotates columns j and i of V and then of
				// U.
				for (int j = l; j <= nm; j++) {
					int i = j + 1;
					g = rv1[i];
					y = w[i];
					h = s * g;
					g = c * g;
					z = PYTHAG(f, h);
					rv1[j] = z;
					c = f / z;
					s = h / z;
					f = x * c + g * s;
					g = g * c - x * s;
					h = y * s;
					y *= c;
					int jj;
					for (jj = 0; jj < 3; jj++) {
						x = v[jj * 3 + j];
						z = v[jj * 3 + i];
						v[jj * 3 + j] = x * c + z * s;
						v[jj * 3 + i] = z * c - x * s;
					}
					z = PYTHAG(f, h);
					w[j] = z;
					if (z != 0.0) {
						z = 1.0 / z;
						c = f * z;
						s = h * z;
					}
					f = c * g + s * y;
					x = c * y - s * g;
					for (jj = 0; jj < 3; jj++) {
						y = a[jj * 3 + j];
						z = a[jj * 3 + i];
						a[jj * 3 + j] = y * c + z * s;
						a[jj * 3 + i] = z * c - y * s;
					}
				}
				// Stores the new last superdiagonal and diagonal values for the next convergence
				// test.
				rv1[l] = 0.0;
				rv1[k] = f;
				w[k] = x;
			}
		}
	}

	/**
	 * Keeps U·diag(s)·Vᵀ unchanged while giving r1 (U) and r2 (V) determinant +1.
	 */
	private static final void CheckRightRotations2(double[] r1, double[] r2, double[] s) {
		for (int i = 0; i < 3; i++) {
			if (s[i] < 0) {
				for (int j = 0; j < 3; j++) {
					r1[j * 3 + i] = -r1[j * 3 + i];
				}
				s[i] = -s[i];
			}
		}
		// A determinant far from ±1 means the matrix is not orthogonal, and the RuntimeException
		// propagates out of PosToTransform.
		double d1 = Determinant(r1);
		double d2 = Determinant(r2);
		if (Math.abs(Math.abs(d1) - 1) > 0.0001) {
			throw new RuntimeException("CheckRightRotations2: |d1|!=1");
		}
		double d1xd2 = d1 * d2;
		if (Math.abs(Math.abs(d1xd2) - 1) > 0.0001) {
			throw new RuntimeException("CheckRightRotations2: |d1*d2|!=1");
		}
		// Negating a whole 3x3 matrix flips its determinant. For opposite signs, the negative one
		// and all of s are negated; when both are negative, both are negated.
		if (d1xd2 < 0) {
			for (int i = 0; i < 9; i++) {
				if (d1 < 0) {
					r1[i] = -r1[i];
				} else {
					r2[i] = -r2[i];
				}
			}
			for (int i = 0; i < 3; i++) {
				s[i] = -s[i];
			}
		} else if (d1 < 0) {
			for (int i = 0; i < 9; i++) {
				r1[i] = -r1[i];
				r2[i] = -r2[i];
			}
		}
	}

	/**
	 * Relative tolerance of 1e-5 of the larger magnitude, and two values both below 1e-5 count as
	 * equal. Example: 2 and 2.00001 differ by 1e-5, under 2e-5, so they match; 2 and 2.0001 don't.
	 */
	private static final boolean FloatsEqual(float x, float y) {
		double ax = Math.abs(x);
		double ay = Math.abs(y);
		if (ax < 1e-5 && ay < 1e-5) {
			return true;
		}
		return Math.abs(x - y) < Math.max(ax, ay) * 1e-5;
	}
	
	private static final void copyArray(float[] dest, float[] src) {
		for (int i = 0; i < src.length; i++) {
			dest[i] = src[i];
		}
	}

	// Householder reduction to bidiagonal form; returns the matrix norm estimate
	private static final double biDiag(double[] a, double[] w, double[] rv1) {
		double anorm, f, g, h, s, scale;
		g = scale = anorm = 0.0;
		// Left reflections zero column i below the diagonal, and right ones zero row i past the
		// superdiagonal. Their vectors stay in a for initialWV.
		for (int i = 0; i < 3; i++) {
			int k, j, l = i + 1;
			rv1[i] = scale * g;
			h = s = scale = 0.0;
			g = 0.0;
			if (i < 3) {
				for (k = i; k < 3; k++) {
					scale += Math.abs(a[k * 3 + i]);
				}
				if (scale > 0.0) {
					for (k = i; k < 3; k++) {
						a[k * 3 + i] /= scale;
						s += a[k * 3 + i] * a[k * 3 + i];
					}
					// a[i*4] is the diagonal a[i][i]. g takes the sign opposite to f, so f − g
					// never cancels.
					f = a[i * 4];
					g = Math.sqrt(s);
					if (f >= 0) {
						g = -g;
					}
					h = f * g - s;
					a[i * 4] = f - g;
					if (i != 2) {
						for (j = l; j < 3; j++) {
							s = 0.0;
							for (k = i; k < 3; k++) {
								s += a[k * 3 + i] * a[k * 3 + j];
							}
							f = s / h;
							for (k = i; k < 3; k++) {
								a[k * 3 + j] += f * a[k * 3 + i];
							}
						}
					}
					for (k = i; k < 3; k++) {
						a[k * 3 + i] *= scale;
					}
				}
			}
			w[i] = scale * g;
			g = s = scale = 0.0;
			if (i < 3 && i != 2) {
				for (k = l; k < 3; k++) {
					scale += Math.abs(a[i * 3 + k]);
				}
				if (scale != 0.0) {
					for (k = l; k < 3; k++) {
						a[i * 3 + k] /= scale;
						s += a[i * 3 + k] * a[i * 3 + k];
					}
					f = a[i * 3 + l];
					g = Math.sqrt(s);
					if (f >= 0) {
						g = -g;
					}
					h = f * g - s;
					a[i * 3 + l] = f - g;
					for (k = l; k < 3; k++) {
						// rv1 briefly holds the scaled reflection vector; the next pass stores the
						// superdiagonal over it.
						rv1[k] = a[i * 3 + k] / h;
					}
					if (i != 2) {
						for (j = l; j < 3; j++) {
							s = 0.0;
							for (k = l; k < 3; k++) {
								s += a[j * 3 + k] * a[i * 3 + k];
							}
							for (k = l; k < 3; k++) {
								a[j * 3 + k] += s * rv1[k];
							}
						}
					}
					for (k = l; k < 3; k++) {
						a[i * 3 + k] *= scale;
					}
				}
			}
			double r = Math.abs(w[i]) + Math.abs(rv1[i]);
			if (r > anorm) {
				anorm = r;
			}
		}
		return anorm;
	}

	/**
	 * Turns the stored reflections into explicit matrices: the first loop builds V from the right
	 * reflections, and the second rebuilds a into U. It needs the a, w and rv1 that biDiag just
	 * produced.
	 */
	private static final void initialWV(double[] a, double[] w, double[] v, double[] rv1) {
		double g = 0.0;
		int i;
		for (i = 2; i >= 0; i--) {
			int l = i + 1;
			if (i < 2) {
				// g is rv1[i+1], the superdiagonal of row i. Zero means no right reflection was
				// applied there.
				if (g != 0.0) {
					int j;
					for (j = l; j < 3; j++) {
						v[j * 3 + i] = a[i * 3 + j] / a[i * 3 + l] / g;
					}
					for (j = l; j < 3; j++) {
						double s = 0.0;
						int k;
						for (k = l; k < 3; k++) {
							s += a[i * 3 + k] * v[k * 3 + j];
						}
						for (k = l; k < 3; k++) {
							v[k * 3 + j] += s * v[k * 3 + i];
						}
					}
				}
				for (int j = l; j < 3; j++) {
					v[j * 3 + i] = 0.0;
					v[i * 3 + j] = 0.0;
				}
			}
			v[i * 4] = 1.0;
			g = rv1[i];
		} // for i
		for (i = 2; i >= 0; i--) {
			int j;
			int l = i + 1;
			g = w[i];
			if (i < 2) {
				for (j = l; j < 3; j++) {
					a[i * 3 + j] = 0.0;
				}
			}
			// A zero diagonal leaves column i of U as e_i once 1 is added below.
			if (g != 0.0) {
				g = 1.0 / g;
				if (i != 2) {
					for (j = l; j < 3; j++) {
						double s = 0.0;
						int k;
						for (k = l; k < 3; k++) {
							s += a[k * 3 + i] * a[k * 3 + j];
						}
						double f = (s / a[i * 4]) * g;
						for (k = i; k < 3; k++) {
							a[k * 3 + j] += f * a[k * 3 + i];
						}
					}
				}
				for (j = i; j < 3; j++) {
					a[j * 3 + i] *= g;
				}
			} else {
				for (j = i; j < 3; j++) {
					a[j * 3 + i] = 0.0;
				}
			}
			a[i * 4] += 1.0;
		}
	}

	/**
	 * Computes √(a²+b²) from the ratio of the smaller to the larger magnitude, so neither value is
	 * squared directly. Example: 3 and 4 give c=0.75 and 4·√1.5625 = 5; two zeros return 0.
	 */
	private static final double PYTHAG(double a, double b) {
		double c, at = Math.abs(a), bt = Math.abs(b);
		if (at > bt) {
			c = bt / at;
			return at * Math.sqrt(1.0 + c * c);
		} else if (bt == 0.0) {
			return 0.0;
		} else {
			c = at / bt;
			return bt * Math.sqrt(1.0 + c * c);
		}
	}

	/**
	 * First-row cofactor expansion; a matrix and its transpose give the same value.
	 */
	private static final double Determinant(double[] matr) {
		return matr[0] * (matr[4] * matr[8] - matr[5] * matr[7]) +
		matr[1] * (matr[5] * matr[6] - matr[3] * matr[8]) +
		matr[2] * (matr[3] * matr[7] - matr[4] * matr[6]);
	}

	public static final float[] vAdd(float[] v1, float[] v2) {
		return new float[] { v1[0]+v2[0], v1[1]+v2[1], v1[2]+v2[2] };
	}

	public static final float[] vSub(float[] v1, float[] v2) {
		return new float[] { v1[0]-v2[0], v1[1]-v2[1], v1[2]-v2[2] };
	}

	public static final float vDot(float[] v1, float[] v2) {
		return v1[0]*v2[0] + v1[1]*v2[1] + v1[2]*v2[2];
	}

	public static final float[] vScalarMul(float[] v, float value) {
		return new float[] { v[0]*value, v[1]*value, v[2]*value };
	}

	/**
	 * Quaternion (axis·sin(θ/2), cos(θ/2)); the axis should be unit length. The clamp stops acos
	 * from returning NaN when rounding pushes a dot product just past ±1. Example: 0 gives θ=π/2
	 * and √2/2 for both halves.
	 */
	public static final float[] buildRotateQuaternion(float[] axis, float cosAngle) {
		float angle = 0;
		float sinHalfAngle = 0;
		float cosHalfAngle = 0;
		float r = 0;
		if (cosAngle > 1.0) {
			cosAngle = 1;
		}
		if (cosAngle < -1.0) {
			cosAngle = -1;
		}
		angle = (float)Math.acos(cosAngle);
		sinHalfAngle = (float)Math.sin(angle / 2.0);
		cosHalfAngle = (float)Math.cos(angle / 2.0);
		float[] xyz = vScalarMul(axis, sinHalfAngle);
		return new float[] { xyz[0], xyz[1], xyz[2], cosHalfAngle };
	}

	public static final float[] vCross(float[] v1, float[] v2)
	{
		return new float[] {
			v1[1]*v2[2] - v1[2]*v2[1] ,
			v1[2]*v2[0] - v1[0]*v2[2],
			v1[0]*v2[1] - v1[1]*v2[0]
		};
	}

	/**
	 * Hamilton product: xyz = q1×q2 + q2.w·q1 + q1.w·q2, and w = q1.w·q2.w − q1·q2. The 3-vector
	 * helpers read only indices 0..2, so they accept these arrays.
	 */
	public static final float[] QQMul(float[] q1, float[] q2)  {
		float[] a1, a2;
		float[] tempV;
		float[] r = new float[4];
		a1 = vCross(q1, q2);
		r[0] = a1[0];
		r[1] = a1[1];
		r[2] = a1[2];
		r[3] = q1[3] * q2[3] - vDot(q1, q2);
		tempV = vScalarMul(q1, q2[3]);
		a2 = vAdd(tempV, r);
		r[0] = a2[0];
		r[1] = a2[1];
		r[2] = a2[2];
		tempV = vScalarMul(q2, q1[3]);
		a2 = vAdd(tempV, r);
		r[0] = a2[0];
		r[1] = a2[1];
		r[2] = a2[2];
		return r;
	}

	/**
	 * Overwrites vec[0..2] with the axis, leaves vec[3] and returns 2·acos(w), in [0, 2π].
	 * Example: (0, 0, √2/2, √2/2) gives angle π/2 and axis (0,0,1).
	 */
	public static final float toAxisAngle(float[] vec) {
		float[] rotAxis = null;
		float rotAngle = 0;
		// quaternion -> axis-angle rotation
		float halfAngle = (float)Math.acos(vec[3]);
		float sinHalfAngle = (float)Math.sin(halfAngle);
		rotAngle = halfAngle * 2.0f;
		if (sinHalfAngle < 0.00000001f && sinHalfAngle > -0.00000001f) {
			// axis is arbitrary for a zero angle
			rotAxis = new float[] {1, 0, 0};
		} else {
			// normalize axis
			sinHalfAngle = 1.0f / sinHalfAngle;
			rotAxis = vScalarMul(vec, sinHalfAngle);
		}
		vec[0] = rotAxis[0];
		vec[1] = rotAxis[1];
		vec[2] = rotAxis[2];
		return rotAngle;
	}

	/**
	 * Rotates a view that looks along −z with +y up so that it looks from pos toward at. A first
	 * rotation aims −z along n, and a second about n lines the rotated y axis up with up.
	 */
	public static final float[] calcOrientation(float[] pos, float[] at, float[] up)  {
		float[] rotAxis = {0, 0, 0};

		// calculate normal vector (pointing direction)
		float[] n = vSub(at, pos);
		n = norm(n);

		// normalized UP vector calculation
		up = norm(up);
		float tempD = vDot(up, n);
		float[] tempV = vScalarMul(n, tempD);
		// Removes the part of up along n. If up is parallel to n, v comes out zero and stays zero
		// through norm.
		float[] v = vSub(up, tempV);
		v = norm(v);

		// calculate normal quaternion
		float[] normAxis = {n[1], -n[0], 0};
		float[] normQuat = null;
		// Looking along +z needs a half turn about y. Looking along −z, or a zero n when pos
		// equals at, needs no turn.
		if (vDot(normAxis, normAxis) < 0.00000001) {
			if (n[2] > .0) { 
				normQuat = new float[] {0, 1, 0, 0};
			} else {
				normQuat = new float[] {0, 0, 0, 1};
			}
		} else {
			normAxis = norm(normAxis);
			normQuat = buildRotateQuaternion(normAxis, -n[2]);
		}

		// calculate new UP vector
		float[] a1 = vScalarMul(normQuat, -1.0f);
		float[] invNormQuat = {a1[0], a1[1], a1[2], normQuat[3]};
		float[] yQuat = {0, 1, 0, 0};
		float[] newYQuat = QQMul(normQuat, yQuat);
		newYQuat = QQMul(newYQuat, invNormQuat);
		float[] newY = {newYQuat[0], newYQuat[1], newYQuat[2]};

		// orientate in desired direction
		tempV = vCross(newY, v);
		// newY and v are parallel or opposite, so the cross product gives no axis. The direction n,
		// perpendicular to both, is used instead, with a second fallback when n is zero.
		if (vDot(tempV, tempV) < 0.00000001) {
			tempV = new float[]{n[0], n[1], n[2]};
			if (vDot(tempV ,tempV) < 0.00000001) {
				tempV = new float[]{v[2], 0, -v[0]}; 
			}
		}
		tempV = norm(tempV);
		float[] rotYQuat = buildRotateQuaternion(tempV, vDot(newY, v));
		// The product applies normQuat first and then turns newY onto v.
		float[] rotQuat  = QQMul(rotYQuat, normQuat);

		//now get axis-angle
		float angle = toAxisAngle(rotQuat);
		return new float[] {rotQuat[0], rotQuat[1], rotQuat[2], angle};
	}
}
