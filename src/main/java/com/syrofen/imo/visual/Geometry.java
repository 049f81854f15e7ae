/*
 * Holds a triangle mesh built from a VRML Shape whose geometry is an IndexedFaceSet, along with
 * its material, bounding box and per-corner normals. The constructor checks the node chain, copies
 * the point array, splits the coordIndex list into faces at each -1, keeps triangles as they are
 * and triangulates larger polygons. Normals are built lazily by calcNormals, which averages face
 * normals around each vertex unless the faces meet at more than the crease angle. Setters that
 * replace coordinates, indexes or normals clear renderObject, and the first two also clear the
 * normals so they are rebuilt on the next read.
 */
package com.syrofen.imo.visual;

import com.syrofen.imo.core.MOException;
import com.syrofen.jgdb.api.gdb.Vec;
import com.syrofen.jgdb.oracle.Beans.BoundBox;
import com.syrofen.jgdb.oracle.picker.BBoxPicker;
import com.syrofen.jgdb.oracle.picker.ifs.Picker;
import com.syrofen.jgdb.oracle.util.math.Vec3d;
import com.syrofen.jgdb.oracle.util.math.doubleMath;
import com.syrofen.jgdb.oracle.util.tess.Delaunay;
import com.syrofen.stdio.vrml.Field;
import com.syrofen.stdio.vrml.Node;
import com.syrofen.stdio.vrml.fields.MFInt32;
import com.syrofen.stdio.vrml.fields.MFVec3f;
import com.syrofen.stdio.vrml.fields.SFBool;
import com.syrofen.stdio.vrml.fields.SFFloat;
import com.syrofen.stdio.vrml.fields.SFNode;

import java.util.TreeMap;
import java.util.Vector;

public class Geometry
{
    /**
     * Reset to null by setCoordArray, setIndexArray, setNormalArray and calcNormals, so it never
     * outlives the data it was made from.
     */
    public Object				renderObject;

	/**
	 * Flat x, y, z triples; point p occupies entries 3p to 3p+2, and pointsCount counts points,
	 * not floats.
	 */
	private float[]		coordArray;
	private int 		pointsCount;

	/**
	 * Three entries per triangle; the array can be longer than indexArraySize, and only the first
	 * indexArraySize entries are valid.
	 */
	private int[]		indexArray;
	private int			indexArraySize;

	private float[]		normalArray;
	/**
	 * Parallel to indexArray: entry n names the normal (a triple in normalArray) used at triangle
	 * corner n.
	 */
	private int[]		normalIndexArray;

	private Material	material = new Material();
    private BoundBox    bbox = new BoundBox();

    private boolean		highlight;

	private boolean ccw;
	private boolean solid;
	/**
	 * Read in radians by Math.cos in calcNormals; zero is replaced by 1 wherever it is read or
	 * set.
	 */
	private float creaseAngle;


	/**
	 * Growable int buffer that doubles its capacity when full; getArray returns the backing array,
	 * whose length is usually larger than getArraySize.
	 */
	private final class indexLogArray
	{
		private int[]			m_base;
		private int				m_position;

		public indexLogArray (int capacity)
		{
			m_base = new int[capacity];
			m_position = 0;
		}

		public final void add (final int value)
		{
			if (m_position == m_base.length)
			{
				int[] newArray = new int[m_base.length*2];
				System.arraycopy(m_base, 0, newArray, 0, m_position);
				m_base = newArray;
			}
			m_base[m_position++] = value;
		}

		public final void add (int a, int b, int c)
		{
			add(a);
			add(b);
			add(c);
		}

		public final int[] getArray()
		{
			return m_base;
		}

		public final int getArraySize()
		{
			return m_position;
		}
	}

	/**
	 * Views one point of a flat coordinate array as a Vec without copying; set chooses the point,
	 * and x, y and z read its three floats.
	 */
	private static class VecFromArray implements Vec
	{
		private float[]		coordArray;
		private int			index = 0;

		public VecFromArray(float[] array)
		{
			coordArray = array;
		}

		public final void set(int i)
		{
			index = i;
		}

		public final Vec toVec(double x, double y, double z)
		{
			return null;
		}

		public final double x()
		{
			return coordArray[index*3 + 0];
		}
		public final double y()
		{
			return coordArray[index*3 + 1];
		}
		public final double z()
		{
			return coordArray[index*3 + 2];
		}

		public final double[] get()
		{
			return null;
		}
	}

    public Geometry () 
    { 
    }

	/**
	 * Every missing or wrongly typed link in the chain Shape, geometry, IndexedFaceSet, coord,
	 * Coordinate, point, plus coordIndex, raises the same MOException.
	 */
	public Geometry (final Node shape) throws MOException
	{
		if (!shape.getType().equals("Shape"))
			throw new MOException("Bad IndexedFaceSet data");

		Field geometryField = shape.getField("geometry");
		if (geometryField == null)
			throw new MOException("Bad IndexedFaceSet data");

		SFNode gSFField = (SFNode) geometryField;
		Node indexedFS = gSFField.getValue();
		if (indexedFS == null)
			throw new MOException("Bad IndexedFaceSet data");

		if (!indexedFS.getType().equals("IndexedFaceSet"))
			throw new MOException("Bad IndexedFaceSet data");

		Field coordField = indexedFS.getField("coord");
		if (coordField == null)
			throw new MOException("Bad IndexedFaceSet data");
		SFNode cSFField = (SFNode) coordField;
		Node Coordinate = cSFField.getValue();
		if (Coordinate == null)
			throw new MOException("Bad IndexedFaceSet data");

		if (!Coordinate.getType().equals("Coordinate"))
			throw new MOException("Bad IndexedFaceSet data");

		Field coordPoint = Coordinate.getField("point");
		if (coordPoint == null)
			throw new MOException("Bad IndexedFaceSet data");
		MFVec3f pointsField = (MFVec3f) coordPoint;
		coordArray = pointsField.getArray();
		pointsCount = pointsField.getLength();

		// A null or empty point list is rejected, so later steps can read at least one point.
		if ((coordArray == null) || (pointsCount == 0))
			throw new MOException("Bad IndexedFaceSet data");

		Field coordIndex = indexedFS.getField("coordIndex");
		if (coordIndex == null)
			throw new MOException("Bad IndexedFaceSet data");
		MFInt32 coordsIndex = (MFInt32) coordIndex;

		Delaunay del = new Delaunay();
		indexLogArray array = new indexLogArray(300);

		int[] vrmlIndexArray = coordsIndex.getArray();

		// Triangles are copied as they are, other polygons are triangulated
		int i = 0;
		// i always points at the first index of the next face; each face ends at a -1 or at the
		// end of the list.
		while (i < coordsIndex.getLength())
		{
			int j;
			// j becomes the face's vertex count, the number of entries before the next -1.
			for (j = 0; (i+j < coordsIndex.getLength()) && (vrmlIndexArray[i + j] != -1); j++);
			if (j == 3)
			{
				array.add(vrmlIndexArray[i], vrmlIndexArray[i+1], vrmlIndexArray[i+2]);
				// Skips the three indexes and the -1 after them; for example, 0,1,2,-1,0,2,3,4,-1
				// copies the first face and moves i to 4.
				i += 4;
				continue;
			}

			Vec3d[] face = new Vec3d[j];

			for (int k = 0; k < j; k++)
			{
				int n = vrmlIndexArray[i + k]*3;
				face[k] = new Vec3d(coordArray[n], coordArray[n + 1], coordArray[n + 2]);
			}
			// Triangle entries are positions within the face, so they are mapped back through
			// vrmlIndexArray at offset i; the quad above yields triangles over points 0, 2, 3 and
			// 4.
			int[][] triang = del.triangulate(face, false);
			for (int k = 0, m = triang.length; k < m; k++)
			{
				int[] vertexes = { vrmlIndexArray[i+triang[k][0]], vrmlIndexArray[i+triang[k][1]], vrmlIndexArray[i+triang[k][2]] };
				// Triangles that repeat a point have no area and are dropped.
				if (vertexes[0] == vertexes[1] || vertexes[0] == vertexes[2] || vertexes[1] == vertexes[2])
					continue;
				for (int l = 0; l < 3; l++)
					array.add(vertexes[l]);
			}
			// Moves past the face and its -1, to 9 in the example.
			i += j+1;
		}

		// With a single point the default BoundBox is kept; otherwise the box starts at point 0
		// and is grown by points 1 to pointsCount-1.
		if (pointsCount > 1)
		{
			bbox.m_bbMin = new Vec3d(coordArray[0], coordArray[1], coordArray[2]);
			bbox.m_bbMax = new Vec3d(coordArray[0], coordArray[1], coordArray[2]);
			VecFromArray myHelper = new VecFromArray(coordArray);

			myHelper.set(1);
			for (int i1 = 1; i1 < pointsCount; )
			{
				bbox.EnlargeWithVec(myHelper);
				// The last set moves to pointsCount, but the loop ends before that point is read.
				myHelper.set(++i1);
			}
		}

		this.indexArray = array.getArray();
		this.indexArraySize = array.getArraySize();

        SFBool  sfBool;
        SFFloat flt;

        // Absent fields keep Java defaults: ccw and solid false, creaseAngle 0.
        sfBool = (SFBool)indexedFS.getField("ccw");
        if (sfBool != null)
            ccw = sfBool.getValue();
        sfBool = (SFBool)indexedFS.getField("solid");
        if (sfBool != null)
    		solid = sfBool.getValue();
        flt = (SFFloat)indexedFS.getField("creaseAngle");
        if (flt != null)
            creaseAngle = flt.getValue();

		material = new Material (shape);
	}

	// IMPL: Set appearance of shape node
	public void setAppearance (final Node shape)
	{
		material = new Material (shape);
	}

// Return shared array - do not modify it!
	public float[] getCoordArray()
	{
		return coordArray;
	}

	public int getPointsCount()
	{
		return pointsCount;
	}

	/**
	 * Dropping normalArray makes the next getNormalArray or getNormalIndexArray call rebuild
	 * normals for the new points.
	 */
	public void setCoordArray(float[] array, int size)
	{
		coordArray = array;
		pointsCount = size;
		normalArray = null;
		renderObject = null;
	}

// Return shared array - do not modify it!
	public int[] getIndexArray()
	{
		return indexArray;
	}

	public int getIndexArraySize()
	{
		return indexArraySize;
	}

	public void setIndexArray(int[] array, int size)
	{
		indexArray = array;
		indexArraySize = size;
		normalArray = null;
		renderObject = null;
	}

	/**
	 * Integer division: 9 valid indexes give 3 triangles.
	 */
	public int getTraingleCount()
	{
		return indexArraySize/3;
	}

// maybe private, for internal use only!!!
	public float[] getNormalArray()
	{
		// Normals are built on first use, after both arrays have been cleared by a setter.
		if (normalIndexArray == null || normalArray == null)
			calcNormals();
		return normalArray;
	}

	public void setNormalArray(float[] array, int[] array1)
	{
		normalArray = array;
		normalIndexArray = array1;
		renderObject = null;
	}

// maybe private, for internal use only!!!
	public int[] getNormalIndexArray()
	{
		if (normalIndexArray == null || normalArray == null)
			calcNormals();
		return normalIndexArray;
	}

	final public Material getMaterial()
	{
		// While setHighlight(true) is in force, the shared selection material replaces the shape's
		// own.
		return highlight ?
			Material.SELECTED_MATERIAL : material;
	}

	final public Material getMaterial(boolean selected)
	{
		return selected ?
			Material.SELECTED_MATERIAL : material;
	}

	final public Material getMaterialObject()
	{
		return material;
	}

	final public void setMaterialObject(Material m)
	{
		material = m;
	}

	public Material getInitialMaterial()
	{
		return material;
	}


		final public boolean getCCW()
		{
			return ccw;
		}

		final public void setCCW(boolean v)
		{
			ccw = v;
		}

		final public boolean getOneSided()
		{
			return solid;
		}

    final public void setOneSided(boolean v)
    {
        solid = v;
    }

		final public float getCreaseAngle()
		{
      // Reading also stores the replacement, so a zero angle becomes 1 in the field itself.
      if (creaseAngle == 0)
        creaseAngle = 1;
			return creaseAngle;
		}

		final public void setCreaseAngle(float v)
		{
      if (v==0)
        v = 1;
			creaseAngle = v;
		}

	final public BoundBox getBBox()
	{
		return bbox;
	}

    final public void setBoundBox(BoundBox v)
	{
		bbox = v;
		bboxGeom = null;
	}
    
    private GeometryLine bboxGeom = null;
    /**
     * Built once from the current bbox and cached; setBoundBox drops the cache so a new box gets a
     * new outline.
     */
    final public GeometryLine getBBoxGeometry() 
    {
		if (bboxGeom == null) {
			bboxGeom = new GeometryLine(bbox);
			bboxGeom.setMaterialObject(getMaterialObject());
		}
		return bboxGeom;
	}

    public double pick(float[] origin, float[] dir)
    {
    	// The cheap box test runs first; both a box miss and the triangle picker's -1 become
    	// Double.MAX_VALUE, so a miss compares as farther than any hit.
    	if (BBoxPicker.pick(getBBox(), origin[0], origin[1], origin[2], dir[0], dir[1], dir[2]) == Double.MAX_VALUE) {
    		return Double.MAX_VALUE;
    	}
        float d = Picker.TrianglePicker(this, origin[0], origin[1], origin[2], dir[0], dir[1], dir[2]);
        if (d == -1)        
        	return Double.MAX_VALUE;
    	return d;
    }

    public void setHighlight(boolean value)
	{
    	highlight = value;
	}


	/**
	 * Fixed-size float buffer with no growth; the caller must size it for the largest output.
	 */
	private static final class floatNormalHelper
	{
		private float[]			m_base;
		private int				m_position;

		public floatNormalHelper(int capacity)
		{
			m_base = new float[capacity];
			m_position = 0;
		}

		public final void add(float value)
		{
			m_base[m_position++] = value;
		}

		public final void add(float a, float b, float c)
		{
			add(a);
			add(b);
			add(c);
		}

		public final float[] getArray()
		{
			return m_base;
		}

		public final int getArraySize()
		{
			return m_position;
		}
	}

	/**
	 * Per vertex, the triangles around it are chained across shared edges whose face normals
	 * differ by less than the crease angle; each chain gets one averaged normal, written for that
	 * vertex's corner in every triangle of the chain.
	 */
	public void calcNormals()
	{
		if (creaseAngle == 0)
			creaseAngle = 1;

		Vector[] neighbours = new Vector[pointsCount];
		double[][] normals = new double[indexArraySize/3][];
		// j is the triangle number and i its first index; every corner registers the triangle with
		// its vertex.
		for (int i = 0, j = 0; i < indexArraySize; i += 3, j++)
		{
			double[][] arrforpoint = new double[3][];
			for (int k = 0; k < 3; k++)
			{
				int index = indexArray[i + k];
				arrforpoint[k] = getVertexCoords(index);
				if (neighbours[index] == null)
					neighbours[index] = new Vector();
				// Entry holds the triangle number, then the next and previous vertices of the
				// corner, read in winding order.
				neighbours[index].add(new int[] { j, indexArray[i + (k+1)%3], indexArray[i + (k+2)%3] });
			}

			// Unnormalized cross product; its length is twice the triangle's area, so larger faces
			// weigh more in the sums below.
			normals[j] =
				doubleMath.vmul3(
                 doubleMath.sub3(arrforpoint[1],arrforpoint[0]),
                 doubleMath.sub3(arrforpoint[2],arrforpoint[0]));
		}
		// Each corner yields at most one normal, so indexArraySize corners need at most
		// indexArraySize*3 floats.
		floatNormalHelper normalVec = new floatNormalHelper(indexArraySize*3);
		normalIndexArray = new int[indexArraySize];
		// With the default angle of 1 radian, creaseCos is about 0.54, so faces within about 57
		// degrees are smoothed together.
		double creaseCos = Math.cos(creaseAngle);

		for (int a = 0; a < pointsCount; a++)
		{
			int n = neighbours[a] != null ? neighbours[a].size() : 0;

			// Keyed by the vertex across an edge from a; b[0] is the slot whose next vertex it is,
			// b[1] the slot whose previous vertex it is.
			TreeMap edgesMap = new TreeMap(); // map of edges.
			int[] arr = new int[n];
			int[] arr1 = new int[n];
			int[] arr2 = new int[n];
			for (int i = 0; i < n; i++)
			{
				int[] c = (int[])neighbours[a].get(i);
				arr[i] = c[0];
				// arr1 is each slot's successor (itself when unlinked), arr2 its predecessor (-1
				// when none).
				arr1[i] = i;
				arr2[i] = -1;

				int[] b = (int[])edgesMap.get(new Integer(c[1]));
				if (b == null)
				{
					b = new int[]{-1, -1};
					edgesMap.put(new Integer(c[1]), b);
				}
				b[0] = i;
				b = (int[])edgesMap.get(new Integer(c[2]));
				if (b == null)
				{
					b = new int[]{-1, -1};
					edgesMap.put(new Integer(c[2]), b);
				}
				b[1] = i;
			}
			int[][] edges = (int[][])edgesMap.values().toArray(new int[0][]);

			for (int i = 0, m = edges.length; i < m; i++)
			{
				// Edges used by only one triangle around a have an unset side and link nothing.
				if (edges[i][0] < 0 || edges[i][1] < 0)
					continue;
				if (doubleMath.cosAngle3(normals[arr[edges[i][0]]], normals[arr[edges[i][1]]]) > creaseCos)
				{
					arr1[edges[i][0]] = edges[i][1];
					arr2[edges[i][1]] = edges[i][0];
				}
			}

			int[] arr3 = new int[n];
			// Pass 0 starts only at chain heads (no predecessor); pass 1 picks up what remains,
			// which are closed rings of faces all the way round the vertex.
			for (int only = 0; only < 2; only++)
			{
				for (int i = 0; i < n; i++)
				{
					int tri = i;
					if (arr1[i] == -1 || (arr2[i] != -1 && only == 0))
						continue;
					int tri1;
					double[] norm = new double[3];
					int m = 0;
					// Adds each face normal, records the slot and marks it visited with -1; the
					// walk ends at an unlinked slot (self link) or at a visited one.
					while ((tri1 = arr1[tri]) != -1)
					{
						doubleMath.addeq(norm, normals[arr[tri]]);
						arr3[m] = tri;
						m++;
						arr1[tri] = -1;
						if (tri1 == tri)
							break;
						tri = tri1;
					}

					// k is the index of the normal about to be appended.
					int k = normalVec.getArraySize()/3;
					double[] unitNormal = doubleMath.norm(norm);
					normalVec.add((float)unitNormal[0], (float)unitNormal[1], (float)unitNormal[2]);

					// Finds the corner of each chained triangle that is vertex a and points it at
					// normal k.
					for (int j = 0; j < m; j++)
					{
						int p = arr[arr3[j]]*3;
						for (int l = 0; l < 3; l++)
						{
							if (indexArray[p + l] == a)
							{
								normalIndexArray[p + l] = k;
								break;
							}
						}
					}
				}
			}
		}

		normalArray = normalVec.getArray();
		renderObject = null;
	}

  /**
   * Copies point index's three floats into a new double array.
   */
  private final double[] getVertexCoords(int index)
  {
    return new double[] { coordArray[index*3], coordArray[index*3 + 1], coordArray[index*3 + 2] };
  }

  /**
   * Coordinates, indexes, normals and the box are copied into new arrays, while the Material
   * object is shared with the source.
   */
  public final Geometry copyGeometry()
  {
    Geometry dst = new Geometry();
    dst.setMaterialObject(this.material);
    BoundBox box = new BoundBox();
    box.m_bbMin = new Vec3d(bbox.m_bbMin.x(), bbox.m_bbMin.y(), bbox.m_bbMin.z());
    box.m_bbMax = new Vec3d(bbox.m_bbMax.x(), bbox.m_bbMax.y(), bbox.m_bbMax.z());
	dst.setBoundBox(box);
  	dst.setCCW(this.getCCW());
  	// getCreaseAngle can itself replace a zero angle with 1 on the source.
  	dst.setCreaseAngle(this.getCreaseAngle());
  	dst.setOneSided(this.getOneSided());
  	dst.renderObject = this.renderObject;
    int pcount = this.getPointsCount();
    float[] array = this.getCoordArray();
    float[] newarray = new float[array.length];
    System.arraycopy(array, 0, newarray, 0, array.length);
    dst.setCoordArray(newarray, pcount);
    int icount = this.getIndexArraySize();
    int[] iarray = this.getIndexArray();
    int[] newiarray = new int[iarray.length];
    System.arraycopy(iarray, 0, newiarray, 0, iarray.length);
    dst.setIndexArray(newiarray, icount);
        
    // May run calcNormals on the source first, so the copy always carries normals.
    float[] nfarray = this.getNormalArray();
    int[] niarray = this.getNormalIndexArray();
    
    float[] newnfarray = new float[nfarray.length];
    System.arraycopy(nfarray, 0, newnfarray, 0, nfarray.length);
    int[] newniarray = new int[niarray.length];
    System.arraycopy(niarray, 0, newniarray, 0, niarray.length);
    // Like the setters called above, this leaves dst.renderObject null.
    dst.setNormalArray(newnfarray, newniarray);
    
    return dst;
  }    
}
