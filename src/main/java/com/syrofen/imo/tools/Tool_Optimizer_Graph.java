/*
 * Paints a 260-pixel square plot of a series of values in the range 0 to 1, with a sunken border
 * and a light crosshair marking one chosen point. Values map to x from 2 to 257 and to y from 257
 * for 0 up to 2 for 1.
 */
package com.syrofen.imo.tools;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;

public class Tool_Optimizer_Graph extends JComponent
{
   private Color LIGHT = new Color(192,192,192);
   /**
    * Two zeros by default, so painting before setArray draws a flat line along the bottom.
    */
   private double arr[] = new double[2];
   private int lineX;
   private int lineY;

   public void setArray(double arr[])
   {
      this.arr = arr;
   }

   public void setLines(double x, double y)
   {
       // For example, x = 0.5 gives 2 + 128 = 130, and y = 1.0 gives 257 - 255 = 2.
       this.lineX = 2 + (int) Math.round(x * 255);
       this.lineY = (int) Math.round(257 - y * 255);
       repaint();
   }

   protected void paintComponent( Graphics g )
   {
      g.setColor(Color.WHITE);
      g.fillRect(0,0,260,260);
      g.setColor(Color.GRAY);
      g.drawLine(0,0,0,258);
      g.drawLine(0,0,258,0);
      g.setColor(Color.BLACK);
      g.drawLine(1,1,1,257);
      g.drawLine(1,1,257,1);
      g.setColor(LIGHT);
      g.drawLine(1,258,258,258);
      g.drawLine(258,1,258,258);
      // The vertical line rises from the bottom and the horizontal line runs in from the left, so
      // the two meet at the chosen point.
      g.drawLine(lineX,257,lineX,lineY);
      g.drawLine(2,lineY,lineX,lineY);

      g.setColor(Color.RED);

      int x0 = 0;
      int y0 = 0;

      for ( int i = 0; i < arr.length; i++ )
      {
          // Points are spread evenly over the width, so arr needs at least two entries; with 256
          // entries, i = 255 lands at x = 257.
          int x = 2 + i * 255 / (arr.length - 1);
          int y = (int) Math.round(257 - arr[i] * 255);
          if ( i > 0 ) g.drawLine(x0,y0,x,y);
          // Point markers are drawn only for short series; with 64 or more points, only the
          // connecting line is drawn.
          if ( arr.length < 64 ) g.fillRect(x - 1, y - 1, 3, 3);
          x0 = x;
          y0 = y;
      }

   }
}
