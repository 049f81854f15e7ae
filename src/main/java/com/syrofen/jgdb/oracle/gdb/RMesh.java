/*
 * Stores a triangle mesh as three loops of vertices, edges and triangles, together with registered
 * users and change-listening clients. Users are keys under which per-item data is kept. Items
 * insert and remove themselves through the protected addMe/removeMe calls. They report changes
 * through itemCreated, itemDeleted and selectionChanged, which notify passes on to every client.
 * The topology edits newTriangle, replaceVertex, collapseEdge and flipEdge all reduce to creating
 * triangles, with missing edges made on demand, and removing triangles. Rendering settings such as
 * winding, sidedness, crease angle, appearance and texture coordinates are plain fields that
 * copyFrom carries over.
 */
package com.syrofen.jgdb.oracle.gdb;

import com.syrofen.jgdb.api.gdb.Appearance;
import com.syrofen.jgdb.api.gdb.Database;
import com.syrofen.jgdb.api.gdb.Edge;
import com.syrofen.jgdb.api.gdb.Mesh;
import com.syrofen.jgdb.api.gdb.MeshClient;
import com.syrofen.jgdb.api.gdb.MeshItem;
import com.syrofen.jgdb.api.gdb.Point;
import com.syrofen.jgdb.api.gdb.Triangle;
import com.syrofen.jgdb.api.gdb.User;
import com.syrofen.jgdb.api.gdb.Vertex;
import com.syrofen.jgdb.oracle.util.math.vectorVec2f;
import com.syrofen.jgdb.oracle.util.storage.Loop;
import com.syrofen.jgdb.oracle.util.storage.LoopElement;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

public class RMesh extends LoopElement implements Mesh {

	protected final RDatabase m_database;
	
	public Database database() {
	  return m_database;
	}

	public RMesh(RDatabase database) {
	  this.m_database = database;
	  m_vertLoop = new Loop();
	  m_edgeLoop = new Loop();
	  m_trnsLoop = new Loop();
	  m_users = new LinkedList();
	  m_clientList = new LinkedList();
	    
	  // The database is registered only after every container exists, so the mesh is complete when
	  // the database first sees it.
	  m_database.addMe(this);
	}
	
	public Vertex newVertex(Point p) {
	  return new RVertex(this, (RPoint)p);
	}

	public boolean enableVertex(Vertex v) {
	  return ((RVertex)v).enableMe(this);
	}

	public void removeVertex(Vertex v) {
	  v.deleteThis();
	}

	/**
	 * Scratch arrays shared by both newTriangle overloads and passed to RTriangle. Every call
	 * overwrites their contents.
	 */
	private final RVertex[] ver = new RVertex[3];
	private final REdge[] e = new REdge[3];
	/**
	 * Returns null when any two vertices are the same object. Any vertex that is not live is first
	 * enabled in this mesh. Edge i lies opposite vertex i: e[0] joins v1-v2, e[1] joins v2-v0 and
	 * e[2] joins v0-v1. An existing edge is reused so that neighbouring triangles share it, and a
	 * missing edge is created in this triangle's direction.
	 */
	public Triangle newTriangle(Vertex v0, Vertex v1, Vertex v2) {
	  if (v0 == v1 || v1 == v2 || v2 == v0) return null;
	
	  if (! ((RVertex)v0).live() ) ((RVertex)v0).enableMe(this);
	  if (! ((RVertex)v1).live() ) ((RVertex)v1).enableMe(this);
	  if (! ((RVertex)v2).live() ) ((RVertex)v2).enableMe(this);
	
	  ver[0] = (RVertex)v0;
	  ver[1] = (RVertex)v1;
	  ver[2] = (RVertex)v2;
	
	  e[0] = (REdge)REdge.edgeBetweenVertexes(v1, v2);
	  e[1] = (REdge)REdge.edgeBetweenVertexes(v2, v0);
	  e[2] = (REdge)REdge.edgeBetweenVertexes(v0, v1);
	
	  if (e[0] == null) e[0] = new REdge(this, (RVertex)v1, (RVertex)v2);
	  if (e[1] == null) e[1] = new REdge(this, (RVertex)v2, (RVertex)v0);
	  if (e[2] == null) e[2] = new REdge(this, (RVertex)v0, (RVertex)v1);
	
	  return new RTriangle(this, ver, e);
	}

	/**
	 * Same construction as the three-vertex overload; only v[0..2] are read.
	 */
	public Triangle newTriangle(Vertex[] v) {
	  if (v[0] == v[1] || v[1] == v[2] || v[2] == v[0]) return null;
	
	  if (! ((RVertex)v[0]).live() ) ((RVertex)v[0]).enableMe(this);
	  if (! ((RVertex)v[1]).live() ) ((RVertex)v[1]).enableMe(this);
	  if (! ((RVertex)v[2]).live() ) ((RVertex)v[2]).enableMe(this);
	
	  ver[0] = (RVertex)v[0];
	  ver[1] = (RVertex)v[1];
	  ver[2] = (RVertex)v[2];
	
	  e[0] = (REdge)REdge.edgeBetweenVertexes(v[1], v[2]);
	  e[1] = (REdge)REdge.edgeBetweenVertexes(v[2], v[0]);
	  e[2] = (REdge)REdge.edgeBetweenVertexes(v[0], v[1]);
	
	  if (e[0] == null) e[0] = new REdge(this, (RVertex)v[1], (RVertex)v[2]);
	  if (e[1] == null) e[1] = new REdge(this, (RVertex)v[2], (RVertex)v[0]);
	  if (e[2] == null) e[2] = new REdge(this, (RVertex)v[0], (RVertex)v[1]);
	
	  return new RTriangle(this, ver, e);
	}

	public void removeTriangle(Triangle t) {
	  t.deleteThis();
	}

	/**
	 * Triangles that already contain `with` would degenerate, so they are only removed. Every
	 * other triangle is rebuilt as (with, next, next-next), which keeps its cyclic order. For
	 * example, (a, vertex, c) has i=1 and becomes (with, c, a). The triangles are collected before
	 * any change so the enumeration over vertex is not edited while it is read. All additions
	 * happen before any removal, so the edge opposite vertex gains its new triangle before the old
	 * one leaves.
	 */
	public final void replaceVertex(Vertex vertex, Vertex with) {
	  if (vertex == with || vertex.isGarbage()) return;
	
	  Vector trns_rem = new Vector();
	  Vector trns_add = new Vector();
	
	  int tCount = vertex.triangleCount();
	  Enumeration tIt = vertex.triangleFirst();
	
	  while (tCount-- > 0) {
	    Triangle t = (Triangle)tIt.nextElement();
	
	    if (t.getVertexIndex(with) == -1) {
	      int i = t.getVertexIndex(vertex);
	      Vertex v1 = t.getVertex((i+1)%3);
	      Vertex v2 = t.getVertex((i+2)%3);
	
	      Vertex v[] = new Vertex[] {with, v1, v2};
	
	      trns_add.add(v);
	    }
	
	    trns_rem.add(t);
	  }
	
	  for (int i=0; i<trns_add.size(); i++) newTriangle((Vertex[])trns_add.get(i));
	  for (int i=0; i<trns_rem.size(); i++) removeTriangle((Triangle)trns_rem.get(i));
	}

	/**
	 * v's auto-delete flag is switched off while both endpoints are replaced and is restored
	 * afterwards. If the flag was on and v ends up with no triangles, v is removed at that point.
	 * v may be one of the edge's endpoints or any other vertex.
	 */
	public void collapseEdge(Edge e, Vertex v) {
	  Vertex v0 = e.getVertex(0);
	  Vertex v1 = e.getVertex(1);
	
	  boolean autoDelete = ((RVertex)v).getAutoDelete();
	  ((RVertex)v).setAutoDelete(false);
	
	  if (v0 != v && !v0.isGarbage()) replaceVertex(v0, v);
	  if (v1 != v && !v1.isGarbage()) replaceVertex(v1, v);
	
	  ((RVertex)v).setAutoDelete(autoDelete);
	
	  if (autoDelete && v.isGarbage()) removeVertex(v);
	}

	/**
	 * vf0 and vf1 are the vertices opposite e in t0 and t1, using the rule from newTriangle that
	 * edge i lies opposite vertex i. ve0 and ve1 are e's endpoints in t0's order. The method
	 * returns null when e does not have exactly two triangles, when the opposite vertices
	 * coincide, or when an edge vf0-vf1 already exists.
	 */
	public Edge flipEdge(Edge e) {
	  if (e.triangleCount() != 2) return null;
	
	  Enumeration iter = e.triangleFirst();
	  RTriangle t0 = (RTriangle)iter.nextElement();
	  RTriangle t1 = (RTriangle)iter.nextElement();
	
	  int i0 = t0.getEdgeIndex(e);
	  int i1 = t1.getEdgeIndex(e);
	
	  Vertex vf0 = t0.getVertex(i0);
	  Vertex vf1 = t1.getVertex(i1);
	  if (vf0 == vf1) return null;
	
	  Vertex ve0 = t0.getVertex((i0+1)%3);
	  Vertex ve1 = t0.getVertex((i0+2)%3);
	
	  REdge f = (REdge)REdge.edgeBetweenVertexes(vf0, vf1);
	  
	  if (f == null) {
	    // f is created before the new triangles, so both newTriangle calls find and share it, and
	    // it is the edge returned.
	    f = new REdge(this, (RVertex)vf0, (RVertex)vf1);
	
	    newTriangle(ve0, vf1, vf0);
	    newTriangle(ve1, vf0, vf1);
	
	    removeTriangle(t0);
	    removeTriangle(t1);
	
	    return f;
	  }
	
	  return null;
	}

	public boolean divideTriangle(Triangle t, Vertex v) {
	  return true;
	}

	public boolean divideEdge(Edge e, Vertex v) {
	  return true;
	}

	/**
	 * A temporary user on the source mesh maps each source vertex to its copy, and the triangles
	 * are then rebuilt from those mapped vertices. Each new vertex receives the same Point object
	 * as its source vertex, which must be an RPoint. The appearance is copied only when this mesh
	 * has none. Winding, sidedness and crease angle are always overwritten.
	 */
	public void copyFrom(Mesh mesh) {
	  User user = mesh.registerUser();
	
	  Enumeration vIt = mesh.vertexFirst();
	  int vCount = mesh.vertexCount();
	
	  while (vCount-- > 0) {
	    Vertex vertex = (Vertex)vIt.nextElement();
	    Point point = vertex.getPoint();
	
	    Vertex vertexNew = newVertex(point);
	    vertex.setUserData(user, vertexNew);
	  }
	
	  Enumeration tIt = mesh.triangleFirst();
	  int tCount = mesh.triangleCount();
	
	  while (tCount-- > 0) {
	    Triangle triangle = (Triangle)tIt.nextElement();
	    Vertex[] v = new Vertex[] {
	  		  (Vertex)triangle.getVertex(0).userData(user),
	  		  (Vertex)triangle.getVertex(1).userData(user),
	  		  (Vertex)triangle.getVertex(2).userData(user)
	    	  };
	
	    newTriangle(v);
	  }
	
	  if (getApperance() == null && mesh.getApperance() != null)
		  setApperance(mesh.getApperance());
	
	  // Unregistering the user clears the temporary vertex mapping from the source mesh.
	  mesh.unregisterUser(user);
	
	  setCCW(mesh.getCCW());
	  setOneSided(mesh.getOneSided());
	  setCreaseAngle(mesh.getCreaseAngle());
	}

	public int vertexCount()
	{
	  return m_vertLoop.getSize();
	}

	public Enumeration vertexFirst()
	{
	  return m_vertLoop.getFirst();
	}

	public int edgeCount()
	{
	  return m_edgeLoop.getSize();
	}

	public Enumeration edgeFirst()
	{
	  return m_edgeLoop.getFirst();
	}

	public int triangleCount()
	{
	  return m_trnsLoop.getSize();
	}

	public Enumeration triangleFirst()
	{
	  return m_trnsLoop.getFirst();
	}

	private boolean m_selected = false;
	public void setSelected(boolean selected)
	{
	  m_selected = selected;
	}

	public boolean getSelected()
	{
	  return m_selected;
	}
	
	private double m_creaseAngle = 0;
	
	private final Loop m_vertLoop;
	
	private final Loop m_edgeLoop;
	private final Loop m_trnsLoop;
	private final LinkedList m_users;
	private LinkedList m_clientList;
	
	public void setCreaseAngle(double value)
	{
	  m_creaseAngle = value;
	}

	public double getCreaseAngle()
	{
	  return m_creaseAngle;
	}
	
	/**
	 * Empties every container directly; no item is unlinked and no client is notified.
	 */
	protected void clear()
	{
	  m_vertLoop.clear();
	  m_edgeLoop.clear();
	  m_trnsLoop.clear();
	  m_users.clear();
	  m_clientList.clear();		  
	}
	
	protected void addMe(RVertex vertex)
	{
	  m_vertLoop.addElement(vertex);
	}

	protected void addMe(REdge edge)
	{
	  m_edgeLoop.addElement(edge);
	}

	protected void addMe(RTriangle triangle)
	{
	  m_trnsLoop.addElement(triangle);
	}

	protected void removeMe(RVertex vertex)
	{
	  m_vertLoop.removeElement(vertex);
	}

	
	protected void removeMe(REdge edge)
	{
	  m_edgeLoop.removeElement(edge);
	}

	protected void removeMe(RTriangle triangle)
	{
	  m_trnsLoop.removeElement(triangle);
	}
	
	protected void addUser(RUser user)
	{
	  m_users.add(user);
	}

	protected void removeUser(RUser user)
	{
	  m_users.remove(user);
	} 
	
	public User registerUser()
	{
	  RUser returnUser = new RUser();
	  addUser(returnUser);
	  return returnUser;
	}
	
	/**
	 * After the user leaves the mesh list and its data is cleared, the user is also dropped from
	 * the user list of every vertex, edge and triangle.
	 */
	public void unregisterUser(User user)
	{
	  removeUser((RUser)user);
	  
	  ((RUser)user).clearUserData();

	  int vCount = vertexCount();
	  Enumeration vertex = vertexFirst();
	  while (vCount-- > 0) ((RMeshItem)vertex.nextElement()).removeUser((RUser)user);
	  
	  int eCount = edgeCount();
	  Enumeration edge = edgeFirst();
	  while (eCount-- > 0) ((RMeshItem)edge.nextElement()).removeUser((RUser)user);
	  
	  int tCount = triangleCount();
	  Enumeration triangle = triangleFirst();
	  while (tCount-- > 0) ((RMeshItem)triangle.nextElement()).removeUser((RUser)user);
	}
	
	public void registerClient(MeshClient mClient)
	{
	  m_clientList.add(mClient);
	}

	public void unregisterClient(MeshClient mClient)
	{
	  m_clientList.remove(mClient);
	      
	}

	/**
	 * For MESH_DELETED, a fresh iterator is taken on every round, so a client that removes itself
	 * does not break the fail-fast LinkedList iterator. That branch returns only when the list is
	 * empty. Every other code notifies clients in registration order through one iterator.
	 */
	protected void notify(MeshItem item, int code)
	{
	  if (code == MeshClient.MESH_DELETED)
	  {
	    // each client is expected to unregister itself when notified
	    while (true)
	    {
	      ListIterator li = m_clientList.listIterator(0);
	      if (!li.hasNext()) return;
	      ((MeshClient)li.next()).meshNotify(this, item, code);
	    }
	  }
	  ListIterator li = m_clientList.listIterator(0);
	  while (li.hasNext())
	  {
	    ((MeshClient)li.next()).meshNotify(this, item, code);
	  }
	}
	
	protected void itemCreated(MeshItem item)
	{
	  notify(item, MeshClient.ITEM_CREATED);
	}

	protected void itemDeleted(MeshItem item)
	{
	  notify(item, MeshClient.ITEM_DELETED);
	}

	protected void topologyChanged(MeshItem item)
	{
	  notify(item, MeshClient.TOPOLOGY_CHANGED);
	}

	protected void geometryChanged(MeshItem item)
	{
	  notify(item, MeshClient.GEOMETRY_CHANGED);
	}

	protected void selectionChanged(MeshItem item)
	{
	  notify(item, MeshClient.SELECTION_CHANGED);
	}
	private boolean m_oneSided = true;
	public void setOneSided(boolean value)
	{
	  m_oneSided = value;
	}

	public boolean getOneSided()
	{
	  return m_oneSided;
	}
	private boolean m_ccw = true;
	public void setCCW(boolean value)
	{
	  m_ccw = value;
	}

	public boolean getCCW()
	{
	  return m_ccw;
	}
	
	private boolean m_textCoord = false;
	public void setTexCoordPresent(boolean value)
	{
	  m_textCoord = value;
	}

	public boolean getTexCoordPresent()
	{
	  return m_textCoord;
	}

	private boolean m_normPresent = false;
	public void setNormalPresent(boolean value)
	{
	  m_normPresent = value;
	}

	public boolean getNormalPresent()
	{
	  return m_normPresent;
	}

	private boolean m_colorPresent = false;
	public void setColorPresent(boolean value)
	{
	  m_colorPresent = value;
	}

	public boolean getColorPresent()
	{
	  return m_colorPresent;
	}
	
	
	private boolean m_NPV = true;
	public void setNormalPerVertex(boolean value)
	{
	  m_NPV = value;
	}

	public boolean getNormalPerVertex()
	{
	  return m_NPV;
	}
	
	private boolean m_CPV = true;
	public void setColorPerVertex(boolean value)
	{
	  m_CPV = value;
	}

	public boolean getColorPerVertex()
	{
	  return m_CPV;
	}

	private RAppearance m_appearance = null;
	/**
	 * Replaces any existing appearance with a new, empty one.
	 */
	public Appearance createAppearance() {
	  return m_appearance = new RAppearance();
	}

	public Appearance getApperance() {
	  return m_appearance;
	}

	public void setApperance(Appearance app) {
	  m_appearance = (RAppearance)app;
	}
	
	/**
	 * Texture coordinates are stored as (s,t) pairs in the order they were added, and
	 * getTexCoord(index) returns one pair.
	 */
	private final vectorVec2f m_texPoints = new vectorVec2f();

	public int getTexCoordSize() {
	  return m_texPoints.getSize();
	}

	public void addTexCoord(float s, float t) {
	  m_texPoints.add(s, t);
	}

	public float[] getTexCoord(int index) {
	  return m_texPoints.get(index);
	}

	// matrix[0..2] is the translation, matrix[3..11] the 3x3 linear part
	public void applyTransform(double[] matrix) {
	  double[] vec1 = new double[3];
	  
	  int n = vertexCount();
	  Enumeration en = vertexFirst();
	  
	  for (int i=0; i<n; i++) {
	    Vertex vert = (Vertex)en.nextElement();
	    Point point = vert.getPoint();
	    
	    double[] vec = point.position().get();
	    
	    for (int j=0; j<3; j++) {
	      vec1[j] = matrix[j];
	      
	      // matrix[j+3+k*3] multiplies coordinate k into row j, so the 3x3 part is stored column
	      // by column. For example, an identity linear part with matrix[0..2]=(1,2,3) moves
	      // (0,0,0) to (1,2,3).
	      for (int k=0; k<3; k++) vec1[j] += vec[k] * matrix[j+3+k*3];
	    }
	    
	    // Each vertex receives a new Point from the database rather than having its existing point
	    // changed.
	    vert.setPoint(m_database.newPoint(vec1));
	  }
	}
	
}
