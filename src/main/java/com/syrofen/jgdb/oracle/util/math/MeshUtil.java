/*
 * Static, stateless helpers for the mesh around one vertex. make_fan walks triangles across shared
 * edges and fills caller vectors with the ordered ring of neighbors and triangles. make_multy_fan
 * picks the lowest-scoring edge at a vertex and returns it with an energy value. The rest convert
 * such a ring to index triples or positions, project points onto a plane, and triangulate it.
 */
package com.syrofen.jgdb.oracle.util.math;

import com.syrofen.jgdb.api.gdb.Edge;
import com.syrofen.jgdb.api.gdb.Triangle;
import com.syrofen.jgdb.api.gdb.Vec;
import com.syrofen.jgdb.api.gdb.Vertex;
import com.syrofen.jgdb.oracle.util.storage.ObjectPair;
import com.syrofen.jgdb.oracle.util.storage.Pair;

import java.util.Enumeration;
import java.util.Vector;

public class MeshUtil {

   /**
    * Equals the Integer.MAX_VALUE that make_fan returns twice on failure.
    */
   public static final int        MUTIL_INT_ERROR   = Integer.MAX_VALUE;

   public static final double     MUTIL_DBL_ERROR   = Double.MAX_VALUE;

   // max number of triangles in the fan
   private static final int       FAN_MAX           = 255;

   /**
    * Returns the other triangle on edge i of t, taking whichever of the edge's first two triangles
    * is not t; returns null when the edge has fewer than two.
    */
   public static final Triangle getTriangle(Triangle t, int i) {
      Edge e = t.getEdge(i);
      if (e.triangleCount() < 2) {
         return null;
      }
      Enumeration eIT = e.triangleFirst();
      Triangle ret = (Triangle) eIT.nextElement();
      if (ret == t) {
         ret = (Triangle) eIT.nextElement();
      }
      return ret;
   }


   /**
    * Fills pnts and trns with the ring around pnt and returns Pair(triangle count, point count):
    * the counts are equal for a closed fan, and an open fan has one more point. On failure (no
    * triangles, pnt absent from a triangle, FAN_MAX reached) it returns Integer.MAX_VALUE twice,
    * possibly leaving the vectors partly filled.
    */
   public static final Pair make_fan(Vertex pnt, Vector pnts, Vector trns) {
      boolean fullFan = true;
      int size = 0;
      int psize = 0;
      int msize = 0;

      Enumeration tr = pnt.triangleFirst();
      if (!tr.hasMoreElements()) {
         return new Pair(Integer.MAX_VALUE, Integer.MAX_VALUE);
      }

      Triangle trn = (Triangle) tr.nextElement();
      Triangle start = trn;
      do {
         int n = trn.getVertexIndex(pnt);
         if (n == -1 || size >= FAN_MAX) {
            return new Pair(Integer.MAX_VALUE, Integer.MAX_VALUE);
         }
         int np, npp;
         // The forward walk takes the corner before pnt and crosses the edge after it; the
         // backward walk swaps both.
         if (fullFan) {
            np = IntUtil.prev3(n);
            npp = IntUtil.next3(n);
         } else {
            np = IntUtil.next3(n);
            npp = IntUtil.prev3(n);
         }

         pnts.add(trn.getVertex(np));
         Triangle tt = MeshUtil.getTriangle(trn, npp);
         if (tt == null) {
            if (fullFan) {
               // boundary reached: walk the other way from the start triangle
               trns.add(0, start);
               // msize counts the forward-walk triangles, start included, so the reorder below can
               // split the lists there.
               size++;
               msize = size;
               trn = start;
               fullFan = false;
            } else {
               break;
            }
         } else {
            trn = tt;
            trns.add(trn);
            size++;
         }
      } while (start != trn || !fullFan);

      if (fullFan) {
         psize = size;
      } else {
         // Start is visited in both directions and each visit adds one point, so an open fan has
         // size + 1 points.
         psize = size + 1;
      }
      // Example: forward start, t1, boundary; backward r1, boundary. trns [start, t1, r1] with
      // msize 2 becomes [r1, start, t1], and pnts is rebuilt from indices 3, 2, 0, 1.
      if (!fullFan) {
         Object[] obj = pnts.toArray();
         pnts.clear();
         for (int i = psize - 1; i >= msize; i--) {
            pnts.add(obj[i]);
         }
         for (int i = 0; i < msize; i++) {
            pnts.add(obj[i]);
         }
         obj = trns.toArray();
         trns.clear();
         for (int i = size - 1; i >= msize; i--) {
            trns.add(obj[i]);
         }
         for (int i = 0; i < msize; i++) {
            trns.add(obj[i]);
         }
      }
      return new Pair(size, psize);
   }


   /**
    * Lower scores win in make_multy_fan. For each edge at pVert it adds the sine from
    * VecUtil.cosAngle times (1 - cosine between that edge's two triangle normals), then scales the
    * sum by pEdge's length.
    */
   private static final double edgePriority(Edge pEdge, Vertex pVert) {

      double sum = 0.0;
      double sinbd;
      double cosbd;
      double cosfg;

      Vertex pVert3 = pEdge.getAnotherVertex(pVert);
      Vec pVertPos = pVert.getPoint().position();
      Vec pVert3Pos = pVert3.getPoint().position();

      // all edges of the vertex
      for (Enumeration pEdge2It = pVert.edgeFirst(); pEdge2It.hasMoreElements();) {
         Edge pEdge2 = (Edge) pEdge2It.nextElement();
         Vec pVert2 = pEdge2.getAnotherVertex(pVert).getPoint().position();
         cosbd = VecUtil.cosAngle(pVert2, pVert3Pos, pVertPos);
         // Math.abs keeps the root defined when rounding makes cosbd squared exceed one.
         sinbd = Math.sqrt(Math.abs(1 - cosbd * cosbd));
         // Any triangle count other than exactly two takes the boundary branch, which gives the
         // largest factor, 2.
         if (pEdge2.triangleCount() == 2) {
            Enumeration pTrns = pEdge2.triangleFirst();
            Vec t0Normal = ((Triangle) pTrns.nextElement()).ownNormal();
            Vec t1Normal = ((Triangle) pTrns.nextElement()).ownNormal();
            cosfg = VecUtil.cosAngle(t0Normal, t1Normal);

         } else {
            // this edge is an boundary one
            cosfg = -1;
         }
         sum += sinbd * (1 - cosfg);
      }
      return sum * (pEdge.length());
   }

   /**
    * Returns the lowest-priority edge at v, the first one on ties, with energy = squared box
    * diagonal of the neighbors × (squared distance of v from the box center)² × that priority.
    * Returns null when no edge scores below Double.MAX_VALUE.
    */
   public static final ObjectPair make_multy_fan(Vertex v) {

      Enumeration eIt = v.edgeFirst();
      int eCt = v.edgeCount();

      Vector pnts = new Vector(); // surrounding vertices

      double eE;
      double eEn = Double.MAX_VALUE;
      Edge cEdge = null;
      while (eCt-- > 0) {
         Edge sEdge = (Edge) eIt.nextElement();
         pnts.add(sEdge.getAnotherVertex(v));
         eE = edgePriority(sEdge, v);
         if (eE < eEn) {
            eEn = eE;
            cEdge = sEdge;
         }
      }
      if (cEdge == null) {
         return null;
      }
      Vertex v0 = (Vertex) pnts.get(0);
      double xmin = v0.getPoint().position().x();
      double xmax = xmin;
      double ymin = v0.getPoint().position().y();
      double ymax = ymin;
      double zmin = v0.getPoint().position().z();
      double zmax = zmin;
      for (int i = 0; i < pnts.size(); i++) {
         Vertex vi = (Vertex) pnts.get(i);
         double x = vi.getPoint().position().x();
         double y = vi.getPoint().position().y();
         double z = vi.getPoint().position().z();
         if (x < xmin) {
            xmin = x;
         }
         if (x > xmax) {
            xmax = x;
         }
         if (y < ymin) {
            ymin = y;
         }
         if (y > ymax) {
            ymax = y;
         }
         if (z < zmin) {
            zmin = z;
         }
         if (z > zmax) {
            zmax = z;
         }
      }
      double dxm = xmax - xmin;
      double dym = ymax - ymin;
      double dzm = zmax - zmin;
      double dx = dxm / 2 + xmin - v.getPoint().position().x();
      double dy = dym / 2 + ymin - v.getPoint().position().y();
      double dz = dzm / 2 + zmin - v.getPoint().position().z();
      // Example: neighbors (0,0,0), (2,0,0), (0,2,0) and v at (1,1,0.5) give center (1,1,0), cVd
      // 0.25 and bVd 8, so energy is 0.5 × eEn.
      double cVd = dx * dx + dy * dy + dz * dz;
      double bVd = dxm * dxm + dym * dym + dzm * dzm;
      Double energy = new Double(bVd * cVd * cVd * eEn);
      return new ObjectPair(cEdge, energy);
   }

   /** convert triangles to triples of their vertex indices in ver */
   public static final Vector getTrnsInt(Vector ver, Vector trn) {
      Vector trns = new Vector(trn.size());
      for (int i = 0; i < trn.size(); i++) {
         Triangle t = (Triangle) trn.get(i);
         // indexOf gives -1 for a corner missing from ver, and each lookup is a linear scan.
         int[] v3 = { ver.indexOf(t.getVertex(0)), ver.indexOf(t.getVertex(1)), ver.indexOf(t.getVertex(2)) };
         trns.add(v3);
      }
      return trns;
   }

   public static final Vec[] toVec(Vector pnts) {
      Vec[] ret = new Vec[pnts.size()];
      for (int i = 0; i < pnts.size(); i++) {
         ret[i] = ((Vertex) pnts.get(i)).getPoint().position();
      }
      return ret;
   }

   // triangulate polygon
   public static final int triangulate(Vec[] vertexies, int size, Vec norm, Vector outTrns,
           Vector outInEdges) {
      Triangulator triangulator = new Triangulator();
      triangulator.triangulate(vertexies, size, norm);
      outTrns.addAll(triangulator.getTriangles());
      // size - 2 is the triangle count of a simple polygon, derived from size alone.
      return size - 2;
   }


   /**
    * Builds axes perpendicular to n3 that are unit length when n3 is. Near ±z (|z| > 0.9999) it
    * snaps all three axes, n3 included, which avoids dividing by a tiny ln. Example: n3 = (0.6, 0,
    * 0.8) gives ln 0.6, k 4/3 and n1 = (0.8, 0, -0.6).
    */
   public static final void calc_additional_axes(Vec3d n1, Vec3d n2, Vec3d n3) {

      if (Math.abs(n3.z) > 0.9999) {
         n1.x = 1;
         n1.z = n1.y = 0;
         n2.y = (n3.z < 0 ? -1 : 1);
         n2.z = n2.x = 0;
         n3.z = (n3.z < 0 ? -1 : 1);
         n3.y = n3.x = 0;
         return;
      }
      double ln = Math.sqrt(n3.x * n3.x + n3.y * n3.y);
      double k = n3.z / ln;
      n1.x = k * n3.x;
      n1.y = k * n3.y;
      n1.z = -ln;
      n2.vmul_r(n3, n1);
      n2.norm();
   }


   /**
    * Maps the first size points to (Vec3d.smul with n1, Vec3d.smul with n2, 0). norm must be a
    * Vec3d or the cast throws, and a near-±z norm is overwritten in place.
    */
   public static final Vec[] pointToPlane(Vec[] vertexies, int size, Vec norm) {
      Vec[] returnVal = new Vec3d[size];

      Vec3d n1 = new Vec3d();
      Vec3d n2 = new Vec3d();
      calc_additional_axes(n1, n2, (Vec3d) norm);

      for (int i = 0; i < size; i++) {
         returnVal[i] = new Vec3d(Vec3d.smul(n1, vertexies[i]), Vec3d.smul(n2, vertexies[i]), 0);
      }
      return returnVal;
   }
}
