/*
 * Represents one mesh edge between two vertices and keeps the list of triangles attached to it.
 * The constructor registers the edge with its mesh and with both endpoints. Triangles attach
 * through addMe and detach through removeMe. When the last triangle detaches, the edge deletes
 * itself: it notifies the mesh and unlinks from both vertices. The boundary, surface and rib tests
 * depend on how many triangles are attached and in which direction each one winds across the edge.
 */
package com.syrofen.jgdb.oracle.gdb;

import com.syrofen.jgdb.api.gdb.Edge;
import com.syrofen.jgdb.api.gdb.MeshItem;
import com.syrofen.jgdb.api.gdb.Triangle;
import com.syrofen.jgdb.api.gdb.Vertex;
import com.syrofen.jgdb.oracle.util.math.Vec3d;
import com.syrofen.jgdb.oracle.util.math.VecUtil;
import com.syrofen.jgdb.oracle.util.storage.ListEnumeration;

import java.util.Enumeration;
import java.util.LinkedList;

public class REdge extends RMeshItem implements  Edge, MeshItem {

	private final RVertex[] vertex;
	private final LinkedList m_trnsList;
	
	/**
	 * Clients are notified by itemCreated only at the end, so they see an edge that is already
	 * listed in the mesh and in both endpoint vertices.
	 */
	protected REdge(RMesh mesh, RVertex v0, RVertex v1) {
	  super(mesh);
	  
	  vertex = new RVertex[] { v0, v1 };
	  
	  mesh.addMe(this);
	  vertex[0].addMe(this);
	  vertex[1].addMe(this);
	  m_trnsList = new LinkedList();
	  mesh.itemCreated(this);
	}
	
	/**
	 * The live() check makes a second call do nothing. itemDeleted fires before the unlinking, so
	 * clients can still reach both endpoints while they handle the event.
	 */
	public void deleteThis() {
	  if (!live()) return;
	  
	  ((RMesh)mesh()).itemDeleted(this);
	  
	  vertex[0].removeMe(this);
	  vertex[1].removeMe(this);
	  ((RMesh)mesh()).removeMe(this);
	  removeAllUserData();
	}

	public int type() {
	  return 1;
	}
	
	public Vertex getVertex(int index) {
	  return vertex[index];
	}

	/**
	 * Vertices are compared by identity, and -1 means the vertex is not an endpoint of this edge.
	 */
	public int getVertexIndex(Vertex v) {
	  if (v == vertex[0]) return 0;
	  else if (v == vertex[1]) return 1;
	  
	  return -1;
	}

	/**
	 * Scans only the edge list of the vertex with fewer edges; ties use v0. For example, if v0 has
	 * 6 edges and v1 has 3, only v1's 3 edges are checked. The null result for unconnected
	 * vertices is what lets newTriangle decide to create an edge.
	 */
	public static final Edge edgeBetweenVertexes(Vertex v0, Vertex v1) {
	  int v0count = v0.edgeCount();
	  int v1count = v1.edgeCount();
	  
	  if (v0count <= v1count) {
	    Enumeration le = v0.edgeFirst();
	    while (le.hasMoreElements()) {
	      REdge t_edge = (REdge)le.nextElement();
	      if (t_edge.getAnotherVertex(v0) == v1) return t_edge;			
	    }
	  } else {
	    Enumeration le = v1.edgeFirst();
	    while (le.hasMoreElements()) {
	      Edge t_edge = (Edge)le.nextElement();
	      if (t_edge.getAnotherVertex(v1) == v0) return t_edge;
	    }
	  }
	  
	  return null;
	}

	public Vertex getAnotherVertex(Vertex v) {
	  if (v == vertex[0]) return vertex[1];
	  else if (v == vertex[1]) return vertex[0];
	  
	  return null;
	}

	/**
	 * Returns 1 when some rotation of the triangle's vertex order has vertex[0] directly followed
	 * by vertex[1]. For example, triangle (a,b,c) and edge (c,a) match at i=2. Otherwise it
	 * returns 2, which also covers a triangle that does not contain this edge.
	 */
	public int getDirection(Triangle triangle) {
	  for (int i=0; i<3; i++) {
	    if (triangle.getVertex(i) == vertex[0] &&
	        triangle.getVertex((i+1)%3) == vertex[1]) return 1;
	  }
	  
	  return 2;
	}

	public boolean isBoundary() {
	  return triangleCount() == 1;
	}
	
	/**
	 * An edge with 0, 1 or 3 or more triangles is never a surface edge.
	 */
	public boolean isSurface() {
	  if (triangleCount() != 2) return false;
	  
	  Enumeration en = triangleFirst();
	  Triangle tri1 = (Triangle)en.nextElement();
	  Triangle tri2 = (Triangle)en.nextElement();
	  
	  // the two triangles must traverse the edge in opposite directions
	  return getDirection(tri1) != getDirection(tri2);
	}

	/**
	 * atan2(|n0×n1|, n0·n1) gives the angle between the two face normals in [0, π] without
	 * normalising them, because both arguments scale by the same factor. Perpendicular faces give
	 * a dot product of 0 and therefore π/2. Only surface edges can be ribs.
	 */
	public boolean isRib(double creaseAngle) {
	  if (!isSurface()) return false;
	
	  Enumeration tIt = triangleFirst();
	
	  Triangle t0 = (Triangle)tIt.nextElement();
	  Triangle t1 = (Triangle)tIt.nextElement();
	
	  Vec3d n0 = (Vec3d)t0.ownNormal();
	  Vec3d n1 = (Vec3d)t1.ownNormal();
	
	  double mul = Vec3d.smul(n0, n1);
	  Vec3d umn = Vec3d.vmul_c(n0, n1);
	  double umnLength = Vec3d.mod(umn);
	  
	  return Math.atan2(umnLength, mul) >= creaseAngle;
	}

	public boolean isRib() {
	  double creaseAngle = mesh().getCreaseAngle();
	  return isRib(creaseAngle);
	}

	public double lengthSq() {
	  return VecUtil.lenghtSq(vertex[0].getPoint().position(), vertex[1].getPoint().position());
	}

	public double length() {
	  return VecUtil.lenght(vertex[0].getPoint().position(), vertex[1].getPoint().position());
	}

	public int triangleCount() {
	  return m_trnsList.size();
	}

	public Enumeration triangleFirst() {
	  return ListEnumeration.first(m_trnsList);
	}

	public boolean isGarbage() {
	  return m_trnsList.isEmpty();
	}

	protected void addMe(RTriangle triangle) {
	  m_trnsList.addLast(triangle);
	}

	/**
	 * Removing the last triangle also deletes the edge from the mesh and from both vertices.
	 */
	protected void removeMe(RTriangle triangle) {
	  m_trnsList.remove(triangle);
	  if (m_trnsList.isEmpty()) deleteThis();
	}
}
