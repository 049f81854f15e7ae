/*
 * Modal options dialog for the preprocessor that reads a vertex concatenation radius and whether
 * merging needs the same material. The caller shows it, then reads ok and, when ok is true, radius
 * and sameMaterial. OK sets these only after the radius parses, while Cancel disposes the dialog
 * and leaves ok false.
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
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class Tool_Preprocess_Dialog extends JDialog implements ActionListener {
	public boolean ok=false;
	public double radius;
	public boolean sameMaterial;
	private JLabel jLabel1 = new JLabel();
	
	private JTextField jTextRadius = new JTextField();
	private JCheckBox jCheckMaterial = new JCheckBox();
	private JButton wndOK= new JButton();
	private JButton wndCancel = new JButton();
	
	public Tool_Preprocess_Dialog(Frame parent) 
	{
	    // Modal, so the caller's show blocks until dispose runs, either in approved or on Cancel.
	    super(parent, true);
	    try
	    {
	      jbInit();
	      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	      Dimension frameSize = this.getSize();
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
    this.setTitle("Preprocessor Options");
    getContentPane().setLayout(null);
    this.setSize(new Dimension(254, 174));
    this.setResizable(false);

    jLabel1.setText("Vertex concatenation radius");
    jLabel1.setBounds(new Rectangle(20, 25, 145, 20));
    // Default radius 1e-5, written in exponent form, which parseDouble accepts.
    jTextRadius.setText("1e-5");
    jTextRadius.setBounds(new Rectangle(170, 25, 45, 20));
    jCheckMaterial.setText("Merge only if material is the same");
    jCheckMaterial.setBounds(new Rectangle(20, 55, 195, 20));
    jCheckMaterial.setSelected(true);

    wndOK.setText("OK");
    wndOK.setBounds(new Rectangle(40, 100, 80, 25));
    wndCancel.setText("Cancel");
    wndCancel.setBounds(new Rectangle(125, 100, 80, 25));
	    getContentPane().add(jCheckMaterial, null);
    getContentPane().add(jTextRadius, null);

    getContentPane().add(jLabel1, null);
    getContentPane().add(wndCancel, null);
    getContentPane().add(wndOK, null);
    
    wndOK.addActionListener(this);
    wndCancel.addActionListener(this);
  }
	
	// ---------------------------------------------------------------------------
	// ActionListener
	//
	public void actionPerformed(ActionEvent ev)
	{
		// No action command is set, so the commands are the button texts "OK" and "Cancel".
		if(ev.getActionCommand().equals("Cancel")) this.dispose(); else
		if(ev.getActionCommand().equals("OK")) approved();
		else System.out.println(ev.getActionCommand());
	}
	
	private void approved()
	{
		try {
			// On a parse failure the message is shown and the dialog stays open with ok still
			// false, so the user can correct the value or cancel.
			radius = Double.parseDouble(jTextRadius.getText());
		} catch(NumberFormatException exc) {
			JOptionPane.showMessageDialog(this,"Incorrect number format","Error",JOptionPane.ERROR_MESSAGE);
			return;
		}

		sameMaterial = jCheckMaterial.isSelected();
			
		// Set last, so a caller that sees ok true also has a parsed radius and the checkbox state.
		ok = true;
		this.dispose();
	}
}
