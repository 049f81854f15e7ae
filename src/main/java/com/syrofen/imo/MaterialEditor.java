/*
 * A dialog that edits a material's diffuse, specular and emissive RGB colours plus its ambient
 * intensity, shininess and transparency, and draws a lit preview sphere. The three colour tabs
 * share one set of RGB and HSB sliders. Switching tabs loads that tab's colour into the sliders,
 * and moving a slider writes back to the selected tab's colour. Every change goes through
 * stateChanged, which redraws the ball and then tells an optional outside listener. Callers set
 * the public fields before show(), which copies them into the sliders, and read them and ok
 * afterwards.
 */
package com.syrofen.imo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MaterialEditor extends JDialog implements ChangeListener, ActionListener {
  /**
   * Each colour is an RGB triple with components in 0..1. Slider edits replace these arrays with
   * new ones instead of writing into them, so a caller holding an old array reference won't see
   * the edits.
   */
  public float[] emissiveColor = new float[]{0, 0, 0.5f};
  public float[] diffuseColor = new float[]{1, 0, 0};
  public float[] specularColor = new float[]{0, 1, 0};
  /**
   * Read by generateBall: shininess times 128 is the specular exponent, and transparency 0 gives
   * an opaque ball while 1 shows only the background.
   */
  public float ambientIntensity = 0;
  public float transparency = 0.1f;
  public float shininess = 0.2f;

  /**
   * Set by actionPerformed, true only when the dialog was closed with OK.
   */
  public boolean ok = false;

  private JTabbedPane jTabbedPane1 = new JTabbedPane();
  private JLabel jLabelBall = new JLabel();
  private BufferedImage imageBall = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
  private JPanel jPanelDiffuse = new JPanel();
  private JPanel jPanelSpecular = new JPanel();
  private JPanel jPanelEmissive = new JPanel();
  private Panel panelColor = new Panel();
  private SliderWithLabelAndText sliderRed = new SliderWithLabelAndText("Red:");
  private SliderWithLabelAndText sliderGreen = new SliderWithLabelAndText("Green:");
  private SliderWithLabelAndText sliderBlue = new SliderWithLabelAndText("Blue:");
  private SliderWithLabelAndText sliderHue = new SliderWithLabelAndText("Hue:");
  private SliderWithLabelAndText sliderSaturation = new SliderWithLabelAndText("Saturation:");
  private SliderWithLabelAndText sliderBrightness = new SliderWithLabelAndText("Brightness:");
  private SliderWithLabelAndText sliderAmbient = new SliderWithLabelAndText("Ambient:");
  private SliderWithLabelAndText sliderShininess = new SliderWithLabelAndText("Shininess:");
  private SliderWithLabelAndText sliderTransparency = new SliderWithLabelAndText("Transparency:");
  private JPanel jPanelProperties = new JPanel();
  private JButton jButtonOK = new JButton();
  private JButton jButtonCancel = new JButton();
  private JPanel jPanelColor = new JPanel();
  private JLabel jLabelColor = new JLabel();

  public MaterialEditor(Frame owner, boolean modal) {
    super(owner, modal);
    try {
      jbInit();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Passing the tab pane as the event source reloads the selected tab's colour and redraws. For a
   * modal dialog super.show() returns only after OK or Cancel disposes it.
   */
  public void show() {
    stateChanged(new ChangeEvent(jTabbedPane1));
    sliderAmbient.setValue(ambientIntensity);
    sliderShininess.setValue(shininess);
    sliderTransparency.setValue(transparency);
    super.show();
  }

  /**
   * Receives a ChangeEvent whose source is this dialog after every edit, so a caller can update
   * live.
   */
  private ChangeListener changeListener;

  public void setChangeListener(ChangeListener l) {
    changeListener = l;
  }

  /**
   * One handler serves all sliders and the tab pane, told apart by event source. A tab switch
   * fills the RGB sliders from the stored colour. A property slider copies all three properties. A
   * colour slider stores a new triple for the selected tab.
   */
  public void stateChanged(ChangeEvent e) {
    Object src = e.getSource();
    if (src == jTabbedPane1) {
      int a = jTabbedPane1.getSelectedIndex();
      float[] c = null;
      if (a == 0) {
        c = diffuseColor;
      }
      if (a == 1) {
        c = specularColor;
      }
      if (a == 2) {
        c = emissiveColor;
      }
      sliderRed.setValue(c[0]);
      sliderGreen.setValue(c[1]);
      sliderBlue.setValue(c[2]);
      RGBtoHSB();
      generateColor();
    } else if (src == sliderAmbient || src == sliderShininess || src == sliderTransparency) {
      ambientIntensity = sliderAmbient.getValue();
      shininess = sliderShininess.getValue();
      transparency = sliderTransparency.getValue();
    } else {
      // The group that moved recomputes the other, so the RGB and HSB sliders always show the same
      // colour.
      if (src == sliderRed || src == sliderGreen || src == sliderBlue) {
        RGBtoHSB();
      } else if (src == sliderHue || src == sliderSaturation || src == sliderBrightness) {
        HSBtoRGB();
      }
      float[] c = new float[]{sliderRed.getValue(), sliderGreen.getValue(), sliderBlue.getValue()};
      int a = jTabbedPane1.getSelectedIndex();
      if (a == 0) {
        diffuseColor = c;
      }
      if (a == 1) {
        specularColor = c;
      }
      if (a == 2) {
        emissiveColor = c;
      }
      generateColor();
    }
    // Every branch, tab switches included, ends by redrawing the preview and notifying the
    // listener.
    generateBall();
    jLabelBall.repaint();
    if (changeListener != null) {
      changeListener.stateChanged(new ChangeEvent(this));
    }
  }

  public void actionPerformed(ActionEvent e) {
    // A button's action command defaults to its text, so only the OK button sets ok to true and
    // Cancel sets it to false.
    ok = e.getActionCommand().equals("OK");
    dispose();
  }

  private void jbInit() throws Exception {
    this.setSize(new Dimension(480, 405));
    // With a null layout every component is placed by the absolute bounds set below.
    getContentPane().setLayout(null);
    this.setResizable(false);
    this.setTitle("Material Editor");
    jLabelBall.setBounds(new Rectangle(10, 70, 105, 105));
    jLabelBall.setBorder(BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
    jLabelBall.setIcon(new ImageIcon(imageBall));
    jPanelProperties.setBounds(new Rectangle(10, 245, 340, 120));
    jPanelProperties.setBorder(BorderFactory.createTitledBorder("Material properties"));
    jButtonOK.setText("OK");
    jButtonOK.setBounds(new Rectangle(370, 310, 85, 25));
    jButtonCancel.setText("Cancel");
    jButtonCancel.setBounds(new Rectangle(370, 340, 85, 25));
    sliderRed.setBounds(new Rectangle(10, 10, 305, 35));
    getContentPane().add(jButtonOK, null);
    getContentPane().add(jButtonCancel, null);
    getContentPane().add(jPanelProperties, null);
    getContentPane().add(jLabelBall, null);
    getContentPane().add(jTabbedPane1, null);
    jTabbedPane1.setBounds(new Rectangle(120, 5, 345, 240));
    jTabbedPane1.addTab("Diffuse color", jPanelDiffuse);
    jTabbedPane1.addTab("Specular color", jPanelSpecular);
    jTabbedPane1.addTab("Emissive color", jPanelEmissive);
    // panelColor is positioned over the tab pane's content area, so one set of colour sliders
    // serves all three tabs; it goes first in z-order, or the tab pane hides it.
    getContentPane().add(panelColor, 0);
    panelColor.setBounds(125, 30, 335, 210);
    panelColor.setLayout(null);
    panelColor.add(sliderRed);
    panelColor.add(sliderGreen);
    panelColor.add(sliderBlue);
    panelColor.add(sliderHue);
    panelColor.add(sliderSaturation);
    panelColor.add(sliderBrightness);
    sliderRed.setBounds(new Rectangle(5, 5, 320, 35));
    sliderGreen.setBounds(new Rectangle(5, 35, 320, 35));
    sliderBlue.setBounds(new Rectangle(5, 65, 320, 35));
    sliderHue.setBounds(new Rectangle(5, 115, 320, 35));
    sliderSaturation.setBounds(new Rectangle(5, 145, 320, 35));
    sliderBrightness.setBounds(new Rectangle(5, 175, 320, 35));
    jPanelProperties.setLayout(null);
    jPanelProperties.add(sliderAmbient, null);
    jPanelProperties.add(sliderShininess, null);
    jPanelProperties.add(sliderTransparency, null);
    sliderAmbient.setBounds(10, 20, 320, 35);
    sliderShininess.setBounds(10, 50, 320, 35);
    sliderTransparency.setBounds(10, 80, 320, 35);
    jPanelColor.setBounds(new Rectangle(5, 100, 315, 15));
    jPanelColor.setBorder(BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
    panelColor.add(jPanelColor);
    jPanelColor.setLayout(new BorderLayout());
    jPanelColor.add(jLabelColor, BorderLayout.CENTER);
    jLabelColor.setOpaque(true);
    // All nine sliders and the tab pane report to stateChanged, so edits take effect immediately
    // and need no OK.
    sliderRed.setChangeListener(this);
    sliderGreen.setChangeListener(this);
    sliderBlue.setChangeListener(this);
    sliderHue.setChangeListener(this);
    sliderSaturation.setChangeListener(this);
    sliderBrightness.setChangeListener(this);
    sliderAmbient.setChangeListener(this);
    sliderShininess.setChangeListener(this);
    sliderTransparency.setChangeListener(this);
    jTabbedPane1.addChangeListener(this);
    jButtonOK.addActionListener(this);
    jButtonCancel.addActionListener(this);
  }

  /**
   * Draws a sphere of radius 38 pixels, centred at (49.5, 49.5), into the 100x100 image over a
   * checkerboard.
   */
  private void generateBall() {
    for (int v = 0; v < 100; v++) {
      // Scaled so the sphere's edge is at distance 1, and y grows downward as the rows do.
      float y = (v - 49.5f) / 38;
      for (int u = 0; u < 100; u++) {
        // checkerboard background
        int t1 = u % 20;
        if (t1 < 10) {
          t1 = 1;
        } else {
          t1 = 0;
        }
        int t2 = v % 20;
        if (t2 < 10) {
          t2 = 1;
        } else {
          t2 = 0;
        }
        // Squares are 10 pixels wide: u=5, v=5 gives t1=t2=1 and grey 0.5, while u=15, v=5 gives
        // white.
        float r = t1 == t2 ? 0.5f : 1;
        float g = r;
        float b = r;
        float x = (u - 49.5f) / 38;
        // z is the depth of the unit surface normal. If it is negative the pixel lies outside the
        // sphere and keeps the background.
        float z = 1 - x * x - y * y;
        if (z >= 0) {
          z = (float) Math.sqrt(z);
          // The base colour is emissive plus ambient intensity times diffuse.
          float r1 = emissiveColor[0] + ambientIntensity * diffuseColor[0];
          float g1 = emissiveColor[1] + ambientIntensity * diffuseColor[1];
          float b1 = emissiveColor[2] + ambientIntensity * diffuseColor[2];
          // Lambert diffuse term for the unit light direction (-0.6124, -0.6124, 0.5), which
          // points to the upper left and toward the viewer.
          float dot1 = (-x - y) * 0.6124f + z * 0.5f;
          if (dot1 > 0) {
            r1 += dot1 * diffuseColor[0];
            g1 += dot1 * diffuseColor[1];
            b1 += dot1 * diffuseColor[2];
          }
          // Blinn-Phong term: normalising the light plus the view (0,0,1), which is (-0.6124,
          // -0.6124, 1.5), gives (-0.3536, -0.3536, 0.866). With shininess 0.2 the exponent is
          // 25.6.
          float dot2 = (-x - y) * 0.3536f + z * 0.866f;
          if (dot2 > 0) {
            dot2 = (float) Math.pow(dot2, shininess * 128);
            r1 += dot2 * specularColor[0];
            g1 += dot2 * specularColor[1];
            b1 += dot2 * specularColor[2];
          }
          // blend the lit sphere with the background by transparency
          r = r1 + (r - r1) * transparency;
          g = g1 + (g - g1) * transparency;
          b = b1 + (b - b1) * transparency;
          // The ambient, diffuse and specular sums can pass 1, so only the upper bound is clamped.
          if (r > 1) {
            r = 1;
          }
          if (g > 1) {
            g = 1;
          }
          if (b > 1) {
            b = 1;
          }
        }
        //r, g, b -> 0,1
        imageBall.setRGB(u, v, ((int) Math.floor(r * 255.9)) * 65536 + ((int) Math.floor(g * 255.9)) * 256 + ((int) Math.floor(b * 255.9)));
      }
    }
  }

  private void RGBtoHSB() {
    // Slider values in 0..1 are truncated to 0..255 integers, so HSB comes from the quantised
    // colour. Passing null makes Color allocate the result array.
    float[] hsb = Color.RGBtoHSB((int) (sliderRed.getValue() * 255), (int) (sliderGreen.getValue() * 255), (int) (sliderBlue.getValue() * 255), null);
    sliderHue.setValue(hsb[0]);
    sliderSaturation.setValue(hsb[1]);
    sliderBrightness.setValue(hsb[2]);
  }

  private void HSBtoRGB() {
    // The result is packed ARGB. Each channel is shifted out, masked to 8 bits and scaled back to
    // 0..1.
    int rgb = Color.HSBtoRGB(sliderHue.getValue(), sliderSaturation.getValue(), sliderBrightness.getValue());
    sliderRed.setValue(((rgb >> 16) & 0xFF) / 255f);
    sliderGreen.setValue(((rgb >> 8) & 0xFF) / 255f);
    sliderBlue.setValue(((rgb) & 0xFF) / 255f);
  }

  private void generateColor() {
    // The float Color constructor throws IllegalArgumentException if a component lies outside
    // 0..1.
    jLabelColor.setBackground(new Color(sliderRed.getValue(), sliderGreen.getValue(), sliderBlue.getValue()));
  }

}
