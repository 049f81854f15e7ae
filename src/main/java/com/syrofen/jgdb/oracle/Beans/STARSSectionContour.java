/*
 * Collects cross-section contours from meshes and measures how far a single mesh sits from them,
 * behind a generic named-field bean interface. Settings and results live in one map of Field
 * records; callers set fields, call run, then read results or getLastError. With "adding" true,
 * run folds every vertex of each mesh into per-slice arrays in the shared "slices" map, so
 * repeated runs accumulate. With it false, run takes three vertices of one mesh along the axis
 * from FindBasisMatrix, looks them up in those slices and writes "minDistance" and "maxDistance".
 * The "outputMesh" flag is checked before "adding" in run.
 */
package com.syrofen.jgdb.oracle.Beans;

import com.syrofen.jgdb.api.gdb.DatabaseBean;
import com.syrofen.jgdb.api.gdb.Mesh;
import com.syrofen.jgdb.api.gdb.ProgressClient;
import com.syrofen.jgdb.api.gdb.Vec;
import com.syrofen.jgdb.api.gdb.Vertex;
import com.syrofen.jgdb.oracle.util.math.doubleMath;
import com.syrofen.stdio.utils.EmergencyExit;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.TreeMap;
import java.util.Vector;

public class STARSSectionContour extends DatabaseBean {
   /**
    * Keyed by field name; because it is a TreeMap, getFields lists the names in sorted order.
    */
   private TreeMap fields = new TreeMap();
   private ProgressClient m_progress;
   private String m_error = "";

   public
   STARSSectionContour() {
      fields.put("Zresolution", new Field ("Double", new Double(0.5), "Distance along the Z axis between slices"));
      fields.put("cylinderPoints", new Field ("Integer", new Integer(20), "Number of points in each slice"));
      fields.put("adding", new Field ("Boolean", new Boolean(true), "If true, \"run\" adds current geometry to the contour calculation; if false, \"run\" analyzes current geometry with respect to calculated contours"));
      fields.put("minDistance", new Field ("Double", new Double(0.0), "After calling \"run\" with \"adding\" false, contains minimal distance between current geometry and contour (read-only)"));
      fields.put("maxDistance", new Field ("Double", new Double(0.0), "After calling \"run\" with \"adding\" false, contains maximal distance between current geometry and contour (read-only)"));
      fields.put("outputMesh", new Field ("Boolean", new Boolean(false), "If true, \"run\" creates a new Mesh representing the collected contour data"));
      fields.put("slices", new Field ("TreeMap", new TreeMap(), "Contains Float key, float[cylinderPoints] value, representing the detected contours"));

      if (m_debugInfo) {
         System.out.println("STARSSectionContour bean loaded");
         System.out.println(getDiscription());
      }
   }
   
   public String 
   getDiscription() {
      return "STARSSectionContour bean calculates the contours\n" +
             "of an airplane section and calculates the\n" +
             "distance from this contour for single objects.\n" +
             "The effect of a \"run\" statement depends on " +
             "the \"adding\" field.";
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
    * Any name ending in "Distance" is refused before lookup, so such a name throws
    * RuntimeException even if it is not a field. Values are stored without type checks; run casts
    * them to Double, Integer, Boolean or TreeMap, and a value of another type fails there with
    * ClassCastException.
    */
   public final void 
   setField(String field, Object value) {
      if (field.endsWith("Distance")) 
         throw new RuntimeException(field + " is read-only");
   
      Field fld = (Field) fields.get(field);
      if (fld == null) throw new NoSuchElementException();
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
      // Cleared at the start so that getLastError reports only on the latest run.
      m_error = "";
      if (((Boolean) ((Field) fields.get("outputMesh")).value).booleanValue()) 
         return outputMesh(meshes);
      else if (((Boolean) ((Field) fields.get("adding")).value).booleanValue()) 
         return addToContour(meshes);
      else return analyze(meshes);
   }
   
   public String 
   getLastError() {
      return m_error;
   }

   public void
   setProgressClient(ProgressClient client) {
      m_progress = client;
   }

   /**
    * Each slice value is a support array: entry k holds the largest x*cos(θk) + y*sin(θk) over all
    * vertices whose z rounds to that slice, where θk is about 2πk/cylinderPoints.
    */
   private long
   addToContour(Mesh[] meshes) {
      int cylinderPoints = ((Integer) ((Field) fields.get("cylinderPoints")).value).intValue();
      double Zresolution = ((Double) ((Field) fields.get("Zresolution")).value).doubleValue();
      TreeMap slices = (TreeMap) ((Field) fields.get("slices")).value;
      // Unit directions spaced evenly around the circle; 6.2832 approximates 2π, so with 20 points
      // direction k lies at about k*18 degrees.
      float[][] vectors = new float[cylinderPoints][2];
      for (int k = 0; k < cylinderPoints; k++) {
         vectors[k][0] = (float) Math.cos(k * 6.2832 / cylinderPoints);
         vectors[k][1] = (float) Math.sin(k * 6.2832 / cylinderPoints);
      }

      for (int i = 0; i < meshes.length; i++) {
         Mesh mesh = meshes[i];
         Enumeration vertexEnum = mesh.vertexFirst();
         int n = mesh.vertexCount();
         
         // The first pass only finds the z range, so the slices it touches can be fetched or
         // created once per mesh.
         float minZ = Float.MAX_VALUE;
         float maxZ = -Float.MAX_VALUE;
         {
            for (int j = 0; j < n; j++) {
               float z = (float)((Vertex) vertexEnum.nextElement()).getPoint().position().z();
               if (minZ > z) minZ = z;
               if (maxZ < z) maxZ = z;
            }
         }
         
         // The slice index is z/Zresolution rounded to the nearest integer. For example,
         // Zresolution 0.5 with minZ 1.2 and maxZ 2.3 gives indices 2 and 5, so four slices (2 to
         // 5) are prepared.
         int zi1 = (int) Math.round(minZ / Zresolution);
         int zi2 = (int) Math.round(maxZ / Zresolution);
         float[][] localSlices = new float[zi2 - zi1 + 1][];
         
         for (int j = zi1; j <= zi2; j++) {
            float[] slice = (float[]) slices.get(new Integer(j));
            // New slices start at -MAX_VALUE so the first vertex projection always replaces each
            // entry; the array is stored in the shared map once a vertex lands in it and is
            // updated in place through localSlices.
            if (slice == null) {
               slice = new float[cylinderPoints];
               for (int k = 0; k < cylinderPoints; k++) 
                  slice[k] = -Float.MAX_VALUE;
            }
            localSlices[j - zi1] = slice;
         }

         vertexEnum = mesh.vertexFirst();
         for (int j = 0; j < n; j++) {
            Vec vec = ((Vertex) vertexEnum.nextElement()).getPoint().position();
            float x = (float) vec.x();
            float y = (float) vec.y();
            float z = (float) vec.z();
            // An offset into localSlices; the same rounding as above keeps it within 0 to zi2-zi1.
            int zi = (int) Math.round(z / Zresolution) - zi1;

            for (int k = 0; k < cylinderPoints; k++) {
               float dot = x * vectors[k][0] + y * vectors[k][1];
               if (localSlices[zi][k] < dot) localSlices[zi][k] = dot;
            }
            // Putting the array on every vertex is what adds a newly created slice to the map; for
            // an existing slice it stores the same array again.
            slices.put(new Integer(zi + zi1), localSlices[zi]);
            // Progress is reported every 100 vertices as an overall fraction. For example, mesh
            // index 1 of 2 at vertex 100 of 400 gives (1 + 0.25) / 2 = 0.625.
            if ((m_progress != null) && ((j % 100) == 0)) 
               m_progress.notify((i + ((float)j / n)) / meshes.length);
         }
      }

      return 0;
   }
   
   /**
    * Needs exactly one mesh, plus slices filled by earlier runs with "adding" true; without
    * matching slices it ends in an error.
    */
   private long analyze(Mesh[] meshes) {
      if (meshes.length != 1) return error("Can analyze only one Mesh");
      // basis[0] is the axis along which the extreme and middle vertices are picked; a -1 from the
      // helper bean is returned as is.
      DatabaseBean bean = new FindBasisMatrix();
      if (bean.run(meshes) == -1) return -1;
      double[][] basis = (double[][]) bean.getField("basis");
      
      Mesh mesh = meshes[0];
      Enumeration vertexEnum = mesh.vertexFirst();
      int n = mesh.vertexCount();

      double min = + Float.MAX_VALUE;
      double max = - Float.MAX_VALUE;
      // corners[0] and corners[2] take the vertices with the lowest and highest smul3 value
      // against basis[0]; corners[1] takes the one nearest the middle of that range.
      double[][] corners = new double[3][];
      {
         for (int j = 0; j < n; j++) {
            double[] vec = ((Vertex) vertexEnum.nextElement()).getPoint().position().get();
            double proj = doubleMath.smul3(vec, basis[0]);
            if (min > proj) {
               min = proj;
               corners[0] = vec;
            }
            if (max < proj) {
               max = proj;
               corners[2] = vec;
            }
         }
      }

      vertexEnum = mesh.vertexFirst();
      {
         double minCenter = + Float.MAX_VALUE;
         for (int j = 0; j < n; j++) {
            double[] vec = ((Vertex) vertexEnum.nextElement()).getPoint().position().get();
            // |2p - min - max| is twice the distance of p from the midpoint (min+max)/2. For
            // example, with min 0, max 10 and p 4 it gives 2, so minimizing it picks the vertex
            // closest to 5.
            double proj = Math.abs(doubleMath.smul3(vec, basis[0]) * 2.0 - min - max);
            if (minCenter > proj) {
               minCenter = proj;
               corners[1] = vec;
            }
         }
      }
      
      int cylinderPoints = ((Integer) ((Field) fields.get("cylinderPoints")).value).intValue();
      double Zresolution = ((Double) ((Field) fields.get("Zresolution")).value).doubleValue();
      TreeMap slices = (TreeMap) ((Field) fields.get("slices")).value;
      
      float[][] vectors = new float[cylinderPoints][2];
      for (int k = 0; k < cylinderPoints; k++) {
         vectors[k][0] = (float) Math.cos(k * 6.2832 / cylinderPoints);
         vectors[k][1] = (float) Math.sin(k * 6.2832 / cylinderPoints);
      }

      double minDistance = + Float.MAX_VALUE;
      double maxDistance = - Float.MAX_VALUE;

      // min is reused below as scratch; the range from the first pass is no longer needed.
      for (int i = 0; i < 3; i++) {
         double x = corners[i][0];
         double y = corners[i][1];
         double z = corners[i][2];
         float[] slice = 
            (float[]) slices.get(new Integer((int) Math.round(z / Zresolution)));
         
         if (slice != null) {
            min = + Float.MAX_VALUE;
            for (int k = 0; k < cylinderPoints; k++) {
               // The stored contour value minus the corner's own x,y projection in direction k.
               // The smallest value over all k is the corner's margin to the contour; it is
               // negative when the corner reaches past the contour in some direction.
               double dot = slice[k] - x * vectors[k][0] - y * vectors[k][1];
               if (min > dot) min = dot;
            }
            // Corners whose slice is missing are skipped, so the results cover only corners that
            // hit stored slices.
            if (minDistance > min) minDistance = min;
            if (maxDistance < min) maxDistance = min;
         }
      }
      
      ((Field) fields.get("minDistance")).value = new Double(minDistance);
      ((Field) fields.get("maxDistance")).value = new Double(maxDistance);
      
      // Both fields are written even when no slice matched; in that case minDistance holds
      // Float.MAX_VALUE and run reports an error.
      return (minDistance == + Float.MAX_VALUE) ? 
             error("No contour data corresponding this geometry found") : 0;
   }
   
   private long outputMesh(Mesh[] meshes) {
      throw new EmergencyExit("DOESNT IMPLEMENT");
   }

   private long error(String description) {
      m_error = description;
      return -1;
   }

   /**
    * Holds one named setting or result. defValue is the same object as the initial value, so for
    * "slices" the default map is the very map addToContour fills, unless setField replaced it.
    */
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
