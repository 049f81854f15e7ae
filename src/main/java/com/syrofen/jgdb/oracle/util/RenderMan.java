/*
 * Static geometry helpers over mesh edges and points. isW, isW1 and p each read the two triangles
 * that share an edge and derive each triangle's normal from its vertices in stored order. isW and
 * isW1 test whether a reference point lies on opposite sides of the two triangle planes, while p
 * tests how flat the fold between the triangles is. updateCoord maps a point through the axes and
 * origin held in a Pos12, and projectPoint applies a perspective divide. ScanLine holds
 * preallocated left and right rows of LineEnd pairs.
 */
package com.syrofen.jgdb.oracle.util;

import com.syrofen.jgdb.api.gdb.Edge;
import com.syrofen.jgdb.api.gdb.Mesh;
import com.syrofen.jgdb.api.gdb.Triangle;
import com.syrofen.jgdb.api.gdb.Vec;
import com.syrofen.jgdb.api.gdb.Vertex;
import com.syrofen.jgdb.oracle.util.math.Pos12;
import com.syrofen.jgdb.oracle.util.math.Vec3dF;
import com.syrofen.jgdb.oracle.util.math.VecUtil;

import java.util.Enumeration;

/**
 * Class for surface geometry manipulation
 */
public class RenderMan {

    
    /**
     * Returns false unless the edge has exactly two triangles. Every vertex is shifted so that
     * wpos becomes the origin. d1 and d2 are then each normal dotted with its own first vertex,
     * and the sign of that value says which side of the triangle's plane wpos lies on. Only a
     * negative product gives true, so a zero, as when wpos lies in either plane, gives false.
     */
    public static boolean isW(Edge edge, float[] wpos) {
        Edge e = edge;
        Triangle[] t = new Triangle[2];
        Vertex[] v = new Vertex[4];
        
        float[] c = new float[3];
        double[] coord1 = new double[9];
        double[] coord2 = new double[9];
        
        int i = 0;
        int k = 0;
        int k1 = 3;
        
        Enumeration tf = e.triangleFirst();
        int vc = e.triangleCount();
        double[] vec1 = new double[6];

        int ndx=0;

        if(vc != 2) {
          return(false);

        } else {

          // Two nextElement calls are safe only because the count check above guarantees exactly
          // two triangles.
          t[0] = (Triangle)tf.nextElement();
          t[1] = (Triangle)tf.nextElement();

          k = 0;

          ndx = k1;

          while(ndx-- > 0) {
              Vertex ver;
              Vertex ver1;

              ver = t[0].getVertex(k);            
              Vec src = ver.getPoint().position();

              coord1[k*3+0]=src.x();  
              coord1[k*3+1]=src.y();
              coord1[k*3+2]=src.z();

              coord1[k*3+0]-=wpos[0];
              coord1[k*3+1]-=wpos[1];
              coord1[k*3+2]-=wpos[2];
             
              ver1 = t[1].getVertex(k);
              Vec src1 = ver1.getPoint().position();
             
              coord2[k*3+0]=src1.x();  
              coord2[k*3+1]=src1.y();
              coord2[k*3+2]=src1.z();

              coord2[k*3+0]-=wpos[0];
              coord2[k*3+1]-=wpos[1];
              coord2[k*3+2]-=wpos[2];

              k++;

          } // End while vertices

          // a1, b1, c1 are the cross product (v0 - v1) × (v0 - v2), so the normal's direction
          // follows the vertex winding; a2, b2, c2 do the same for the second triangle.
          double a1 = (-coord1[ 4 ]+coord1[ 1 ]) * (-coord1[ 8 ]+coord1[ 2 ]) -(-coord1[ 7 ]+coord1[ 1 ]) * (-coord1[ 5 ]+coord1[ 2 ]);
          double b1 = (-coord1[ 5 ]+coord1[ 2 ]) * (-coord1[ 6 ]+coord1[ 0 ]) -(-coord1[ 3 ]+coord1[ 0 ]) * (-coord1[ 8 ]+coord1[ 2 ]);
          double c1 = (-coord1[ 3 ]+coord1[ 0 ]) * (-coord1[ 7 ]+coord1[ 1 ]) -(-coord1[ 6 ]+coord1[ 0 ]) * (-coord1[ 4 ]+coord1[ 1 ]);

          double a2 = (-coord2[ 4 ]+coord2[ 1 ]) * (-coord2[ 8 ]+coord2[ 2 ]) -(-coord2[ 7 ]+coord2[ 1 ]) * (-coord2[ 5 ]+coord2[ 2 ]);
          double b2 = (-coord2[ 5 ]+coord2[ 2 ]) * (-coord2[ 6 ]+coord2[ 0 ]) -(-coord2[ 3 ]+coord2[ 0 ]) * (-coord2[ 8 ]+coord2[ 2 ]);
          double c2 = (-coord2[ 3 ]+coord2[ 0 ]) * (-coord2[ 7 ]+coord2[ 1 ]) -(-coord2[ 6 ]+coord2[ 0 ]) * (-coord2[ 4 ]+coord2[ 1 ]);

          double d1 = (coord1[0] * a1) + (coord1[1] * b1) + (coord1[2] * c1);
          double d2 = (coord2[0] * a2) + (coord2[1] * b2) + (coord2[2] * c2);

          // For example, if wpos lies on the positive side of the first plane (d1 = 3) and the
          // negative side of the second (d2 = -2), the product -6 yields true.
          if(d1 * d2 < 0) {

            return(true);

          } else {

            return(false);
          }
       }
    }

    /**
     * The same two-sided test as isW, but each vertex is mapped through wpos as x·ortx + y·orty +
     * z·ortz + orig in float instead of being shifted. The normals come from VecUtil.vec3normal,
     * and each is dotted with its triangle's first mapped vertex.
     */
    public static boolean isW1(Edge edge, Pos12 wpos) {
        Edge e = edge;
        Triangle[] t = new Triangle[2];
        Vertex[] v = new Vertex[4];
        
        float[] c = new float[3];
        float[] coord1 = new float[9];
        float[] coord2 = new float[9];
        
        int i = 0;
        int k = 0;
        int k1 = 3;
        
        Enumeration tf = e.triangleFirst();
        int vc = e.triangleCount();
        double[] vec1 = new double[6];

        int ndx=0;

        if(vc != 2) {
          return(false);
        } else {
          t[0] = (Triangle)tf.nextElement();
          t[1] = (Triangle)tf.nextElement();

          k = 0;

          ndx = k1;
          while(ndx-- > 0) {
              Vertex ver;
              Vertex ver1;

              float px, py, pz;

              ver = t[0].getVertex(k);            
              Vec src = ver.getPoint().position();

              coord1[k*3+0]=(float)src.x();  
              coord1[k*3+1]=(float)src.y();
              coord1[k*3+2]=(float)src.z();

              // The temporaries px, py, pz are all computed from the unmapped coord1 values before
              // any of them is overwritten, so each uses the original x, y and z.
              px = (float) (coord1[k*3+0]*wpos.ortx[0]+coord1[k*3+1]*wpos.orty[0]+coord1[k*3+2]*wpos.ortz[0]+wpos.orig[0]);
              py = (float) (coord1[k*3+0]*wpos.ortx[1]+coord1[k*3+1]*wpos.orty[1]+coord1[k*3+2]*wpos.ortz[1]+wpos.orig[1]);
              pz = (float) (coord1[k*3+0]*wpos.ortx[2]+coord1[k*3+1]*wpos.orty[2]+coord1[k*3+2]*wpos.ortz[2]+wpos.orig[2]);

              coord1[k*3+0]=px;  
              coord1[k*3+1]=py;
              coord1[k*3+2]=pz;

             
              ver1 = t[1].getVertex(k);
              Vec src1 = ver1.getPoint().position();
             
              coord2[k*3+0]=(float)src1.x();  
              coord2[k*3+1]=(float)src1.y();
              coord2[k*3+2]=(float)src1.z();

              px = (float) (coord2[k*3+0]*wpos.ortx[0]+coord2[k*3+1]*wpos.orty[0]+coord2[k*3+2]*wpos.ortz[0]+wpos.orig[0]);
              py = (float) (coord2[k*3+0]*wpos.ortx[1]+coord2[k*3+1]*wpos.orty[1]+coord2[k*3+2]*wpos.ortz[1]+wpos.orig[1]);
              pz = (float) (coord2[k*3+0]*wpos.ortx[2]+coord2[k*3+1]*wpos.orty[2]+coord2[k*3+2]*wpos.ortz[2]+wpos.orig[2]);

              coord2[k*3+0]=px;  
              coord2[k*3+1]=py;
              coord2[k*3+2]=pz;

              k++;
          }

          // 6 points = 2 triangles
          Vec[] p = new Vec[6];

          //======================================================
          // Fill the vertices of both triangles as 3D vectors
          //======================================================
          
          int k2;
          k2 = 0;
          while(true) {
            if(k2 >= k1) {
              break;
            }
            // p[0..2] hold the first triangle and p[3..5] the second, so each vec3normal call
            // below gets one triangle's vertices in stored order.
            p[k2] = new Vec3dF(coord1[k2*3+0],coord1[k2*3+1],coord1[k2*3+2]);
            p[k2+3] = new Vec3dF(coord2[k2*3+0],coord2[k2*3+1],coord2[k2*3+2]);      

            k2++;
          }

          Vec mvec1 = VecUtil.vec3normal(p[0],p[1],p[2]);
          Vec mvec2 = VecUtil.vec3normal(p[3],p[4],p[5]);
          Vec dv1 = p[0];
          Vec dv2 = p[3];

          double d1 = (mvec1.x() * dv1.x()) + (mvec1.y() * dv1.y()) + (mvec1.z() * dv1.z());
          double d2 = (mvec2.x() * dv2.x()) + (mvec2.y() * dv2.y()) + (mvec2.z() * dv2.z());

          if(d1 * d2 < 0) {
            return(true);
          } else {
            return(false);
          }
       } // Check vertices count
    }

    /**
     * Returns true only when the edge has exactly two triangles and the angle between the faces
     * exceeds ahi. That face angle is π minus the angle between the normals. Coordinates are kept
     * as float, and each normal is the cross product of edges from the triangle's first vertex, as
     * in isW.
     */
    public static boolean p(Mesh mesh, Edge edge) {
        Edge e = edge;
        double ahi; // 165 degrees in radians
        Triangle[] t = new Triangle[2];
        
        float[] coord1 = new float[9];
        float[] coord2 = new float[9];
        
        int i, k, k1;
        Vertex ver, ver1;
        Triangle t0=null;
        Triangle t1=null;
        Enumeration tf = null;
        int vc;
        
        mesh.registerUser();
        
        tf = e.triangleFirst();    
        t1 = null;
        vc = e.triangleCount();
        
        i = 0;
        ahi = 2.8797932657906435;
        
        k1 = 3;
        boolean useless;

        // Any edge not shared by exactly two triangles, such as one with a single triangle, skips
        // the angle test and yields false.
        if(vc != 2) {
          useless = true;
        } else {
          useless = false;
        }

        if(useless == false) {

          t0 = (Triangle)tf.nextElement();
          t1 = (Triangle)tf.nextElement();

          float a1,a2,b1,b2,c1,c2;

          t[0]=t0;
          t[1]=t1;

          k = 0;
          i =0;

          k = k1;
          while(k-- > 0) {

            ver = t0.getVertex(i);            
            Vec src = ver.getPoint().position();

            
            coord1[i*3+0]=(float)src.x();  
            coord1[i*3+1]=(float)src.y();
            coord1[i*3+2]=(float)src.z();

            ver1 = t1.getVertex(i);
            Vec src1 = ver1.getPoint().position();
            
            coord2[i*3+0]=(float)src1.x();  
            coord2[i*3+1]=(float)src1.y();
            coord2[i*3+2]=(float)src1.z();

            i=i+1;
          }

          a1 = (coord1[ 4 ]-coord1[ 1 ]) * (coord1[ 8 ]-coord1[ 2 ]) -(coord1[ 7 ]-coord1[ 1 ]) * (coord1[ 5 ]-coord1[ 2 ]);
          b1 = (coord1[ 5 ]-coord1[ 2 ]) * (coord1[ 6 ]-coord1[ 0 ]) -(coord1[ 3 ]-coord1[ 0 ]) * (coord1[ 8 ]-coord1[ 2 ]);
          c1 = (coord1[ 3 ]-coord1[ 0 ]) * (coord1[ 7 ]-coord1[ 1 ]) -(coord1[ 6 ]-coord1[ 0 ]) * (coord1[ 4 ]-coord1[ 1 ]);

          a2 = (coord2[ 4 ]-coord2[ 1 ]) * (coord2[ 8 ]-coord2[ 2 ]) -(coord2[ 7 ]-coord2[ 1 ]) * (coord2[ 5 ]-coord2[ 2 ]);
          b2 = (coord2[ 5 ]-coord2[ 2 ]) * (coord2[ 6 ]-coord2[ 0 ]) -(coord2[ 3 ]-coord2[ 0 ]) * (coord2[ 8 ]-coord2[ 2 ]);
          c2 = (coord2[ 3 ]-coord2[ 0 ]) * (coord2[ 7 ]-coord2[ 1 ]) -(coord2[ 6 ]-coord2[ 0 ]) * (coord2[ 4 ]-coord2[ 1 ]);

          // If a triangle is degenerate, its normal length is 0 and the cosine is NaN, so the
          // comparison below is false. Rounding can also push it just past 1, so it is kept
          // within [-1, 1] before acos.
          double cosNormals = ((a1*a2) + (b1*b2) + (c1*c2))/(Math.sqrt(a1*a1+b1*b1+c1*c1)*Math.sqrt(a2*a2+b2*b2+c2*c2));

          double normalAngle = Math.acos(Math.max(-1.0, Math.min(1.0, cosNormals)));

          // For two coplanar triangles with matching winding, the cosine is 1, normalAngle is 0
          // and angle is π, which is above ahi, so the result is true. Folded to a right angle,
          // angle is π/2, so the result is false. With opposite winding, the cosine is -1 and
          // angle is 0.
          double angle = Math.PI - normalAngle;

          if(angle > ahi) {
            return(true);
          }
        }
        
        return(false);
    }


    /**
     * A mutable pair of ints filled through set, so one instance can be reused for new values
     * without allocating.
     */
    public final static class LineEnd {
        int u, w;
        public final void set(int u, int w) { this.u=u; this.w=w; }
    }

    /**
     * Holds dv lines starting at v, with row 0 returned by left and row 1 by rigth.
     */
    public final static class ScanLine {
        public final int v;            // begin scan line
        public final int dv;           // number of scan lines
        public final LineEnd[][] scanline;

        /**
         * Every slot gets its own LineEnd, so callers can call set on any entry directly. A dv of
         * zero gives empty rows, and a negative dv throws NegativeArraySizeException.
         */
        public ScanLine(int v, int dv) {
            this.v = v;
            this.dv = dv;
            scanline = new LineEnd[2][];
            scanline[0] = new LineEnd[dv];
            for (int i = 0; i < dv; i++) scanline[0][i] = new LineEnd();
            scanline[1] = new LineEnd[dv];
            for (int i = 0; i < dv; i++) scanline[1][i] = new LineEnd();
        }

        public final LineEnd[] left() { return scanline[0]; }
        public final LineEnd[] rigth() { return scanline[1]; }
    }

    
   public static boolean checkVisible(int[][] point) {
       double p0u, p0v;

       p0u=(point[ 1 ][ 0 ]-point[ 0 ][ 0 ] );
       p0v=(point[ 1 ][ 1 ]-point[ 0 ][ 1 ] );

       double p1u, p1v;

       p1u=(point[ 2 ][ 0 ]-point[ 1 ][ 0 ] );
       p1v=(point[ 2 ][ 1 ]-point[ 1 ][ 1 ] );

       return(true);
    }


   /**
    * Returns a new array holding x·ortx + y·orty + z·ortz + orig per component, the same mapping
    * isW1 applies to vertices. p is only read and needs at least three entries.
    */
   public static double[] updateCoord(double[] p, Pos12 wpos) {
       double[] c = new double[3];
       c[0] = p[0]*wpos.ortx[0]+p[1]*wpos.orty[0]+p[2]*wpos.ortz[0]+wpos.orig[0];
       c[1] = p[0]*wpos.ortx[1]+p[1]*wpos.orty[1]+p[2]*wpos.ortz[1]+wpos.orig[1];
       c[2] = p[0]*wpos.ortx[2]+p[1]*wpos.orty[2]+p[2]*wpos.ortz[2]+wpos.orig[2];
       
       return(c);
   }
   
   
   /**
    * Computes w = 1/z, screen x = left - x·focus·w and screen y = up + y·focus·w, and returns w in
    * c[2]. For p = (2, 1, 4), left 320, up 240 and focus 100: w = 0.25, wf = 25, and the result is
    * (270, 265, 0.25).
    */
   public static double[] projectPoint(double[] p, int left, int up, double focus) {

        double w = 0;
        double[] c = new double[3];

        // A z of exactly zero would divide by zero, so w becomes Double.MAX_VALUE. Any nonzero x
        // or y then lands at a huge or infinite screen coordinate, and a negative z flips the
        // signs of both offsets.
        if(p[2] != 0.0) {
            w = 1.0 / p[2];
        } else {
            w = Double.MAX_VALUE;
        }
        double wf = focus * w;

        c[0]=left-p[0]*wf;c[1]=up+p[1]*wf;c[2]=w;
        
        return(c);
   }   
}
