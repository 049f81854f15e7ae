/*
 * Triangulates one polygon given as vertices. It first splits the polygon into a fan from vertex
 * 0, then flips inner edges until neighbouring triangles meet the Delaunay angle condition. Three
 * parallel tables describe the mesh: m_trns holds vertex-index triangles, m_inEdges holds the
 * size-3 inner edges, and m_trnsForInEdge holds the two triangle indexes on either side of each
 * edge. Each successful flip rewrites the entries it touches in all three tables, which keeps them
 * consistent. Angles are measured on m_ppoint, which MeshUtil.pointToPlane builds from the input.
 * triangulate must run before next, undoStep or flipEdge.
 */
package com.syrofen.jgdb.oracle.util.math;

import com.syrofen.jgdb.api.gdb.Vec;

import java.util.Vector;

public class Triangulator
{

	private Vec[]   m_ppoint; // input: planar points after flattener

	// output:
	private Vector m_trns = new Vector();// edges & triangle table []: points indexe
	private Vector m_inEdges = new Vector();// vector<int2> []: points indexes of triangluates edges
	/**
	 * Entry i belongs to m_inEdges entry i. The two triangle indexes are stored in no set order,
	 * so the flip code works out which triangle holds the edge in which direction.
	 */
	private Vector m_trnsForInEdge = new Vector(); // vector<int2>[]: triangle indexies for flipEdge
	private Vector m_edgesForTrns;

	// work variables:
	private int     size;
	private boolean m_canFlip; // result of last flipEdge
	/**
	 * Index of the inner edge that flipEdge last changed, or -1 after clear. flipEdgeDelaunay
	 * never sets it. undoStep flips this edge again, and flipEdge skips its convexity test for
	 * this index.
	 */
	private int     m_lastFlip;
	private int     currStep; // used for next()

	private static final double EPS = 1.0e-7;

	public void clear()
	{
		m_trns.clear();
		m_inEdges.clear();
		m_trnsForInEdge.clear();

		m_canFlip = false;
		m_lastFlip = -1;
	}

	/**
	 * Builds the fan from vertex 0, then runs delaunay. For size 5 the fan is triangles {0,1,2},
	 * {0,2,3} and {0,3,4}, with inner edges {0,2} and {0,3} and edge-to-triangle pairs {0,1} and
	 * {1,2}. Below three points the tables stay empty. Exactly three points give one triangle,
	 * with no planar projection and no flipping.
	 */
	public void triangulate(Vec vertexies[], int size, Vec norm)
	{
		clear();

		if (size < 3) return;
		if (size == 3)
		{
			int triangle[] = { 0, 1, 2 };

			m_trns.add(triangle);
			return;
		}

		// make loop , use m_inEdges
		int prev = 1, cur = 2;

		// size-3 is the number of inner edges that delaunay and next walk over.
		this.size = size;
		m_ppoint = MeshUtil.pointToPlane(vertexies, size, norm);

		// triangulate
		for (; cur < size - 1; cur++)
		{
			int triangle[] = { 0, prev, cur };

			m_trns.add(triangle);
			int edge[] = { 0, cur };

			m_inEdges.add(edge);
			// Edge {0,cur} lies between triangle cur-2 ({0,cur-1,cur}) and triangle cur-1
			// ({0,cur,cur+1}); here prev equals cur-1.
			int edgeTrns[] = { prev - 1, cur - 1 };

			m_trnsForInEdge.add(edgeTrns);

			prev++;
		}
		// last tie
		int triangle[] = { 0, prev, cur };

		// The last fan triangle is added outside the loop because its far side is the polygon
		// boundary, so no inner edge follows it.
		m_trns.add(triangle);
		// opmimize
		delaunay();

		// Resets the cursor so that next starts again from inner edge 0.
		currStep = 0;
	}

	/**
	 * Sweeps every inner edge and flips each one that fails the Delaunay test. It repeats while a
	 * sweep flipped anything, but stops after 10 sweeps even if flips are still happening.
	 */
	public void delaunay()
	{
		boolean isFlipped;
		int     i, iteration = 0;

		do
		{
			isFlipped = false;
			for (i = 0; i < size - 3; i++)
			{
				if (flipEdgeDelaunay(i))
				{
					isFlipped = true;
				}
			}
			iteration++;
		} while (isFlipped && iteration < 10);
	}

	/**
	 * Returns the internal vector of int[3] index triples, not a copy, so later flips change what
	 * the caller holds.
	 */
	public final Vector getTriangles()
	{
		return m_trns;
	}

	/**
	 * Flipping the same edge again restores its earlier diagonal, so this undoes the last
	 * successful flipEdge. Because the index equals m_lastFlip, flipEdge skips its convexity test
	 * here.
	 */
	public final void undoStep()
	{
		if (m_canFlip && !flipEdge(m_lastFlip))
		{
			System.out.println("undoStep: Assert flip!!!");
		}
	}

	/**
	 * Steps through the inner edges one per call and flips each with flipEdge, whatever the
	 * Delaunay condition says. After edge size-4 it wraps back to 0. m_canFlip records whether
	 * this step changed anything, and undoStep only acts when it did.
	 */
	public final void next()
	{
		m_canFlip = flipEdge(currStep);
		currStep++;
		if (currStep >= size - 3)
		{
			currStep = 0;
		}
	}

	/**
	 * Replaces inner edge fedge with the other diagonal of the quadrilateral formed by its two
	 * triangles, and returns whether it did so. Example, square 0-1-2-3 with edge 0 = {0,2}
	 * between triangle 0 {0,1,2} and triangle 1 {0,2,3}: afterwards edge 0 is {1,3}, triangle 1 is
	 * {3,0,1} and triangle 0 is {1,2,3}, and both keep their winding.
	 */
	public final boolean flipEdge(int fedge)
	{
		int       t1 = ((int[]) m_trnsForInEdge.get(fedge))[0];
		int       t2 = ((int[]) m_trnsForInEdge.get(fedge))[1];
		int       t1vec[] = (int[]) m_trns.get(((int[]) m_trnsForInEdge.get(fedge))[0]);
		int       t2vec[] = (int[]) m_trns.get(((int[]) m_trnsForInEdge.get(fedge))[1]);
		int       flipedge[] = (int[]) m_inEdges.get(fedge);

		// Puts first the triangle that lists flipedge[0] then flipedge[1] in its cyclic order; the
		// other triangle must list the edge reversed.
		if ((t2vec[0] == flipedge[0] && t2vec[1] == flipedge[1]) ||
		    (t2vec[1] == flipedge[0] && t2vec[2] == flipedge[1]) ||
		    (t2vec[2] == flipedge[0] && t2vec[0] == flipedge[1]))
		{
			int t = t1;

			t1 = t2;
			t2 = t;
			int tv[] = t1vec;

			t1vec = t2vec;
			t2vec = tv;
		}

		// The two triangles must share the edge with opposite winding. If they don't, the tables
		// disagree and the method returns without changing anything.
		if (!(((t1vec[0] == flipedge[0] && t1vec[1] == flipedge[1]) ||
		       (t1vec[1] == flipedge[0] && t1vec[2] == flipedge[1]) ||
		       (t1vec[2] == flipedge[0] && t1vec[0] == flipedge[1])) &&
		      ((t2vec[0] == flipedge[1] && t2vec[1] == flipedge[0]) ||
		       (t2vec[1] == flipedge[1] && t2vec[2] == flipedge[0]) ||
		       (t2vec[2] == flipedge[1] && t2vec[0] == flipedge[0]))))
		{
			System.out.println("flipEdge:        Hyinya!!!");
			return false;
		}
		int t1tot2 = -1, t2tot1 = -1;

		// rotate triangles so that vertex 0 is the one opposite the edge

		if (t1vec[0] == flipedge[0] || t1vec[0] == flipedge[1])
		{
			// Vertex 0 lies on the edge. If vertex 1 does too, vertex 2 is the opposite vertex;
			// otherwise vertex 1 is. Either way, the cyclic rotation moves the opposite vertex to
			// index 0 and keeps the winding.
			if (t1vec[1] == flipedge[0] || t1vec[1] == flipedge[1])
			{
				t1vec = new int[] { t1vec[2], t1vec[0], t1vec[1] };
			}
			else
			{
				t1vec = new int[] { t1vec[1], t1vec[2], t1vec[0] };
			}
		}

		if (t2vec[0] == flipedge[0] || t2vec[0] == flipedge[1])
		{
			if (t2vec[1] == flipedge[0] || t2vec[1] == flipedge[1])
			{
				t2vec = new int[] { t2vec[2], t2vec[0], t2vec[1] };
			}
			else
			{
				t2vec = new int[] { t2vec[1], t2vec[2], t2vec[0] };
			}
		}
		// Find neighbor
		int i;

		// Finds the inner edges on sides {t1vec[0], t1vec[2]} and {t2vec[0], t2vec[2]}, the two
		// sides that change triangle in the flip. The search starts at fedge and wraps to the
		// edges before it. An index stays -1 when that side is on the polygon boundary.
		for (i = fedge; i < m_inEdges.size(); i++)
		{
			int vt[] = (int[]) m_inEdges.get(i);

			if (((vt[0] == t1vec[0] && vt[1] == t1vec[2]) ||
			     (vt[1] == t1vec[0] && vt[0] == t1vec[2])))
			{
				t1tot2 = i;
				if (t2tot1 != -1)
				{
					break;
				}
			}
			else if (((vt[0] == t2vec[0] && vt[1] == t2vec[2]) ||
			          (vt[1] == t2vec[0] && vt[0] == t2vec[2])))
			{
				t2tot1 = i;
				if (t1tot2 != -1)
				{
					break;
				}
			}
		}

		if (t1tot2 == -1 || t2tot1 == -1)
		{
			for (i = 0; i < fedge; i++)
			{
				int vt[] = (int[]) m_inEdges.get(i);

				if (((vt[0] == t1vec[0] && vt[1] == t1vec[2]) ||
				     (vt[1] == t1vec[0] && vt[0] == t1vec[2])))
				{
					t1tot2 = i;
					if (t2tot1 != -1)
					{
						break;
					}
				}
				else if (((vt[0] == t2vec[0] && vt[1] == t2vec[2]) ||
				          (vt[1] == t2vec[0] && vt[0] == t2vec[2])))
				{
					t2tot1 = i;
					if (t1tot2 != -1)
					{
						break;
					}
				}
			}
		}
		// find non-convex area for edges (skipped when undoing the last flip)
		if (fedge != m_lastFlip)
		{
			// Each sum joins angles from both triangles at one end of the shared edge, as the
			// comment above marks non-convex corners. A sum of PI or more rejects the flip.
			// Writing the test as !(x < PI) also rejects a NaN from acos.
			double an1 = Math.acos(VecUtil.cosAngle2D(m_ppoint[t1vec[0]], m_ppoint[flipedge[0]], m_ppoint[flipedge[1]])) +
			             Math.acos(VecUtil.cosAngle2D(m_ppoint[t2vec[0]], m_ppoint[flipedge[0]], m_ppoint[flipedge[1]]));

			if (!(an1 < Math.PI))
			{
				return false;
			}
			an1 = Math.acos(VecUtil.cosAngle2D(m_ppoint[t1vec[0]], m_ppoint[flipedge[1]], m_ppoint[flipedge[0]])) +
			      Math.acos(VecUtil.cosAngle2D(m_ppoint[t2vec[0]], m_ppoint[flipedge[1]], m_ppoint[flipedge[0]]));
			if (!(an1 < Math.PI))
			{
				return false;
			}
		}

		// After rotation t1 is {opp1, a, b} and t2 must be {opp2, b, a}. The new edge joins the
		// two opposite vertices, and each triangle swaps its last vertex for the other triangle's
		// opposite vertex.
		if (t1vec[1] == flipedge[0] && t1vec[2] == flipedge[1])
		{
			if (t2vec[1] == flipedge[1] && t2vec[2] == flipedge[0])
			{
				flipedge = new int[] { t2vec[0], t1vec[0] };
				t1vec[2] = t2vec[0];
				t2vec[2] = t1vec[0];
			}
			else
			{
				System.out.println("flipEdge:   CCW error - can't flip");
				return false;
			}
		}
		else if (t1vec[1] == flipedge[1] && t1vec[2] == flipedge[0])
		{
			if (t2vec[1] == flipedge[0] && t2vec[2] == flipedge[1])
			{
				flipedge = new int[] { t1vec[0], t2vec[0] };
				t1vec[2] = t2vec[0];
				t2vec[2] = t1vec[0];
			}
			else
			{
				System.out.println("flipEdge:   CCW error - can't flip");
				return false;
			}
		}
		else
		{
			System.out.println("flipEdge:   Flip Edge index error - can't flip");
			return false;
		}

		// The two triangles, the edge and both neighbour pairs are rewritten together. Side
		// {t1vec[0], old t1vec[2]} now belongs to t2, and side {t2vec[0], old t2vec[2]} belongs to
		// t1.
		m_trns.set(t1, t1vec);
		m_trns.set(t2, t2vec);
		m_inEdges.set(fedge, flipedge);
		if (t1tot2 != -1)
		{
			int vt[] = (int[]) m_trnsForInEdge.get(t1tot2);

			if (vt[0] == t1)
			{
				vt[0] = t2;
			}
			else if (vt[1] == t1)
			{
				vt[1] = t2;
			}
			else
			{
				System.out.println("flipEdge:   Flip Edge triangle error!");
			}
			m_trnsForInEdge.set(t1tot2, vt);
		}
		if (t2tot1 != -1)
		{
			int vt[] = (int[]) m_trnsForInEdge.get(t2tot1);

			if (vt[0] == t2)
			{
				vt[0] = t1;
			}
			else if (vt[1] == t2)
			{
				vt[1] = t1;
			}
			else
			{
				System.out.println("flipEdge:   Flip Edge triangle error!");
			}
			m_trnsForInEdge.set(t2tot1, vt);
		}
		// Set only on success, so undoStep always targets the last edge that actually changed.
		m_lastFlip = fedge;
		return true;
	}

	/**
	 * Performs the same flip as flipEdge, but it always tests convexity and flips only when the
	 * Delaunay test fails. It leaves m_lastFlip alone, so delaunay sweeps don't disturb undoStep.
	 */
	private final boolean flipEdgeDelaunay(int fedge)
	{
		int       t1 = ((int[]) m_trnsForInEdge.get(fedge))[0];
		int       t2 = ((int[]) m_trnsForInEdge.get(fedge))[1];
		int       t1vec[] = (int[]) m_trns.get(t1);
		int       t2vec[] = (int[]) m_trns.get(t2);
		int       flipedge[] = (int[]) m_inEdges.get(fedge);

		if ((t2vec[0] == flipedge[0] && t2vec[1] == flipedge[1]) ||
		    (t2vec[1] == flipedge[0] && t2vec[2] == flipedge[1]) ||
		    (t2vec[2] == flipedge[0] && t2vec[0] == flipedge[1]))
		{
			int t = t1;

			t1 = t2;
			t2 = t;
			int tv[] = t1vec;

			t1vec = t2vec;
			t2vec = tv;
		}

		if (!(((t1vec[0] == flipedge[0] && t1vec[1] == flipedge[1]) ||
		       (t1vec[1] == flipedge[0] && t1vec[2] == flipedge[1]) ||
		       (t1vec[2] == flipedge[0] && t1vec[0] == flipedge[1])) &&
		      ((t2vec[0] == flipedge[1] && t2vec[1] == flipedge[0]) ||
		       (t2vec[1] == flipedge[1] && t2vec[2] == flipedge[0]) ||
		       (t2vec[2] == flipedge[1] && t2vec[0] == flipedge[0]))))
		{
			System.out.println("flipEdgeDelaunay:   Hyinya!!!");
			return false;
		}
		int t1tot2 = -1, t2tot1 = -1;

		// rotate triangles so that vertex 0 is the one opposite the edge
		if (t1vec[0] == flipedge[0] || t1vec[0] == flipedge[1])
		{
			if (t1vec[1] == flipedge[0] || t1vec[1] == flipedge[1])
			{
				t1vec = new int[] { t1vec[2], t1vec[0], t1vec[1] };
			}
			else
			{
				t1vec = new int[] { t1vec[1], t1vec[2], t1vec[0] };
			}
		}

		if (t2vec[0] == flipedge[0] || t2vec[0] == flipedge[1])
		{
			if (t2vec[1] == flipedge[0] || t2vec[1] == flipedge[1])
			{
				t2vec = new int[] { t2vec[2], t2vec[0], t2vec[1] };
			}
			else
			{
				t2vec = new int[] { t2vec[1], t2vec[2], t2vec[0] };
			}
		}
		// Find neighbor
		int i;

		for (i = fedge; i < m_inEdges.size(); i++)
		{
			int vt[] = (int[]) m_inEdges.get(i);

			if (((vt[0] == t1vec[0] && vt[1] == t1vec[2]) ||
			     (vt[1] == t1vec[0] && vt[0] == t1vec[2])))
			{
				t1tot2 = i;
				if (t2tot1 != -1)
				{
					break;
				}
			}
			else if (((vt[0] == t2vec[0] && vt[1] == t2vec[2]) ||
			          (vt[1] == t2vec[0] && vt[0] == t2vec[2])))
			{
				t2tot1 = i;
				if (t1tot2 != -1)
				{
					break;
				}
			}
		}

		if (t1tot2 == -1 || t2tot1 == -1)
		{
			for (i = 0; i < fedge; i++)
			{
				int vt[] = (int[]) m_inEdges.get(i);

				if (((vt[0] == t1vec[0] && vt[1] == t1vec[2]) ||
				     (vt[1] == t1vec[0] && vt[0] == t1vec[2])))
				{
					t1tot2 = i;
					if (t2tot1 != -1)
					{
						break;
					}
				}
				else if (((vt[0] == t2vec[0] && vt[1] == t2vec[2]) ||
				          (vt[1] == t2vec[0] && vt[0] == t2vec[2])))
				{
					t2tot1 = i;
					if (t1tot2 != -1)
					{
						break;
					}
				}
			}
		}

		// find non-convex area for edges
		double an1 = Math.acos(VecUtil.cosAngle2D(m_ppoint[t1vec[0]], m_ppoint[flipedge[0]], m_ppoint[flipedge[1]])) +
		             Math.acos(VecUtil.cosAngle2D(m_ppoint[t2vec[0]], m_ppoint[flipedge[0]], m_ppoint[flipedge[1]]));

		if (!(an1 < Math.PI))
		{
			return false;
		}
		an1 = Math.acos(VecUtil.cosAngle2D(m_ppoint[t1vec[0]], m_ppoint[flipedge[1]], m_ppoint[flipedge[0]])) +
		      Math.acos(VecUtil.cosAngle2D(m_ppoint[t2vec[0]], m_ppoint[flipedge[1]], m_ppoint[flipedge[0]]));
		if (!(an1 < Math.PI))
		{
			return false;
		}

		// flip only if the angles opposite the edge sum to more than PI (Delaunay condition)
		an1 = Math.acos(VecUtil.cosAngle2D(m_ppoint[flipedge[0]], m_ppoint[flipedge[1]], m_ppoint[t1vec[0]]))
		      + Math.acos(VecUtil.cosAngle2D(m_ppoint[flipedge[0]], m_ppoint[flipedge[1]], m_ppoint[t2vec[0]]));
		// Adds the two angles facing the edge. When the sum is exactly PI the four points lie on
		// one circle and either diagonal scores the same, so the EPS margin stops rounding noise
		// from flipping such quadrilaterals back and forth.
		if (!(an1 >= Math.PI + EPS))
		{
			return false;
		}

		if (t1vec[1] == flipedge[0] && t1vec[2] == flipedge[1])
		{
			if (t2vec[1] == flipedge[1] && t2vec[2] == flipedge[0])
			{
				flipedge = new int[] { t2vec[0], t1vec[0] };
				t1vec[2] = t2vec[0];
				t2vec[2] = t1vec[0];
			}
			else
			{
				System.out.println("flipEdgeDelaunay:   CCW error - can't flip");
				return false;
			}
		}
		else if (t1vec[1] == flipedge[1] && t1vec[2] == flipedge[0])
		{
			if (t2vec[1] == flipedge[0] && t2vec[2] == flipedge[1])
			{
				flipedge = new int[] { t1vec[0], t2vec[0] };
				t1vec[2] = t2vec[0];
				t2vec[2] = t1vec[0];
			}
			else
			{
				System.out.println("flipEdgeDelaunay:   CCW error - can't flip");
				return false;
			}
		}
		else
		{
			System.out.println("flipEdgeDelaunay:   Flip Edge index error - can't flip");
			return false;
		}

		m_trns.set(t1, t1vec);
		m_trns.set(t2, t2vec);
		m_inEdges.set(fedge, flipedge);
		if (t1tot2 != -1)
		{
			int vt[] = (int[]) m_trnsForInEdge.get(t1tot2);

			if (vt[0] == t1)
			{
				vt[0] = t2;
			}
			else if (vt[1] == t1)
			{
				vt[1] = t2;
			}
			else
			{
				System.out.println("flipEdgeDelaunay:   Flip Edge triangle error!");
			}
			m_trnsForInEdge.set(t1tot2, vt);
		}
		if (t2tot1 != -1)
		{
			int vt[] = (int[]) m_trnsForInEdge.get(t2tot1);

			if (vt[0] == t2)
			{
				vt[0] = t1;
			}
			else if (vt[1] == t2)
			{
				vt[1] = t1;
			}
			else
			{
				System.out.println("flipEdgeDelaunay:   Flip Edge triangle error!");
			}
			m_trnsForInEdge.set(t2tot1, vt);
		}
		return true;
	}
}
