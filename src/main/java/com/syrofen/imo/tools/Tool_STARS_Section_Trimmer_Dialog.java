/*
 * Modal options dialog for the section trimmer: it shows the front X bound it was given (rounded
 * to three decimals), offers a cut or an insert mode, and takes two cutting-plane X values. The OK
 * handler parses both plane fields and, only if both parse, stores them with the mode, sets m_bOK
 * and disposes; Cancel or closing the window disposes with m_bOK left false. Callers read the
 * public fields after show returns.
 */
package com.syrofen.imo.tools;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class Tool_STARS_Section_Trimmer_Dialog extends Dialog implements WindowListener, ActionListener
{

    /**
     * Stays false unless approved finishes; the caller checks it to tell OK from Cancel or window
     * close.
     */
    public boolean m_bOK=false;
    private Font fnt=new Font("Dialog", Font.PLAIN, 12);
    private JButton wndOK=new JButton();
    private JButton wndCancel=new JButton();
    private JLabel jLabel1=new JLabel();
    private JLabel jLabel2=new JLabel();
    private JLabel jLabel3=new JLabel();
    private JTextField wndXmin=new JTextField();
    private JTextField wndPlane1=new JTextField();
    private JTextField wndPlane2=new JTextField();
    private JPanel jPanel1=new JPanel();
    private JRadioButton jRadioButton1=new JRadioButton();
    private JRadioButton jRadioButton2=new JRadioButton();
    private ButtonGroup btnGroup=new ButtonGroup();

    /**
     * True when the insert radio button was chosen at OK, false for the default cut mode.
     */
    public boolean m_bInserting;
    private double m_dXmin;
    public double m_dPlane1;
    public double m_dPlane2;

    public Tool_STARS_Section_Trimmer_Dialog(Frame owner, double Xmin)
    {
        // The placeholder title is replaced in jbInit; the final true makes the dialog modal so
        // show blocks its caller.
        super(owner, "a", true);
        m_dXmin=Xmin;
	// Registered so the window close box disposes the dialog, which ends the modal show with m_bOK
	// still false.
	addWindowListener(this);
        try
        {
            jbInit();
            //centre ourself on the screen
            Dimension screenSize=Toolkit.getDefaultToolkit().getScreenSize();
            // Size was set to 320 by 240 in jbInit just above, so centring uses that size; on a
            // 1920 by 1080 screen the dialog lands at 800, 420.
            Dimension frameSize=this.getSize();

            // Clamping to the screen keeps the computed position from going negative on small
            // displays.
            if (frameSize.height>screenSize.height)
            frameSize.height=screenSize.height;
            if (frameSize.width>screenSize.width)
            frameSize.width=screenSize.width;

            this.setLocation((screenSize.width-frameSize.width)/2, (screenSize.height-frameSize.height)/2);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    private void jbInit() throws Exception
    {
        // Null layout means every control is placed by the absolute bounds set below.
        this.setLayout(null);
        this.setSize(new Dimension(320, 240));
        this.setResizable(false);
        this.setTitle("STARS Section Trimmer");
        wndOK.setText("OK");
        wndOK.setBounds(new Rectangle(140, 200, 80, 25));
        wndOK.setFont(fnt);
        wndCancel.setText("Cancel");
        wndCancel.setBounds(new Rectangle(225, 200, 80, 25));
        wndCancel.setFont(fnt);
        jLabel1.setText("Front top corner X-coordinate");
        jLabel1.setBounds(new Rectangle(20, 30, 170, 20));
        jLabel1.setFont(fnt);
        // Rounds the bound to three decimals for display, e.g. 12.34567 becomes
        // round(12345.67)/1000 = 12.346; the field is shown only and never read back.
        wndXmin.setText(Double.toString(java.lang.Math.round(m_dXmin*1000)/1000d));
        wndXmin.setBounds(new Rectangle(190, 30, 60, 20));
        wndXmin.setFont(fnt);
        wndXmin.setBackground(this.getBackground());
        jPanel1.setBounds(new Rectangle(15, 55, 290, 80));
        jPanel1.setBorder(new TitledBorder(null,"You want to",4,2,fnt));
        jPanel1.setLayout(null);
        jRadioButton1.setText("Cut and remove middle from the section");
        jRadioButton1.setBounds(new Rectangle(15, 20, 265, 20));
        jRadioButton1.setFont(fnt);
        // Cut mode is the default; the button group keeps the two choices exclusive.
        jRadioButton1.setSelected(true);
        jRadioButton2.setText("Insert additional geometry into the section");
        jRadioButton2.setBounds(new Rectangle(15, 45, 265, 25));
        jRadioButton2.setFont(fnt);
        jRadioButton2.setSelected(false);

        btnGroup.add(jRadioButton1);
        btnGroup.add(jRadioButton2);

        jLabel2.setText("First cutting plane X-coordinate");
        jLabel2.setBounds(new Rectangle(20, 145, 195, 20));
        jLabel2.setFont(fnt);
        jLabel3.setText("Second cutting plane X-coordinate");
        jLabel3.setBounds(new Rectangle(20, 170, 200, 20));
        jLabel3.setFont(fnt);
        // Both planes start at 0, so pressing OK without edits returns 0 and 0.
        wndPlane1.setText("0");
        wndPlane1.setBounds(new Rectangle(220, 145, 60, 20));
        wndPlane1.setFont(fnt);
        wndPlane2.setText("0");
        wndPlane2.setBounds(new Rectangle(220, 170, 60, 20));
        wndPlane2.setFont(fnt);
        jPanel1.add(jRadioButton1, null);
        jPanel1.add(jRadioButton2, null);
        this.add(jPanel1, null);
        this.add(wndCancel, null);
        this.add(wndOK, null);
        this.add(wndXmin, null);
        this.add(jLabel1, null);
        this.add(jLabel2, null);
        this.add(jLabel3, null);
        this.add(wndPlane1, null);
        this.add(wndPlane2, null);
        wndOK.addActionListener(this);
        wndCancel.addActionListener(this);
    }
    public void windowOpened(WindowEvent e) {
    }
    public void windowClosing(WindowEvent e) {
        dispose();
    }
    public void windowClosed(WindowEvent e) {
    }
    public void windowIconified(WindowEvent e) {
    }
    public void windowDeiconified(WindowEvent e) {
    }
    public void windowActivated(WindowEvent e) {
    }
    public void windowDeactivated(WindowEvent e) {
    }
    public void actionPerformed(ActionEvent e)
    {
        // Buttons with no explicit action command report their text, so these checks depend on the
        // labels staying "Cancel" and "OK".
        if(e.getActionCommand().equals("Cancel"))
            dispose();
        else if(e.getActionCommand().equals("OK"))
            approved();
        else
            System.out.println(e.getActionCommand());
    }

    /**
     * Parses both plane fields first; a bad number shows an error and returns with the dialog
     * still open, so m_dPlane1, m_bInserting and m_bOK are only set together.
     */
    private void approved()
    {
        try {
            m_dPlane1=Double.parseDouble(wndPlane1.getText());
            m_dPlane2=Double.parseDouble(wndPlane2.getText());
        }
        catch (NumberFormatException ex) {
            JOptionPane.showMessageDialog(
                this,
                "Incorrect number format",
                "Error",
                JOptionPane.ERROR_MESSAGE);
            return;
        }
        m_bInserting=jRadioButton2.isSelected();
        m_bOK=true;
        dispose();
    }
}
