/*
 * Builds the About box contents: an icon on the left and, to its right, two stacked lines of text
 * (title and description) inside a 10-pixel empty margin.
 */
package com.syrofen.imo;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Contents of the Help > About box.
 */
public class IMOContainer_AboutBoxPanel1 extends JPanel {

    public IMOContainer_AboutBoxPanel1() {
        JPanel text = new JPanel(new GridLayout(2, 1));
        text.add(new JLabel("Virtual Model Optimizer"));
        text.add(new JLabel("Opens, optimizes and saves VRML 2.0 and U3D models."));
        setLayout(new BorderLayout(10, 0));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // The relative resource name is resolved against IMOFrame's package, so the image must sit
        // in the same package as that class.
        add(new JLabel(new ImageIcon(IMOFrame.class.getResource("imo3.gif"))), BorderLayout.WEST);
        add(text, BorderLayout.CENTER);
    }
}
