/*
 * Shows a modal dialog that collects three frame options: a thickness choice from a combo box, an
 * integer quality and a float crease angle. The caller seeds the controls with setFields and then
 * calls show. Because the dialog is modal, show blocks until Ok or Cancel hides it. The caller
 * then reads m_result and, only if it is true, the public result_ fields.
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

@SuppressWarnings("serial")
public class Tool_Frame_OptionsDialog extends JDialog {
	private JLabel jLabel1 = new JLabel();
	private JComboBox thickness = new JComboBox();
	private JLabel jLabel2 = new JLabel();
	private JLabel jLabel3 = new JLabel();
	private JTextField quality = new JTextField();
	private JTextField creaseAngle = new JTextField();
	private JButton jButton1 = new JButton();
	private JButton jButton2 = new JButton();

	/**
	 * m_result becomes true only when Ok parses both numbers. result_thickness is written before
	 * parsing, so it can change even when Ok then fails.
	 */
	public boolean m_result = false;
	public int result_thickness;
	public float result_creaseAngle;
	public int result_quality;
	public Tool_Frame_OptionsDialog(Frame parent) {
		// The third argument, true, makes the dialog modal, which is what lets the caller read the
		// results right after show returns.
		super(parent, "", true);
		try {
			jbInit();
			// Clamps the size to the screen and then centres it. On a 1920x1080 screen the 262x199
			// dialog lands at ((1920-262)/2, (1080-199)/2) = (829, 440), with integer division
			// dropping the half pixel.
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			Dimension frameSize = getSize();
			if (frameSize.height > screenSize.height) {
				frameSize.height = screenSize.height;
			}
			if (frameSize.width > screenSize.width) {
				frameSize.width = screenSize.width;
			}
			setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
		}
		catch(Exception e) {
			// If building the layout throws, the trace is printed and the dialog is still
			// constructed, possibly with some controls missing.
			e.printStackTrace();
		}
	}

	private void jbInit() throws Exception {
		this.setSize(new Dimension(262, 199));
		// A null layout means every control relies on the absolute bounds set below, and resizing
		// the dialog does not move anything.
		this.getContentPane().setLayout(null);
		this.setTitle("Frame Options");
		jLabel1.setText("Thickness");
		jLabel1.setBounds(new Rectangle(20, 25, 85, 25));
		thickness.setBounds(new Rectangle(95, 25, 115, 20));
		jLabel2.setText("Quality");
		jLabel2.setBounds(new Rectangle(20, 60, 85, 20));
		jLabel3.setText("creaseAngle");
		jLabel3.setBounds(new Rectangle(20, 90, 70, 25));
		quality.setBounds(new Rectangle(95, 60, 115, 20));
		creaseAngle.setBounds(new Rectangle(95, 90, 115, 20));
		jButton1.setText("Ok");
		jButton1.setBounds(new Rectangle(75, 130, 70, 25));
		jButton1.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					jButton1_actionPerformed(e);
				}
			});
		jButton2.setText("Cancel");
		jButton2.setBounds(new Rectangle(155, 130, 75, 25));
		jButton2.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					jButton2_actionPerformed(e);
				}
			});
		this.getContentPane().add(jButton2, null);
		this.getContentPane().add(jButton1, null);
		this.getContentPane().add(creaseAngle, null);
		this.getContentPane().add(quality, null);
		this.getContentPane().add(jLabel3, null);
		this.getContentPane().add(jLabel2, null);
		this.getContentPane().add(thickness, null);
		this.getContentPane().add(jLabel1, null);
		// The order of these items defines the index that the Ok handler stores: 0 maximum, 1
		// variance, 2 intermediate.
		thickness.addItem("maximum");
		thickness.addItem("variance");
		thickness.addItem("intermediate");
	}
	
	public void setFields( int thick, double crease, int spp ) {
		// The thickness value is shifted down by one to become a combo index, so 1 selects
		// "maximum". A value that gives an index below -1 or at least 3 makes JComboBox throw
		// IllegalArgumentException.
		thickness.setSelectedIndex( thick - 1);
		creaseAngle.setText( String.valueOf(crease));
		quality.setText( String.valueOf(spp) );
	}	

	private void jButton1_actionPerformed(ActionEvent e) {
		result_thickness = thickness.getSelectedIndex();
		try {
			// On text that is not a number, a message is shown and the handler returns with the
			// dialog still open, so the user can correct it.
			result_creaseAngle = Float.valueOf ( creaseAngle.getText() ).floatValue();
		} catch ( NumberFormatException ex ) {
			JOptionPane.showMessageDialog(this, "creaseAngle value must be float");
			return;
		}		
		try {
			// Integer.valueOf rejects decimals, so a quality of "20.5" triggers the message and
			// leaves m_result false.
			result_quality = Integer.valueOf ( quality.getText() ).intValue();
		} catch ( NumberFormatException ex ) {
			JOptionPane.showMessageDialog(this, "Quality value must be integer");
			return;
		}
		m_result = true;
		// Hiding the modal dialog lets the caller's blocked show call return.
		hide();
	}

	private void jButton2_actionPerformed(ActionEvent e) {
		// Cancel only hides the dialog, and m_result stays at its initial false.
		hide();
	}

}
