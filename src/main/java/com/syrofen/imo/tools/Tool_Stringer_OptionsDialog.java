/*
 * Modal options dialog for the stringer tool with a thickness combo and text fields for spine
 * points and crease angle. setFields prefills the controls before show; the OK handler parses the
 * texts, fills the public result fields and sets m_result only when both parse, and both buttons
 * hide the dialog, which ends the modal show so the caller can read the results.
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

public class Tool_Stringer_OptionsDialog extends JDialog {
    private JLabel jLabel1 = new JLabel();
    private JComboBox thickness = new JComboBox();
    private JLabel jLabel2 = new JLabel();
    private JLabel jLabel3 = new JLabel();
    private JTextField spinePoints = new JTextField();
    private JTextField creaseAngle = new JTextField();
    private JButton jButton1 = new JButton();
    private JButton jButton2 = new JButton();
    /**
     * True only after OK with a float crease angle and an integer spine count; Cancel or closing
     * the window leaves it false.
     */
    public boolean m_result = false;
    
    public int result_thickness;
    public float result_creaseAngle;
    public int result_spinePoints;
    
    public Tool_Stringer_OptionsDialog(Frame parent) {
        // The empty title is replaced in jbInit; true makes the dialog modal.
        super(parent, "", true);
        try {
            jbInit();
            //centre ourself on the screen
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            Dimension frameSize = this.getSize();
            
            if (frameSize.height > screenSize.height)
                frameSize.height = screenSize.height;
            if (frameSize.width > screenSize.width)
                frameSize.width = screenSize.width;
            
            this.setLocation((screenSize.width - frameSize.width) / 2,
                             (screenSize.height - frameSize.height) / 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void jbInit() throws Exception {
        this.setSize(new Dimension(262, 191));
        this.getContentPane().setLayout(null);
        this.setTitle("Stringer Options");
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
        jButton1.setBounds(new Rectangle(75, 130, 70, 25));
        jButton1.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent e) {
                jButton1_actionPerformed(e);
            }
        });
        jButton2.setText("Cancel");
        jButton2.setBounds(new Rectangle(155, 130, 75, 25));
        jButton2.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent e) {
                jButton2_actionPerformed(e);
            }
        });
        this.getContentPane().add(jButton2, null);
        this.getContentPane().add(jButton1, null);
        this.getContentPane().add(creaseAngle, null);
        this.getContentPane().add(spinePoints, null);
        this.getContentPane().add(jLabel3, null);
        this.getContentPane().add(jLabel2, null);
        this.getContentPane().add(thickness, null);
        this.getContentPane().add(jLabel1, null);
        // The three items give combo indices 0 to 2, which Tool_Stringer maps to thickness modes.
        thickness.addItem("maximum");
        thickness.addItem("variance");
        thickness.addItem("intermediate");
    }
    
    /**
     * Selects the entry one below the stored thickness value: 1 selects index 0, 0 gives -1 which
     * clears the selection, and values above 3 go past the last index and make the combo throw
     * IllegalArgumentException.
     */
    public void setFields(int thick, float crease, int spine) {
        thickness.setSelectedIndex(thick - 1);
        creaseAngle.setText(String.valueOf(crease));
        spinePoints.setText(String.valueOf(spine));        
    }

    /**
     * Thickness is saved first, so a later parse failure leaves result_thickness or
     * result_creaseAngle updated while m_result stays false and the dialog stays open.
     */
    private void jButton1_actionPerformed(ActionEvent e) {
        result_thickness = thickness.getSelectedIndex();
        try {
            result_creaseAngle = Float.valueOf(creaseAngle.getText()).floatValue();
        }
        catch (NumberFormatException ex) {
            JOptionPane.showMessageDialog(this,
                    "creaseAngle value must be float");
            return;
        }
        try {
            result_spinePoints = Integer.valueOf(spinePoints.getText()).intValue();
        }
        catch (NumberFormatException ex) {
            JOptionPane.showMessageDialog(this,
                    "Spine points value must be integer");
            return;
        }
        
        m_result = true;
        // Hide rather than dispose, so the dialog object and its result fields stay usable by the
        // caller.
        this.hide();
    }

    private void jButton2_actionPerformed(ActionEvent e) {
        this.hide();
    }
}
