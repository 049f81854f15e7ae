/*
 * Merges meshes that lie within a radius of each other, then fuses their close vertices.
 * preprocess first labels meshes into groups: two meshes join when they have equal attributes,
 * nearby bounding boxes and at least one vertex pair closer than radius. It then merges each group
 * with Splitter in MERGE mode and welds the result with mergeClosePoints. The merged mesh goes
 * back through the callback into the slot named by the group label, and the other members' slots
 * are deleted.
 */
package com.syrofen.jgdb.oracle.Beans;

import com.syrofen.jgdb.api.gdb.Mesh;
import com.syrofen.jgdb.api.gdb.Triangle;
import com.syrofen.jgdb.api.gdb.User;
import com.syrofen.jgdb.api.gdb.Vertex;

import java.util.Enumeration;
import java.util.Vector;

public class Preprocessor {
	public double radius = 1.0;
	private double radiusSq = 1.0;

	/**
	 * Supplies meshes, attributes and bounding boxes by index and receives results; preprocess
	 * uses indices 0 to nodeCount-1.
	 */
	public interface PreprocessorCallback {
		Mesh getMesh(int meshNum);

		int getAttributes(int meshNum);

		BoundBox getBBox(int meshNum);

		void setMesh(int meshNum, Mesh mesh);

		void deleteMesh(int meshNum);
	}

	public boolean preprocess(int nodeCount, PreprocessorCallback node) {
		radiusSq = radius * radius;
		int[] group = new int[nodeCount];

		for (int i = 0; i < nodeCount; i++)
				group[i] = -1;//filling array

		for (int i = 0; i < nodeCount; i++) {
			// A mesh not yet in any group founds its own, labelled with its index; relabelling
			// moves every member of a group at once, so node i stays in group i while that label
			// exists.
			if (group[i] == -1) {
				group[i] = i;
			}
			Mesh mesh1 = node.getMesh(i);
			BoundBox bbox1 = node.getBBox(i);
			int attr = node.getAttributes(i);
			for (int j = i + 1; j < nodeCount; j++) {
				int gj = group[j];
				if (gj != group[i] && attr == node.getAttributes(j)) {
					BoundBox bbox2 = node.getBBox(j);
					if (bbox1.IsNearBBox(bbox2, radius)) {
						Mesh mesh2 = node.getMesh(j);
						if (checkCloseMeshes(mesh1, mesh2)) {
							if (gj == -1) {
								group[j] = group[i];
							}
							else {
								// j already belongs to a different group, so every member of that
								// group takes i's label and the two groups become one.
								for (int k = 0; k < nodeCount; k++)
										if (group[k] == gj) {
											group[k] = group[i];
										}
							}
						}
					}
				}
			}
		}
		Vector vec = new Vector();
		Splitter splitter = new Splitter();
		for (int i = 0; i < nodeCount; i++) {
			vec.clear();
			for (int j = 0; j < nodeCount; j++) {
				// Label i is also a mesh index: node i is kept and only the other members are
				// deleted before slot i receives the merged mesh.
				if (group[j] == i) {
					vec.add(node.getMesh(j));
					if (j != i) {
						node.deleteMesh(j);
					}
				}
			}
			if (vec.size() > 0) {
				Mesh[] meshes = (Mesh[]) vec.toArray(new Mesh[0]);
				splitter.setField("mode", Splitter.MERGE);
				if (splitter.run(meshes) == -1) {
					return false;
				}
				final Mesh[] result = (Mesh[]) splitter.getField("result");
				mergeClosePoints(result[0]);
				node.setMesh(i, result[0]);
			}
		}
		return true;
	}

	private boolean checkCloseMeshes(Mesh mesh1, Mesh mesh2) {
		int n = mesh1.vertexCount();
		SortItem[] arr = new SortItem[n];
		Enumeration en = mesh1.vertexFirst();
		for (int i = 0; i < n; i++) {
			final double[] vec = ((Vertex) en.nextElement()).getPoint().position().get();
			arr[i] = new SortItem(vec);
		}
		// SortItem keys project onto a unit vector (0.8^2+0.48^2+0.36^2 = 1), so points closer
		// than radius always have keys differing by less than radius; only that key window needs
		// distance checks.
		java.util.Arrays.sort(arr);

		int m = mesh2.vertexCount();

		en = mesh2.vertexFirst();

		for (int i = 0; i < m; i++) {
			//check for near vertexes
			double[] vec = ((Vertex) en.nextElement()).getPoint().position().get();
			SortItem item = new SortItem(vec);
			int j = java.util.Arrays.binarySearch(arr, item);
			// A miss gives a negative insertion point; clamping to 0 starts the upward scan at the
			// lowest key, which still reaches every key below key + radius.
			if (j < 0) {
				j = 0;
			}
			if (j >= n) {
				j = n - 1;
			}
			double key = item.key;
			int k = j;
			while (k >= 0 && arr[k].key > key - radius) {
				if (distanceSq(vec, arr[k].vec) < radiusSq) {
					return true;
				}
				k--;
			}
			k = j;
			while (k < n && arr[k].key < key + radius) {
				if (distanceSq(vec, arr[k].vec) < radiusSq) {
					return true;
				}
				k++;
			}
		}
		return false;
	}

	private double distanceSq(double[] a, double[] b) {
		double x = a[0] - b[0];
		double y = a[1] - b[1];
		double z = a[2] - b[2];
		return x * x + y * y + z * z;
	}

	private class SortItem implements java.lang.Comparable {
		public double key;
		public double[] vec;

		public SortItem(double[] vec) {
			this.vec = vec;
			key = 0.8 * vec[0] + 0.48 * vec[1] + 0.36 * vec[2];
		}

		public int compareTo(Object o) {
			return Double.compare(key, ((SortItem) o).key);
		}
	}

	private class SortItem2 extends SortItem {
		public Vertex vert;

		public SortItem2(Vertex vert) {
			super(vert.getPoint().position().get());
			this.vert = vert;
		}
	}

	private void mergeClosePoints(Mesh mesh) {
		int n = mesh.vertexCount();
		SortItem2[] arr = new SortItem2[n];

		Enumeration en = mesh.vertexFirst();
		for (int i = 0; i < n; i++)
				arr[i] = new SortItem2((Vertex) en.nextElement());
		java.util.Arrays.sort(arr);

		User user = mesh.registerUser();
		Vector newVertexes = new Vector();
		int k = 0;

		// Vertices are visited in key order; an untagged vertex becomes representative number k
		// and tags itself and later vertices within radius. A vertex near several representatives
		// keeps the last index written.
		for (int i = 0; i < n; i++) {
			Vertex v = arr[i].vert;
			if (v.userData(user) == null) {
				newVertexes.add(v);
				double key = arr[i].key;
				double[] vec = arr[i].vec;
				for (int j = i; j < n && arr[j].key < key + radius; j++) {
					if (distanceSq(vec, arr[j].vec) < radiusSq) {
						arr[j].vert.setUserData(user, new Integer(k));
					}
				}
				k++;
			}
		}

		int m = mesh.triangleCount();
		// Triangles are copied first so the triangles created below are neither rebuilt again nor
		// deleted with the originals.
		Triangle[] triangles = new Triangle[m];
		en = mesh.triangleFirst();
		for (int i = 0; i < m; i++)
				triangles[i] = (Triangle) en.nextElement();
		for (int i = 0; i < m; i++) {
			Vertex[] vertexes = new Vertex[3];
			for (int j = 0; j < 3; j++)
					vertexes[j] = (Vertex) newVertexes.get(((Integer) triangles[i].getVertex(j).userData(user))
							.intValue());
			mesh.newTriangle(vertexes);
		}

		for (int i = 0; i < m; i++)
				triangles[i].deleteThis();
		// A vertex merged into a representative is left with no triangles and is removed.
		for (int i = 0; i < n; i++)
			if (arr[i].vert.triangleCount() == 0) {
				arr[i].vert.deleteThis();
			}
	}
}
