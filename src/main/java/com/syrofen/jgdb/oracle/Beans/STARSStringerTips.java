/*
 * Locates the two ends of a single stringer mesh and gives, for each end, a tip point and an
 * outward direction. run takes basis[0] from FindBasisMatrix as the length axis, finds the mesh's
 * range along it, and treats vertices within tipLength of either end as tip vertices. Three passes
 * over the vertices follow: one finds the range, one averages tip positions while picking a first
 * face normal per end, and one picks a second normal guided by the first. The two normals give
 * each direction, and the averaged point is moved along it to the end of the range; the results go
 * into the read-only "points" and "directions" fields.
 */
package com.syrofen.jgdb.oracle.Beans;

import com.syrofen.jgdb.api.gdb.DatabaseBean;
import com.syrofen.jgdb.api.gdb.Mesh;
import com.syrofen.jgdb.api.gdb.ProgressClient;
import com.syrofen.jgdb.api.gdb.Triangle;
import com.syrofen.jgdb.api.gdb.Vertex;
import com.syrofen.jgdb.oracle.util.math.doubleMath;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.TreeMap;
import java.util.Vector;

public class STARSStringerTips extends DatabaseBean {
   private TreeMap fields = new TreeMap();
   private ProgressClient m_progress;
   private String m_error = "";
   
   public
   STARSStringerTips() {
      fields.put("tipLength", new Field ("Float", new Float(0.1), "length from the tips to search for tip faces"));
      fields.put("points", new Field ("double[][]", null, "two vectors representing the coordiantes of the tips (read-only)"));
      fields.put("directions", new Field ("double[][]", null, "two vectors representing the stringer directions at tips, pointing outwards (read-only)"));

      if (m_debugInfo) {
         System.out.println("STARSStringerTips bean loaded");
         System.out.println(getDiscription());
      }
   }
   
   public String 
   getDiscription() {
      return "STARSStringerTips bean analyzes\n" +
             "the ends of a stringer (STR).";
   }

   public Enumeration 
   getFields() {
      Vector names = new Vector();

      Object[] arr = fields.keySet().toArray(); 
      for (int i = 0; i < arr.length; i++) names.addElement((String) arr[i]);
      
      return names.elements();
   }

   public String 
   getDiscription(String field) {
      Field fld = (Field) fields.get(field);
      if (fld == null) throw new NoSuchElementException();
      else return fld.descr;
   }

   public final String 
   getType(String field) {
      Field fld = (Field) fields.get(field);
      if (fld == null) throw new NoSuchElementException();
      else return fld.type;
   }

   public final Object 
   getDefaultValue(String field) {
      Field fld = (Field) fields.get(field);
      if (fld == null) throw new NoSuchElementException();
      else return fld.defValue;
   }

   /**
    * Unknown names throw NoSuchElementException. Only "tipLength" can be written, and run casts it
    * to Float, so it must be a Float.
    */
   public final void 
   setField(String field, Object value) {
      Field fld = (Field) fields.get(field);
      if (fld == null) throw new NoSuchElementException();
      else if (! field.equals("tipLength"))
         throw new RuntimeException(field + " is read-only");
      else fld.value = value;
   }

   public final Object 
   getField(String field) {
      Field fld = (Field) fields.get(field);
      if (fld == null) throw new NoSuchElementException();
      else return fld.value;
   }

   public int 
   getVersion() {
      return 0x10001;
   }

   public long
   run(Mesh[] meshes) {
      m_error = "";
      if (meshes.length != 1) return error("Can process only one Mesh");
      float tipLength = ((Float) ((Field) fields.get("tipLength")).value).floatValue();
      // tipLength is added directly to values along basis[0], so the accepted 0 to 1 range is
      // absolute, not a fraction of the stringer length.
      if ((tipLength < 0) || (tipLength > 1)) return error("incorrect value of tipLength");

      DatabaseBean bean = new FindBasisMatrix();
      if (bean.run(meshes) == -1) 
         return error("FindBasisMatrix: " + bean.getLastError());
      double[][] basis = (double[][]) bean.getField("basis");
      Mesh mesh = meshes[0];
      int n = mesh.vertexCount();
      if (n == 0) return error("mesh is empty");

      Enumeration vertexEnum = mesh.vertexFirst();

      double min = Double.MAX_VALUE;
      double max = -Double.MAX_VALUE;
      for (int i = 0; i < n; i++) {
         Vertex vert = (Vertex) vertexEnum.nextElement();
         double t = doubleMath.smul3(vert.getPoint().position().get(), basis[0]);
         if (min > t) min = t;
         if (max < t) max = t;
      }
      
      // Shrinks the range into thresholds. For example, with a range of 0 to 10 and tipLength 0.1,
      // end 0 takes t <= 0.1 and end 1 takes t >= 9.9.
      min += tipLength;
      max -= tipLength;

      double[][] sum = new double[2][3];
      int[] num = new int[2];
      double[][][] vecs = new double[2][3][];
      double[] maxDot = new double[2];
      {
         vertexEnum = mesh.vertexFirst();
         for (int i = 0; i < n; i++) {
            Vertex vert = (Vertex) vertexEnum.nextElement();
            double t = doubleMath.smul3(vert.getPoint().position().get(), basis[0]);
            if (!((t <= min) || (t >= max))) continue; 
            // A vertex that meets both tests goes to end 0; this can happen when the range is
            // shorter than twice tipLength.
            int j = (t <= min) ? 0 : 1;
            doubleMath.addeq(sum[j], vert.getPoint().position().get());
            num[j]++;
            int triangleCount = vert.triangleCount();
            Enumeration triangleEnum = vert.triangleFirst();
            for (int k = 0; k < triangleCount; k++) {
               double[] norm = ((Triangle) triangleEnum.nextElement()).ownNormal().get();
               // vecmodsq3 of the normal minus the squared smul3 of the normal with basis[0]. The
               // normal with the largest such value is kept per end; because maxDot starts at 0,
               // only positive values can select one.
               t = doubleMath.vecmodsq3(norm) - Math.pow(doubleMath.smul3(norm, basis[0]), 2.0);
               if (maxDot[j] < t) {
                  maxDot[j] = t;
                  vecs[j][0] = norm;
               }
            }
         }
      }
      // Reset so that the second selection does not inherit the thresholds from the first.
      maxDot = new double[2];
      // Reference vector for the third pass, formed by vmul3 of each end's first chosen normal
      // with basis[0]; vecs[j][0] must already be set here.
      vecs[0][2] = doubleMath.vmul3(vecs[0][0], basis[0]);
      vecs[1][2] = doubleMath.vmul3(vecs[1][0], basis[0]);

      {
         vertexEnum = mesh.vertexFirst();
         for (int i = 0; i < n; i++) {
            Vertex vert = (Vertex) vertexEnum.nextElement();
            double t = doubleMath.smul3(vert.getPoint().position().get(), basis[0]);
            if (!((t <= min) || (t >= max))) continue; 
            int j = (t <= min) ? 0 : 1;
            int triangleCount = vert.triangleCount();
            Enumeration triangleEnum = vert.triangleFirst();
            for (int k = 0; k < triangleCount; k++) {
               double[] norm = ((Triangle) triangleEnum.nextElement()).ownNormal().get();
               // The absolute value makes normals facing either way along the reference equal
               // candidates.
               t = Math.abs(doubleMath.smul3(norm, vecs[j][2]));
               if (maxDot[j] < t) {
                  maxDot[j] = t;
                  vecs[j][1] = norm;
               }
            }
         }
      }

      // Restores the full range, which serves below as the target end positions.
      min -= tipLength;
      max += tipLength;

      double[][] points = new double[2][];
      double[][] directions = new double[2][];
      for (int j = 0; j < 2; j++) {
         // The mean of the tip-zone vertex positions for end j.
         points[j] = doubleMath.newdiv3(sum[j], num[j]);
         directions[j] = doubleMath.norm(doubleMath.vmul3(vecs[j][0], vecs[j][1]));
         // Flips the direction so that end 0 has a non-positive smul3 with basis[0] and end 1 a
         // positive one, making both point away from the middle.
         if ((doubleMath.smul3(directions[j], basis[0]) > 0) == (j == 0)) 
            doubleMath.mul3(directions[j], -1.0);

         // Steps the mean point along the direction by (end value minus the point's smul3 with
         // basis[0]) divided by the direction's smul3 with basis[0]. For example, an end value of
         // 10, a point at 9.95 and a direction value of 0.5 give a step of 0.1.
         doubleMath.addeq(points[j], doubleMath.newmul3(directions[j],
            (((j == 0) ? min : max) - doubleMath.smul3(points[j], basis[0])) / 
             doubleMath.smul3(directions[j], basis[0]))
         );
      }
      ((Field) fields.get("points")).value = points;
      ((Field) fields.get("directions")).value = directions;

      return 0;
   }
   
   public String 
   getLastError() {
      return m_error;
   }
   
   public void
   setProgressClient(ProgressClient client) {
      m_progress = client;
   }

   private long error(String description) {
      m_error = description;
      return -1;
   }

   private class Field {
      public String descr;
      public String type;
      public Object value;
      public Object defValue;

      public Field(String type, Object value, String descr) {
         this.descr = descr;
         this.type = type;
         this.value = value;
         this.defValue = value;
      }
   }
}
