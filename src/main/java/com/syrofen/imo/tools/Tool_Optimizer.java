/*
 * Runs an interactive mesh reduction on the shapes selected in a scene. start shows a modal
 * options dialog, and on OK it builds an optimizer bean whose priority unit takes seven weights
 * from that dialog's sliders. It then collects the geometry of each selected shape node, converts
 * each geometry to a mesh through the shared helper and runs the bean on the mesh array.
 * Everything is then handed to a non-modal result dialog, where the user picks how much of the
 * reduction to keep. Progress goes to an optional ProgressClient, which is switched on before
 * loading and off once optimization ends.
 */
package com.syrofen.imo.tools;

import com.syrofen.imo.ProgressClient;
import com.syrofen.imo.core.GeometryMeshHelper;
import com.syrofen.imo.core.IMO_Tool;
import com.syrofen.imo.core.MONode;
import com.syrofen.imo.core.MOScene;
import com.syrofen.imo.core.View;
import com.syrofen.imo.visual.Geometry;
import com.syrofen.jgdb.api.gdb.DatabaseBean;
import com.syrofen.jgdb.api.gdb.DatabaseUnit;
import com.syrofen.jgdb.api.gdb.Mesh;

import java.awt.Frame;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class Tool_Optimizer implements IMO_Tool
{
    private static String m_version = "3.0.0.1";

    /**
     * Handed to the result dialog, which uses it to write the optimized meshes back into the
     * geometries converted here.
     */
    private GeometryMeshHelper m_helper = new GeometryMeshHelper();

    /**
     * May stay null; every use in start checks for null first, so the tool also runs without
     * progress reporting.
     */
    private ProgressClient m_progress;
    private boolean cont = true;

    public final String getName()         { return "Geometry Optimizer"; }
    public final String getDescription()  { return "Shape optimization tool in visual mode"; }
    public final String getVersion()      { return m_version; }

    public void setProgressClient(ProgressClient progressClient)
    {
       m_progress = progressClient;
    }

    public final Icon getIcon()
    {
       return new ImageIcon(Tool_Optimizer.class.getResource("optimize.GIF"));
    }

    public final boolean start(Frame parent, MOScene scene, View view)
    {
       // Without a scene there is nothing to do; start returns true on every path.
       if ( scene == null ) return true;

       Tool_Optimizer_OptionsDialog dialog = new Tool_Optimizer_OptionsDialog(parent, "", true);

       // The dialog is modal, so show() blocks until OK or Cancel hides it, and exitWithOK then
       // tells which one was pressed.
       dialog.show();

       if ( dialog.exitWithOK )
       {
         DatabaseBean bean = DatabaseBean.createBean("oracle.optimizer","PriorityOptimizer");
         DatabaseUnit priority = DatabaseUnit.createUnit("oracle.optimizer.priority","BederovPriority2");
         DatabaseUnit protocol = DatabaseUnit.createUnit("oracle.Beans","Protocol");
         bean.setField("protocol",protocol);
         bean.setField("priority",priority);
         bean.setField("ratio",new Double(1.0));
         bean.setField("quality",new Boolean(true));

         // Each slider value becomes one weight of the priority unit; the options dialog starts
         // every slider at 1.0.
         priority.setField("alpha",new Double(dialog.slider1.getValue()));
         priority.setField("beta",new Double(dialog.slider2.getValue()));
         priority.setField("gamma",new Double(dialog.slider3.getValue()));
         priority.setField("delta",new Double(dialog.slider4.getValue()));
         priority.setField("epsilon",new Double(dialog.slider5.getValue()));
         priority.setField("mu",new Double(dialog.slider6.getValue()));
         priority.setField("rho",new Double(dialog.slider7.getValue()));

         // These vectors are index-aligned: entry i of geometries, nodes and later meshes refers
         // to the same shape, and the result dialog relies on that.
         Vector meshes = new Vector();
         Vector geometries = new Vector();
         Vector nodes = new Vector();

         if ( m_progress != null ) m_progress.activate(true);

         Iterator iterNodes = scene.getAllNodes();

         if ( iterNodes == null ) return true;

         int allTriangleCount = 0;

         if ( m_progress != null ) cont = m_progress.notify(0.0f,"  Loading models...");

         while ( iterNodes.hasNext() )
         {
           MONode node = (MONode) iterNodes.next();

           // Only shape nodes whose selected() returns 3 are optimized; all other nodes are
           // skipped.
           if ( node.isShape() && node.selected() == 3 )
           {
             Geometry geom = node.getGeometry();

             geometries.add(geom);
             nodes.add(node);
             // The total is summed first so the second pass can report progress as a fraction of
             // it.
             allTriangleCount += geom.getTraingleCount();
           }
         }

         // Running triangle count for progress; for geometries of 300 and 100 triangles, the
         // reported fractions are 0.75 and then 1.0.
         int gtc = 0;
         for ( int i = 0; i < geometries.size(); i++ )
         {
           Geometry g = (Geometry) geometries.elementAt(i);
           gtc += g.getTraingleCount();
           meshes.add(m_helper.addGeometry(g));
           if ( m_progress != null ) cont = m_progress.notify((float)gtc / allTriangleCount);
         }

         Mesh[] meshesArr;
         int tFirstCount = 0;

         if ( meshes.size() > 0 )
         {
           meshesArr = (Mesh[]) meshes.toArray(new Mesh[0]);

           // Starting triangle count of the converted meshes; the result dialog shows it as its
           // initial and maximum count.
           for ( int c = 0; c < meshesArr.length; c++ ) tFirstCount += meshesArr[c].triangleCount();

           if ( m_progress != null )
           {
              m_progress.notify(0.0f, "  Optimization...");
              // The bean gets the progress client so it can report during run.
              bean.setProgressClient(m_progress);
           }

           bean.run(meshesArr);

           if ( m_progress != null )  m_progress.notify(0.0f, "  completing...");

           // Copies the protocol's size into its move field; the result dialog likewise starts its
           // ratio slider at the protocol size.
           int protocolSize = ((Integer) protocol.getField("size")).intValue();
           protocol.setField("move",new Integer(protocolSize));
         }

         if ( m_progress != null ) m_progress.activate(false);

         // The result dialog is non-modal, so show() returns at once and start finishes while the
         // user is still choosing.
         if ( meshes.size() > 0 )
         {
            Tool_Optimizer_ResultDialog resultDialog = new Tool_Optimizer_ResultDialog(
               parent, protocol, view, geometries, tFirstCount, bean, m_helper, meshes, nodes);

            resultDialog.show();
         }
       }
       return true;
    }
}
