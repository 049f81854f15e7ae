/*
 * Modal Yes/No/Cancel prompt for a modified file: each button stores its code in m_result and
 * hides the dialog, which ends the caller's blocking show so it can read the answer.
 */
package com.syrofen.imo;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

public class SaveChangesDialog extends JDialog {
  private JButton m_cancel = new JButton();
  /**
   * Answer code read by the caller after the dialog closes: 0 for Yes, 1 for No, 2 for Cancel.
   */
  public int m_result;
  private JButton m_no = new JButton();
  private JButton m_yes = new JButton();
  private JLabel m_text = new JLabel();

  public SaveChangesDialog(Frame parent) {
    super(parent, "Save Project", true);
    try {
      jbInit();

      // Centres the dialog after clamping its size to the screen, so on a 1920x1080 screen the
      // 429x134 dialog lands at (745, 473).
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      Dimension frameSize = getSize();
      if (frameSize.height > screenSize.height)
        frameSize.height = screenSize.height;
      if (frameSize.width > screenSize.width)
        frameSize.width = screenSize.width;
      setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void jbInit() throws Exception {
    // With a null layout every component needs explicit bounds, and the title set here replaces
    // the one passed to the superclass.
    this.setSize(new Dimension(429, 134));
    this.getContentPane().setLayout(null);
    this.setTitle("Save File");
    m_cancel.setText("Cancel");
    // Buttons sit right to left at x 320, 230 and 140, each 85 wide with a 5 pixel gap.
    m_cancel.setBounds(new Rectangle(320, 70, 85, 25));
    m_cancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        m_cancel_actionPerformed(e);
      }
    });
    m_no.setText("No");
    m_no.setBounds(new Rectangle(230, 70, 85, 25));
    m_no.setToolTipText("null");
    m_no.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        m_no_actionPerformed(e);
      }
    });
    m_yes.setText("Yes");
    m_yes.setBounds(new Rectangle(140, 70, 85, 25));
    m_yes.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        m_yes_actionPerformed(e);
      }
    });
    m_text.setText("File has been modified. Save changes?");
    m_text.setBounds(new Rectangle(15, 30, 390, 25));
    m_text.setFont(new Font("Verdana", 0, 13));
    this.getContentPane().add(m_text, null);
    this.getContentPane().add(m_yes, null);
    this.getContentPane().add(m_no, null);
    this.getContentPane().add(m_cancel, null);
  }

  private void m_cancel_actionPerformed(ActionEvent e) {
    // Hiding, not disposing, returns control to the caller blocked in show.
    m_result = 2;
    this.hide();
  }

  private void m_no_actionPerformed(ActionEvent e) {
    m_result = 1;
    this.hide();
  }

  private void m_yes_actionPerformed(ActionEvent e) {
    m_result = 0;
    this.hide();
  }
}
