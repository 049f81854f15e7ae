/*
 * Modal dialog for the FramePart options: a thickness list, spine point and crease angle text
 * fields, and constant-width and rectangular check boxes. A caller fills it with setFields, shows
 * it, and after show returns reads the public result_ fields. m_result becomes true only when Ok
 * is pressed and both text fields parse; otherwise the results are not to be used.
 */
package com.syrofen.imo.tools;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class Tool_FramePart_OptionsDialog extends JDialog {
    private JLabel jLabel1 = new JLabel();
    private JComboBox thickness = new JComboBox();
    private JLabel jLabel2 = new JLabel();
    private JLabel jLabel3 = new JLabel();
    private JTextField spinePoints = new JTextField();
    private JTextField creaseAngle = new JTextField();
    private JButton jButton1 = new JButton();
    private JButton jButton2 = new JButton();

    public boolean m_result = false;
    public int result_thickness;
    public float result_creaseAngle;
    public int result_spinePoints;
    public boolean result_constWidth;
    public boolean result_rectangular;

    public Tool_FramePart_OptionsDialog(Frame parent) {
        // The true flag makes the dialog modal, so show blocks until hide is called.
        super(parent, "", true);
        try {
            jbInit();


            //Center the window
            Dimension dlgSize = getSize();
            // The size is clamped to the screen so the offsets never go negative; the 262 by 236
            // dialog on a 1920 by 1080 screen is placed at 829, 422.
            Dimension frmSize = Toolkit.getDefaultToolkit().getScreenSize();
            if (dlgSize.height > frmSize.height) dlgSize.height = frmSize.height;
            if (dlgSize.width > frmSize.width) dlgSize.width = frmSize.width;
            setLocation((frmSize.width - dlgSize.width) / 2, (frmSize.height - dlgSize.height) / 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void jbInit() throws Exception {
        this.setSize(new Dimension(262, 236));
        // A null layout means every component sits at the absolute bounds set below.
        this.getContentPane().setLayout(null);
        this.setTitle("FramePart Options");
        jLabel1.setText("Thickness");
        jLabel1.setBounds(new Rectangle(20, 25, 85, 25));
        thickness.setBounds(new Rectangle(95, 25, 115, 20));
        jLabel2.setText("Spine Points");
        jLabel2.setBounds(new Rectangle(20, 60, 85, 20));
        jLabel3.setText("creaseAngle");
        jLabel3.setBounds(new Rectangle(20, 90, 70, 25));
        spinePoints.setBounds(new Rectangle(95, 60, 115, 20));
        creaseAngle.setBounds(new Rectangle(95, 90, 115, 20));
        jButton1.setText("Ok");
        jButton1.setBounds(new Rectangle(75, 170, 70, 25));
        jButton1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jButton1_actionPerformed(e);
            }
        });
        jButton2.setText("Cancel");
        jButton2.setBounds(new Rectangle(155, 170, 75, 25));
        jButton2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jButton2_actionPerformed(e);
            }
        });
        constantWidth.setText("Constant width");
        constantWidth.setBounds(new Rectangle(35, 115, 120, 25));
        rectangular.setText("Rectangular");
        rectangular.setBounds(new Rectangle(35, 135, 120, 25));
        this.getContentPane().add(rectangular, null);
        this.getContentPane().add(constantWidth, null);
        this.getContentPane().add(jButton2, null);
        this.getContentPane().add(jButton1, null);
        this.getContentPane().add(creaseAngle, null);
        this.getContentPane().add(spinePoints, null);
        this.getContentPane().add(jLabel3, null);
        this.getContentPane().add(jLabel2, null);
        this.getContentPane().add(thickness, null);
        this.getContentPane().add(jLabel1, null);
        // The order of these items fixes the indices 0, 1 and 2 that result_thickness reports.
        thickness.addItem("maximum");
        thickness.addItem("variance");
        thickness.addItem("intermediate");
    }

    public void setFields(int thick, double crease, int spp, boolean pRect, boolean pConst) {
        // The list index is thick minus one, so 1 selects "maximum"; 0 gives -1, which clears the
        // selection.
        thickness.setSelectedIndex(thick - 1);
        creaseAngle.setText(String.valueOf(crease));
        spinePoints.setText(String.valueOf(spp));


        constantWidth.setSelected(pConst);
        rectangular.setSelected(pRect);


    }

    /**
     * Though declared below jbInit, these initializers run before the constructor body, so the
     * boxes exist when jbInit uses them.
     */
    private JCheckBox constantWidth = new JCheckBox();
    private JCheckBox rectangular = new JCheckBox();

    private void jButton1_actionPerformed(ActionEvent e) {


        // With nothing selected this is -1.
        result_thickness = thickness.getSelectedIndex();

        result_constWidth = constantWidth.isSelected();
        result_rectangular = rectangular.isSelected();


        try {
            // On a bad number the message is shown and the dialog stays open with m_result still
            // false, even though thickness and the check boxes have already been copied.
            result_creaseAngle = Float.valueOf(creaseAngle.getText()).floatValue();

        } catch (NumberFormatException ex) {
            JOptionPane.showMessageDialog(this, "creaseAngle value must be float");
            return;
        }

        try {
            // Integer.valueOf rejects decimals, so "10.0" fails here.
            result_spinePoints = Integer.valueOf(spinePoints.getText()).intValue();

        } catch (NumberFormatException ex) {
            JOptionPane.showMessageDialog(this, "Spine points value must be integer");
            return;
        }


        // The flag is set before hide so the caller sees it as soon as show returns.
        m_result = true;
        hide();
    }

    private void jButton2_actionPerformed(ActionEvent e) {
        // Cancel only hides the dialog, leaving m_result false.
        hide();
    }
}
