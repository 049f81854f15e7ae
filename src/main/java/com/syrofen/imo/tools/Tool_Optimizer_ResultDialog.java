/*
 * Lets the user choose how far along the optimizer's protocol to go, applying each choice live to
 * the scene. The constructor puts a copy of each original geometry into its node while keeping the
 * originals. It then samples resultQuality over protocol positions to draw a quality curve. A
 * horizontal slider selects the protocol position from 0 to its size, and a vertical slider
 * selects quality in thousandths. Moving either slider asks the optimizer for the matching value
 * of the other, moves the protocol and regenerates each geometry from its mesh through the helper.
 * It also updates the triangle count, quality label, crosshair and view. OK registers an OPUndo
 * that switches between original and optimized geometries, and Cancel puts the originals back.
 */
package com.syrofen.imo.tools;

import com.syrofen.imo.IMOFrame;
import com.syrofen.imo.core.GeometryMeshHelper;
import com.syrofen.imo.core.MONode;
import com.syrofen.imo.core.View;
import com.syrofen.imo.visual.Geometry;
import com.syrofen.jgdb.api.gdb.DatabaseBean;
import com.syrofen.jgdb.api.gdb.DatabaseUnit;
import com.syrofen.jgdb.api.gdb.Mesh;
import com.syrofen.jgdb.oracle.Beans.Protocol;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

public class Tool_Optimizer_ResultDialog extends JDialog {
  private JSlider jSlider1 = new JSlider();
  private JButton jButton1 = new JButton();
  private JButton jButton2 = new JButton();

  /**
   * Filled by a cast in the constructor, so the unit passed in must be a Protocol; otherwise the
   * exception is printed and setup stops.
   */
  private Protocol m_protocol = null;
  private DatabaseBean m_optimizer = null;
  private View m_view = null;
  private Vector m_geometries = null;
  private int m_firstProtocolPosition;
  private int m_lastProtocolPosition;
  private int m_TriangleCount;
  private int m_curentTriangleCount;
  private JLabel lLabel = new JLabel();
  private JLabel cLabel = new JLabel();
  private JLabel jLabel1 = new JLabel();
  private JSlider jSlider2 = new JSlider();
  private JLabel jLabel2 = new JLabel();
  private JLabel jLabel3 = new JLabel();
  private JLabel jLabel4 = new JLabel();
  private JLabel qLabel = new JLabel();
  private Tool_Optimizer_Graph graph = new Tool_Optimizer_Graph();
  private GeometryMeshHelper m_helper;
  private Vector m_meshes;
  private Vector m_firstNodes;
  /**
   * Original geometries, index-aligned with m_geometries and m_firstNodes; OPUndo and onCancel
   * restore from this vector.
   */
  private final Vector m_firstGeometries = new Vector();


  public Tool_Optimizer_ResultDialog(Frame parent, DatabaseUnit protocol, View view,
     Vector geometries, int f, DatabaseBean optimizer, GeometryMeshHelper helper,
                                Vector meshes, Vector nodes)
  {
    // Non-modal, so the tool's start returns while this dialog stays open.
    super(parent, null, false);
    try
    {
      m_protocol = (Protocol) protocol ;
      m_optimizer = optimizer;
      m_firstProtocolPosition = ((Integer) m_protocol.getField("position")).intValue();
      m_view = view;
      m_geometries = geometries;
      m_helper = helper;
      m_meshes = meshes;
      m_firstNodes = nodes;

      for ( int i = 0; i < m_geometries.size(); i++)
      {
          // Writes go into a copy on the node, so the geometry older undo steps hold stays as it is
          m_firstGeometries.add(m_geometries.elementAt(i));
          m_geometries.setElementAt(((Geometry)m_geometries.elementAt(i)).copyGeometry(), i);
          ((MONode)m_firstNodes.elementAt(i)).setGeometry((Geometry)m_geometries.elementAt(i));
      }

      // f is the triangle count before optimization; it is shown both as the maximum and as the
      // initial current count.
      m_TriangleCount = f;
      m_curentTriangleCount = f;
      // jbInit runs after the counts and the protocol are set, because its labels and slider range
      // read them.
      jbInit();

      int size = m_protocol.size();
      double arr[];
      // Up to size 255, every position is sampled. Larger protocols get 256 even samples; for size
      // 1000, i = 128 samples position 128000 / 255 = 501, and i = 255 samples position 1000.
      if ( size < 256 )
      {
         arr = new double[size + 1];
         for ( int i = 0; i <= size; i++ )
         {
           // Each quality read follows a desiredPosition write, and the code takes the value read
           // as the quality at that position.
           m_optimizer.setField("desiredPosition", new Integer(i));
           arr[i] = ((Double) m_optimizer.getField("resultQuality")).doubleValue();
         }
      }
      else
      {
         arr = new double[256];
         for ( int i = 0; i < 256; i++ )
         {
             m_optimizer.setField("desiredPosition", new Integer(i * size / 255));
             arr[i] = ((Double) m_optimizer.getField("resultQuality")).doubleValue();
         }
      }

      graph.setArray(arr);
      // The crosshair starts at full position and full quality, which matches both sliders'
      // starting values.
      graph.setLines(1.0, 1.0);
    }
    catch (Exception e)
    {
       e.printStackTrace();
    }
  }



  private void jbInit() throws Exception
  {
    this.setSize(new Dimension(389, 392));
    this.setResizable(false);
    this.getContentPane().setLayout(null);
    this.setTitle("Select Optimization Ratio");
    jSlider1.setBounds(new Rectangle(75, 290, 270, 30));
    jButton1.setText("");
    jButton1.setBounds(new Rectangle(205, 330, 80, 25));
    jButton1.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        onOk();
      }
    });
    jButton2.setText("Cancel");
    jButton2.setBounds(new Rectangle(290, 330, 80, 25));
    jButton2.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        onCancel();
      }
    });
    lLabel.setText(String.valueOf(m_TriangleCount));
    lLabel.setBounds(new Rectangle(350, 290, 40, 25));
    cLabel.setText(String.valueOf(m_curentTriangleCount));
    cLabel.setBounds(new Rectangle(145, 330, 55, 25));
    jLabel1.setText("Current triangle count");
    jLabel1.setBounds(new Rectangle(5, 330, 130, 25));
    jLabel1.setHorizontalAlignment(SwingConstants.RIGHT);
    jSlider2.setBounds(new Rectangle(50, 20, 25, 270));
    jSlider2.setOrientation(SwingConstants.VERTICAL);
    jLabel2.setText("100%");
    jLabel2.setBounds(new Rectangle(50, 0, 60, 20));
    jLabel3.setText("Current");
    jLabel3.setBounds(new Rectangle(0, 125, 45, 20));
    jLabel3.setToolTipText("null");
    jLabel3.setHorizontalAlignment(SwingConstants.RIGHT);
    jLabel4.setText("quality");
    jLabel4.setBounds(new Rectangle(0, 140, 45, 20));
    jLabel4.setHorizontalAlignment(SwingConstants.RIGHT);
    jLabel4.setToolTipText("null");
    qLabel.setText("100%");
    qLabel.setBounds(new Rectangle(0, 160, 45, 20));
    qLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    graph.setBounds(new Rectangle(80, 25, 260, 260));
    this.getContentPane().add(graph, null);
    this.getContentPane().add(qLabel, null);
    this.getContentPane().add(jLabel4, null);
    this.getContentPane().add(jLabel3, null);
    this.getContentPane().add(jLabel2, null);
    this.getContentPane().add(jSlider2, null);
    this.getContentPane().add(jLabel1, null);
    this.getContentPane().add(cLabel, null);
    this.getContentPane().add(lLabel, null);
    this.getContentPane().add(jButton2, null);
    this.getContentPane().add(jButton1, null);
    this.getContentPane().add(jSlider1, null);

    // The position slider covers 0 to the protocol size and starts at the end, where the crosshair
    // is drawn at x = 1.0.
    jSlider1.setMinimum(0);
    jSlider1.setMaximum(m_protocol.size());
    jSlider1.setValue(m_protocol.size());

    jSlider1.addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
         movedProtocol();
      }
    });

    // Quality is kept in thousandths: 1000 means 1.0, shown as 100%.
    jSlider2.setMinimum(0);
    jSlider2.setMaximum(1000);
    jSlider2.setValue(1000);

    jSlider2.addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
         movedQuality();
      }
    });
    // Closing the window does nothing, so the dialog can only be left through OK or Cancel, and
    // each settles which geometry the nodes keep.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
  }

  /**
   * Moves the protocol to the slider position and rebuilds each copied geometry from its mesh. It
   * sums their triangles for the label, and quality is only displayed, not applied.
   */
  private void moved(double quality)
  {
     int pos = jSlider1.getValue();
     m_protocol._move(pos);

     int tCount = 0;

     for ( int i = 0; i < m_geometries.size(); i++ )
     {
        m_helper.updateGeometry((Geometry) m_geometries.elementAt(i), (Mesh) m_meshes.elementAt(i));
        tCount += ((Geometry) m_geometries.elementAt(i)).getTraingleCount();
     }

     cLabel.setText(String.valueOf(tCount));
     // Paints the label at once instead of waiting for a queued repaint.
     cLabel.update(cLabel.getGraphics());
     // For example, 0.87654 becomes round(8765.4) = 8765, which is shown as 87.65%.
     qLabel.setText((double) Math.round(quality * 10000) / 100 + "%");
     // Position 250 of a 1000-step protocol puts the crosshair at x = 0.25.
     graph.setLines((double) pos / (double) m_protocol.size(), quality);

     m_view.repaint();
  }

  private void movedProtocol()
  {
      // Each handler sets the other slider, which fires the other handler; these checks drop that
      // echo while the other slider is being dragged.
      if ( jSlider2.getValueIsAdjusting() ) return;

      int pos = jSlider1.getValue();
      m_optimizer.setField("desiredPosition", new Integer(pos));
      double quality = ((Double) m_optimizer.getField("resultQuality")).doubleValue();
      // Truncated to thousandths, so 0.9537 becomes 953.
      jSlider2.setValue( (int)(quality * 1000) );
      moved(quality);
  }

  private void movedQuality()
  {
     if ( jSlider1.getValueIsAdjusting() ) return;

     // A slider value of 750 requests quality 0.75; the optimizer answers with a protocol
     // position.
     double quality = (double) jSlider2.getValue() / 1000;
     m_optimizer.setField("desiredQuality",new Double(quality));
     int pos = ((Integer) m_optimizer.getField("protocolPosition")).intValue();
     // Setting the position slider fires movedProtocol, which returns early while the quality
     // slider is still adjusting.
     jSlider1.setValue(pos);

     // Quality is read back at the chosen position, so the label and crosshair show the quality
     // actually reached rather than the quality requested.
     m_optimizer.setField("desiredPosition",new Integer(pos));
     quality = ((Double) m_optimizer.getField("resultQuality")).doubleValue();

     moved(quality);
  }

  /**
   * Undo step that switches the nodes between original and optimized geometries. Its constructor
   * registers it with the frame's undo manager, so creating it is enough.
   */
  public static class OPUndo implements UndoableEdit
  {
     private final Vector m_firstGeometries;
     private final Vector m_lastGeometries;
     private final Vector m_firstNodes;

     public OPUndo( Vector geometries, Vector first, Vector nodes)
     {
        m_lastGeometries = geometries;
        m_firstGeometries = first;
        m_firstNodes = nodes;

        IMOFrame.getUndoManager().addEdit(this);
        IMOFrame.get().updateUndo();
     }

     public void undo() throws CannotUndoException
     {
       // Undo puts each node's original geometry back and refreshes the view and undo state.
       for ( int i = 0; i < m_firstNodes.size(); i++)
       {
          ((MONode)m_firstNodes.elementAt(i)).setGeometry((Geometry) m_firstGeometries.elementAt(i));
       }

       IMOFrame.get().updateView();
       IMOFrame.get().updateUndo();
     }

     public boolean canUndo()
     {
       return true;
     }

     public void redo() throws CannotRedoException
     {
       // Redo puts the optimized copies back into the same nodes.
       for ( int i = 0; i < m_firstNodes.size(); i++)
       {
          ((MONode)m_firstNodes.elementAt(i)).setGeometry((Geometry) m_lastGeometries.elementAt(i));
       }

       IMOFrame.get().updateView();
       IMOFrame.get().updateUndo();
     }

     public boolean canRedo()
     {
        return true;
     }

     public void die()
     {
     }

     /**
      * Returning false keeps every optimization as its own undo step, never merged with another.
      */
     public boolean addEdit(UndoableEdit anEdit)
     {
       return false;
     }

     public boolean replaceEdit(UndoableEdit anEdit)
     {
        return false;
     }

     public boolean isSignificant()
     {
        return true;
     }

     public String getPresentationName()
     {
        return "Optimization";
     }

     public String getUndoPresentationName()
     {
       return "Cancel Optimization";
     }

     public String getRedoPresentationName()
     {
         return "Optimization";
     }
  };


  private void onOk()
  {
    // The constructor registers the edit; m_geometries holds the copies that the nodes are showing
    // now.
    new OPUndo(m_geometries, m_firstGeometries, m_firstNodes);
    this.hide();
  }

  private void onCancel()
  {
    // Cancel restores the originals and records no undo step.
    for ( int i = 0; i < m_firstNodes.size(); i++)
    {
        ((MONode)m_firstNodes.elementAt(i)).setGeometry((Geometry) m_firstGeometries.elementAt(i));
    }

    m_view.repaint();
    // The dialog is hidden, not disposed.
    this.hide();
  }



}
