/*
 * Converts between the visual Geometry form (flat float coordinates plus an int index list read in
 * triplets) and the database Mesh form (Vertex and Triangle objects) that RDatabase provides.
 * addGeometry builds a new Mesh from a Geometry, while updateGeometry goes the other way,
 * rebuilding a Geometry's arrays, flags, normals and bound box from a Mesh. cteateGeometry wraps
 * updateGeometry to build a fresh Geometry with a material attached. The crease angle, CCW and
 * one-sided flags are copied in both directions, so a round trip keeps them.
 */
package com.syrofen.imo.core;

import com.syrofen.imo.visual.Geometry;
import com.syrofen.imo.visual.Material;
import com.syrofen.jgdb.api.gdb.Mesh;
import com.syrofen.jgdb.api.gdb.Point;
import com.syrofen.jgdb.api.gdb.Triangle;
import com.syrofen.jgdb.api.gdb.User;
import com.syrofen.jgdb.api.gdb.Vertex;
import com.syrofen.jgdb.oracle.Beans.BoundBox;
import com.syrofen.jgdb.oracle.gdb.RDatabase;

import java.util.Enumeration;

public class GeometryMeshHelper extends RDatabase 
{
	private User user;
	private User user1;
	private User user2;

	public Mesh createMesh()
	{
		return newMesh();
	}

	public Mesh addGeometry(Geometry g)
	{
		int[] indexies = g.getIndexArray();
		int indexiesCount = g.getIndexArraySize();
		float[] points = g.getCoordArray();
		int pointsCount = g.getPointsCount();

		double[] p3d = null;
		Point p = null;
		Mesh mesh = null;
		mesh = newMesh();
		Vertex v = null;
		Vertex[] v3 = null;
		Vertex[] vertexArray = new Vertex[pointsCount];

		for (int i = 0; i < pointsCount; i++)
		{
			// Coordinates are packed x, y, z per point, so point i reads slots 3i to 3i+2; for
			// example, point 2 uses slots 6, 7 and 8.
			p3d = new double[]{points[i * 3 + 0], points[i * 3 + 1], points[i * 3 + 2]};
			p = newPoint(p3d);
			v = mesh.newVertex(p);
			// vertexArray keeps the Geometry's point order, so the index list below can refer to
			// vertices by their original position.
			vertexArray[i] = v;
		}

		// Each group of three indices makes one triangle, so indiexiesCount must be a multiple of
		// three and every index must be below pointsCount, or the array reads fail.
		for (int i = 0; i < indexiesCount; i += 3)
		{
			v3 = new Vertex[3];
			v3[0] = vertexArray[indexies[i + 0]];
			v3[1] = vertexArray[indexies[i + 1]];
			v3[2] = vertexArray[indexies[i + 2]];
			mesh.newTriangle(v3);
		}
		
		mesh.setCCW(g.getCCW());
		mesh.setOneSided(g.getOneSided());
		mesh.setCreaseAngle(g.getCreaseAngle());
		return mesh;
	}
	
	/**
	 * Synchronized because the user fields are instance state that every call overwrites and then
	 * unregisters.
	 */
	public synchronized void updateGeometry(Geometry g, Mesh mesh)
	{
		user = mesh.registerUser();
		user1 = mesh.registerUser();
		user2 = mesh.registerUser();
		
		int i, j, k = 0;
		Vertex vert;
		Enumeration en = mesh.vertexFirst();
		int n = mesh.vertexCount();
		float[] coordArray = new float[n * 3];
		for (i = 0; i < n; i++)
		{
			vert = (Vertex)(en.nextElement());
			// Each vertex is tagged with its position in enumeration order, and the triangle loop
			// then reads that tag back to turn vertex references into flat indices.
			vert.setUserData(user, new Integer(i));
			double[] vec = vert.getPoint().position().get();
			for (j = 0; j < 3; j++)
			{
				coordArray[k] = (float)vec[j];
				k++;
			}
		}
	
		
		n = mesh.triangleCount() * 3;
		int[] indexArray = new int[n];
		k = 0;
		en = mesh.triangleFirst();
		Triangle tri;
		for (i = 0; i < n; i += 3)
		{
			tri = (Triangle)(en.nextElement());
			tri.setUserData(user, new Integer(k));
			for (j = 0; j < 3; j++)
			{
				// For example, a triangle whose three vertices were enumerated 4th, 0th and 7th
				// gives the indices 3, 0, 6.
				indexArray[k] = ((Integer)tri.getVertex(j).userData(user)).intValue();
				k++;
			}
		}
		
		// The tags only need to last while the two loops run, so the users are released before the
		// Geometry is filled.
		mesh.unregisterUser(user);
		mesh.unregisterUser(user1);
		mesh.unregisterUser(user2);
	
		g.setCoordArray(coordArray, mesh.vertexCount());
		// By this point k equals three times the triangle count, which is the length of
		// indexArray.
		g.setIndexArray(indexArray, k);
		g.setCreaseAngle((float)mesh.getCreaseAngle());
		g.setCCW(mesh.getCCW());
		g.setOneSided(mesh.getOneSided());
		g.calcNormals();
		
		// The bound box is recomputed from the mesh itself rather than from the new float array.
		BoundBox b = new BoundBox();
		b.meshBoundBox(mesh);
		g.setBoundBox(b);
	}

	/**
	 * Builds a new Geometry filled from the mesh and attaches the given material after the
	 * geometry data is set.
	 */
	public final Geometry cteateGeometry(Mesh mesh,Material mat)
	{
		Geometry geom = new Geometry();
		updateGeometry(geom,mesh);
		geom.setMaterialObject(mat);
		return geom;
	}
}
