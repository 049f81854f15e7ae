/*
 * A modal dialog that shows a tool's effect side by side, with the input geometry container drawn
 * in the left View and the output container in the right. The four buttons pass straight through
 * to the previewUserInterface callbacks. OK stays disabled until Process has run at least once.
 * The OK button and closing the window both remove the two views from their containers' listener
 * lists before the dialog is disposed. Setting a new output container detaches the right view from
 * the previous one, so a tool can swap in results after each run.
 */
package com.syrofen.imo.core;

import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JDialog;

public class Preview extends JDialog implements WindowListener {

  /**
   * Custom listener interface for preview callbacks
   */
  public interface previewUserInterface {

    public void previewUser_showOptions();

    public void previewUser_runTool();

    public void previewUser_ok();

    public void previewUser_cancel();
  };

  private View leftView = new View();
  private View rightView = new View();

  private GeometryContainer inGeometry = null;
  private GeometryContainer outGeometry = null;
  private Label label1 = new Label();
  private Label label2 = new Label();
  private Button m_options = new Button();
  private Button button2 = new Button();
  private Button ok = new Button();
  private Button cancel = new Button();
  /**
   * Tracks whether Process has been pressed; it is the only input to the OK button's enabled
   * state.
   */
  private boolean created = false;
  private previewUserInterface m_listener;

  /**
   * Construcs dialog with preview of processing
   *
   * @param parent
   * @param title
   * @param listener
   */
  public Preview(final Frame parent, final String title, final previewUserInterface listener) {
    // The third argument makes the dialog modal, so it blocks input to the parent frame until it
    // is disposed.
    super(parent, title, true);
    m_listener = listener;
    try {
      jbInit();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void jbInit() throws Exception {
    this.setSize(new Dimension(837, 488));
    // With a null layout, each component appears only where its own setBounds places it inside the
    // fixed 837 by 488 dialog, and nothing resizes with the window.
    this.getContentPane().setLayout(null);
    rightView.setBounds(new Rectangle(420, 35, 395, 360));
    label1.setText("Nodes Current Geometry");
    label1.setBounds(new Rectangle(75, 5, 275, 25));
    label1.setFont(new Font("Verdana", 1, 15));
    label2.setText("Processed Geometry");
    label2.setBounds(new Rectangle(510, 5, 275, 25));
    label2.setFont(new Font("Verdana", 1, 15));
    m_options.setLabel("Tool Options");
    m_options.setBounds(new Rectangle(300, 415, 100, 30));
    m_options.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        m_options_actionPerformed(e);
      }
    });
    button2.setLabel("Process");
    button2.setBounds(new Rectangle(415, 415, 100, 30));
    button2.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        run_actionPerformed(e);
      }
    });
    // At this point created is still false, so the dialog opens with OK disabled.
    ok.setEnabled(created);
    ok.setLabel("OK");
    ok.setBounds(new Rectangle(605, 415, 100, 30));
    ok.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        ok_actionPerformed(e);
      }
    });
    cancel.setLabel("Cancel");
    cancel.setBounds(new Rectangle(715, 415, 100, 30));
    cancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        cancel_actionPerformed(e);
      }
    });
    leftView.setBounds(new Rectangle(15, 35, 395, 360));
    this.getContentPane().add(cancel, null);
    this.getContentPane().add(ok, null);
    this.getContentPane().add(button2, null);
    this.getContentPane().add(m_options, null);
    this.getContentPane().add(label2, null);
    this.getContentPane().add(label1, null);
    this.getContentPane().add(leftView, null);
    this.getContentPane().add(rightView, null);
    // The dialog registers as its own window listener so that closing it from the title bar goes
    // through windowClosing.
    this.addWindowListener(this);
    rightView.setBackground(new Color(1, 0, 0));
    leftView.setBackground(new Color(1, 0, 0));
  }

  /**
   * Sets the input geometry container
   *
   * @param input
   */
  public void setInGeometryContainer(final GeometryContainer input) {
    inGeometry = input;
    // A null input leaves the left view as it was. Otherwise the view is added as a listener so
    // the container's updateGeometry frames include it, and is then fitted without the selection
    // flag.
    if (inGeometry != null) {
      leftView.setGeometryContainer(inGeometry);
      inGeometry.addListener(leftView);
      leftView.updateGeometry();
      leftView.fit(false);
    }
  }

  /**
   * Sets the output geometry container
   *
   * @param output
   */
  public void setOutGeometryContainer(final GeometryContainer output) {
    // Detaching first means a container that is replaced no longer renders into the right view.
    if (outGeometry != null) {
      outGeometry.remListener(rightView);
    }
    outGeometry = output;
    if (outGeometry != null) {
      rightView.setGeometryContainer(outGeometry);
      outGeometry.addListener(rightView);
      rightView.updateGeometry();
      rightView.fit(false);
    }
  }

  public void windowOpened(WindowEvent e) {
  }

  public void windowClosing(WindowEvent e) {
    // detach the views from their geometry containers
    if (inGeometry != null) {
      inGeometry.remListener(leftView);
    }
    if (outGeometry != null) {
      outGeometry.remListener(rightView);
    }
    // After both views are detached, closing follows the same path as the Cancel button.
    cancel_actionPerformed(null);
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

  private void m_options_actionPerformed(ActionEvent e) {
    m_listener.previewUser_showOptions();
  }

  private void run_actionPerformed(ActionEvent e) {
    m_listener.previewUser_runTool();
    // Once set, created is never reset, so OK stays enabled even if Process is pressed again.
    created = true;
    ok.setEnabled(created);
  }

  private void ok_actionPerformed(ActionEvent e) {
    // The callback runs while both views are still attached, before they are removed and the
    // dialog is disposed.
    m_listener.previewUser_ok();
    if (inGeometry != null) {
      inGeometry.remListener(leftView);
    }
    if (outGeometry != null) {
      outGeometry.remListener(rightView);
    }
    this.dispose();
  }

  private void cancel_actionPerformed(ActionEvent e) {
    // Called by the Cancel button and by windowClosing, which has already detached the views.
    m_listener.previewUser_cancel();
    this.dispose();
  }

}
