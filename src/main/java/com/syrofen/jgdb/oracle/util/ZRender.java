/*
 * Rasterizes meshes into an integer depth buffer through a pinhole projection, marks which mesh
 * edges stay visible, and writes the depth as an 8-bit image. setCamera must come first.
 * startRender clears the per-frame state. render projects each mesh's vertices to (u, v, 1/z) and
 * records its triangles. finishRender fixes the depth mapping from the z range it has seen and
 * fills every stored triangle into zbuf. processEdges then checks edges against zbuf and sets
 * matching wbuf pixels to 0, and write dumps zbuf after a copied header.
 */
package com.syrofen.jgdb.oracle.util;

import com.syrofen.jgdb.api.gdb.Database;
import com.syrofen.jgdb.api.gdb.Edge;
import com.syrofen.jgdb.api.gdb.Mesh;
import com.syrofen.jgdb.api.gdb.Triangle;
import com.syrofen.jgdb.api.gdb.User;
import com.syrofen.jgdb.api.gdb.Vertex;
import com.syrofen.jgdb.oracle.util.math.Pos12;
import com.syrofen.stdio.gdb.IOGDB;
import com.syrofen.stdio.utils.TextReader;
import com.syrofen.stdio.vrml.Scene;
import com.syrofen.virtuman.FileUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Vector;

public class ZRender {
    private static final int DEFAULT_W = 500;
    private static final int DEFAULT_H = 500;
    /**
     * left and up are the image centre in pixels, and focus is the focal length in pixels.
     */
    private final int w, h, left, up;
    private final double focus;
    private int bufferClearMask = 0;

    /**
     * Depth buffer indexed [v][u], where a smaller value is nearer because write keeps the
     * minimum; it starts at Integer.MAX_VALUE.
     */
    private int[][] zbuf;
    /**
     * Edge-visibility buffer in the same layout; writeC sets a pixel to 0 when a visible edge
     * passes over it.
     */
    private int[][] wbuf;
    private Pos12 wpos;
    
    /**
     * One entry per rendered mesh: a double[3*vertexCount] of projected (u, v, 1/z) triples,
     * matched by index with meshTriangles and meshTrianglesCount.
     */
    private Vector meshPoints = new Vector();
    private Vector meshTriangles = new Vector();
    /**
     * Holds how many ints of the matching triangle array are used, which is three per triangle.
     */
    private Vector meshTrianglesCount = new Vector();
    
    /**
     * Camera-space z range over every vertex rendered since startRender; finishRender uses it to
     * scale depths.
     */
    private double fMaxZ;
    private double fMinZ; 
    /**
     * Depth mapping set by finishRender: stored depth = (1/z)*m_k0 + m_k1.
     */
    private double m_k0;
    private double m_k1;

	public ZRender(final int w, final int h, final float viewTan) {
		this.w = w;
		this.h = h;  
        left=w/2;
        up=h/2;
        // The focus is the smaller of w and h divided by viewTan. For example, 3000x3000 at 0.75
        // gives 4000.
        double f = ((w < h) ? (double)w : (double)h)/viewTan;
		// Keeps focus positive when viewTan is very large.
		if (f < 1.0E-6f) f = 1.0E-6f;
		focus=f;

		// buffers are indexed as [v][u]
		zbuf = new int[h][];
	      for(int i=0;i<h;i++){
	    	  zbuf[i] = new int[w];
	      	for(int kk=0;kk<w;kk++){
	      		// Integer.MAX_VALUE marks a pixel that nothing has been drawn on yet.
	      		zbuf[i][kk] = Integer.MAX_VALUE;
	      	}
	      }
	      
		
        wbuf = new int[h][];
	      for(int i=0;i<h;i++){
	    	  wbuf[i] = new int[w];
	      	for(int kk=0;kk<w;kk++){
	      		wbuf[i][kk] = Integer.MAX_VALUE;
	      	}
	      }
	}

    /**
     * Copies each axis and origin component, so later changes to the caller's pos do not move the
     * camera.
     */
    public final void setCamera(final Pos12 pos) {
        wpos = new Pos12();
        for (int i = 0; i < 3; i++) {
            wpos.ortx[i] = pos.ortx[i];
            wpos.orty[i] = pos.orty[i];
            wpos.ortz[i] = pos.ortz[i];
            wpos.orig[i] = pos.orig[i];
        }
    }

    public final boolean startRender() {
    	meshPoints.clear();
    	meshTriangles.clear();
    	meshTrianglesCount.clear();
    	 
    	fMaxZ = -Double.MAX_VALUE;
    	fMinZ =  Double.MAX_VALUE;
    	
        // A false result means no camera is set, and render would then fail on wpos.
        return wpos != null;
    }

    public final void render(final Mesh mesh) {
        int vC = mesh.vertexCount();
        Enumeration vI = mesh.vertexFirst();

        int tC = mesh.triangleCount();
        Enumeration tI = mesh.triangleFirst();
        
        double []thisMeshPoints = new double[3*vC];
        int []thisMeshTriangles = new int[3*tC];
        
        meshPoints.add(thisMeshPoints);
        meshTriangles.add(thisMeshTriangles);

        // Each vertex gets its array index as user data under this registration, so triangles can
        // be turned into index triples below.
        User user = mesh.registerUser();

        int i = 0;
        while (vC-- > 0) {
            final Vertex v = (Vertex) vI.nextElement();
           
            v.setUserData(user, new Integer(i));
            
            final double[] p = v.getPoint().position().get();

            // Camera coordinates are p multiplied by the matrix whose columns are ortx, orty and
            // ortz, plus orig.
            double cx = p[0] * wpos.ortx[0] + p[1] * wpos.orty[0] + p[2]
            * wpos.ortz[0] + wpos.orig[0];
            double cy = p[0] * wpos.ortx[1] + p[1] * wpos.orty[1] + p[2]
                    * wpos.ortz[1] + wpos.orig[1];
            double cz = p[0] * wpos.ortx[2] + p[1] * wpos.orty[2] + p[2]
                    * wpos.ortz[2] + wpos.orig[2];

	        if (cz > fMaxZ ) fMaxZ = cz;
	        if (cz < fMinZ ) fMinZ = cz;
	        
	        double fw;
            // A vertex at cz == 0 gets the largest double as its inverse depth instead of dividing
            // by zero.
            if( cz != 0 ) fw = (1.0/cz); else fw = Double.MAX_VALUE;
            double ww = focus*fw;
            
            
            // With focus 4000, centre 1500 and camera point (100, 50, 1000): fw = 0.001, ww = 4, u
            // = 1500 − 400 = 1100 and v = 1500 + 200 = 1700.
            double fu = left - cx * ww;
            double fv = up + cy * ww;
            
            
            thisMeshPoints[i*3+0] = fu;
            thisMeshPoints[i*3+1] = fv;
            thisMeshPoints[i*3+2] = fw;
            
            i++;
        }
        
        i=0;
        while (tC-- > 0) {
        	Triangle t = (Triangle) tI.nextElement();
        	
		     int i0 = ((Integer)t.getVertex(0).userData(user)).intValue();
		     int i1 = ((Integer)t.getVertex(1).userData(user)).intValue();
		     int i2 = ((Integer)t.getVertex(2).userData(user)).intValue();
		     
	            thisMeshTriangles[i*3+0] = i0;
	            thisMeshTriangles[i*3+1] = i1;
	            thisMeshTriangles[i*3+2] = i2;
	            i++;
        }
        
        // i now equals the triangle count, so the stored value is the number of used ints.
        meshTrianglesCount.add(new Integer(i*3));
        
        
        mesh.unregisterUser(user);
    }

    /**
     * Must run after every render call and before processEdges, which reuses m_k0, m_k1 and zbuf.
     */
    public final void finishRender() {
        if(fMaxZ >= fMinZ){
            double absfMaxZ = fMaxZ > 0 ? fMaxZ : -fMaxZ;
            // Forces the z range to be at least max(|fMaxZ|·1e-4, 1e-4) wide, so that dZ is never
            // zero.
            double minDz = absfMaxZ * 1.0e-4f;
            if(minDz < 1.0e-4f) minDz = 1.0e-4f;
            if(fMaxZ - fMinZ < minDz) fMinZ = fMaxZ - minDz;
            double dZ = fMaxZ - fMinZ;
            // With w = 1/z, z = fMaxZ maps to 0.99995·MAX_W ≈ 2129813504 and z = fMinZ maps to
            // 0.00005·MAX_W ≈ 106496, which keeps every depth below the outline marker 0x7ffffffd.
            m_k0 = -0.9999*fMaxZ*fMinZ/dZ*MAX_W;
            m_k1 = (Q0*fMaxZ - Q1*fMinZ)/dZ*MAX_W;
         }else{
        	 // No vertex was seen since startRender, so every depth maps to 0.
        	 m_k1 = 0;
             m_k0 = 0;
         }
    	
    	for(int i=0;i<meshPoints.size();i++){
    		double []points = (double [])meshPoints.elementAt(i);
    		int []triangles = (int []) meshTriangles.elementAt(i);
    		for(int j=0; j < ((Integer)meshTrianglesCount.elementAt(i)).intValue(); j+=3){
	    		
	    		renderTriangle(points, triangles[j], triangles[j+1], triangles[j+2]);
	    		
	    	}
    	}
    	
    }
    
    final int[][]scanline = new int[2][];
 
    private static final double PrecCoef = 1.0;
    private static final double Q0 = 0.99995;
    private static final double Q1 = 5.e-5;
    private static final double MAX_W =  2.12992e9;
	
    /**
     * Converts one triangle to integer (u, v, depth) and draws it in three passes. The outline is
     * first stamped with a marker, then the interior is filled around it, then the outline is
     * redrawn with its own depth plus 100.
     */
    private final void renderTriangle(final double[]pnts, int i0, int i1, int i2){
    	int []p0 = new int[3];
	     p0[0] = (int)(pnts[i0*3+0]*PrecCoef);
	     p0[1] = (int)(pnts[i0*3+1]*PrecCoef);
	     p0[2] = (int)(pnts[i0*3+2]*m_k0 + m_k1);
	
		     int []p1 = new int[3];
		     p1[0] = (int)(pnts[i1*3+0]*PrecCoef);
		     p1[1] = (int)(pnts[i1*3+1]*PrecCoef);
		     p1[2] = (int)(pnts[i1*3+2]*m_k0 + m_k1);
		
		     int []p2 = new int[3];
		     p2[0] = (int)(pnts[i2*3+0]*PrecCoef);
		     p2[1] = (int)(pnts[i2*3+1]*PrecCoef);
		     p2[2] = (int)(pnts[i2*3+2]*m_k0 + m_k1);

	        int [][]ppp ={p0,p1, p2};
			// Triangles that RenderMan.checkVisible rejects draw nothing.
			if ( !RenderMan.checkVisible(ppp) )
				   return;
			
			

			// face up & down
			int		upPoint;
	      	int		dnPoint;
	     // upPoint gets the vertex with the largest v and dnPoint the one with the smallest;
	     // otherPoint below is the remaining index.
	     if( p0[1] > p1[1] ) {
	        if( p0[1] > p2[1] ) {
		        upPoint = 0;
			    if( p1[1] < p2[1] ) dnPoint = 1; else dnPoint = 2;
			} else {
		        upPoint = 2;
				dnPoint = 1;
			}
		} else {
		if( p0[1] < p2[1] ) {
		        dnPoint     = 0;
		        if( p2[1] > p1[1] ) upPoint = 2; else upPoint = 1;
			} else {
				upPoint = 1;
				dnPoint = 2;
				}
		}

		int		otherPoint = 0;
		if(upPoint == 0){
			if(dnPoint == 1) otherPoint = 2; else otherPoint = 1;	
		}else if(upPoint == 1){
			if(dnPoint == 0) otherPoint = 2; else otherPoint = 0;	
		}else if(upPoint == 2){
			if(dnPoint == 1) otherPoint = 0; else otherPoint = 1;	
		}
		int dV = ppp[upPoint][1] - ppp[dnPoint][1];
		// The scan line covers dV rows starting at the lowest v, holding a left and a right end
		// per row.
		RenderMan.ScanLine scanline = new RenderMan.ScanLine(ppp[dnPoint][1], dV);
		// mark the triangle outline so the fill does not overwrite it
		for (int i=0; i<3; i++){

		int    []l0, l1;
		if( i != 2 ) { l0 = ppp[i]; l1 = ppp[i+1]; }
		else         { l0 = ppp[2]; l1 = ppp[0]; }

		int du, dv, dw;
		du = l1[0]-l0[0];
		dv = l1[1]-l0[1];
		dw = l1[2]-l0[2];

		int c=0; // counter
		// Steps along the longer axis, so each step moves about one pixel and the line has no
		// gaps.
		if( (du>0 ? du:-du)>(dv>0 ? dv:-dv) ) {
			c = du>0 ? du:-du;
		} else {
			c = dv>0 ? dv:-dv;
		}

		double  ddu=(double)du/c, ddv=(double)dv/c, ddw=(double)dw/c;
		double  us, vs, ws;

		us=l0[0]; 
		vs=l0[1];
		ws=l0[2];

		int lc=0;
		while (lc<=c) {
  		 // The marker is written three pixels wide, and only where the stored value is still
  		 // larger than the marker, which in practice means cleared pixels.
  		 write((int)us-1, (int)vs, 0x7ffffffd);
  		 write((int)us, (int)vs, 0x7ffffffd);
  		 write((int)us+1, (int)vs, 0x7ffffffd);
  		 
  		   lc++;
  		   us+=ddu;
  		   vs+=ddv;
  		   ws+=ddw;
		 }
		}
		 // A non-zero dV means the triangle spans rows, so the edge ends are traced into the scan
		 // line.
		 if(dV != 0){
		   double	p0u, p0v, p1u, p1v;
		   double	vectMult;

		   p0u = ppp[upPoint][0] - ppp[dnPoint][0];
		   p0v = ppp[upPoint][1] - ppp[dnPoint][1];
		   p1u = ppp[otherPoint][0] - ppp[dnPoint][0];
		   p1v = ppp[otherPoint][1] - ppp[dnPoint][1];
		   // The sign of this cross product tells on which side of the dn→up edge otherPoint lies.
		   // That edge then fills one end array, and the two-part edge through otherPoint fills
		   // the other.
		   vectMult = p1u*p0v - p0u*p1v;

			if(vectMult < 0.0){
				lookUp(ppp[dnPoint], ppp[upPoint], scanline.rigth(), dV, 0);
				lookEdge(ppp[dnPoint], ppp[otherPoint], ppp[upPoint], scanline.left(), dV);
			}else{
				lookUp(ppp[dnPoint], ppp[upPoint], scanline.left(), dV, 0);
				lookEdge(ppp[dnPoint], ppp[otherPoint], ppp[upPoint], scanline.rigth(), dV);
			}

		} else {//left and right scan line for horisontal case
			int		dumin;
			int		dumax;
			dumin = ppp[0][0];
			dumax = ppp[0][0];
	   for(int i = 1; i < 3; i++){
		if( ppp[i][0] < dumin ) dumin = ppp[i][0];
		if( ppp[i][0] > dumax ) dumax = ppp[i][0];
	   }
			// A flat triangle (dV == 0) is filled as one row at v, using p2's depth for every
			// pixel.
			for(int i = dumin; i <= dumax; i++){

				writeL(i+1, ppp[0][1], p2[2]);

			}
		}

		// Fills each row from its left end up to, but not including, its right end, interpolating
		// depth linearly; writeL skips marked outline pixels.
		for(int k = 0; k < scanline.dv; k++){

			int		v;
			double	   pw, dw; 
			int        h;

			v = scanline.v + k;
			dw = ((double) scanline.rigth()[k].w - scanline.left()[k].w)/((double) scanline.rigth()[k].u - scanline.left()[k].u - 1.0);
			pw = scanline.left()[k].w;
			for(h = scanline.left()[k].u; h < scanline.rigth()[k].u; h++){
				writeL(h, v, (int) pw);
				pw += dw;
			}

		}
		
		// redraw the outline with its real depth, offset by 100
		for (int i=0; i<3; i++){

		int    []l0, l1;
		if( i != 2 ) { l0 = ppp[i]; l1 = ppp[i+1]; }
		else         { l0 = ppp[2]; l1 = ppp[0]; }

		int du, dv, dw;
		du = l1[0]-l0[0];
		dv = l1[1]-l0[1];
		dw = l1[2]-l0[2];

		int c=0; // counter
		if( (du>0 ? du:-du)>(dv>0 ? dv:-dv) ) {
			c = du>0 ? du:-du;
		} else {
			c = dv>0 ? dv:-dv;
		}

		double  ddu=(double)du/c, ddv=(double)dv/c, ddw=(double)dw/c;
		double  us, vs, ws;

		us=l0[0];
		vs=l0[1];
		ws=l0[2];

		int lc=0;
		while (lc<=c) {
  		 // Replaces the marker with the outline's own depth plus 100. processEdges looks for
  		 // exactly this value to decide whether an edge is visible.
  		 write((int)us-1, (int)vs, (int)ws+100);
  		 write((int)us, (int)vs, (int)ws+100);
  		 write((int)us+1, (int)vs, (int)ws+100);
  		 
  		   lc++;
  		   us+=ddu;
  		   vs+=ddv;
  		   ws+=ddw;
		 }
		}
		 
		 		 
	}
   
    
   /**
    * Writes dv row entries starting at scanline[from], stepping u and depth linearly from p0
    * toward p1. When dv is 0, nothing is written.
    */
   private final void lookUp
	(	
		int p0[], int p1[], 
		RenderMan.LineEnd []scanline,
		int dv, 
		int from
	)
	{
		// A vertical edge keeps u fixed and only interpolates depth.
		if( p0[0] == p1[0] ) {

			double	dw, wc;
			dw = (( (double) p1[2] - p0[2] )/dv);
			wc = p0[2];
			for(int i = 0; i < dv; i++){

				scanline[from+i].set(p0[0], (int) wc);
				wc += dw;

			}
			return;
		}

		double	dx, v;
		dx = (( (double) p1[0] - p0[0] )/dv);

		v = p0[0];

		double	dw, wc;
		dw = (( (double) p1[2] - p0[2] )/dv);

		wc = p0[2];

		for(int i = 0; i < dv; i++){

			scanline[from+i].set((int) v, (int) wc);
			v += dx;
			wc += dw;

		}
	}

   /**
    * Traces the bent side of the triangle: rows from pu up to pc first, then from pc to pd in the
    * following rows.
    */
   private final void lookEdge
	(	int pu[], int pc[], int pd[], RenderMan.LineEnd []scanline, int dv )
   {
        // For pu.v = 10, pc.v = 10 and pd.v = 20, sdv is 0, the first lookUp writes nothing, and
        // the second fills all 10 rows from pc.
        int     sdv = pc[1] - pu[1];

		lookUp(pu, pc, scanline, sdv, 0);
		lookUp(pc, pd, scanline, (dv-sdv), sdv);
   }

   /**
    * Fill write: clips to the buffer, leaves outline-marker pixels alone, and otherwise keeps the
    * nearer depth.
    */
   private final void writeL( int u, int v, int ww )
   {
		if(u < 0 || u > w-1) return;
		if(v < 0 || v > h-1) return;
		
		// outline pixels are not filled over
		if( zbuf[v][u] == 0x7ffffffd
           ) return;
		
		
		if(zbuf[v][u] > ww ) zbuf[v][u] = ww;
		return;
   }

   /**
    * Outline write: clips to the buffer and keeps the nearer depth, so it can overwrite the
    * marker.
    */
   private final void write( int u, int v, int ww )
   {
		if(u < 0 || u > w-1) return;
		if(v < 0 || v > h-1) return;
		
		if(zbuf[v][u] > ww ) zbuf[v][u] = ww;
		
		return;
   }
   
   /**
    * Returns -1 outside the buffer.
    */
   private final int getZ( int u, int v )
   {
		if(u < 0 || u > w-1) return -1;
		if(v < 0 || v > h-1) return -1;
		
		return zbuf[v][u];
   }   

   
   /**
    * Sets wbuf to 0 at an in-range pixel; ww is not used.
    */
   private final void writeC( int u, int v, int ww )
   {
		if(u < 0 || u > w-1) return;
		if(v < 0 || v > h-1) return;
		
		wbuf[v][u] = 0;
		return;
   }

   /**
    * For each edge that passes RenderMan.isW and isRib(0.5), projects both ends the same way
    * render does and steps along the edge in pixel increments. A sample counts as visible when
    * zbuf holds its depth plus 100 at that pixel or anywhere in the 10×10 block around it.
    */
   public final void processEdges(Mesh mesh ){
	   
	   
	   int eC = mesh.edgeCount();
       Enumeration eI = mesh.edgeFirst();
       float f[] = new float[12];
	   
          // Packs the camera as origin (z negated), then the x, y and z axes, in the form
          // RenderMan.isW takes.
          f[0] = (float) wpos.orig[0];
          f[1] = (float) wpos.orig[1];
          f[2] = -(float) wpos.orig[2];
          
          f[3] = (float) wpos.ortx[0];
          f[4] = (float) wpos.ortx[1];
          f[5] = (float) wpos.ortx[2];
          
          f[6] = (float) wpos.orty[0];
          f[7] = (float) wpos.orty[1];
          f[8] = (float) wpos.orty[2];
          
          f[9] = (float) wpos.ortz[0];
          f[10] = (float) wpos.ortz[1];
          f[11] = (float) wpos.ortz[2];
       
   
       while (eC-- > 0) {
           Edge e = (Edge) eI.nextElement();
           if( !RenderMan.isW(e,f) ) continue;
           if( !e.isRib(0.5)) continue;

           double []p0 = e.getVertex(0).getPoint().position().get();
           double []p1 = e.getVertex(1).getPoint().position().get();
           double c0[] = RenderMan.updateCoord(p0, wpos);
           double c1[] = RenderMan.updateCoord(p1, wpos);
           double l0[] = RenderMan.projectPoint(c0, left, up, focus);
           double l1[] = RenderMan.projectPoint(c1, left, up, focus);
           // Applies the same depth mapping finishRender fixed, so the samples can be compared
           // with zbuf values.
           l0[2] = l0[2]*m_k0 + m_k1;
           l1[2] = l1[2]*m_k0 + m_k1;

           int du, dv, dw;

       du = ((int)l1[0])-((int)l0[0]);
       dv = ((int)l1[1])-((int)l0[1]);
       dw = ((int)l1[2])-((int)l0[2]);
   
   
       int c=0; // counter
       if( (du>0 ? du:-du)>(dv>0 ? dv:-dv) ) c = du>0 ? du:-du;
       else                                  c = dv>0 ? dv:-dv;
   
       double  ddu=(double)du/c, ddv=(double)dv/c, ddw=(double)dw/c;
       double  us, vs, ws;
       int storedDepth, outlineDepth;

       us=((int)l0[0]);
       vs=((int)l0[1]);
       ws=((int)l0[2]);
   
       int lc=0;
      
      	 while (lc<=c) {
	           storedDepth = getZ((int)us, (int)vs);
	           // This is the value renderTriangle's last outline pass stores for a visible
	           // triangle edge.
	           outlineDepth = ((int) ws+100);
	           if(storedDepth == outlineDepth) writeC((int) us, (int)vs, (int)ws);
	           else{
	           // look for the outline depth in the neighbourhood
	           for(int i=-5;i<5;i++){

	           for(int j=-5;j<5;j++){
	           // The block runs from −5 to +4 in both directions. A match marks the sample pixel
	           // itself, not the pixel where the match was found.
	           if(getZ((int) us + i, (int)vs + j) == outlineDepth) writeC((int) us, (int)vs, (int)ws);
	           }
	           }//for
	           }
      	 
      	 lc++;
      	 us+=ddu;
		 vs+=ddv;
		 ws+=ddw;
      	 }

       
       }
	   
    }
   
   
   
    
    /**
     * Formats the current minute, second and millisecond, separated by spaces.
     */
    public static final String getTimeString() {
	    GregorianCalendar cal = new GregorianCalendar();
	    return fmt(cal.get(GregorianCalendar.MINUTE))
	        + " "
	        + fmt(cal.get(GregorianCalendar.SECOND))
	        + " "
	        + fmt(cal.get(GregorianCalendar.MILLISECOND));
	  }

	  /**
	   * Pads values below 10 with one zero: 7 gives "07", and 123 stays "123".
	   */
	  private static final String fmt(int value) {
	    return (value > 9 ? "" : "0") + value;
	  }

/**
 * args[0] is the scene file read into an "oracle" database, and args[1] is the image path. Errors
 * while reading the scene are caught and ignored, so rendering goes on with whatever was loaded.
 */
public static void main(String[] args) {
	System.out.println("Hellow world");
	IOGDB io = new IOGDB();
	  Database database = Database.create("oracle");
	  InputStream src = FileUtils
	  .openInputStream(args[0]);
	  Scene scene = new Scene();
	  TextReader textReader = new TextReader();
	   System.out.println("Time before reading : " + getTimeString());
	  if (textReader.load(src)) {
	    try {
	        scene.readScene(textReader, false);
	        io.processSceneToDatabase(scene, database);
	    	
	    } catch (Exception e) {
	    }
	  }
	   System.out.println("Time after reading : " + getTimeString());
	
	Pos12 pp = new Pos12();
	pp.ortx[0] = 1.0;
	pp.ortx[1] = 0;
	pp.ortx[2] = 0;
	
	pp.orty[0] = 0;
	pp.orty[1] = 1.0;
	pp.orty[2] = 0;
	
	pp.ortz[0] = 0;
	pp.ortz[1] = 0;
	pp.ortz[2] = 1.0;
	
	pp.orig[0] = -1461;
	pp.orig[1] = 0;
	pp.orig[2] = -3960;

	// The 3000×3000 size matches the fixed size that write assumes.
	ZRender render = new ZRender(3000,3000,0.75f);
	render.setCamera(pp);
	render.startRender();
	int meshesLeft = database.meshCount();
    Enumeration meshes = database.meshFirst();
	   while (meshesLeft-- > 0) {
	        final Mesh mesh = (Mesh) meshes.nextElement();
	        render.render( mesh );
	   }
	   // Edges are processed only after all meshes are filled, so that each edge is tested against
	   // the complete depth buffer.
	   render.finishRender();
	   
	   
	   //process edges
	   meshesLeft = database.meshCount();
	   meshes = database.meshFirst();
		   while (meshesLeft-- > 0) {
		        final Mesh mesh = (Mesh) meshes.nextElement();
		        render.processEdges( mesh );
		   }
  
	   System.out.println("Time after rendering : " + getTimeString());   
	render.write(args[1]);		
	   System.out.println("Time after writing : " + getTimeString());   

	
       }	

/**
 * Copies the 1078-byte header from the class resource, then writes one byte per pixel for 3000
 * rows of 3000. Row 0 comes first and columns are written in reverse order.
 */
public void write(String path){
	try{
	InputStream streamfrom = ZRender.class.getResourceAsStream("grayscale3000header.bmp");
	OutputStream stream = FileUtils.openOutputStream(path);
      
      byte []array = new byte[1078];
      streamfrom.read(array,0,1078);

  stream.write(array);

  for(int i=0;i<3000;i++){
	  for(int j=0;j<3000;j++){
	// Shifting by 23 leaves the top 8 bits. Cleared pixels give 255, the nearest mapped depth of
	// about 106496 gives 0, and the farthest, about 2129813504, gives 253.
	int color= zbuf[i][2999-j] >> 23;		
    stream.write(color);
	  }
  }
stream.close();
	} catch (Exception le){ le.printStackTrace(); }
	
 	}
}
