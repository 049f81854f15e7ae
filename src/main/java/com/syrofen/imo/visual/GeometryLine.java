/*
 * Holds line geometry as a flat coordinate array plus an index array of point pairs, with a
 * material that a selected flag can swap for a shared red one. The BoundBox constructor builds the
 * eight corners of a box and the twelve corner pairs that form its edges, with a white emissive
 * material. m_pointsCount stores a float count, and getPointsCount divides it by 3 to give points.
 */
package com.syrofen.imo.visual;

import com.syrofen.jgdb.oracle.Beans.BoundBox;

public class GeometryLine
{
	/**
	 * Shared by every instance; the static block gives it a red emissive colour.
	 */
	public static Material SELECTED_MATERIAL = new Material();
    public Object renderObject;

	static
	{
		SELECTED_MATERIAL.emissiveColor = new float[] {1.0f, 0.0f, 0.0f};
	}
	
	public GeometryLine(float[] pointsArray, int[] indexArray)
	{
		m_pointsArray = pointsArray;
		// Stores the array length, a float count, so getPointsCount reports length/3.
		m_pointsCount = pointsArray.length;
		m_indexArray = indexArray;
		m_indexCount = indexArray.length;
		m_material = new Material();
	}
	
	public void setMaterialObject(Material material)
	{
		m_material = material;

	}

	public final Material getMaterial(boolean selected)
	{
		return selected
				? SELECTED_MATERIAL
				: m_material;
	}

	/**
	 * Unlike setCoordArray below, this leaves renderObject as it is.
	 */
	public void setCoordsArray(float[] array, int size)
	{
		m_pointsArray = array;
		m_pointsCount = size;
	}

	public float[] getCoordArray()
	{
		return m_pointsArray;
	}

	public int getPointsCount()
	{
		// For the box outline: 24 floats give 8 points.
		return m_pointsCount/3;
	}

	public void setIndexArray(int[] array, int size)
	{
		m_indexArray = array;
		m_indexCount = size;
	}

	public int[] getIndexArray()
	{
		return m_indexArray;
	}

	public int getIndexArraySize()
	{
		return m_indexCount;
	}

	private float[]		m_pointsArray = null;
	private int			m_pointsCount;

	private int[]		m_indexArray = null;
	private int			m_indexCount;

	private Material	m_material = null;


    public GeometryLine (BoundBox box)
    {
		// array[0] holds the maximum corner and array[1] the minimum.
		double[] maxf = box.m_bbMax.get();
		double[] minf = box.m_bbMin.get();
		float[][] array =
				{{ (float) maxf[0], (float) maxf[1], (float) maxf[2] },
					{ (float) minf[0], (float) minf[1], (float) minf[2] }};

		float[] coordArray = new float[24];
		int position = 0;
		// Corner number is 4i+2j+k, where i, j and k pick max or min for x, y and z; corner 0 is
		// all maxima and corner 7 all minima.
		for (int i = 0; i < 2; i++)
			for (int j = 0; j < 2; j++)
				for (int k = 0; k < 2; k++)
				{
					coordArray[position] = array[i][0];
					coordArray[position + 1] = array[j][1];
					coordArray[position + 2] = array[k][2];
					position += 3;
				}

		// Read as twelve pairs: the first row links corners that differ only in z, the second only
		// in y, the third only in x.
		int[] indexArray = {
			0, 1, 2, 3, 4, 5, 6, 7,
			0, 2, 1, 3, 4, 6, 5, 7,
			0, 4, 1, 5, 2, 6, 3, 7
		};
		setCoordsArray(coordArray, 24);
		setIndexArray(indexArray, 24);
		m_material = new Material();
		m_material.emissiveColor = new float[] { 1.0f, 1.0f, 1.0f };
    }

	/**
	 * Same as setCoordsArray, and also resets renderObject.
	 */
	public void setCoordArray(float[] array, int size)
	{
		m_pointsArray = array;
		m_pointsCount = size;
		renderObject = null;
	}
}
