/*
 * Simplifies triangle meshes by repeatedly removing the vertex whose fan the Tree returns first
 * from firstEntry, and re-triangulating around it, either by collapsing an edge or by inserting
 * triangles the priority object supplies. run reads the bean fields and hands off to _run. _run
 * builds a Fan for each vertex, puts it in a Tree and attaches it to the vertex as per-mesh user
 * data. It then loops: take the first fan, apply the step, refresh neighbour fans, until the
 * triangle target is met. With a Protocol each step is recorded as a TriangleOperator, and a
 * running priority sum lets quality levels and protocol positions be converted into each other
 * afterwards.
 */
package com.syrofen.jgdb.oracle.optimizer;

import com.syrofen.jgdb.api.gdb.DatabaseBean;
import com.syrofen.jgdb.api.gdb.Edge;
import com.syrofen.jgdb.api.gdb.Mesh;
import com.syrofen.jgdb.api.gdb.ProgressClient;
import com.syrofen.jgdb.api.gdb.Triangle;
import com.syrofen.jgdb.api.gdb.User;
import com.syrofen.jgdb.api.gdb.Vertex;
import com.syrofen.jgdb.oracle.Beans.Protocol;
import com.syrofen.jgdb.oracle.util.storage.BeanField;
import com.syrofen.jgdb.oracle.util.storage.FieldsMap;
import com.syrofen.jgdb.oracle.util.storage.Tree;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

//-------------------------------------------------------------------------------------------
//
// PriorityOptimizer
//
//-------------------------------------------------------------------------------------------
/**
* Priority optimizer is a class which drop triangles using some defined priority.
*
*/
public class PriorityOptimizer extends DatabaseBean
{
    //-----------------------------------------------------------------------
    // Fields
    //-----------------------------------------------------------------------

    private final FieldsMap m_fields = new FieldsMap();
    /**
     * Optional; when null nothing is reported. Progress covers 0 to 0.2 while fans are built and
     * 0.2 to 1.0 while triangles are removed.
     */
    private ProgressClient m_progress = null;
    private String m_error;

    //-----------------------------------------------------------------------
    // Constructors
    //-----------------------------------------------------------------------
    public PriorityOptimizer()
    {
         m_error = "OK";
        // priority must be set before run; protocol may stay null unless quality is true.
        m_fields.setField("ratio",new BeanField("ratio","Double", new Double(0)));
        m_fields.setField("priority",new BeanField("priority Class name","DoublePriority",null));
        m_fields.setField("protocol",new BeanField("Protocol Class (Database Unit)","Protocol",null));
        m_fields.setField("quality",new BeanField("Calculate quality instead of triangle count","Boolean", new Boolean(false)));
        // The IN/OUT pairs below are linked in setField: writing desiredQuality or desiredPosition
        // recomputes protocolPosition or resultQuality from the last run's cumulative sums.
        m_fields.setField("desiredQuality",new BeanField("Set this field to get protocol position (IN field)","Double", new Double(1)));
        m_fields.setField("protocolPosition",new BeanField("Indicates protocol position corresponding to desiredQuality (OUT field)","Integer", new Integer(0)));
        m_fields.setField("desiredPosition",new BeanField("Set this field to get quality (IN field)","Integer", new Integer(0)));
        m_fields.setField("resultQuality",new BeanField("Indicates quality corresponding to desiredPosition (OUT field)","Double", new Double(0)));

        if (m_debugInfo) {
            System.out.println("***************************");
            System.out.println("PriorityOptimizer loaded :");
            System.out.println(getDiscription());
            System.out.println("***************************");
        }
    }

    //-----------------------------------------------------------------------
    // Public Methods
    //-----------------------------------------------------------------------
    @Override
    public final String getDiscription()
    {
        return "PriorityOptimizer Bean. Package oracle.optimizer. \n"+
    "Fields : 1 \"priority\" type::DoublePriority Interface Class - DatabaseUnit. Must be!\n"+
    "           ( package oracle.optimizer.priority )\n"+
    "         2 \"ratio\"    type::Double, optimization ratio - double value (0,1)\n"+
    "         3 \"protocol\" type::Protocol, DatabaseUnit, can be not defined, default null";
    }

    /**
     * priority and protocol are copied into members that the step helpers read during _run, then
     * cleared so no references are held between runs. Returns the remaining triangle count, or -1
     * with getLastError set; a missing priority fails before any mesh is touched.
     */
    @Override
    public final long run(Mesh[] meshes)
    {
        double ratio = m_fields.getField("ratio").toDouble();
        m_priority = (DoublePriority) m_fields.getField("priority").value();
        m_protocol = (Protocol) m_fields.getField("protocol").value();
        boolean quality=(Boolean)m_fields.getField("quality").value();
        if(m_priority == null) return error("Priority Class not Defined");
        long result = _run(meshes,ratio,quality);
        m_priority = null;
        m_protocol = null;
        return result;
    }

    @Override
    public final String getLastError()
    {
        return m_error;
    }

    //-----------------------------------------------------------------------
    // Public Interface Impl: DatabaseBean
    //-----------------------------------------------------------------------
    /**
    * Returns Bean's fields enumeration.
    */
    @Override
    public final Enumeration getFields()
    {
        return m_fields.keys();
    }

    /**
    * Returns some field discription.
    */
    @Override
    public final String getDiscription(String field) {
        return m_fields.getDiscription(field);
    }

    /**
    * Returns some field type.
    */
    @Override
    public final String getType(String field) {
        return m_fields.getType(field);
    }
    /**
    * Returns some field default value. Type is object. Fill free to user cast operators, type() method, etc.
    * @param field Field to get value.
    * @return Filed default value.
    */
    @Override
    public final Object getDefaultValue(String field) {
        if("priority".equals(field))return "";
        return m_fields.getValue(field);
    }

    /**
    * Sets some field new value. Field value have to have right type.
    * @param field Field to set value.
    * @param value Field value to be set.
    */
    @Override
    public final void setField(String field, Object value) {
        // The value is stored first, then the IN fields trigger a lookup against the last run's
        // m_cumulativeQuality; before any run both lookups give -1. desiredQuality needs a Double
        // and desiredPosition an Integer.
        m_fields.setField(field,value);
        if (field.equals("desiredQuality"))
            m_fields.setField("protocolPosition",new Integer(qualityProtocolPosition(((Double)value).doubleValue())));
        if (field.equals("desiredPosition"))
            m_fields.setField("resultQuality",new Double(protocolQualityValue(((Integer)value).intValue())));
    }

    /**
    * Returns some field new value.
    * @param field Field to get value.
    */
    @Override
    public final Object getField(String field) {
        return m_fields.getValue(field);
    }

    /**
    * Sets progress client to monitor Bean work.
    * @param client Progress client to be set for bean.
    */
    @Override
    public final void setProgressClient(ProgressClient client) {
        m_progress = client;
    }
    //-----------------------------------------------------------------------
    // Private Methods
    //-----------------------------------------------------------------------
    private Hashtable m_meshUsers = null;
    /**
     * With one mesh, m_mesh and m_meshUser hold the mesh and its registered User; with several,
     * m_meshUsers maps each Mesh to its User. The User keys the vertex user data that links a
     * vertex to its Fan.
     */
    private User     m_meshUser = null;
    private Mesh     m_mesh = null;
    private Tree     m_pfans = null;
    private Protocol m_protocol = null;
    private DoublePriority m_priority = null;

    private int m_PriorityMode = 0;
    /**
     * Before use, the priority is probed with a null vertex; a Double.MAX_VALUE answer counts as a
     * failed initialisation and yields -1 after recording a message, the same value returned for
     * an unsupported mode.
     */
    private final int getPriorityMode()
    {
        if(m_priority.getMode() == DoublePriority.COLLAPSE_EDGE){
            if(m_priority.vertexPriority(null) == Double.MAX_VALUE)
                return (int) error("Priority initialize error (Priority Error)");
            return PRIORITY_COLLAPSE_EDGE;
        } else if(m_priority.getMode() == DoublePriority.ENABLE_TRIANGLE)
        {
            if(m_priority.vertexPriority(null,null) == Double.MAX_VALUE)
                return (int) error("Priority initialize error (Priority Error)");
            return PRIORITY_TRIANGLE_RETN;
        } else return -1;

    }

    /**
     * Recomputes a fan's priority in place. In triangle mode a fresh Vector is passed to
     * vertexPriority and kept in m_trns as the triangles the step will insert. A result of
     * Double.MIN_VALUE marks the vertex as not removable: m_digger is set, the priority becomes
     * Double.MAX_VALUE and the triangle list is dropped, and callers keep such a fan out of the
     * Tree.
     */
    private static final void updateFan(Fan fan,Vertex v,int type,DoublePriority pr)
    {
        if(type == PRIORITY_COLLAPSE_EDGE){
            fan.m_param = pr.vertexPriority(v);
        } else
        {
            fan.m_trns = new Vector();
            fan.m_param = pr.vertexPriority(v,fan.m_trns);
        }
        if(fan.m_param == Double.MIN_VALUE)
        {
            fan.m_digger = true;
            fan.m_param = Double.MAX_VALUE; 
            fan.m_trns = null;
        }
    }

    /**
     * In collapse mode the vertex is merged into the other end of the edge the priority picks; a
     * null edge returns false, so _run skips the step without recording it. In triangle mode the
     * fan's saved triangles replace the vertex's ones.
     */
    private static final boolean runOptimizeStep(Fan fan, DoublePriority priority,int type,Protocol protocol)
    {
        if(type == PRIORITY_COLLAPSE_EDGE)
        {
            Edge edge = priority.collapseEdge(fan.m_vertex);
            if(edge == null) return false;
            Vertex v = edge.getAnotherVertex(fan.m_vertex);
            replaceVertex(fan.m_vertex,v,protocol);
        } else 
        {
            updateTriangleFan(fan.m_vertex,fan.m_trns,protocol);
        }
        return true;
    }

    /**
     * begin and all are the running and total vertex counts across all meshes, so progress spans 0
     * to 0.2 overall; the updated running count is returned for the next mesh. Vertices marked not
     * removable get null user data.
     */
    private final int readMesh(Mesh mesh,User user,int begin,int all)
    {
        int vCount = mesh.vertexCount();
        Enumeration ve = mesh.vertexFirst();
        Vertex v = null;
        while(vCount-- > 0)
        {
            begin++;
            v = (Vertex)ve.nextElement();
            Fan fan = new Fan(v);
            updateFan(fan,v,m_PriorityMode,m_priority);
            if(!fan.m_digger) { v.setUserData(user,fan); m_pfans.put(fan);}
            else v.setUserData(user,null);
            if(m_progress != null) 
                m_progress.notify((float)(0.2*((float)begin/all)));
        }
        return begin;
    }

    protected final long _run(Mesh[] meshes,double ratio,boolean quality)
    {
        if(meshes == null || meshes.length == 0) return error("meshes count is null");
        if((m_PriorityMode = getPriorityMode())== -1) return error("Priority mode not implement. Choose another priority");
        if(quality && m_protocol == null) return error("Quality optimization without protocol is impossible");
        boolean oneMesh = meshes.length < 2;
        m_pfans = new Tree();
        int mesh_count;
        int allTriangleCount=0;
        if(m_progress != null) m_progress.notify(0);
        if(oneMesh)
        {
            m_mesh = meshes[0];
            allTriangleCount = meshes[0].triangleCount();
            m_meshUser = m_mesh.registerUser();
            readMesh(m_mesh,m_meshUser,0,m_mesh.vertexCount());
        } else
        {
            int i = 0;
            int allVertexCount = 0;
            m_meshUsers = new Hashtable();
            for(mesh_count = 0;mesh_count<meshes.length;mesh_count++)
            { 
                allVertexCount += meshes[mesh_count].vertexCount();
                allTriangleCount += meshes[mesh_count].triangleCount();
            }
            for(mesh_count = 0;mesh_count<meshes.length;mesh_count++)
            {
                Mesh mesh = meshes[mesh_count];
                User user = mesh.registerUser();
                m_meshUsers.put(mesh,user);
                i = readMesh(mesh,user,i,allVertexCount);
            }
        }

        // In triangle-count mode the loop stops once 300 or fewer remain of, say, 1000 triangles
        // with ratio 0.3, so 700 are to be deleted for progress. In quality mode the target is 0,
        // the loop runs until no fan remains, and ratio is used afterwards as a quality level.
        int stopTriangles = quality ? 0 : (int) (allTriangleCount * ratio);
        int deletedTriangle = 0;
        int deleteTriangles = allTriangleCount - stopTriangles; 
        // One slot per step plus the zero start. It starts at the initial fan count and grows
        // when neighbour updates add fans during the run.
        m_cumulativeQuality=new double[m_pfans.size()+1];
        m_cumulativeQuality[0]=0.0;
        int step=0;
        Vertex[] counterVert = new Vertex[100];
        int counterVertCount = 0;

        while(m_pfans.size()>0)
        {
            // The fan leaves the Tree before the step; if the step does nothing it stays out,
            // still attached as user data, until a neighbour update re-puts it.
            Fan fan = (Fan) m_pfans.firstEntry();
            m_pfans.deleteEntry(fan);
            // Neighbours are gathered before the step changes the triangles around the centre
            // vertex.
            counterVertCount = findCounterVertexies(counterVert,fan.m_vertex);
            // A false answer from the progress client cancels the run; triangles removed so far
            // stay removed.
            if(m_progress != null)
                if(!m_progress.notify(0.2F+0.8F*((float) deletedTriangle/deleteTriangles))) break;
            // The mesh's triangle count before minus after the step is the net number removed.
            // E.g. collapsing a vertex with 6 triangles, 2 of which hold the other edge end,
            // removes 6 and adds 4, a net of 2.
            int meshTriangleCount = (fan.m_vertex.mesh()).triangleCount();
            if(!runOptimizeStep(fan,m_priority,m_PriorityMode,m_protocol)) continue;
            if(step+1 >= m_cumulativeQuality.length)
                m_cumulativeQuality = Arrays.copyOf(m_cumulativeQuality, m_cumulativeQuality.length*2);
            // Entry k holds minus the sum of the first k step priorities, so priorities 1, 2, 3
            // give 0, -1, -3, -6.
            m_cumulativeQuality[step+1]=m_cumulativeQuality[step]-fan.m_param;
            step++;
            meshTriangleCount -= (fan.m_vertex.mesh()).triangleCount();
            deletedTriangle += meshTriangleCount;
            allTriangleCount -= meshTriangleCount;
            if(allTriangleCount <= stopTriangles) break;
            // The removed vertex's user data is cleared, then each gathered neighbour's fan is
            // recomputed or created, since the triangles around it have just changed.
            if(oneMesh) 
            {
                fan.m_vertex.setUserData(m_meshUser,null);
                undateCounterVertexies(counterVert,counterVertCount,m_meshUser);
            } else
            {
                Mesh mesh = fan.m_vertex.mesh();
                User user = (User) m_meshUsers.get(mesh);
                fan.m_vertex.setUserData(user,null);
                undateCounterVertexies(counterVert,counterVertCount,user);
            }
        }
        clearUsers(oneMesh);
        m_pfans.clear();
        m_pfans = null;
        m_protocolSize=step;
        // In quality mode the whole run was recorded, so ratio becomes a protocol position handed
        // to the protocol's move field, and the triangle count is read again from the meshes
        // instead of the loop's running total.
        if(quality)
        {
            int i=qualityProtocolPosition(ratio);
            m_protocol.setField("move",new Integer(i));
            allTriangleCount=0;
            for(mesh_count = 0;mesh_count<meshes.length;mesh_count++)
            {
                allTriangleCount += meshes[mesh_count].triangleCount();
            }
        }
        return allTriangleCount;
    }

    /**
     * Unregisters the Users registered in _run and resets the members so the next run starts
     * without them.
     */
    private final void clearUsers(boolean oneMesh)
    {
        if(oneMesh) 
        {
            if(m_mesh!=null && m_meshUser!=null) m_mesh.unregisterUser(m_meshUser);
            m_mesh = null;
            m_meshUser = null;
        } else 
        {
            if(m_meshUsers == null) return;
            Enumeration meshesKey = m_meshUsers.keys();
            while(meshesKey.hasMoreElements())
            {
                Mesh mesh = (Mesh) meshesKey.nextElement();
                User user = (User) m_meshUsers.get(mesh);
                mesh.unregisterUser(user);
            }
            m_meshUsers.clear();
            m_meshUsers = null;
        }
    }

    /**
     * A neighbour without a fan, including one earlier marked not removable, is evaluated afresh
     * and added if it now qualifies. An existing fan is taken out of the Tree, recomputed and put
     * back so its place follows the new priority; if it became not removable its user data is
     * cleared and it stays out.
     */
    private final void undateCounterVertexies(Vertex[] counterVert,int counterVertCount,User user)
    {
        for(int i=0;i<counterVertCount;i++)
        {
            Vertex v = counterVert[i];
            Fan fan = (Fan) v.userData(user);
            if(fan == null)
            {
                Fan nFan = new Fan(v);
                updateFan(nFan,v,m_PriorityMode,m_priority);
                if(!nFan.m_digger) { m_pfans.put(nFan); v.setUserData(user,nFan);}
                else v.setUserData(user,null);
            } else
            {
                m_pfans.deleteEntry(fan);
                updateFan(fan,v,m_PriorityMode,m_priority);
                if(!fan.m_digger) m_pfans.put(fan);
                else v.setUserData(user,null);
            }
        }
    }

    /**
     * Writes the far end of each edge at center into out and returns the count, stopping at 100,
     * the length of the array _run passes.
     */
    private static final int findCounterVertexies(Vertex[] out,Vertex center)
    {
        int i = 0;
        Vertex another;
        Enumeration eIt = center.edgeFirst();
        while(eIt.hasMoreElements())
        {
            Edge edgeOut = (Edge) eIt.nextElement();
            another = edgeOut.getAnotherVertex(center);
            out[i++] = another;
            if(i == 100) return i;
        }
        return i;
    }

    /**
     * Each triangle at vertex is recorded as a pre-triangle. One without with is rebuilt with with
     * in vertex's slot, taking the corners (i+1)%3 and (i+2)%3 in order so the winding is kept;
     * one that already holds with collapses and gets no replacement. Triangles are gathered first
     * and the mesh changed afterwards, new ones before removals, and the operator is added to the
     * protocol as one step.
     */
    private static final void replaceVertex(Vertex vertex,Vertex with,Protocol protocol)
    {
        Mesh mesh = with.mesh();
        TriangleOperator oper = null;
        if(protocol != null) oper = new TriangleOperator();
        int tCount;
        Vector trns_rem = new Vector();
        Vector trns_add = new Vector();
        tCount = vertex.triangleCount();
        Enumeration tIt = vertex.triangleFirst();
        while(tCount-- > 0)
        {
            Triangle t = (Triangle) tIt.nextElement();
            if(protocol != null) oper.addPreTriangle(t.getVertex(0),t.getVertex(1),t.getVertex(2));
            if(t.getVertexIndex(with) == -1)
            {
                int i = t.getVertexIndex(vertex);
                Vertex v1= t.getVertex((i+1)%3);
                Vertex v2= t.getVertex((i+2)%3);
                Vertex v[] = new Vertex[3];
                v[0] = with;
                v[1] = v1;
                v[2] = v2;
                trns_add.add(v);
                if(protocol != null) oper.addPostTriangle(with,v1,v2);
            }
            trns_rem.add(t);
        }
        for(int i =0;i<trns_add.size();i++)
            mesh.newTriangle((Vertex[]) trns_add.get(i));
        for(int i =0;i<trns_rem.size();i++)
            mesh.removeTriangle((Triangle) trns_rem.get(i));
        if(protocol != null) protocol.addOperator(oper);
    }

    /**
     * Any corner marked as garbage is enabled before its triangle is created. Removal then takes
     * the first triangle at vertex repeatedly until none remain, instead of walking an enumeration
     * while removing from it.
     */
    private static final void updateTriangleFan(Vertex vertex,Vector trns,Protocol protocol)
    {
        Mesh mesh = vertex.mesh();
        TriangleOperator oper = null;
        if(protocol != null) oper = new TriangleOperator();
        for(int i=0;i<trns.size();i++)
        {
            Vertex[] vrts = (Vertex[]) trns.get(i);
            if(vrts[0].isGarbage()) mesh.enableVertex(vrts[0]);
            if(vrts[1].isGarbage()) mesh.enableVertex(vrts[1]);
            if(vrts[2].isGarbage()) mesh.enableVertex(vrts[2]);
            mesh.newTriangle(vrts); 
            if(protocol != null) oper.addPostTriangle(vrts[0],vrts[1],vrts[2]);
        }
        while(vertex.triangleCount() > 0)
        {
            Triangle t = (Triangle) vertex.triangleFirst().nextElement();
            if(protocol != null) oper.addPreTriangle(t.getVertex(0),t.getVertex(1),t.getVertex(2));
            mesh.removeTriangle(t);
        }
        if(protocol != null) protocol.addOperator(oper);
    }
    
    private final long error(String error_string)
    {
        m_error = error_string;
        return -1;
    }
    private final static int PRIORITY_COLLAPSE_EDGE = 1;
    private final static int PRIORITY_TRIANGLE_RETN = 2;
    private static final String m_ePriorityNull = "Priority Class is null";
    private static final String m_eNotImplemented = "Priority Class is NotImplemented";
    /**
     * Kept after _run so setField can answer position and quality queries about the last run;
     * m_protocolSize is that run's step count.
     */
    private double[] m_cumulativeQuality;
    private int m_protocolSize;
    
    /**
     * Converts a quality level into a number of steps back from the end. Walking down from the
     * last entry, it stops at the first entry not below the final sum times (1 - quality). With
     * sums 0, -1, -3, -6 and quality 0.5 the threshold is -3, the walk stops at index 2 and 1 is
     * returned; quality 0 returns 0 and quality 1 the step count.
     */
    private final int qualityProtocolPosition(double quality)
    {
        if(m_cumulativeQuality==null) return -1;
        double stopQuality = m_cumulativeQuality[m_protocolSize] * (1.0-quality);
        int i;
        for (i=m_protocolSize;m_cumulativeQuality[i]<stopQuality; i--);
        return m_protocolSize-i;
    }
    
    /**
     * Inverse of the position lookup: one minus the sum at step count minus position, over the
     * final sum. With sums 0, -1, -3, -6, position 1 gives 1 - (-3 / -6) = 0.5.
     */
    private final double protocolQualityValue(int position)
    {
        if(m_cumulativeQuality==null) return -1.0;
        if(position < 0 || position > m_protocolSize) return -1.0;
        return 1.0 - m_cumulativeQuality[m_protocolSize-position] / m_cumulativeQuality[m_protocolSize];
    }
}
