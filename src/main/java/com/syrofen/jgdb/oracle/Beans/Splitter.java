/*
 * Splits meshes into their connected parts, or merges several meshes into one, as a DatabaseBean
 * configured through string-named fields. A caller sets "mode" and optionally "cleanup" with
 * setField, may set a ProgressClient, then calls run and reads the output back through
 * getField("result"). In split mode each input mesh is flood-filled over its edges to number its
 * vertex-connected parts, and each part with more than one vertex is copied into a new mesh of the
 * same database. In merge mode every later mesh is appended into the first. The fields curMesh and
 * numMeshes are shared by run and progress to scale per-mesh progress into one overall fraction.
 */
package com.syrofen.jgdb.oracle.Beans;

import com.syrofen.jgdb.api.gdb.Database;
import com.syrofen.jgdb.api.gdb.DatabaseBean;
import com.syrofen.jgdb.api.gdb.Edge;
import com.syrofen.jgdb.api.gdb.Mesh;
import com.syrofen.jgdb.api.gdb.ProgressClient;
import com.syrofen.jgdb.api.gdb.Triangle;
import com.syrofen.jgdb.api.gdb.User;
import com.syrofen.jgdb.api.gdb.Vertex;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * The splitter bean splits meshes into parts and merge meshes
 * back.
 *
 * @see DatabaseBean
 */
public class Splitter extends DatabaseBean
{
	/**
	 * Split operation
	 */
	public static final Integer SPLIT = new Integer(1);
	/**
	 * Merge operation
	 */
	public static final Integer MERGE = new Integer(2);
	/**
	 * Holds the int value of SPLIT or MERGE, since setField accepts nothing else; run tests only
	 * for SPLIT and treats the other branch as merge.
	 */
	private int mode = SPLIT.intValue(); // init value
	/**
	 * Replaced by each run and empty until then; getField hands out this same array.
	 */
	private Mesh[] result = new Mesh[0]; // init value

	/**
	 * Yields "mode" and then "result" for getFields; a third nextElement call throws
	 * NoSuchElementException.
	 */
	private class EnumClass implements Enumeration
	{
		private int i=0;
		
		public boolean hasMoreElements()
		{
			return (i<2);
		}
	
		public Object nextElement()
		{
			i++;
			if(i==1)
				return "mode";
			else if(i==2)
				return "result";
			else throw new NoSuchElementException();
		}
	}
	private ProgressClient m_progress;
	/**
	 * run sets numMeshes and curMesh, and progress reads them: overall = (curMesh + value) /
	 * numMeshes; e.g. with 4 meshes, index 1 at value 0.5 reports 1.5 / 4 = 0.375.
	 */
	private int numMeshes;
	private int curMesh;
	/**
	 * When true, each source mesh is deleted from its database once its contents have been copied
	 * out.
	 */
	private boolean cleanup = false;
	
	/**
	 * Constructs a splitter
	 */
	public Splitter()
	{
		if(m_debugInfo == true)
		{
			System.out.println("Splitter bean loaded");
			System.out.println(getDiscription());
		}
	}


	public String getDiscription()
	{
		return "Splitter bean splits meshes into parts and merges them back.\n"+
			   "Fields: 1. \"mode\"     type: Integer             default: Splitter.SPLIT\n"+
			   "        2. \"result\"   type: Mesh[]   read-only  default: []\n"+
               "        2. \"cleanup\"  type: Boolean             default: false";
	}


	/**
	 * Returns an enumeration of all properties
	 * @return enumeration of properties
	 */
	public Enumeration getFields()
	{
		return new EnumClass();
	}


	public String getDiscription(String field)
	{
		if(field.equals("mode"))
			return "can be Splitter.SPLIT or Splitter.MERGE";
		else if(field.equals("result"))
			return "contains result of operation: many meshes if mode==SPLIT, one mesh if mode==MERGE";
        else if(field.equals("cleanup"))
            return "delete source meshes from the database";
		else
			return null;
	}


	public final String getType(String field)
	{
		if(field.equals("mode"))
			return "Integer";
		else if(field.equals("result"))
			return "Mesh[]";
        else if(field.equals("cleanup"))
            return "Boolean";
		else
			return null;
	}

	public final Object getDefaultValue(String field)
	{
		// The default given for "cleanup" is false, matching the field's initial value.
		if(field.equals("mode"))
			return SPLIT;
		else if(field.equals("result"))
			return new Mesh[0];
        else if(field.equals("cleanup"))
            return new Boolean(false);
		else
			return null;
	}


	/**
	 * An Integer "mode" other than SPLIT or MERGE throws a RuntimeException that names it; a
	 * non-Integer fails on the cast while that message is built, and "cleanup" likewise needs a
	 * Boolean.
	 */
	public final void setField(String field, Object value)
	{
		if(field.equals("mode"))
		{
			if(SPLIT.equals(value))
				mode = SPLIT.intValue();
			else if(MERGE.equals(value))
				mode = MERGE.intValue();
			else
				throw new RuntimeException("Invalid value "+((Integer)value).intValue());
		}
		else if(field.equals("result"))
			throw new RuntimeException("result is read-only");
        else if(field.equals("cleanup"))
            cleanup = ((Boolean)value).booleanValue();
		else 
			throw new NoSuchElementException();
	}


	public final Object getField(String field)
	{
		if(field.equals("mode"))
			return new Integer(mode);
		else if(field.equals("result"))
			return result;
        else if(field.equals("cleanup"))
            return new Boolean(cleanup);
		else 
			throw new NoSuchElementException();
	}


	/**
	 * Split mode collects the parts of all inputs, in input order, into a fresh result; merge mode
	 * makes result the first input alone, or leaves it unchanged when meshes is empty. Returns how
	 * many meshes result holds.
	 */
	public long run(Mesh[] meshes)
	{
		if(mode == SPLIT.intValue())
		{
			numMeshes = meshes.length;
			Vector res = new Vector();
			for(curMesh=0; curMesh<numMeshes; curMesh++)
			{
				splitMesh(meshes[curMesh], res);
			}
			result = new Mesh[res.size()];
			res.copyInto(result);
		}
		else
		{
			// mergeMeshes already reports an overall fraction, so one slot at index 0 lets
			// progress pass its values through unscaled.
			numMeshes = 1;
			curMesh = 0;
			mergeMeshes(meshes);
		}
		return result.length;
	}

	
	public String getLastError()
	{
		return null; // without errors
	}


	public void setProgressClient(ProgressClient client)
	{
		m_progress = client;
	}


	/**
	 * Gives each vertex a part number under userID, with part n being the nth flood fill; meshes
	 * are only filled in a later pass, after every vertex has its number.
	 */
	private void splitMesh(Mesh mesh, Vector res)
	{
		Vertex vert=null;
		Vector stack = new Vector();
		Vector meshes = new Vector();
		User userID = mesh.registerUser(); // for numbering
		Database dbase = mesh.database();
		int m, n=0, q=0, p=0, i;
		m = mesh.vertexCount();
		Enumeration en;
		Mesh mesh2;
		User userID2;
		while (true) {
			// find the first vertex not yet assigned to a part
			for(i=0, en=mesh.vertexFirst(); i<m; i++)
			{
				vert = (Vertex)en.nextElement();
				if(vert.userData(userID) == null)
					break;
			}
			if(i == m)
			{
				// all vertices are numbered: copy vertices and triangles into the parts
				userID2 = mesh.registerUser();
				for(i=0, en=mesh.vertexFirst(); i<m; i++)
				{
					vert = (Vertex)en.nextElement();
					mesh2 = (Mesh)meshes.elementAt(
						((Integer)vert.userData(userID)).intValue());
					if(mesh2 != null)
						vert.setUserData(userID2, mesh2.newVertex(vert.getPoint()));
					if(i%100 == 0)
						progress(0.2 + i*0.2/m);
				}
				// Each triangle goes to the mesh of the part of its vertex 0; progress runs from
				// 0.2 to 0.4 over vertices and from 0.4 to 1.0 over triangles.
				m = mesh.triangleCount();
				for(i=0, en=mesh.triangleFirst(); i<m; i++)
				{
					Triangle tri = (Triangle)en.nextElement();
					mesh2 = (Mesh)meshes.elementAt(
						((Integer)tri.getVertex(0).userData(userID)).intValue());

					Vertex[] trn = new Vertex[3];
					trn[0] = (Vertex)tri.getVertex(0).userData(userID2);
					trn[1] = (Vertex)tri.getVertex(1).userData(userID2);
					trn[2] = (Vertex)tri.getVertex(2).userData(userID2);
					mesh2.newTriangle(trn);
					if(i%100 == 0)
						progress(0.4 + i*0.6/m);
				}
				// Both users are released only after the triangle pass, because the triangle
				// lookups still read them.
				mesh.unregisterUser(userID); // dispose ID
				mesh.unregisterUser(userID2); // dispose ID2
				break;
			}

			// flood-fill the connected part starting at vert
			stack.addElement(vert);
			vert.setUserData(userID, new Integer(n));
			int k = 1;
			p++;
			if(p%100 == 0)
				progress(p*0.2/m);
			while (stack.size() > 0)
			{
				vert = (Vertex)stack.remove(stack.size()-1);
				int l = vert.edgeCount();
				for(i=0, en=vert.edgeFirst(); i<l; i++)
				{
					Edge edge = (Edge)en.nextElement();
					// Picks the endpoint of the edge that is not vert.
					Vertex vert2 = edge.getVertex((edge.getVertex(0)==vert)?1:0);
					if(vert2.userData(userID) == null)
					{
						stack.addElement(vert2);
						vert2.setUserData(userID, new Integer(n));
						k++;
						p++;
						if(p%100 == 0)
							progress(p*0.3/m);
					}
				}
			}
			// a single isolated vertex gets no mesh
			if(k == 1)
				meshes.addElement(null);
			else
			{
				mesh2 = dbase.newMesh();
				meshes.addElement(mesh2);
				q++;
			}
			n++;
		}
		// Only non-null parts reach res, each taking the source's CCW, crease angle and one-sided
		// settings before createAppearance.
		for(i=0; i<n; i++)
		{
			if((Mesh)meshes.elementAt(i) != null)
			{
				mesh2 = (Mesh)meshes.elementAt(i);
				mesh2.setCCW(mesh.getCCW());
				mesh2.setCreaseAngle(mesh.getCreaseAngle());
				mesh2.setOneSided(mesh.getOneSided());
				mesh2.createAppearance();
				res.addElement(mesh2);
			}
		}
		// Deletion comes last, after every vertex and triangle has been copied.
		if(cleanup)
			dbase.deleteMesh(mesh);
	}


	/**
	 * Appends every mesh after the first into meshes[0], vertices first and then triangles; for
	 * each source mesh a registered user maps its vertices to their new copies in the target.
	 */
	private void mergeMeshes(Mesh[] meshes)
	{
		int n = meshes.length;
		if(n==0)
			return;
		Database dbase = meshes[0].database();
		Mesh mesh = meshes[0], mesh2;
		User userID;
		// Refilled and reused for every triangle added.
		Vertex[] newTriangle = new Vertex[3];
		int i, j, m;
		boolean invertTriangles;
		for(i=1; i<n; i++)
		{
			mesh2 = meshes[i];
			userID = mesh2.registerUser();
			m = mesh2.vertexCount();
			Enumeration en;
			for(j=0, en=mesh2.vertexFirst(); j<m; j++)
			{
				Vertex vert = (Vertex)en.nextElement();
				vert.setUserData(userID, mesh.newVertex(vert.getPoint()));
				// Mesh i spans i/n to (i+1)/n, with its vertices in the first half and its
				// triangles in the second; e.g. n = 4, i = 2 at the start of the triangles gives
				// 2.5 / 4 = 0.625.
				if(j%100 == 0)
					progress((i+j*0.5/m)/n);
			}
			m = mesh2.triangleCount();
			en = mesh2.triangleFirst();
			// When the CCW flags differ, corners 0 and 2 are swapped, which reverses the winding
			// of the copied face.
			invertTriangles = mesh2.getCCW() != mesh.getCCW();
			// The target becomes two-sided as soon as any merged mesh is two-sided, and is never
			// set back.
			if(!mesh2.getOneSided() && mesh.getOneSided())
				mesh.setOneSided(false);
			for(j=0; j<m; j++)
			{
				Triangle tri = (Triangle)en.nextElement();
				if(invertTriangles)
				{
					newTriangle[2] = (Vertex)tri.getVertex(0).userData(userID);
					newTriangle[1] = (Vertex)tri.getVertex(1).userData(userID);
					newTriangle[0] = (Vertex)tri.getVertex(2).userData(userID);
				}
				else
				{
					newTriangle[0] = (Vertex)tri.getVertex(0).userData(userID);
					newTriangle[1] = (Vertex)tri.getVertex(1).userData(userID);
					newTriangle[2] = (Vertex)tri.getVertex(2).userData(userID);						
				}
				mesh.newTriangle(newTriangle);
				if(j%100 == 0)
					progress((i+0.5+j*0.5/m)/n);
			}
			mesh2.unregisterUser(userID); // dispose ID
			if(cleanup)
				dbase.deleteMesh(mesh2);
		}
		// Reached only when n > 0.
		result = new Mesh[]{meshes[0]};
	}

	
	/**
	 * Does nothing without a client; value is a fraction of the work within the current mesh.
	 */
	private void progress(double value)
	{
		if(m_progress != null)
			m_progress.notify(((float)curMesh+(float)value)/numMeshes);
	}
}
