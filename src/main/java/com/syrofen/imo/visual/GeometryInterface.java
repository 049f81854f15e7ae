/*
 * Declares coordinate and index array access with sizes, matching Geometry's methods.
 */
package com.syrofen.imo.visual;

public interface GeometryInterface
{
	float[] getCoordArray();

	int getPointsCount();

	void setCoordArray(float[] array, int size);

	int[] getIndexArray();

	int getIndexArraySize();

	void setIndexArray(int[] array, int size);
}
