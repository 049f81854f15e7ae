/*
 * Maps an integer JSlider fixed at 0..100 onto the double range minValue..maxValue and shows "name
 * = value", rounded to two decimals, in a label beneath it.
 */
package com.syrofen.imo.tools;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Panel;

import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SliderWithLabel
  extends Panel
  implements ChangeListener {

  private JSlider slider = new JSlider();
  private JLabel label = new JLabel();
  private double minValue = 0.0;
  private double maxValue = 1.0;
  private String name;

  public SliderWithLabel() {
    try {
      slider.setMinimum(0);
      slider.setMaximum(100);
      slider.setPaintTicks(true);
      label.setHorizontalAlignment(SwingConstants.CENTER);
      label.setFont(new Font("Times New Roman", 0, 17));
      setLayout(new BorderLayout());
      add(slider, BorderLayout.NORTH);
      add(label, BorderLayout.SOUTH);

      slider.addChangeListener(this);
      // Sets the first label before setName is called; with the default slider value of 50 it
      // reads "null = 0.5".
      stateChanged(null);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public void setMinValue(double v) {
    // The current value is read before the bound changes and set again afterwards: at 0.5 with max
    // 1, a new min of 0.25 moves the slider to 33.
    double x = getValue();
    minValue = v;
    setValue(x);
  }

  public void setMaxValue(double v) {
    double x = getValue();
    maxValue = v;
    setValue(x);
  }

  public void setValue(double v) {
    // The cast truncates, so 0.999 on a 0..1 range lands on 99, not 100.
    slider.setValue((int) ((v - minValue) / (maxValue - minValue) * 100));
  }

  public double getValue() {
    return minValue
      + (maxValue - minValue)
      * slider.getValue() / 100.0;
  }

  public void setName(String s) {
    name = s;
    stateChanged(null);
  }

  public void setTicks(int major,int minor)
  {
    // Spacing is 100 divided by the count, e.g. major 4 gives a tick every 25; a count of 0 throws
    // ArithmeticException.
    slider.setMajorTickSpacing(100/major);
    slider.setMinorTickSpacing(100/minor);
  }

  public void stateChanged(ChangeEvent e) {
    label.setText(
      name
        + " = "
        + (double) Math.round(getValue() * 100) / 100);
    slider.repaint();
  }
}
