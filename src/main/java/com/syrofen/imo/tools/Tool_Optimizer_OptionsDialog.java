/*
 * Dialog that collects seven weighting values through SliderWithLabel controls placed at fixed
 * positions under a picture. The OK button sets exitWithOK and then hides the dialog, while Cancel
 * only hides it. A caller therefore shows the dialog modally, checks exitWithOK once show returns,
 * and reads the public sliders directly. Size, slider ranges and starting values are all fixed in
 * jbInit.
 */
package com.syrofen.imo.tools;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class Tool_Optimizer_OptionsDialog extends JDialog
{
  private JButton jButton2 = new JButton();
  private JButton jButton3 = new JButton();
  public SliderWithLabel slider1 = new SliderWithLabel();
  public SliderWithLabel slider2 = new SliderWithLabel();
  public SliderWithLabel slider3 = new SliderWithLabel();
  public SliderWithLabel slider4 = new SliderWithLabel();
  public SliderWithLabel slider5 = new SliderWithLabel();
  public SliderWithLabel slider6 = new SliderWithLabel();
  public SliderWithLabel slider7 = new SliderWithLabel();
  private JLabel jLabel1 = new JLabel();
  private JPanel jPanel1 = new JPanel();
  /**
   * Set only by the OK button and never cleared again.
   */
  public boolean exitWithOK = false;

  /** Construct the dialog */
  public Tool_Optimizer_OptionsDialog()
  {
    // Builds a dialog with no owner that is not modal.
    this(null, "", false);
  }
  /** Construct the dialog */
  public Tool_Optimizer_OptionsDialog(Frame parent, String title, boolean modal)
  {
    super(parent, title, modal);
    try
    {
      // jbInit must run first, so that getSize returns the fixed 580x434 size set there.
      jbInit();
      Dimension dlgSize = null;
      dlgSize = Toolkit.getDefaultToolkit().getScreenSize();
      Dimension frmSize = getSize();
      // Clamping to the screen size keeps the centered position from going negative; on a 1024x768
      // screen the dialog lands at (222, 167).
      if ( frmSize.height > dlgSize.height )
          frmSize.height = dlgSize.height;
      if ( frmSize.width  > dlgSize.width )
          frmSize.width  = dlgSize.width;
      setLocation((dlgSize.width - frmSize.width) / 2, (dlgSize.height - frmSize.height) / 2);
    }
    catch(Exception e)
    {
        e.printStackTrace();
    }
  }
  /** Component initialization */
  private void jbInit() throws Exception
  {
    this.setSize(new Dimension(580, 434));
    // With a null layout, every component, including the panel, is placed only by its setBounds
    // call.
    this.getContentPane().setLayout(null);
    this.setTitle("Geometry Optimizer");

    ImageIcon imageStartTool  = new ImageIcon(Tool_Optimizer_OptionsDialog.class.getResource("Tool_Optimizer_picture1.GIF"));
    jButton2.setText("");
    jButton2.setBounds(new Rectangle(365, 370, 90, 25));
    jButton2.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // The flag is set before hiding, because hiding is what lets a modal show() return to the
        // caller.
        exitWithOK = true;
        exit_action();
      }
    });
    jButton3.setText("Cancel");
    jButton3.setBounds(new Rectangle(470, 370, 90, 25));
    jButton3.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        exit_action();
      }
    });
    jLabel1.setIcon(imageStartTool);
    jLabel1.setVerticalAlignment(SwingConstants.BOTTOM);
    jLabel1.setBounds(new Rectangle(15, 25, 530, 165));
    jPanel1.setBounds(new Rectangle(5, 5, 560, 355));
    jPanel1.setBorder(BorderFactory.createTitledBorder("Advanced parameters"));
    jPanel1.setLayout(null);
    // The sliders form three rows of two, three and two inside the panel.
    slider1.setBounds(new Rectangle(100, 200, 180, 50));
    slider2.setBounds(new Rectangle(280, 200, 180, 50));
    slider3.setBounds(new Rectangle(10, 250, 180, 50));
    slider4.setBounds(new Rectangle(190, 250, 180, 50));
    slider5.setBounds(new Rectangle(370, 250, 180, 50));
    slider6.setBounds(new Rectangle(100, 300, 180, 50));
    slider7.setBounds(new Rectangle(280, 300, 180, 50));


    slider1.setName(new String(new char[]{}));
    slider2.setName(new String(new char[]{}));
    slider3.setName(new String(new char[]{}));
    slider4.setName(new String(new char[]{}));
    slider5.setName(new String(new char[]{}));
    slider6.setName(new String(new char[]{}));
    slider7.setName(new String(new char[]{}));

    // The first five sliders range up to 2.0 and the last two up to 5.0, which matches their
    // different tick settings below.
    slider1.setMaxValue(2.0);
    slider2.setMaxValue(2.0);
    slider3.setMaxValue(2.0);
    slider4.setMaxValue(2.0);
    slider5.setMaxValue(2.0);
    slider6.setMaxValue(5.0);
    slider7.setMaxValue(5.0);

    slider1.setTicks(4,20);
    slider2.setTicks(4,20);
    slider3.setTicks(4,20);
    slider4.setTicks(4,20);
    slider5.setTicks(4,20);
    slider6.setTicks(5,10);
    slider7.setTicks(5,10);

    // All sliders start at 1.0, so pressing OK without changes sends a weight of 1.0 for every
    // parameter.
    slider1.setValue(1.0);
    slider2.setValue(1.0);
    slider3.setValue(1.0);
    slider4.setValue(1.0);
    slider5.setValue(1.0);
    slider6.setValue(1.0);
    slider7.setValue(1.0);


    // The picture label is added first; the sliders sit below it, from y = 200 on.
    jPanel1.add(jLabel1, null);
    jPanel1.add(slider1, null);
    jPanel1.add(slider2, null);
    jPanel1.add(slider3, null);
    jPanel1.add(slider4, null);
    jPanel1.add(slider5, null);
    jPanel1.add(slider6, null);
    jPanel1.add(slider7, null);
    this.getContentPane().add(jPanel1, null);
    this.getContentPane().add(jButton3, null);
    this.getContentPane().add(jButton2, null);
    // Fixed size, since the absolute bounds do not adapt to resizing.
    this.setResizable(false);
   }

  private void exit_action()
  {
     // The dialog is hidden rather than disposed, so the caller can still read the sliders after
     // show returns.
     hide();
  }
}
