/*
 * Heals cracks in triangle meshes, one mesh at a time, through run. healMesh counts non-surface
 * edges and deletes thin triangles next to broken edges. It then closes double splits, which are
 * vertices with exactly two incoming and two outgoing boundary edges, by retriangulating the
 * surrounding ring. Next it closes single splits by collapsing short broken edges and cutting
 * boundary triangles to reach a nearby vertex, repeats the thin-face and single-split passes, and
 * recounts. Helpers share the current mesh, the counters and lastError: a helper sets a code and
 * returns false, and healMesh then reports RESULT_ERROR.
 */
package com.syrofen.jgdb.oracle.Beans;

import com.syrofen.jgdb.api.gdb.Database;
import com.syrofen.jgdb.api.gdb.DatabaseBean;
import com.syrofen.jgdb.api.gdb.Edge;
import com.syrofen.jgdb.api.gdb.Mesh;
import com.syrofen.jgdb.api.gdb.ProgressClient;
import com.syrofen.jgdb.api.gdb.Triangle;
import com.syrofen.jgdb.api.gdb.User;
import com.syrofen.jgdb.api.gdb.Vec;
import com.syrofen.jgdb.api.gdb.Vertex;
import com.syrofen.jgdb.oracle.util.math.Vec3d;
import com.syrofen.jgdb.oracle.util.math.Vec3dF;
import com.syrofen.jgdb.oracle.util.math.VecUtil;
import com.syrofen.jgdb.oracle.util.tess.Delaunay;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Tunables and counters are exposed through string-keyed getField/setField. Temporary per-element
 * marks are stored as user data under User keys registered on the current mesh.
 */
public class BederovHealer extends DatabaseBean
{	private static final int BEAN_VERSION = 65536 +
		7; // minor
	/**
	 * Evaluates to 65543, which puts 1 in the upper 16 bits and 7 in the lower 16 bits that the
	 * trailing comment calls minor.
	 */
	public int getVersion()
	{	return BEAN_VERSION;
	}
	/*
	 *	Methods for information
	 */
	public String getAllPartVersionString()
	{	return super.getAllPartVersionString() + " modified(27.08.2004)";	}
	/**
	 * m_debugInfo is inherited, so whether anything is printed depends on the base bean.
	 */
	public BederovHealer()
	{
		if(m_debugInfo)
		{
			System.out.println("BederovHealer bean loaded");
			System.out.println(getDiscription());
		}
	}

	// healing results
	public static final int RESULT_SOLID	= 0;
	/**
	 * The result codes rise with severity, so run can keep the maximum to report the worst mesh.
	 */
	public static final int RESULT_FIXED	= 1;
	public static final int RESULT_NOT_FIXED = 2;
	/**
	 * When healMesh returns this value, run stops and returns -1 without processing the remaining
	 * meshes.
	 */
	public static final int RESULT_ERROR	= 3;

	public String getDiscription()
	{
		return "BederovHealer bean heals FlyThrough-like splits.\n" +
			"Fields: " +
			"1.  \"mergePointDistance\"   type: Double              default: 2e-5\n" +
			"        2.  \"fixSplitDistance\"     type: Double              default: 2e-4\n" +
			"        3.  \"doubleSplitCos\"       type: Double              default: 0.98\n" +
			"        4.  \"singleSplitCos\"       type: Double              default: 0.8\n" +
			"        5.  \"killFaceWidth1\"       type: Double              default: 2e-6\n" +
			"        6.  \"killFaceWidth2\"       type: Double              default: 5e-6\n" +
			"        7.  \"outliersEnabled\"      type: Boolean             default: false\n" +
			"        9.  \"originalEdges\"        type: Integer  read-only  default: 0\n" +
			"        10. \"originalBrokenEdges\"  type: Integer  read-only  default: 0\n" +
			"        11. \"resultEdges\"          type: Integer  read-only  default: 0\n" +
			"        12. \"resultBrokenEdges\"    type: Integer  read-only  default: 0";
	}
	//  elements are field names (String)
	private class EnumClass implements Enumeration
	{
		/**
		 * i counts the names already returned. The twelfth call yields "resultBrokenEdges", and a
		 * thirteenth call throws NoSuchElementException.
		 */
		private int i = 0;
		public boolean hasMoreElements() { return (i < 12); }
		public Object  nextElement()
		{
			i++;
			if(i == 1) return "mergePointDistance";
			if(i == 2) return "fixSplitDistance";
			if(i == 3) return "doubleSplitCos";
			if(i == 4) return "singleSplitCos";
			if(i == 5) return "killFaceWidth1";
			if(i == 6) return "killFaceWidth2";
			if(i == 7) return "outliersEnabled";
			if(i == 8) return "version";
			if(i == 9) return "originalEdges";
			if(i == 10) return "originalBrokenEdges";
			if(i == 11) return "resultEdges";
			if(i == 12) return "resultBrokenEdges";
			throw new NoSuchElementException();
		}
	}
	/**
	 * A new enumerator is created on each call, so several callers can iterate independently.
	 */
	public Enumeration getFields() {return new EnumClass();}

	/**
	 * An unknown name returns null. A null name throws NullPointerException from field.equals, and
	 * the same holds for the other string-keyed accessors.
	 */
	public String getDiscription(String field)
	{
		if(field.equals("mergePointDistance")) return "If distance between two adjacent points is less than this value, they are merged";
		if(field.equals("fixSplitDistance")) return "If distance between two non-adjacent points is less than this value, they are considered a single crack.";
		if(field.equals("doubleSplitCos")) return "If cosine of angle between two adjacent edges is above this value, they are considered a T-junction.";
		if(field.equals("singleSplitCos")) return "If cosine of angle between two adjacent edges is above this value, they are considered a single crack.";
		if(field.equals("killFaceWidth1")) return "If a boundary triangle has surface to perimeter ratio less than this value before healing, it is deleted.";
		if(field.equals("killFaceWidth2")) return "If a boundary triangle has surface to perimeter ratio less than this value after healing, it is deleted.";
		if(field.equals("outliersEnabled")) return "Outlier is an exporting error. They may be often healed automatically, but sometimes this option works incorrectly.";
		if(field.equals("version")) return "contains healing algorithm version";
		if(field.equals("originalEdges")) return "contains number of original edges, including broken";
		if(field.equals("originalBrokenEdges")) return "contains number of original broken (non-surface) edges";
		if(field.equals("resultEdges")) return "contains number of resulting edges, including broken";
		if(field.equals("resultBrokenEdges")) return "contains number of resulting broken (non-surface) edges";
		return null;
	}
	public final String getType(String field)
	{
		if(field.equals("mergePointDistance")) return "Double";
		if(field.equals("fixSplitDistance")) return "Double";
		if(field.equals("doubleSplitCos")) return "Double";
		if(field.equals("singleSplitCos")) return "Double";
		if(field.equals("killFaceWidth1")) return "Double";
		if(field.equals("killFaceWidth2")) return "Double";
		if(field.equals("outliersEnabled")) return "Boolean";
		if(field.equals("version")) return "Integer";
		if(field.equals("originalEdges")) return "Integer";
		if(field.equals("originalBrokenEdges")) return "Integer";
		if(field.equals("resultEdges")) return "Integer";
		if(field.equals("resultBrokenEdges")) return "Integer";
		return null;
	}
	/**
	 * The boxed values match the initializers of the private fields declared below.
	 */
	public final Object getDefaultValue(String field)
	{
		if(field.equals("mergePointDistance")) return new Double(2.0e-5);
		if(field.equals("fixSplitDistance")) return new Double(2.0e-4);
		if(field.equals("doubleSplitCos")) return new Double(0.98);
		if(field.equals("singleSplitCos")) return new Double(0.8);
		if(field.equals("killFaceWidth1")) return new Double(2.0e-6);
		if(field.equals("killFaceWidth2")) return new Double(5.0e-6);
		if(field.equals("outliersEnabled")) return new Boolean(false);
		if(field.equals("originalEdges")) return new Integer(0);
		if(field.equals("originalBrokenEdges")) return new Integer(0);
		if(field.equals("resultEdges")) return new Integer(0);
		if(field.equals("resultBrokenEdges")) return new Integer(0);
		return null;
	}
	/**
	 * A Double must be passed for the six numeric tunables and a Boolean for outliersEnabled; any
	 * other type throws ClassCastException. Unknown names are ignored silently, and the read-only
	 * counters throw RuntimeException.
	 */
	public final void setField(String field, Object value)
	{
		if(field.equals("mergePointDistance")) mergePointDistance = ((Double)value).doubleValue();
		if(field.equals("fixSplitDistance")) fixSplitDistance = ((Double)value).doubleValue();
		if(field.equals("doubleSplitCos")) doubleSplitCos = ((Double)value).doubleValue();
		if(field.equals("singleSplitCos")) singleSplitCos = ((Double)value).doubleValue();
		if(field.equals("killFaceWidth1")) killFaceWidth1 = ((Double)value).doubleValue();
		if(field.equals("killFaceWidth2")) killFaceWidth2 = ((Double)value).doubleValue();
		if(field.equals("outliersEnabled")) outliersEnabled = ((Boolean)value).booleanValue();
		if(field.equals("version")) throw new RuntimeException(field+" is read-only");
		if(field.equals("originalEdges")) throw new RuntimeException(field+" is read-only");
		if(field.equals("originalBrokenEdges")) throw new RuntimeException(field+" is read-only");
		if(field.equals("resultEdges")) throw new RuntimeException(field+" is read-only");
		if(field.equals("resultBrokenEdges")) throw new RuntimeException(field+" is read-only");
	}

	/**
	 * healMesh overwrites the counters for every non-null mesh, so after run they describe the
	 * last mesh that was healed, not a total over all meshes.
	 */
	public final Object getField(String field)
	{
		if(field.equals("mergePointDistance")) return new Double(mergePointDistance);
		if(field.equals("fixSplitDistance")) return new Double(fixSplitDistance);
		if(field.equals("doubleSplitCos")) return new Double(doubleSplitCos);
		if(field.equals("singleSplitCos")) return new Double(singleSplitCos);
		if(field.equals("killFaceWidth1")) return new Double(killFaceWidth1);
		if(field.equals("killFaceWidth2")) return new Double(killFaceWidth2);
		if(field.equals("outliersEnabled")) return new Boolean(outliersEnabled);
		if(field.equals("originalEdges")) return new Integer(originalEdges);
		if(field.equals("originalBrokenEdges")) return new Integer(originalBrokenEdges);
		if(field.equals("resultEdges")) return new Integer(resultEdges);
		if(field.equals("resultBrokenEdges")) return new Integer(resultBrokenEdges);
		return null;
	}

	/**
	 * healMesh squares this into mergePointSq, which collapseEdgesAroundVertex compares with
	 * Edge.lengthSq.
	 */
	private double mergePointDistance	= 2.0e-5;   // Расстояние объединения соседних точек
	private double fixSplitDistance		= 2.0e-4;   // расстояние между точками для фикса трещин
	/**
	 * This value is used in three ways: as a positive threshold for edges pointing the same way,
	 * as its negative for edges pointing in opposite directions, and as a planarity limit on face
	 * normals.
	 */
	private double doubleSplitCos		= 0.98;     // косинус угла для определения T-сшивки
	/**
	 * fixSingleSplits starts from a much stricter threshold and relaxes it to this value over its
	 * iterations.
	 */
	private double singleSplitCos		= 0.8;      // косинус угла для определения одинарной трещины
	/**
	 * The value is compared with the length of Triangle.ownNormal divided by the triangle's
	 * perimeter.
	 */
	private double killFaceWidth1		= 2.0e-6;   // Ограничение по ширине для существующих треугольников
	private double killFaceWidth2		= 5.0e-6;   // Ограничение по ширине для появившихся треугольников
	private boolean outliersEnabled		= false;    // исправлять ли выбросы

	// debug information
	private int originalEdges			= 0;		// количество исходных ребер
	private int originalBrokenEdges		= 0;		// количество поврежденных исходных ребер
	private int resultEdges				= 0;
	private int resultBrokenEdges		= 0;

	/**
	 * This field may be null, in which case progress sends no notifications.
	 */
	private ProgressClient	m_progress;
	/**
	 * progress reads numMeshes and curMesh to turn the fraction within a mesh into a fraction of
	 * the whole run.
	 */
	private int numMeshes;
	private int curMesh;
	/**
	 * 0 means no error, -1 means an exception was caught in run, and a positive value is the code
	 * left by the helper that failed.
	 */
	private int lastError;

	/**
	 * Example: per-mesh results 0, 2, 1 give 2. A 3 returns -1 at once, with lastError already set
	 * by the failing helper. An empty array returns 0.
	 */
	public long run(Mesh[] amesh)
	{
		int n = amesh.length;
		originalEdges = 0;
		originalBrokenEdges = 0;
		resultEdges = 0;
		resultBrokenEdges = 0;
		int result = 0;
		numMeshes = amesh.length;
		lastError = 0;

		try
		{
			// curMesh is a field rather than a local so that progress can read it during healing.
			for(curMesh = 0; curMesh < numMeshes; curMesh++)
			{
				int res = healMesh(amesh[curMesh]);
				if(res == 3)
					return -1;
				if(result < res)
					result = res;
			}
		}
		catch (Exception exc)
		{
			lastError = -1;
			return -1;
		}
		return result;
	}

	/**
	 * A positive code is reported only by number. The code identifies which helper stopped, for
	 * example 20 for the narrow-face guard or 15 for a failed orientation search.
	 */
	public String getLastError()
	{
		if(lastError == 0)
			return null;
		if(lastError == -1)
			return "Exception in BederovHealer";
		return "BederovHealer algorithm error " + lastError;
	}

	public void setProgressClient(ProgressClient client)
	{
		m_progress = client;
	}

	/**
	 * healMesh sets these for each mesh, and every helper then works on mesh.
	 */
	private Mesh mesh;
	private Database dbase;

	/**
	 * Управляющая функция для алгоритма исправления ошибок.
	 * Возвращает результат работы.
	 * Может возвращать RESULT_SOLID, RESULT_FIXED, RESULT_NOT_FIXED, RESULT_ERROR
	 */
	private int healMesh(Mesh amesh)
	{
		// A null entry in the array is treated as already solid and leaves the counters untouched.
		if(amesh == null) return RESULT_SOLID;
		mesh = amesh;
		dbase = mesh.database();
		narrowFaces1 = 0;
		narrowFaces2 = 0;
		doubleSplits = 0;
		outliers = 0;

		// Squaring once per mesh lets later tests compare squared lengths without taking square
		// roots.
		mergePointSq = mergePointDistance * mergePointDistance;
		fixSplitSq   = fixSplitDistance * fixSplitDistance;

		// count edges
		IntWrapper edges = new IntWrapper(originalEdges);
		IntWrapper brokenEdges = new IntWrapper(originalBrokenEdges);
		// The last two arguments are the progress start and width inside this mesh: the first
		// count fills 0 to 0.025, and the final count fills 0.980 to 1.0.
		if(!countEdges(edges, brokenEdges, 0.000, 0.025)) return RESULT_ERROR;
		originalEdges = edges.value;
		originalBrokenEdges = brokenEdges.value;

		mesh.vertexCount();
		mesh.triangleCount();

			// 1. Delete narrow faces
		User userID = mesh.registerUser();
		// userID must stay registered until after buildSplitBase. Vertices of triangles deleted in
		// the first narrow-face pass are marked under it, and buildSplitBase skips those vertices.
		IntWrapper nar = new IntWrapper(narrowFaces1);
		if(!deleteNarrow(userID, killFaceWidth1, nar, 0.025, 0.070)) return RESULT_ERROR;
		narrowFaces1 = nar.value;

			// 2. Fix moderate splits
		Vector splitBase = new Vector();
		// splitBase is filled in ascending knee order, and fixDoubleSplits processes it in that
		// order.
		if(!buildSplitBase(splitBase, userID, 0.095, 0.084)) return RESULT_ERROR;

		if(!fixDoubleSplits(splitBase, 0.179, 0.154)) return RESULT_ERROR;

			// 3. Fix small splits
		shortEdges = 0;
		singleSplits = 0;
		if(!fixSingleSplits(0.334, 0.293)) return RESULT_ERROR;
		int shortEdges1 = shortEdges;
		int singleSplits1 = singleSplits;

			// 4. Delete narrow faces#2
		nar.value = narrowFaces2;
		// The second pass reuses userID. deleteNarrow re-marks every triangle at its start, while
		// vertex marks from the first pass remain.
		if(!deleteNarrow(userID, killFaceWidth2, nar, 0.627, 0.090)) return RESULT_ERROR;
		narrowFaces2 = nar.value;

		mesh.unregisterUser(userID);

			// 5. Fix small splits
		shortEdges = 0;
		singleSplits = 0;
		if(!fixSingleSplits(0.716, 0.264)) return RESULT_ERROR;
		int shortEdges2 = shortEdges;
		int singleSplits2 = singleSplits;

		edges.value = resultEdges;
		brokenEdges.value = resultBrokenEdges;
		if(!countEdges(edges, brokenEdges, 0.980, 0.020)) return RESULT_ERROR;
		resultEdges = edges.value;
		resultBrokenEdges = brokenEdges.value;

		// Example: 5 broken edges before and 0 after gives RESULT_FIXED. 0 before and 0 after
		// gives RESULT_SOLID even if thin faces were removed. Any remaining broken edge gives
		// RESULT_NOT_FIXED.
		if(	originalBrokenEdges == 0 &&
			resultBrokenEdges == 0)
			return RESULT_SOLID;
		if(resultBrokenEdges == 0)
			return RESULT_FIXED;
		return RESULT_NOT_FIXED;
	}

	/**
	 * Always returns true. It reads exactly edgeCount elements from the enumeration, and dividing
	 * by n + 1 keeps the progress step finite when the mesh has no edges.
	 */
	boolean countEdges(IntWrapper edges, IntWrapper broken, double progrS, double progrW)
	{
		int n = mesh.edgeCount();
		edges.value = n;
		broken.value = 0;
		Enumeration en = mesh.edgeFirst();
		for(int i = 0; i < n; i++)
		{
			Edge edge = (Edge)en.nextElement();
			if(!edge.isSurface()) broken.value++;
			progress(progrS + (i * progrW) / (n + 1));
		}
		return true;
	}

	/*
	 * Delete Narrow Faces Procedure
	 */

	private int narrowFaces1;
	private int narrowFaces2;

	/**
	 * Uses a work stack. Every triangle is marked and pushed, then popped one at a time with its
	 * mark cleared. A triangle is a candidate if it has two or more non-surface edges, or any
	 * non-surface edge that is not a boundary edge. A candidate whose ratio is below killFaceWidth
	 * is removed. Its vertices are marked, and its unmarked neighbours are pushed back, because
	 * they may now be thin faces at the boundary. Example: a ratio of 1e-6 against 2e-6 deletes
	 * the triangle.
	 */
	boolean deleteNarrow(User userID, double killFaceWidth, IntWrapper narrowFaces, double progrS, double progrW)
	{
		Boolean one = new Boolean(true);
		int n = mesh.triangleCount();
		int p, k;
		Triangle tri, tri2;
		// The stack never holds more than the n marked triangles, so pushes into the freed slot at
		// p cannot overrun it.
		Triangle[] triStack = new Triangle[n];
		Enumeration en = mesh.triangleFirst();
		int i;
		for(i = 0; i < n; i++)
		{
			tri = (Triangle)en.nextElement();
			tri.setUserData(userID, one);
			triStack[i] = tri;
		}
		// i counts pops. The guard below gives up with code 20 once the pops exceed twice the
		// triangle count.
		for(i = 0, p = n; p > 0; )
		{
			p--;
			tri = triStack[p];
			tri.setUserData(userID, null);
			k = 0;
			for(int j = 0; j < 3; j++)
			{
				Edge edge = tri.getEdge(j);
				if(!edge.isSurface())
				{
					k++;
					if(!edge.isBoundary())
						k = 2;
				}
			}
			if(k > 1)
			{
				Vec v0 = tri.getVertex(0).getPoint().position();
				Vec v1 = tri.getVertex(1).getPoint().position();
				Vec v2 = tri.getVertex(2).getPoint().position();
				double surf = Vec3d.mod((Vec3d)tri.ownNormal());
				double per = vectorDistance(v0, v1) + vectorDistance(v1, v2) + vectorDistance(v2, v0);
				if(surf / per < killFaceWidth)
				{
					for(k = 0; k < 3; k++)
					{
						tri.getVertex(k).setUserData(userID, one);
						Edge edge = tri.getEdge(k);
						int m = edge.triangleCount();
						en = edge.triangleFirst();
						for(int l = 0; l < m; l++)
						{
							tri2 = (Triangle)en.nextElement();
							// A null mark means the neighbour was already popped and not requeued.
							// The tri2 != tri check is needed because tri's own mark was just
							// cleared.
							if(tri2.userData(userID) == null && tri2 != tri)
							{
								tri2.setUserData(userID, one);
								triStack[p] = tri2;
								p++;
							}
						}
					}
					mesh.removeTriangle(tri);
					narrowFaces.value++;
				}
			}
			// The value rises as the stack drains and can step back when neighbours are pushed
			// again.
			progress(progrS + (1.0 - p / (double)(n + 1)) * progrW);
			i++;
			if(i > n * 2)
			{
				lastError = 20;
				return false;
			}
		}
		return true;
	}

	/**
	 * Euclidean distance computed from the first three entries of each coordinate array.
	 */
	double vectorDistance(Vec vec1, Vec vec2)
	{
		double[] c1 = vec1.get();
		double[] c2 = vec2.get();
		double x = c1[0] - c2[0];
		double y = c1[1] - c2[1];
		double z = c1[2] - c2[2];
		return Math.sqrt(x * x + y * y + z * z);
	}

	/*
	 * Fix Moderate Splits Procedure
	 */

	private int doubleSplits;
	private int outliers;

	/**
	 * Collects double-split candidates and then assigns knee levels. When neighbouring splits name
	 * each other as brothers, both take the higher knee. Otherwise the brother vertex's element
	 * must sit one level above. Example: A lists B as a brother, B does not list A, and both have
	 * knee 0; then B becomes 1. The output is ordered from knee 0 upward.
	 */
	boolean buildSplitBase(Vector splitBase, User narrowUserID, double progrS, double progrW)
	{
		User userID = mesh.registerUser();
		Vertex vert;
		TempBaseElement elem;
		Vector tempBase = new Vector();
		BooleanWrapper isDoubleSplit = new BooleanWrapper();
		SplitBaseElement split;
		int n = mesh.vertexCount();
		int knee;
		int m = 0;
		Enumeration en = mesh.vertexFirst();
		for(int i = 0; i < n; i++)
		{
			vert = (Vertex)en.nextElement();
			// Vertices marked by the first narrow-face pass are not considered as split centres.
			if(vert.userData(narrowUserID) != null)
				continue;
			elem = new TempBaseElement();
			if(!checkDoubleSplit(vert, elem, isDoubleSplit)) return false;
			if(isDoubleSplit.value)
			{
				tempBase.addElement(elem);
				// The element is stored as user data on the vertex so that neighbouring elements
				// can find it through their brothers.
				vert.setUserData(userID, elem);
			}
			progress(progrS + (i * progrW) / (n + 1));
		}
		m = tempBase.size();
		// propagate knee levels between neighbouring splits, then order by knee
		boolean repeat;
		int j;
		Vertex vert2;
		TempBaseElement elem2;
		do
		{
			for(j = 0, repeat = false; j < m; j++)
			{
				elem = (TempBaseElement)tempBase.get(j);
				vert = elem.center;
				for(n = 0; n < 2; n++)
				{
					vert2 = elem.brothers[n];
					if((elem2 = (TempBaseElement)vert2.userData(userID)) != null)
					{
						if(elem2.brothers[0] == vert || elem2.brothers[1] == vert)
						{
							if(elem2.knee < elem.knee)
							{
								elem2.knee = elem.knee;
								repeat = true;
							}
						}
						else if(elem2.knee <= elem.knee)
						{
							elem2.knee = elem.knee + 1;
							repeat = true;
						}
					}
				}
				// A knee above 100 ends both the scan and the do-while loop, which stops
				// propagation around a cycle of splits.
				if(elem.knee > 100)
				{
					repeat = false;
					break; // infinite loop precaution
				}
			}
		} while(repeat);
		int maxKnee = 0;
		for(j = 0; j < m; j++)
		{
			elem = (TempBaseElement)tempBase.get(j);
			if(maxKnee < elem.knee) maxKnee = elem.knee;
		}
		for(knee = 0; knee <= maxKnee; knee++)
		{
			for(j = 0; j < m; j++)
			{
				elem = (TempBaseElement)tempBase.get(j);
				if(elem.knee == knee)
				{
					split = new SplitBaseElement();
					split.center = elem.center;
					split.outlier = elem.outlier;
					split.center = elem.center;
					split.normal = elem.normal;
					splitBase.addElement(split);
				}
			}
		}
		// Every knee lies between 0 and maxKnee, so each element should be copied exactly once. A
		// mismatch in count becomes code 1.
		if(splitBase.size() != m)
		{
			lastError = 1; // sorting went wrong
			return false;
		}
		mesh.unregisterUser(userID);
		return true;
	}

	// checks whether vert is the center of a double split and fills elem
	boolean checkDoubleSplit(Vertex vert, TempBaseElement elem, BooleanWrapper isDoubleSplit)
	{
		Vertex[] inVertices = new Vertex[2];
		Vertex[] outVertices = new Vertex[2];
		Edge[] inEdges = new Edge[2];
		Edge[] outEdges = new Edge[2];
		EdgeWrapper edgeCompare0 = new EdgeWrapper();
		EdgeWrapper edgeCompare1 = new EdgeWrapper();
		BooleanWrapper isPlane = new BooleanWrapper();
		if(!checkFourEdges(vert, isDoubleSplit, inEdges, outEdges, inVertices, outVertices))
			return false;

		if(!isDoubleSplit.value)
			return true;

		Vec3d splitNormal = new Vec3d();
		Vector faceNormals = new Vector();
		// Both fan walks add into the same wrapped accumulator, so the final normal covers the
		// faces of both fans.
		Vec3dWrapper vec = new Vec3dWrapper(splitNormal);
		if(!walkAlongTriangleFan1(vert, inEdges[0], edgeCompare1, vec, faceNormals, isPlane))
			return false;
		if(!isPlane.value)
		{
			isDoubleSplit.value = false;
			return true;
		}
		if(!walkAlongTriangleFan1(vert, inEdges[1], edgeCompare0, vec, faceNormals, isPlane))
			return false;
		splitNormal = vec.value;
		if(!isPlane.value)
		{
			isDoubleSplit.value = false;
			return true;
		}

		double angle0, angle1;
		if(	(outEdges[0] == edgeCompare0.value && outEdges[1] == edgeCompare1.value) ||
			(outEdges[0] == edgeCompare1.value && outEdges[1] == edgeCompare0.value))
		{
			Vec3dF vec0in = edgeVector(inEdges[0], vert);
			Vec3dF vec0out = edgeVector(edgeCompare0.value, vert);
			Vec3dF vec1in = edgeVector(inEdges[1], vert);
			Vec3dF vec1out = edgeVector(edgeCompare1.value, vert);
			angle0 = VecUtil.cosAngle(vec0in, vec0out);
			angle1 = VecUtil.cosAngle(vec1in, vec1out);

			// The pair that points opposite gives the brothers and the pair that points the same
			// way gives the children. outlier records when the opposite test passed only because
			// outliersEnabled is set.
			if(	angle0 > doubleSplitCos && (angle1 < -doubleSplitCos ||
				outliersEnabled))
			{
				elem.brothers[0] = otherVertex(inEdges[1], vert);
				elem.brothers[1] = otherVertex(edgeCompare1.value, vert);
				elem.children[0] = otherVertex(inEdges[0], vert);
				elem.children[1] = otherVertex(edgeCompare0.value, vert);
				elem.outlier = angle1 > -doubleSplitCos;
			}
			else if((angle0 < -doubleSplitCos || outliersEnabled) &&
						angle1 > doubleSplitCos)
			{
				elem.brothers[0] = otherVertex(inEdges[0], vert);
				elem.brothers[1] = otherVertex(edgeCompare0.value, vert);
				elem.children[0] = otherVertex(inEdges[1], vert);
				elem.children[1] = otherVertex(edgeCompare1.value, vert);
				elem.outlier = angle0 > -doubleSplitCos;
			}
			else
			{
				isDoubleSplit.value = false;
				return true;
			}
			elem.center = vert;

			// Every collected face normal must stay within doubleSplitCos of the summed normal,
			// otherwise the neighbourhood is not flat enough to retriangulate.
			for(int i = faceNormals.size() - 1; i >= 0; i--)
			{
				if(VecUtil.cosAngle(splitNormal, (Vec3d)faceNormals.get(i))
					< doubleSplitCos)
				{
					isDoubleSplit.value = false;
					return true;
				}
			}
			elem.normal = splitNormal;
			isDoubleSplit.value = true;
		}
		else
		{
			lastError = 2;  // fan ends don't match the outgoing edges
			return false;
		}
		return true;
	}

	// collects the 2 incoming and 2 outgoing boundary edges of vert; arrays must provide 2 elements
	boolean checkFourEdges(Vertex vert, BooleanWrapper isDoubleSplit, Edge[] inEdges, Edge[] outEdges,
		Vertex[] inVertices, Vertex[] outVertices)
	{
		int n = vert.edgeCount(), numIn = 0, numOut = 0;
		Edge edge;
		for(Enumeration en = vert.edgeFirst(); n-- > 0; )
		{
			edge = (Edge)en.nextElement();
			if(edge.triangleCount() == 1)
			{
				if(isEdgeOut(edge, vert, (Triangle)edge.triangleFirst().nextElement()))
				{
					if(numOut == 2)
					{
						isDoubleSplit.value = false;
						return true;
					}
					outEdges[numOut] = edge;
					outVertices[numOut] = otherVertex(edge, vert);
					numOut++;
				}
				else
				{
					if(numIn == 2)
					{
						isDoubleSplit.value = false;
						return true;
					}
					inEdges[numIn] = edge;
					inVertices[numIn] = otherVertex(edge, vert);
					numIn++;
				}
			}
		}
		isDoubleSplit.value = (numIn == 2 && numOut == 2);
		return true;
	}

	/**
	 * Example: for the triangle (vert, other, x), i = 0 matches and the result is true. For
	 * (other, vert, x), vert is followed by x, so the result is false.
	 */
	boolean isEdgeOut(Edge edge, Vertex vert, Triangle tri)
	{
		int i;
		Vertex	other = otherVertex(edge, vert);
		for(i = 0; i < 3; i++)
		{
			if(	tri.getVertex(i) == vert &&
				tri.getVertex((i + 1) % 3) == other)
				return true;
		}
		return false;
	}

	/**
	 * If vert is not an endpoint of edge, the first endpoint is returned.
	 */
	Vertex otherVertex(Edge edge, Vertex vert)
	{
		Vertex first = edge.getVertex(0);
		if(first == vert)
			return edge.getVertex(1);
		return first;
	}

	// return cumulative normal, list of normals, and disconnected edge
	boolean walkAlongTriangleFan1(Vertex vert, Edge firstEdge, EdgeWrapper lastEdge, Vec3dWrapper splitNormal, Vector faceNormals,
									BooleanWrapper isPlane)
	{
		Edge edge = firstEdge, edge2 = edge;
		Triangle tri = (Triangle)edge.triangleFirst().nextElement();
		Triangle tri2;
		int i, n;
		Vec3d normal;
		while(true)
		{
			normal = (Vec3d)tri.ownNormal();
			normal.norm();
			faceNormals.addElement(normal);
			splitNormal.value.add(normal);
			for(i = 0; true; i++)
			{
				edge2 = tri.getEdge(i);
				if(edge2 != edge && (edge2.getVertex(0) == vert || edge2.getVertex(1) == vert)) break;
				if(i == 2)
				{
					lastError = 3;
					return false;
				}
			}
			if((n = edge2.triangleCount()) > 2)
			{
				isPlane.value = false;
				return true;
			}
			if(n == 1) break;
			edge = edge2;
			for(Enumeration en = edge.triangleFirst(); true; i++)
			{
				tri2 = (Triangle)en.nextElement();
				if(tri2 != tri) break;
			}
			tri = tri2;
		}
		lastEdge.value = edge2;
		isPlane.value = true;
		return true;
	}

	/**
	 * Returns the vector from vert to the opposite endpoint. Positions must be Vec3dF instances or
	 * the cast throws.
	 */
	Vec3dF edgeVector(Edge edge, Vertex vert)
	{
		Vertex vert2 = edge.getVertex(0);
		if(vert2 == vert)
			return Vec3dF.sub((Vec3dF)edge.getVertex(1).getPoint().position(),
							(Vec3dF)vert.getPoint().position());
		else
			return Vec3dF.sub((Vec3dF)vert2.getPoint().position(),
							(Vec3dF)vert.getPoint().position());
	}

	/**
	 * Each candidate is checked again before fixing, because earlier fixes in knee order can
	 * change the edges around later centres.
	 */
	boolean fixDoubleSplits(Vector splitBase, double progrS, double progrW)
	{
		User userID = mesh.registerUser();
		Vertex vert;
		SplitBaseElement elem;
		Vertex[] inVertices = new Vertex[2];
		Vertex[] outVertices = new Vertex[2];
		Edge[] inEdges = new Edge[2];
		Edge[] outEdges = new Edge[2];
		BooleanWrapper isDoubleSplit = new BooleanWrapper();
		int n = splitBase.size();
		for(int i = 0; i < n; i++)
		{
			elem = (SplitBaseElement)splitBase.get(i);
			vert = elem.center;
			if(!checkFourEdges(vert, isDoubleSplit, inEdges, outEdges, inVertices, outVertices))
				return false;
			if(isDoubleSplit.value)
			{
				if(!fixDoubleSplit(vert, outEdges, elem.normal, userID))
					return false;
				if(elem.outlier)
					outliers++;
				else
					doubleSplits++;
			}
			progress(progrS + (i * progrW) / (n + 1));
		}
		mesh.unregisterUser(userID);
		return true;
	}

	/**
	 * Both outgoing fans give a ring of contour vertices and the faces to replace. The centre
	 * vertex is not in the ring, so the Delaunay index triples span the ring without it. New
	 * triangles are created before the old faces are removed, and newTriangle drops any triple
	 * that repeats a vertex.
	 */
	boolean fixDoubleSplit(Vertex vert, Edge[] outEdges, Vec splitNormal, User userID)
	{
		int i, n;
		Enumeration en;
		Vector contour = new Vector();
		Vector faces = new Vector();
		if(!walkAlongTriangleFan2(vert, outEdges[0], contour, faces))
			return false;
		if(!walkAlongTriangleFan2(vert, outEdges[1], contour, faces))
			return false;

		// Set user flags for local mesh
		Boolean one = new Boolean(true);
		Vertex vert2;
		int m = contour.size();
		for(int j = 0; j < m; j++)
		{
			vert2 = (Vertex)contour.get(j);
			vert2.setUserData(userID, one);
			for(n = vert2.triangleCount(), i = 0, en = vert2.triangleFirst(); i < n; i++)
			{
				Triangle tri = (Triangle)en.nextElement();
				tri.setUserData(userID, one);
			}
			for(n = vert2.edgeCount(), i = 0, en = vert2.edgeFirst(); i < n; i++)
			{
				Edge edge = (Edge)en.nextElement();
				edge.setUserData(userID, one);
			}
		}

		mesh.vertexCount();
		mesh.triangleCount();

		int[][] triang ;
		Delaunay del = new Delaunay();
		Vertex tri_v[];
		m = contour.size();
		tri_v = new Vertex[m];
		for (int j = 0; j < m; j++) {
			tri_v[j] = (Vertex) contour.get(j);
		}

		triang = del.triangulate(tri_v, true);

		m = triang.length;
		Vertex[] vertexes = new Vertex[3];
		for (int k = 0; k < m; k++) {
			for (int j = 0; j < 3; j++) {
				vertexes[j] = (Vertex) contour.get(triang[k][j]);
			}
			newTriangle(vertexes);
		}

		// Removing old faces
		n = faces.size();
		for(i = 0; i < n; i++)
		{
			mesh.removeTriangle((Triangle)faces.get(i));
		}
		return true;
	}


	/**
	 * Like walkAlongTriangleFan1, but it records the far vertex of every crossed edge, plus the
	 * far vertex of the final boundary edge, together with each face. It does not check whether an
	 * edge is non-manifold, and it returns code 4 when it finds no next edge.
	 */
	boolean walkAlongTriangleFan2(Vertex vert, Edge firstEdge, Vector contour, Vector faces)
	{
		Edge edge = firstEdge, edge2 = edge;
		Triangle tri = (Triangle)edge.triangleFirst().nextElement();
		Triangle tri2;
		int i, n;
		Vertex vert2;
		while(true)
		{
			vert2 = otherVertex(edge, vert);
			contour.addElement(vert2);
			for(i = 0; true; i++)
			{
				edge2 = tri.getEdge(i);
				if(edge2 != edge && (edge2.getVertex(0) == vert || edge2.getVertex(1) == vert)) break;
				if(i == 2)
				{
					lastError = 4;
					return false;
				}
			}
			faces.addElement(tri);
			if(edge2.triangleCount() == 1) break;
			edge = edge2;
			for(Enumeration en = edge.triangleFirst(); true; i++)
			{
				tri2 = (Triangle)en.nextElement();
				if(tri2 != tri) break;
			}
			tri = tri2;
		}
		contour.addElement(otherVertex(edge2, vert));
		return true;
	}

	/*
	 * Fix Small Splits Procedure
	 */

	private int shortEdges;		// number of short edges collapsed
	private int singleSplits;	// number of small splits fixed
	private double mergePointSq;
	private double fixSplitSq;

	/**
	 * The threshold relaxes by the factor 9 on each iteration. With 0.8 it starts at 1 - 0.2/6561,
	 * then is 0.99973, 0.99753, 0.97778 and finally 0.8. Each iteration pushes and marks every
	 * vertex and pops them last in, first out. The mark is cleared before a vertex is processed so
	 * the vertex can be queued again.
	 */
	boolean fixSingleSplits(double progrS, double progrW)
	{
		Vertex vert = null;
		int iterations = 4;
		double factor = 9.0;

		User userID = mesh.registerUser();
		Boolean one = new Boolean(true);
		Vector stack = new Vector();
		int n, i, j;
		Enumeration en;
		double localSingleSplitCos = 1.0 - (1.0 - singleSplitCos) * Math.pow(factor, -iterations);

		for(j = 0; j < iterations; j++)
		{
			localSingleSplitCos = 1.0 - (1.0 - localSingleSplitCos) * factor;

			progress(progrS + (j * progrW) / iterations);
			n = mesh.vertexCount();
			for(i = 0, en = mesh.vertexFirst(); i < n; i++)
			{
				try
				{
					vert = (Vertex)en.nextElement();
				}
				catch (NullPointerException ex)
				{
					System.out.println("BederovHealer: can't get next element. i=" + i + " n=" + n);
					break;
				}
				stack.addElement(vert);
				vert.setUserData(userID, one);
			}
			while(stack.size() > 0)
			{
				n = stack.size() - 1;
				vert = (Vertex)stack.get(n);
				stack.removeElementAt(n);
				// Vertices that lost all their triangles through collapses or removals are
				// skipped.
				if(vert.triangleCount() > 0)
				{
					vert.setUserData(userID, null);

					if(!collapseEdgesAroundVertex(vert))
						return false;

					if(!fixSingleSplitsAroundVertex(vert, stack, userID, localSingleSplitCos))
						return false;
				}
			}
		}
		mesh.unregisterUser(userID);
		return true;
	}

	/**
	 * Ищет ребра, короче mergePointDistance, и объединяет их.
	 */
	final boolean collapseEdgesAroundVertex(Vertex vert)
	{
		int ecount;
		Enumeration en;
		do
		{
			// After a collapse, break leaves ecount at zero or above, and the scan restarts on the
			// changed edge list. A full pass without a collapse leaves ecount at -1. Example: with
			// 3 edges and no collapse, ecount ends at -1. Always returns true.
			for(ecount = vert.edgeCount(), en = vert.edgeFirst(); ecount-- > 0; )
			{
				Edge edge = (Edge)en.nextElement();
				if(	!edge.isSurface() &&
					edge.lengthSq() < mergePointSq)
				{
					mesh.collapseEdge(edge, vert);
					// After collapse the enumeration may become invalid:
					break;
				}
			}
		} while(ecount != -1);
		return true;
	}

	/**
	 * Closes single splits between boundary edges around the vertex.
	 */
	boolean fixSingleSplitsAroundVertex(Vertex vert, Vector stack, User userID, double localSingleSplitCos)
	{
		int n, i, j;
		Edge edge1, edge2, edgeFix = null;
		Enumeration en;
		Vertex vert1, vert2 = null, vertFix = null;
		VertexWrapper vertNear = new VertexWrapper();
		Boolean one = new Boolean(true);
		Vector edgeArray = new Vector();

		for(n = vert.edgeCount(), en = vert.edgeFirst(), i = 0; i < n; i++)
		{
			edge1 = (Edge)en.nextElement();
			if(	edge1.isBoundary() &&
				isEdgeOut(edge1, vert, (Triangle)edge1.triangleFirst().nextElement()))
				edgeArray.addElement(edge1);
		}

		while(edgeArray.size() > 0)
		{
			n = edgeArray.size() - 1;
			edge1 = (Edge)edgeArray.get(n);
			edgeArray.removeElementAt(n);
			// The edge is checked again after it is popped, because an earlier fix in this loop
			// may have replaced its triangle.
			if(edge1.isBoundary() &&
				isEdgeOut(edge1, vert,(Triangle) edge1.triangleFirst().nextElement()))
			{
				vert1 = otherVertex(edge1, vert);
				double maxCos = -2.0, curCos = 0.0;
				for(n = vert.edgeCount(), en = vert.edgeFirst(), j = 0; j < n; j++)
				{
					edge2 = (Edge)en.nextElement();
					if(	edge2.isBoundary() &&
						!isEdgeOut(edge2, vert, (Triangle)edge2.triangleFirst().nextElement()))
					{
						vert2 = otherVertex(edge2, vert);
						curCos = VecUtil.cosAngle(vert1.getPoint().position(),
							vert2.getPoint().position(), vert.getPoint().position());
						if(	curCos > maxCos &&
							curCos > localSingleSplitCos &&
							canFixSingleSplit(vert, vert1, vert2, edge1, edge2,
											vertNear, localSingleSplitCos))
						{
							maxCos = curCos;
							edgeFix = edge1;
							vertFix = vertNear.value;
							if(vertFix == vert1)
								edgeFix = edge2;
						}
					}
				}
				if(maxCos > -2.0)
				{
					if(!fixSingleSplit(vertFix, edgeFix)) return false;

					if(vert1.triangleCount() == 0 || vert2.triangleCount() == 0)
					{
						lastError = 14;
						return false;
					}
					if(vert1.userData(userID) == null)
					{
						vert1.setUserData(userID, one);
						stack.addElement(vert1);
					}
					if(vert2.userData(userID) == null)
					{
						vert2.setUserData(userID, one);
						stack.addElement(vert2);
					}
				}
			}
		}
		return true;
	}

	/*
	 * Checks whether the split between vertLeft and vertRight at vertCenter
	 * may be closed: distance, adjacency and orientation conditions.
	 * On success wrapper receives the vertex nearer to vertCenter.
	 */
	boolean canFixSingleSplit(Vertex vertCenter, Vertex vertLeft, Vertex vertRight,
							Edge edgeLeft, Edge edgeRight, VertexWrapper wrapper,
							double localSingleSplitCos)
	{
		// Определяем вершину, более удаленную от центра
		int m, n, i, k, j;
		Vertex vertFar;
		Enumeration en;
		Enumeration enum2;
		Vertex vertNear;
		// The near vertex is the end of the shorter edge. On equal lengths the left vertex is the
		// near one.
		if(edgeLeft.lengthSq() > edgeRight.lengthSq())
		{
			vertFar = vertLeft;
			vertNear = vertRight;
		}
		else
		{
			vertNear = vertLeft;
			vertFar = vertRight;
		}
		// Проверка расстояний
		if(	vectorDistance(vertLeft.getPoint().position(), vertRight.getPoint().position()) > fixSplitDistance &&
			VecUtil.cosAngle(vertCenter.getPoint().position(), vertNear.getPoint().position(), vertFar.getPoint().position()) < localSingleSplitCos)
			return false;
		// Проверка инцидентных ребру треугольников
		Triangle tri;
		// Rejects the split if left and right are already joined by an edge whose triangle runs
		// from right to left, or by an edge whose triangle contains the centre.
		for(n = vertLeft.edgeCount(), en = vertLeft.edgeFirst(), i = 0; i < n; i++)
		{
			Edge edge = (Edge)en.nextElement();
			if(otherVertex(edge, vertLeft) != vertRight) continue;
			for(m = edge.triangleCount(), enum2 = edge.triangleFirst(), j = 0; j < m; j++)
			{
				tri = (Triangle)enum2.nextElement();
				if(isEdgeOut(edge, vertRight, tri))
					return false;
				for(k = 0; k < 3; k++)
				{
					if(tri.getVertex(k) == vertCenter) return false;
				}
			}
		}
		// Проверка углов
		wrapper.value = vertNear;
		for(n = vertCenter.triangleCount(), en = vertCenter.triangleFirst(), i = 0; i < n; i++)
		{
			tri = (Triangle)en.nextElement();
			for(j = 0; j < 3; j++)
			{
				if(tri.getVertex(j) == vertFar)
				{
					// The third vertex is the one after far in the winding, unless that one is the
					// centre. The dot products below test whether far and near lie on the same
					// side of the plane through the centre and that third vertex.
					Vertex vertThird = tri.getVertex((j + 1) % 3);
					if(vertThird == vertCenter)
						vertThird = tri.getVertex((j + 2) % 3);
					Vec pos = vertCenter.getPoint().position();
					Vec cross = cross(((Vec3dF)vertThird.getPoint().position()).sub((Vec3dF)pos), tri.ownNormal());
					// Определяем, в разных или в одной полуплоскости относительно ориентированной полупрямой ребра лежат точки
					return (((Vec3dF)vertFar.getPoint().position()).sub((Vec3dF)pos).smul((Vec3dF)cross)
						* ((Vec3dF)vertNear.getPoint().position()).sub((Vec3dF)pos).smul((Vec3dF)cross) > 0.0);
				}
			}
		}
		// Code 15 is stored, but the caller only skips this candidate and does not abort.
		lastError = 15;
		return false;
	}

	/**
	 * Example: (1,0,0) crossed with (0,1,0) gives (0,0,1).
	 */
	Vec cross(Vec vec1, Vec vec2)
	{
		return new Vec3dF(
			vec1.y() * vec2.z() - vec1.z() * vec2.y(),
			vec1.z() * vec2.x() - vec1.x() * vec2.z(), 
			vec1.x() * vec2.y() - vec1.y() * vec2.x());
	}

	/**
	 * The edge must have exactly one triangle, otherwise code 12. Example: for triangle (A,B,C)
	 * with edge A-B and vertex P, the method creates (A,P,C) and (P,B,C), which keeps the winding,
	 * and removes the original. The array is reused, and its third slot still holds v3. If the
	 * edge is not found in the triangle the code is 13.
	 */
	boolean fixSingleSplit(Vertex vert, Edge edge)
	{
		Vertex v1, v2, v3;
		Vertex[] vertexes;
		// Ищем треугольник, одна из сторон которого равна редактируемой
		int n;
		Triangle tri;
		Enumeration en;
		if((n = edge.triangleCount()) != 1)
		{
			lastError = 12;
			return false;
		}
		for(en = edge.triangleFirst(), tri = (Triangle)en.nextElement(), n = 0; n < 3; n++)
		{
			v1 = tri.getVertex(n);
			v2 = tri.getVertex((n + 1) % 3);
			v3 = tri.getVertex((n + 2) % 3);
			if(	v1 == edge.getVertex(0) && v2 == edge.getVertex(1) ||
				v1 == edge.getVertex(1) && v2 == edge.getVertex(0))
			{
				vertexes = new Vertex[3];
				vertexes[0] = v1;
				vertexes[1] = vert;
				vertexes[2] = v3;
				newTriangle(vertexes);
				vertexes[0] = vert;
				vertexes[1] = v2;
				newTriangle(vertexes);
				mesh.removeTriangle(tri);
				singleSplits++;
				return true;
			}
		}
		lastError = 13;
		return false;
	}

	/*
	 * Inner classes
	 */

	private class TempBaseElement
	{
		/**
		 * brothers hold the ends of the straight boundary line through the centre, and children
		 * hold the ends of the crack edges. knee orders the fixing.
		 */
		public Vertex center;
		public Vertex[] brothers = new Vertex[2];
		public Vertex[] children = new Vertex[2];
		public int knee = 0;
		public boolean outlier;
		public Vec normal;
	}

	/**
	 * Only the data fixDoubleSplits needs is carried over from TempBaseElement.
	 */
	private class SplitBaseElement
	{
		public Vertex center;
		public boolean outlier;
		public Vec normal;
	}

	/**
	 * A circular queue with fixed capacity. Starting finish at -1 makes isEmpty true while start
	 * is 0.
	 */
	private class EdgeQueue
	{
		private Edge[] array;
		private int max;
		private int start;
		private int finish;
		public EdgeQueue(int maxSize)
		{
			max = maxSize;
			array = new Edge[max];
			start = 0;
			finish = -1;
		}
		public void push(Edge value)
		{
			finish = (finish + 1) % max;
			array[finish] = value;
		}
		public Edge pop()
		{
			int s = start;
			start = (start + 1) % max;
			return array[s];
		}
		public boolean isEmpty()
		{
			return start == ((finish + 1) % max);
		}
	}

	// Mutable holders used as output parameters
	private class IntWrapper
	{
		public int value;
		public IntWrapper(int init)	{ value = init;	}
	}

	private class BooleanWrapper
	{
		public boolean value;
		public BooleanWrapper()				{ value=false;	}
		public BooleanWrapper(boolean init)	{ value=init;	}
	}

	private class EdgeWrapper
	{
		public Edge value;
		public EdgeWrapper()			{ value=null;	}
		public EdgeWrapper(Edge erp)	{ value=erp;	}
	}

	private class Vec3dWrapper
	{
		public Vec3d value;
		public Vec3dWrapper(Vec3d init)	{ value=init;	}
	}

	private class VertexWrapper
	{
		public Vertex value;
		public VertexWrapper()				{ value=null;	}
		public VertexWrapper(Vertex init)	{ value=init;	}
	}

	/**
	 * Returns null and adds nothing when two of the vertices coincide, which can happen in
	 * Delaunay output or when the inserted vertex is already a corner.
	 */
	private Triangle newTriangle(Vertex[] vertexes)
	{
		if(vertexes[0] != vertexes[1] && vertexes[0] != vertexes[2] && vertexes[1] != vertexes[2])
			return mesh.newTriangle(vertexes);
		return null;
	}

	/**
	 * Example: the second of four meshes, at 0.5 of its own work, reports (1 + 0.5) / 4 = 0.375.
	 */
	private void progress(double value)
	{
		if(m_progress != null)
			m_progress.notify(((float)curMesh + (float)value) / (float)numMeshes);
	}
}
