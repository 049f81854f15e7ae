/*
 * Labelled slider with a text field, both showing a value from 0 to 1 that the slider stores as
 * thousandths; slider moves refresh the text and notify one optional listener, while typed text
 * moves the slider.
 */
package com.syrofen.imo;

import java.awt.Panel;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SliderWithLabelAndText extends Panel implements ChangeListener, KeyListener {
  private JLabel label = new JLabel();
  private JTextField text = new JTextField();
  private JSlider slider = new JSlider();
  private double minValue = 0; //default
  private double maxValue = 1; //default
  private String name;
  private ChangeListener changeListener;
  /**
   * Guards stateChanged: 0 for user slider moves, 1 during setValue so the listener is not told,
   * and 2 while typing so the field being edited is not overwritten.
   */
  private int settingValue = 0;

  public SliderWithLabelAndText(String name) {
    try {
      slider.setMinimum(0);
      slider.setMaximum(1000);
      label.setText(name);
      setLayout(null);
      add(label);
      add(text);
      add(slider);
      label.setBounds(0, 0, 75, 30);
      text.setBounds(75, 5, 40, 20);
      slider.setBounds(120, 5, 200, 30);
      slider.addChangeListener(this);
      text.addKeyListener(this);
    } catch(Exception ex) {
      ex.printStackTrace();
    }
  }

  public void setValue(float value) {
    settingValue = 1;
    // Truncates to thousandths, so 0.2999 becomes 299 and reads back as 0.299.
    slider.setValue((int)(value * 1000));
    settingValue = 0;
  }

  public float getValue() {
    return slider.getValue() / 1000f;
  }

  public void setChangeListener(ChangeListener l) {
    this.changeListener = l;
  }

  public void stateChanged(ChangeEvent e) {
    if (settingValue < 2)
      text.setText(Double.toString(slider.getValue() / 1000.));
    if (changeListener != null && settingValue != 1)
      changeListener.stateChanged(new ChangeEvent(this));
  }

  public void keyTyped(KeyEvent e) {

  }
  public void keyPressed(KeyEvent e) {

  }
  public void keyReleased(KeyEvent e) {
    settingValue = 2;
    try {
      // Unparsable text leaves the slider unchanged, and a parsed value outside 0..1 is clamped by
      // the slider model.
      slider.setValue((int)(Float.parseFloat(text.getText()) * 1000f));
    } catch(NumberFormatException ex) {}
    settingValue = 0;
  }
}
