/*
 * Lets the user set one crease angle for a group of Geometry objects and see the result live. The
 * slider holds the angle in hundredths of a radian, 0 to 314, and the text field shows it in
 * radians or whole degrees. Each slider change calls updateMeshes, which writes the angle into
 * every geometry and recomputes its normals. The starting angles are saved in caValues: Cancel
 * writes them back, while Ok records them and the current angles as a CreaseAngleUndo on the
 * frame's undo manager. The dialog is not modal and is hidden, not disposed, by either button.
 */
package com.syrofen.imo;

import com.syrofen.imo.core.MOScene;
import com.syrofen.imo.core.View;
import com.syrofen.imo.visual.Geometry;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

public class CreaseAngleTuner extends JDialog {
  private JTextArea jTextArea1 = new JTextArea();
  private JSlider splitter = new JSlider();
  private JTextField value = new JTextField();
  private JRadioButton radians = new JRadioButton();
  private JRadioButton degrees = new JRadioButton();
  private JLabel jLabel1 = new JLabel();
  private JLabel deg = new JLabel();
  private JButton ok = new JButton();
  private JButton Cancel = new JButton();
  /**
   * Sets the unit of the text field; radians_actionPerformed sets it to true at the end of jbInit.
   */
  public boolean m_inRadians = false;
  private JLabel jLabel2 = new JLabel();
  private JLabel end = new JLabel();

  private MOScene scene;
  private View view;
  private Vector geometries;

  /**
   * Holds the crease angles as they were when the dialog opened, in the same order as geometries;
   * Cancel and the undo edit both restore from it.
   */
  private float[] caValues;

  public CreaseAngleTuner(Frame parent,
  			  MOScene scene,
  			  View view, Vector geoms)
  {
    // The dialog is not modal, so the constructor returns and other windows stay usable while
    // tuning.
    super(parent, null, false);
    this.scene = scene;
    this.view  = view;
    this.geometries = geoms;
    try {
      jbInit();
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      Dimension frameSize = getSize();
      if (frameSize.height > screenSize.height) {
        frameSize.height = screenSize.height;
      }
      if (frameSize.width > screenSize.width) {
        frameSize.width = screenSize.width;
      }
      setLocation((screenSize.width - frameSize.width) / 2,
                  (screenSize.height - frameSize.height) / 2);
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }


  private void jbInit() throws Exception {
    setSize(new Dimension(400, 300));
    getContentPane().setLayout(null);
    setTitle("Crease Angle Tuner");
    jTextArea1.setText("To achieve a smooth look to  your model, you can tune the creaseAngle of the selected shapes.     A shape with a higher creaseAngle looks smoother.");
    jTextArea1.setBounds(new Rectangle(20, 30, 345, 80));
    jTextArea1.setBackground(new Color(212, 208, 200));
    jTextArea1.setEditable(false);
    jTextArea1.setLineWrap(true);
    splitter.setBounds(new Rectangle(25, 110, 330, 25));
    // The slider has 314 steps of 0.01 radian, so its top end is about pi, matching the 3.14
    // label.
    splitter.setMaximum(314);
    splitter.setValue(0);
    value.setText("0");
    value.setBounds(new Rectangle(65, 165, 50, 25));
    value.addActionListener(
        new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        value_actionPerformed(e);
      }
    });
    radians.setText("Radians");
    radians.setBounds(new Rectangle(240, 165, 125, 25));
    radians.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        radians_actionPerformed(e);
      }
    });
    degrees.setText("Degrees");
    degrees.setBounds(new Rectangle(240, 185, 125, 25));
    degrees.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        degrees_actionPerformed(e);
      }
    });
    jLabel1.setText("Measure in");
    jLabel1.setBounds(new Rectangle(160, 165, 80, 25));
    deg.setText("o");
    deg.setBounds(new Rectangle(120, 160, 15, 15));
    ok.setText("Ok");
    ok.setBounds(new Rectangle(165, 225, 95, 30));
    ok.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        ok_actionPerformed(e);
      }
    });
    Cancel.setText("Cancel");
    Cancel.setBounds(new Rectangle(265, 225, 95, 30));
    Cancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        Cancel_actionPerformed(e);
      }
    });
    jLabel2.setText("0");
    jLabel2.setBounds(new Rectangle(30, 90, 30, 20));
    end.setText("3.14");
    end.setBounds(new Rectangle(335, 90, 35, 20));
    getContentPane().add(end, null);
    getContentPane().add(jLabel2, null);
    getContentPane().add(Cancel, null);
    getContentPane().add(ok, null);
    getContentPane().add(deg, null);
    getContentPane().add(jLabel1, null);
    getContentPane().add(degrees, null);
    getContentPane().add(radians, null);
    getContentPane().add(value, null);
    getContentPane().add(splitter, null);
    getContentPane().add(jTextArea1, null);
    // The listener is added before the slider is set to the average below, so that setValue
    // already runs moved and applies the average to the meshes.
    splitter.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        moved();
      }
    });

    // Averages the starting angles and truncates to hundredths; 0.5 and 1.0 give 0.75 and slider
    // value 75. Since updateMeshes applies the slider to every geometry, opening the dialog
    // already sets all of them to that average. With an empty list the division is 0/0, which is
    // NaN, and the int cast makes the slider 0.
    float valueAll = 0;
    int count   = 0;
    caValues = new float[geometries.size()];
    for (int i = 0; i < geometries.size(); i++) {
      Geometry geom = (Geometry) geometries.elementAt(i);
      caValues[i] = geom.getCreaseAngle();
      valueAll += caValues[i];
      count++;
    }
    float vv = valueAll / count;
    splitter.setValue((int) (vv*100));

    // Needed when the slider did not move, for example with an average of 0, since setValue then
    // fires no change event; otherwise the cached splitter_value makes this return at once.
    updateMeshes();
    // Starts the dialog in radians and writes the radian text.
    radians_actionPerformed(null);
    setResizable(false);
  }


  /**
   * Rewrites the text field from the slider in the current unit, then applies the value to the
   * meshes. Slider value 157 shows 1.57 in radians, or 157/314*180 = 90 in degrees.
   */
  private void moved() {
    int svalue = splitter.getValue();
    if (m_inRadians) {
      float spvalue = svalue / 100.f;
      String str = String.valueOf(spvalue);
      if (str.length() > 5) {
        str.substring(0, 5);
      }
      value.setText(str);
      updateMeshes();
    }
    else {
      float spvalue = svalue / 314.f * 180.f;
      int ispvalue = (int) spvalue;
      value.setText(String.valueOf(ispvalue));
      updateMeshes();
    }
  }

  /**
   * Puts every geometry back to its starting angle and recomputes its normals, reverting all live
   * changes made while the dialog was open.
   */
  private void Cancel_actionPerformed(ActionEvent e) {

    for (int i = 0; i < geometries.size(); i++) {
      Geometry geom = (Geometry) geometries.elementAt(i);
      geom.setCreaseAngle(caValues[i]);
      geom.calcNormals();
    }

    view.repaint();
    this.hide();
  }

  /**
   * The live changes are already applied; this only records them as one undoable edit. Its old
   * values are caValues, and its new values are read from the geometries now.
   */
  private void ok_actionPerformed(ActionEvent e) {
    CreaseAngleUndo undo = new CreaseAngleUndo(view, geometries, caValues);
    IMOFrame.getUndoManager().addEdit(undo);
    IMOFrame.get().updateUndo();
    scene.Changed();
    this.hide();
  }

  private void radians_actionPerformed(ActionEvent e) {
    float spvalue = (float) splitter.getValue() / 100.f;
    String str = String.valueOf(spvalue);
    if (str.length() > 5) {
      str.substring(0, 5);
    }
    value.setText(str);
    m_inRadians = true;
    radians.setSelected(true);
    degrees.setSelected(false);
    deg.setVisible(false);
    end.setText("3.14");
  }

  private void degrees_actionPerformed(ActionEvent e) {
    float spvalue = (float) splitter.getValue() / 314.f * 180.f;
    int ispvalue = (int) spvalue;
    value.setText(String.valueOf(ispvalue));
    m_inRadians = false;
    radians.setSelected(false);
    degrees.setSelected(true);
    deg.setVisible(true);
    end.setText("180");
  }

  /**
   * Runs on Enter in the text field and converts the typed number to slider steps; 90 degrees
   * gives 90/180*314 = 157. Values past the ends are clamped by the slider's model, and the
   * slider's change event then rewrites the text and updates the meshes. Input that does not parse
   * restores the text from the slider through moved.
   */
  private void value_actionPerformed(ActionEvent e) {
    try {
      float fvalue = Float.valueOf(value.getText()).floatValue();
      if (m_inRadians) {
        splitter.setValue((int) (fvalue * 100));
      }
      else {
        splitter.setValue((int) (fvalue / 180.f * 314));
      }
    }
    catch (Exception ex) {
      moved();
    }
  }

  /**
   * Holds the slider value last applied to the meshes; it starts at -1 so that the first call
   * always applies.
   */
  private int splitter_value = -1;
  private void updateMeshes() {
    if (splitter_value==splitter.getValue())
      return;

    double spvalue = splitter.getValue() / 100.0;
    splitter_value = splitter.getValue();
    for (int i = 0; i < geometries.size(); i++) {
      Geometry geom = (Geometry) geometries.elementAt(i);
      // Geometries already within 0.01 of the target are skipped, which avoids recomputing their
      // normals.
      if (Math.abs(geom.getCreaseAngle()-spvalue)> .01) {
        geom.setCreaseAngle((float) spvalue);
        geom.calcNormals();
      }
    }
    view.repaint();
  }

  /**
   * An undo edit holding the angles before and after one tuning; undo and redo write one of the
   * two sets back into the same geometries and recompute their normals.
   */
  class CreaseAngleUndo implements UndoableEdit {
    private View m_view;
    private Vector geometries;
    private float[] oldCAValues;
    private float[] newCAValues;
    
    public CreaseAngleUndo(View view, Vector geoms, float []oldValues) {
      m_view = view;
      oldCAValues = oldValues;
      this.geometries = geoms;
      newCAValues     = new float[oldValues.length];
      for (int i = 0; i < geometries.size(); i++) {
        Geometry geom = (Geometry) geometries.elementAt(i);
        newCAValues[i] = geom.getCreaseAngle();
      }
      IMOFrame.getScene().Changed();
    }

    public void undo() throws CannotUndoException {
      for (int i = 0; i < geometries.size(); i++) {
        Geometry geom = (Geometry) geometries.elementAt(i);
        geom.setCreaseAngle(oldCAValues[i]);
        geom.calcNormals();
      }
      view.repaint();
      IMOFrame.get().updateUndo();
      IMOFrame.getScene().Changed();
    }

    public boolean canUndo() {
      return geometries.size()>0;
    }

    public boolean canRedo() {
      return canUndo();
    }

    public void redo() throws CannotRedoException {
      for (int i = 0; i < geometries.size(); i++) {
        Geometry geom = (Geometry) geometries.elementAt(i);
        geom.setCreaseAngle(newCAValues[i]);
        geom.calcNormals();
      }
      view.repaint();
      IMOFrame.get().updateUndo();
    }

    /**
     * The Vector is the one the dialog was given, so clearing it also empties the dialog's own
     * geometries list.
     */
    public void die() {
      geometries.clear();
    }

    /**
     * Returning false keeps each tuning as its own edit instead of merging later edits into it.
     */
    public boolean addEdit(UndoableEdit anEdit) {
      return false;
    }

    public boolean replaceEdit(UndoableEdit anEdit) {
      return false;
    }

    public boolean isSignificant() {
      return true;
    }

    public String getPresentationName() {
      return "Crease Angle Tuner";
    }

    public String getUndoPresentationName() {
      return "Undo CreaseAngle Tuner";
    }

    public String getRedoPresentationName() {
      return "Redo CreaseAngle Tuner";
    }
  }

}
