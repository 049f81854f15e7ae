package com.syrofen.jgdb.oracle.optimizer.priority;

import com.syrofen.jgdb.api.gdb.DatabaseUnit;
import com.syrofen.jgdb.api.gdb.Edge;
import com.syrofen.jgdb.api.gdb.Triangle;
import com.syrofen.jgdb.api.gdb.Vertex;
import com.syrofen.jgdb.oracle.optimizer.DoublePriority;
import com.syrofen.jgdb.oracle.util.math.doubleMath;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

public class BederovPriority2 extends DatabaseUnit implements DoublePriority {

    /** priority of collapsing longer edges */
    private double alpha = 1.0;
    /** priority of moving longer edges */
    private double     beta = 1.0;
    /** priority of big angles between edges */
    private double    gamma = 1.0;
    /** priority of big angles between triangles */
    private double    delta = 1.0;
    /** priority of triangles turning over during collapse */
    private double  epsilon = 1.0;
    /** priority of boundary edges */
    private double       mu = 1.0;
    /** priority of multiple-face edges */
    private double      rho = 1.0;

    public BederovPriority2() {
      if (m_debugInfo) {
        System.out.println("****************************");
        System.out.println("BederovPriority2 Unit Loaded");
        System.out.println(getDiscription());
        System.out.println("****************************");
      }
    }

    @Override
    public String getDiscription() {
      return "BederovPriority2, implements DoublePriority\n" +
             "Fields: 1 - \"alpha\"   double [0,+inf), default 1\n" +
             "        2 - \"beta\"    double [0,+inf), default 1\n" +
             "        3 - \"gamma\"   double [0,+inf), default 1\n" +
             "        4 - \"delta\"   double [0,+inf), default 1\n" +
             "        5 - \"epsilon\" double [0,+inf), default 1\n" +
             "        6 - \"mu\"      double [0,+inf), default 1\n" +
             "        7 - \"rho\"     double [0,+inf), default 1";
    }

    /**
     * @return Enumeration (String []) {"alpha","beta","gamma","delta","epsilon", "mu", "rho"}
     */
    @Override
    public Enumeration getFields() {
        return new EnumClass();
    }

    /**
     * @param field field name to describe
     * @return description of field:<br>
     *         <code>"alpha"</code>   priority of collapsing longer edges<br>
     *         <code>"beta"</code>    priority of moving longer edges<br>
     *         <code>"gamma"</code>   priority of big angles between edges<br>
     *         <code>"delta"</code>   priority of big angles between triangles<br>
     *         <code>"epsilon"</code> priority of triangles turning over during collapse<br>
     *         <code>"mu"</code>      priority of boundary edges<br>
     *         <code>"rho"</code>     priority of multiple-face edges<br>
     *         all else <code>null</code>
     */
    @Override
    public String getDiscription(String field) {
        if (field.equals("alpha"))   return "priority of collapsing longer edges";
        if (field.equals("beta"))    return "priority of moving longer edges";
        if (field.equals("gamma"))   return "priority of big angles between edges";
        if (field.equals("delta"))   return "priority of big angles between triangles";
        if (field.equals("epsilon")) return "priority of triangles turning over during collapse";
        if (field.equals("mu"))      return "priority of boundary edges";
        if (field.equals("rho"))     return "priority of multiple-face edges";
        return null;
    }

    /**
     * @return for all fields return "double"
     */
    @Override
    public String getType(String field) {return "double";}

    /**
     * @return for all fields return <code>Double(1.0)</code>
     */
    @Override
    public Object getDefaultValue(String field)  {return new Double(1.0);}

    @Override
    public void setField(String field, Object value) {
        // Each value must be a Double; an unknown field name is ignored and a null field name
        // throws.
        if (field.equals("alpha"))   alpha   = ((Double)value).doubleValue();
        if (field.equals("beta"))    beta    = ((Double)value).doubleValue();
        if (field.equals("gamma"))   gamma   = ((Double)value).doubleValue();
        if (field.equals("delta"))   delta   = ((Double)value).doubleValue();
        if (field.equals("epsilon")) epsilon = ((Double)value).doubleValue();
        if (field.equals("mu"))      mu      = ((Double)value).doubleValue();
        if (field.equals("rho"))     rho     = ((Double)value).doubleValue();
    }

    /**
     * @param field field name to request
     * @return Object(Double) if <code>alpha|beta|gamma|delta|epsilon|mu|rho</code><br>
     *         else <code>null</code>
     */
    @Override
    public Object getField(String field) {
        if (field.equals("alpha"))   return new Double(alpha);
        if (field.equals("beta"))    return new Double(beta);
        if (field.equals("gamma"))   return new Double(gamma);
        if (field.equals("delta"))   return new Double(delta);
        if (field.equals("epsilon")) return new Double(epsilon);
        if (field.equals("mu"))      return new Double(mu);
        if (field.equals("rho"))     return new Double(rho);
        return null;
    }

    /**
     * @return <code>2</code>
     */
    public int getMode() {return COLLAPSE_EDGE;}

    /**
     * Return cost of remove vertex
     * @param vertex cost of collapsing of this vertex
     * @return cost of collapsing; if <code>vertex</code> is <code>null</code> return 0
     */
    public double vertexPriority(Vertex vertex) {
        if (vertex == null)
            return 0.0;
        // Costs at or above this starting value never win, so vertexPriority returns 9e9 and
        // collapseEdge returns null when every edge costs that much or more.
        double    min = 9000000000.0;
        int         n = vertex.edgeCount();
        Enumeration en = vertex.edgeFirst();
        // Loop runs edgeCount times and relies on edgeFirst yielding at least that many elements,
        // else nextElement throws.
        for (int i=0; i<n; i++) {
            Edge edge = (Edge)en.nextElement();
            double imp = importance(vertex, edge);
            if (min > imp)
                min = imp;
        }
        return min;
    }

    /**
     * @return <code>Double.MAX_VALUE</code>
     */
    public double vertexPriority(Vertex vertex, Vector triangles) {
        return java.lang.Double.MAX_VALUE;
    }

    /**
     * Return edge for vertex cost
     * @param vertex   vertex, for that find collapsing edge
     * @return collapsed edge or <code>null</code> if no edge has a cost below the initial minimum
     */
    public Edge collapseEdge(Vertex vertex) {
        // Unlike vertexPriority, a null vertex is not handled here and fails on edgeCount.
        Edge edge2=null;
        double      min = 9000000000.0;
        int           n = vertex.edgeCount();
        Enumeration  en = vertex.edgeFirst();
        for (int i=0; i<n; i++) {
            Edge edge = (Edge)en.nextElement();
            double imp = importance(vertex, edge);
            if (min > imp) {
                min = imp;
                edge2 = edge;
            }
        }
        return edge2;
    }

    /**
     * @param vert vertex for collapsing
     * @param edge edge with vertex <code>vert</code> as one of its ends
     * @return cost of <code>edge</code> for <code>vert</code>
     */
    private double importance(Vertex vert, Edge edge) {
      double sum=0.0;
      double []b=null,e=null,f=null,g=null;
      Vertex vert2=null,vert4=null;
      Vertex vert3 = edge.getVertex(edge.getVertex(0)==vert ? 1 : 0);
      double []a = vert3.getPoint().position().get(); // another vertex

      double []c = vert.getPoint().position().get();
      b = doubleMath.sub3(a, c);

      int n = vert.edgeCount();
      Enumeration en =vert.edgeFirst();

      for (int i=0; i<n; i++) {
        Edge edge2 = (Edge)en.nextElement();
        vert2 = edge2.getVertex(edge2.getVertex(0)==vert ? 1 : 0);
        e = vert2.getPoint().position().get();
        double sinbd;
        // gamma 0 makes sin^0 equal 1, skipping the vector work.
        if (gamma==0)
            sinbd=1.0;
        else {
            double []d=doubleMath.sub3(e, c);

            double cosbd;
            if (doubleMath.is0(b)||doubleMath.is0(d)) // div 0
                cosbd = 1.0;
            else
                cosbd = CosAngleBetween2Vec(b,d);  // Cosine angle between edge vert - vert3 and vert - vert2
            // Here sinbd holds sin² of the angle; gamma 1 takes sqrt, gamma 2 keeps the square,
            // other values raise to gamma/2, giving sin^gamma in every case.
            sinbd = 1.0-cosbd*cosbd;
            if (gamma==1.0)
                sinbd = Math.sqrt(sinbd);
            else
            if (gamma==2.0){}
            else
                sinbd = Math.pow(sinbd,gamma/2.0);
        }

        double lambda;
        if (edge2.isSurface()) {
            Enumeration enum2 = edge2.triangleFirst();
            Triangle tri1 = (Triangle)enum2.nextElement();
            Triangle tri2 = (Triangle)enum2.nextElement();
            // delta 0 gives (1-cos)^0 = 1 without computing normals.
            if (delta ==0)
                lambda = 1.0;
            else {
                f = tri1.ownNormal().get();
                g = tri2.ownNormal().get();

                double cosfg;
                if (doubleMath.is0(f)||doubleMath.is0(g)) // div 0
                    cosfg=1.0;
                else
                    cosfg = CosAngleBetween2Vec(f,g);  // Cosine angle between triangles' normals around edge vert - vert2
                if (delta ==1.0)
                    lambda = 1.0-cosfg;
                else
                    lambda = Math.pow(1.0-cosfg, delta);
            }

            if (epsilon>0) {
                int j;
                for (j=0; j<3; j++) {
                    vert4 = tri1.getVertex(j);
                    if (vert4!=vert && vert4!=vert2) {
                        // Normal of the triangle tri1 would get once vert moves onto vert3's
                        // position a: its third vertex is found as the corner that is neither vert
                        // nor vert2.
                        f = doubleMath.vmul3(doubleMath.sub3(a, e),doubleMath.sub3(vert4.getPoint().position().get(), e));
                        break;
                    }
                }
                // If the third vertex of tri1 is vert3 itself, that triangle vanishes in the
                // collapse, so no turn-over term is added.
                if (vert4!=vert3) {
                    for (j=0; j<3; j++) {
                        vert4 = tri2.getVertex(j);
                        if (vert4!=vert && vert4!=vert2) {
                            // Operands are swapped against f so that, for two triangles on
                            // opposite sides of edge2, f and g point the same way when the fan
                            // stays flat; a flip turns cosfg toward -1 and raises lambda.
                            g = doubleMath.vmul3(doubleMath.sub3(vert4.getPoint().position().get(), e), doubleMath.sub3(a, e));
                            break;
                        }
                    }
                    // Same check for tri2: a triangle that contains vert3 degenerates instead of
                    // flipping.
                    if (vert4!=vert3) {
                        double cosfg;
                        if (doubleMath.is0(f)||doubleMath.is0(g)) // div 0
                            cosfg = -1.0;
                        else
                            cosfg = CosAngleBetween2Vec(f,g);

                        // This tests delta, not epsilon, so the turn-over term uses the same
                        // exponent as the dihedral term.
                        if (delta ==1.0)
                            lambda += epsilon * (1.0-cosfg);
                        else
                            lambda += epsilon * Math.pow(1.0-cosfg, delta);
                    }
                }
            }
        } else if (edge2.isBoundary())
            lambda = mu;
          else
            lambda = rho;

        double s = sinbd * lambda;

        // beta 0 or below leaves s unscaled by length, the same as length^0.
        if (beta == 1.0)
            s*=edge2.length();
        else
        if (beta>0.0)
            s*=Math.pow(edge2.length(), beta);

        sum += s;
      }

      // The whole sum is scaled by length of the collapsing edge raised to alpha; alpha 0 or below
      // leaves it unscaled.
      if (alpha == 1.0)
          sum *= edge.length();
      else
      if (alpha>0.0)
          sum *= Math.pow(edge.length(), alpha);

      return sum;
    }

    private double CosAngleBetween2Vec(double []a, double []b) { // all vectors!
      // Result is clamped into [-1, 1] since rounding can push the ratio just past 1 and break the
      // 1 - cos² term.
      double cos = doubleMath.smul3(a, b)/Math.sqrt(doubleMath.vecmodsq3(a)*doubleMath.vecmodsq3(b));
      if (cos>1.0)
          return 1.0;
      if (cos<-1.0)
          return -1.0;
      return cos;
    }

    /**
     * Yields the seven field names in the order getDiscription lists them, then throws once
     * exhausted.
     */
    public class EnumClass implements Enumeration {
      private int i = 0;
      public boolean hasMoreElements() {return i<7;}
      public Object nextElement() {
          i++;
          if (i==1) return "alpha";
          if (i==2) return "beta";
          if (i==3) return "gamma";
          if (i==4) return "delta";
          if (i==5) return "epsilon";
          if (i==6) return "mu";
          if (i==7) return "rho";
          throw new NoSuchElementException();
      }
    }
}
