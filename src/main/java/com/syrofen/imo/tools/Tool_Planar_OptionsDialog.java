/*
 * Modal form that collects five planar options: a thickness choice, quality, crease angle, maximum
 * border angle and minimum edge length. A caller builds it, may prefill it through setFields, and
 * calls show, which blocks until the dialog hides; it then reads m_result and the public result
 * fields. Ok parses every text field and hides the dialog only when all of them parse, setting
 * m_result, while Cancel hides it and leaves m_result false.
 */
package com.syrofen.imo.tools;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class Tool_Planar_OptionsDialog extends JDialog {
  private JLabel jLabel1 = new JLabel();
  private JComboBox thickness = new JComboBox();
  private JLabel jLabel2 = new JLabel();
  private JLabel jLabel3 = new JLabel();
  private JTextField quality = new JTextField();
  private JTextField creaseAngle = new JTextField();
  private JButton jButton1 = new JButton();
  private JButton jButton2 = new JButton();

  /**
   * Stays false unless Ok parsed every field, so callers must check it before reading any result
   * field.
   */
  public boolean m_result = false;
  public int result_thickness;
  public float result_creaseAngle;
  public int result_quality;

  public Tool_Planar_OptionsDialog(Frame parent)
  {
    // Modal, with an empty title that jbInit replaces; modality is what makes show block until
    // hide is called.
    super(parent, "", true);
    try
    {
      jbInit();
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      Dimension frameSize = this.getSize();
      // Clamps the size to the screen before centering; with a 1920x1080 screen and the 262x244
      // size set in jbInit, the dialog is placed at (829, 418).
      if (frameSize.height > screenSize.height)
        frameSize.height = screenSize.height;
      if (frameSize.width > screenSize.width)
        frameSize.width = screenSize.width;
      this.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }
  private void jbInit() throws Exception
  {
    this.setSize(new Dimension(262, 244));
    // With no layout manager, every component depends on the explicit bounds set below.
    getContentPane().setLayout(null);
    this.setTitle("Planar Options");
    jLabel1.setText("Thickness");
    jLabel1.setBounds(new Rectangle(20, 25, 85, 25));
    thickness.setBounds(new Rectangle(115, 25, 110, 20));
    jLabel2.setText("Quality");
    jLabel2.setBounds(new Rectangle(20, 55, 85, 20));
    jLabel3.setText("creaseAngle");
    jLabel3.setBounds(new Rectangle(20, 140, 70, 25));
    quality.setBounds(new Rectangle(115, 55, 110, 20));
    creaseAngle.setBounds(new Rectangle(115, 140, 110, 20));
    jButton1.setText("Ok");
    jButton1.setBounds(new Rectangle(80, 175, 70, 25));
    jButton1.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jButton1_actionPerformed(e);
      }
    });
    jButton2.setText("Cancel");
    jButton2.setBounds(new Rectangle(160, 175, 75, 25));
    jButton2.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jButton2_actionPerformed(e);
      }
    });
    // jLabel4, jLabel5, angle and length are declared further down, but field initializers run
    // before the constructor body, so they already exist here.
    jLabel4.setText("Max. border angle");
    jLabel4.setBounds(new Rectangle(20, 80, 90, 25));
    jLabel5.setText("Min. edge length");
    jLabel5.setBounds(new Rectangle(20, 115, 85, 20));
    angle.setText("20");
    angle.setBounds(new Rectangle(115, 85, 110, 20));
    length.setText("0.0001");
    length.setBounds(new Rectangle(115, 115, 110, 20));
    getContentPane().add(length, null);
    getContentPane().add(angle, null);
    getContentPane().add(jLabel5, null);
    getContentPane().add(jLabel4, null);
    getContentPane().add(jButton2, null);
    getContentPane().add(jButton1, null);
    getContentPane().add(creaseAngle, null);
    getContentPane().add(quality, null);
    getContentPane().add(jLabel3, null);
    getContentPane().add(jLabel2, null);
    getContentPane().add(thickness, null);
    getContentPane().add(jLabel1, null);
    thickness.addItem("maximum");
    thickness.addItem("variance");
    thickness.addItem("intermediate");
    thickness.setSelectedIndex(1);
    creaseAngle.setText("0.5");
    quality.setText("20");
  }

  public void setFields(int thick, float crease, int qual, double ang, double len)
  {
    // thick is one-based, so 1 selects "maximum" and 2 selects "variance"; 0 gives index -1, which
    // clears the selection, and values below 0 or above 3 make setSelectedIndex throw
    // IllegalArgumentException.
    thickness.setSelectedIndex(thick-1);
    creaseAngle.setText(String.valueOf(crease));
    quality.setText(String.valueOf(qual));
    angle.setText(String.valueOf(ang));
    length.setText(String.valueOf(len));
  }

  private JLabel jLabel4 = new JLabel();
  private JLabel jLabel5 = new JLabel();
  private JTextField angle = new JTextField();
  private JTextField length = new JTextField();
  /**
   * These are floats even though setFields takes doubles, so a value such as 0.0001 comes back as
   * the nearest float.
   */
  public float result_angle;
  public float result_lenght;


  private void jButton1_actionPerformed(ActionEvent e) {

    // Returns the zero-based index, not the one-based value that setFields takes.
    result_thickness = thickness.getSelectedIndex();
    // Fields are parsed in order, and the first one that fails shows a message and returns with
    // the dialog still open; results parsed before it are already overwritten, but m_result stays
    // false.
    try
    {
      result_creaseAngle = Float.valueOf(creaseAngle.getText()).floatValue();
    } catch (NumberFormatException ex)
    {
      JOptionPane.showMessageDialog(this, "creaseAngle value must be float");
      return;
    }
    try
    {
      result_quality = Integer.valueOf(quality.getText()).intValue();
    } catch (NumberFormatException ex)
    {
      JOptionPane.showMessageDialog(this, "Quality value must be integer");
      return;
    }
    try
    {
      result_angle = Float.valueOf(angle.getText()).floatValue();
    } catch (NumberFormatException ex)
    {
      JOptionPane.showMessageDialog(this, "Max. border angle value must be float");
      return;
    }
    try
    {
      result_lenght = Float.valueOf(length.getText()).floatValue();
    } catch (NumberFormatException ex)
    {
      JOptionPane.showMessageDialog(this, "Min. edge length value must be float");
      return;
    }
    // Set only after all four parses succeed, just before hide returns control to whoever called
    // show.
    m_result = true;
    this.hide();
  }

  private void jButton2_actionPerformed(ActionEvent e) {
    this.hide();
  }
}
