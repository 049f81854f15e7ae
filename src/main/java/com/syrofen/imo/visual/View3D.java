/*
 * AWT container that hosts one pluggable Render, loaded by reflection, and forwards startFrame,
 * renderGeometry and finishFrame to it with its pose applied. Mouse input drives the parent View.
 * Left drags rotate and right drags change distance, quick clicks cast a pick ray, and an optional
 * rectangle selection is drawn as an XOR rubber band. A quick right click opens a menu to switch
 * the render, toggle wireframe and headlight, and choose a background colour. These settings are
 * stored here and pushed to each newly loaded render.
 */
package com.syrofen.imo.visual;

import com.syrofen.imo.core.GeometryContainer;
import com.syrofen.imo.core.View;
import com.syrofen.jgdb.oracle.util.math.Pos;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

/**
 * 3-D Visualizer of Model
 */
public class View3D extends Container implements MouseMotionListener, MouseListener, ActionListener
{

    /**
     * Also added as a child component, so every implementation must be a Component; it is null
     * when no render is loaded.
     */
    private Render render;
    private View parent;
    private int mouseX, mouseY;
    private int mouseButtons = 0;
    /**
     * The caller's array is held by reference; renderGeometry writes element 2 and resets it to 0,
     * so it assumes that element is otherwise 0.
     */
    private float[] relativeMatrix;

    /**
     * These names serve as menu labels, as action commands and as package plus class names in
     * setRender.
     */
    private String[] renderNames = new String[]
    {
        "j3dRender",
        "softRender",
        "SoftRawRender"
    };

    // Base transformation values
    private double tgfov22 = Math.tan(0.392699075) * 2;
    /**
     * RGB components in 0..1, the same scale the colour dialog produces.
     */
    private float[] backColor = new float[]
    {
        0.0f, 0.375f, 0.0f
    };
    private boolean wireframe = false;
    private boolean headlight = true;

    public View3D(View parent, float[] relativeMatrix)
    {
        this.parent = parent;
        this.relativeMatrix = relativeMatrix;

        addMouseMotionListener(this);
        addMouseListener(this);
    }

    /**
     * This method sets render with given name.
     * The render must be a Component.
     */
    public boolean setRender(String name)
    {
        try
        {
            // The old render is removed and the field is cleared before loading, so a failed load
            // leaves no render rather than the previous one.
            if (this.render != null)
                this.remove((Component)render);

            render = null;
            // Render classes are looked up as a package and class of the same name, e.g.
            // softRender becomes com.syrofen.imo.visual.softRender.softRender.
            Class renderClass = Class.forName("com.syrofen.imo.visual." + name + "." + name);
            // This needs a public no-argument constructor; any exception on the way, such as a
            // missing class or a failed cast, makes the method return false.
            render = (Render)renderClass.newInstance();
            render.setParent(this);
            this.add((Component)render);
            ((Component)render).setSize(this.getSize());

            // These settings are stored here, so a newly loaded render matches the current state.
            render.setWireframe(wireframe);
            render.enableHeadlight(headlight);
            render.setBackColor(backColor);

            return true;
        } catch (Exception e)
        {
            return false;
        }
    }

    /**
     * This member calls startFrame method on inner render if any.
     */
    public void startFrame(GeometryContainer geometryContainer, float[] matrix,float navigationDistance)
    {
        if (this.render != null)
        {
            // Compute distance to back clip plane
            float[] matr = Pos.invertPos(Pos.multiplyPosPos(relativeMatrix, matrix));
            // The combined pose is inverted to give the camera origin and its forward (-z)
            // direction in model space.
            float[] orig = Pos.multiplyPosVec(matr, new float[3]);
            float[] dir = Pos.multiplyPosVecNoMove(matr, new float[] {0,0,-1});

            double backClipDistance = geometryContainer.touchPlane(dir, false);
            // touchPlane's result is taken as a distance along dir, and subtracting orig·dir makes
            // it relative to the camera. For example, 10 minus 4 gives 6, plus navigationDistance.
            backClipDistance-=(orig[0] * dir[0] + orig[1] * dir[1] + orig[2] * dir[2]);
            backClipDistance += navigationDistance;  // Camera is shifted back by navigationDistance when rendering

            render.startFrame(backClipDistance);
        }
    }

    /**
     * This member calls renderGeometry method on inner render if any.
     */
    public void renderGeometry(Geometry geom, float[] matrix, float navigationDistance, boolean selected)
    {
        // Element 2 holds -navigationDistance only for this call, which matches the camera shift
        // noted in startFrame.
        relativeMatrix[2] = -navigationDistance;
        if (render != null)
            render.renderGeometry(geom, Pos.multiplyPosPos(relativeMatrix, matrix), selected);
        relativeMatrix[2] = 0;
    }

    /**
     * This member calls finishFrame method on inner render if any.
     */
    public void finishFrame()
    {
        if (render != null)
            render.finishFrame();
    }

    /**
     * Lets the render request a geometry update from the parent view.
     */
    public void updateGeometry()
    {
        parent.updateGeometry();
    }

    /**
     * This method sets wireframe mode.
     */
    public void setWireframe(boolean value)
    {
        wireframe = value;
        if (render != null)
            render.setWireframe(value);
    }

    /**
     * This method enables headlight.
     */
    public void enableHeadlight(boolean value)
    {
        headlight = value;
        if (render != null)
            render.enableHeadlight(value);
    }

    /**
     * This method sets background color.
     */
    public void setBackColor(float[] color)
    {
        if (render != null)
            render.setBackColor(color);
    }

    /*
     * Rectangle selection mode passed to pickRectangle;
     * 3 - no rectangle selection
     */
    private int m_rectSelection = 3;

    /**
     * Set rectangle selection mode if m_rectSelection != 3
     */
    public void setRectSelection(int mode)
    {
        // Any value other than 3 is passed unchanged to parent.pickRectangle on the next
        // left-button release.
        m_rectSelection = mode;
    }

    // Rectangle buffer
    private boolean rectSelect = false;
    private int rectX0, rectX1;
    private int rectY0, rectY1;

    /**
     * Recalculate camera coordinates using mouse button information.
     * This member supports rectangle selection mode.
     */
    public void mouseDragged(MouseEvent arg0)
    {
        // Redrawing the old rectangle in XOR mode erases it before the new one is drawn.
        if (m_rectSelection != 3 && rectSelect)
        {
            Graphics graphics = this.getGraphics();
            // Delete old rectangle from screen
            drawRectangle();
            // Save new coordinates
            rectX1 = arg0.getX();
            rectY1 = arg0.getY();
            // Draw new rectangles
            drawRectangle();
        } else
        {
            // Scale is 300 pixels per unit, so a 150-pixel drag to the right gives dx = 0.5; dy is
            // positive when dragging upward.
            float dx = (float)(arg0.getX() - mouseX) / 300;
            float dy = (float)(mouseY - arg0.getY()) / 300;
            // Bit 1 is the left button and bit 2 the right; with both held the value is 3 and
            // neither branch runs.
            if (mouseButtons == 1)
            {
                float[] vec = new float[]
                {
                    -dy, dx, 0
                };
                // The rotation vector (-dy, dx, 0) in view space is turned into the parent's
                // frame, so a horizontal drag rotates about the view's vertical axis.
                parent.rotateView(Pos.multiplyPosVec(Pos.invertPos(relativeMatrix), vec));
            } else if (mouseButtons == 2)
            {
                // The factor is multiplicative: dragging up 300 pixels gives e^-1, about 0.37, and
                // dragging down the same amount gives about 2.72.
                parent.adjustDistance((float)Math.exp(-dy));
            }

            mouseX = arg0.getX();
            mouseY = arg0.getY();

        }
    }

    public void mouseMoved(MouseEvent arg0)
    {
        mouseX = arg0.getX();
        mouseY = arg0.getY();
    }

    /**
     * Time of the last mouse press; mouseClicked compares against it.
     */
    private long clickTime;

    public void mouseClicked(MouseEvent arg0)
    {
        // A click counts only within 300 ms of its press, so a slow press and release, as at the
        // end of a drag, does nothing.
        if (System.currentTimeMillis() - clickTime < 300)
        {
            if (arg0.getButton() == MouseEvent.BUTTON3)
            {
                JPopupMenu menu = new JPopupMenu();
                for (int i = 0; i < renderNames.length; i++)
                {
                    // The item is checked when the loaded class name ends with the entry, e.g.
                    // "...softRender.softRender".
                    JMenuItem item = new JCheckBoxMenuItem(renderNames[i], render != null && render.getClass().getName().endsWith(renderNames[i]));
                    item.addActionListener(this);
                    menu.add(item);
                }
                menu.addSeparator();
                JMenuItem item = new JCheckBoxMenuItem("Wireframe", wireframe);
                item.addActionListener(this);
                menu.add(item);
                item = new JCheckBoxMenuItem("Headlight", headlight);
                item.addActionListener(this);
                menu.add(item);
                item = new JMenuItem("Background color...");
                item.addActionListener(this);
                menu.add(item);
                menu.show(parent, arg0.getX(), arg0.getY());
            }
            if (arg0.getButton() == MouseEvent.BUTTON1)
            {
                Dimension dim = this.getSize();
                // The screen point becomes a direction at depth -1. tgfov22 is 2·tan(22.5°), about
                // 0.828, so with a width of 400, x = 300 maps to 0.25 × 0.828 ≈ 0.207. Y is
                // divided by the width as well, which keeps the pixels square.
                float[] dir = new float[]
                {
                    (float)(((float)arg0.getX() / dim.width - 0.5) * tgfov22),
                    (float)((dim.height * 0.5f - arg0.getY()) / dim.width * tgfov22), -1
                };

                // The ray and the backward axis are both expressed in the parent's frame before
                // picking.
                dir = Pos.multiplyPosVec(Pos.invertPos(relativeMatrix), dir);
                float[] dirBack = Pos.multiplyPosVec(Pos.invertPos(relativeMatrix), new float[]
                {
                    0, 0, 1
                });
                boolean ctrlKey = MouseEvent.getMouseModifiersText(arg0.getModifiers()).indexOf("Ctrl") >= 0;
                parent.click(dirBack, dir, arg0.getClickCount(), ctrlKey);
            }
        }
    }

    public void mousePressed(MouseEvent arg0)
    {
        // Start drawing rectangle if needed
        if (m_rectSelection != 3 && arg0.getButton() == MouseEvent.BUTTON1 && !rectSelect)
        {
            rectX0 = arg0.getX();
            rectY0 = arg0.getY();
            rectX1 = rectX0;
            rectY1 = rectY0;
            drawRectangle();
            rectSelect = true;
        }

        // Each button sets only its own bit, and mouseReleased clears only that bit.
        if (arg0.getButton() == MouseEvent.BUTTON1)
            mouseButtons |= 1;
        if (arg0.getButton() == MouseEvent.BUTTON3)
            mouseButtons |= 2;
        clickTime = System.currentTimeMillis();
    }

    public void mouseReleased(MouseEvent arg0)
    {
        if (arg0.getButton() == MouseEvent.BUTTON1)
            mouseButtons &= 2;
        if (arg0.getButton() == MouseEvent.BUTTON3)
            mouseButtons &= 1;

        // Make rectangle selection if needed
        if (rectSelect)
        {
            // Calculate borders
            if (rectX0 > rectX1)
            {
                // After the swaps, x0 <= x1 and y0 <= y1; drawRectangle computes the same box, so
                // the later call still erases it.
                int t = rectX0;
                rectX0 = rectX1;
                rectX1 = t;
            }
            if (rectY0 > rectY1)
            {
                int t = rectY0;
                rectY0 = rectY1;
                rectY1 = t;
            }

            // Get elements
            Dimension dim = this.getSize();
            float tgx1, tgx2, tgy1, tgy2;
            tgx1 = (float)(((float)rectX0 / dim.width - 0.5) * tgfov22);
            tgx2 = (float)(((float)rectX1 / dim.width - 0.5) * tgfov22);
            // Screen y grows downward, so the bottom edge rectY1 gives the smaller tangent tgy1.
            tgy1 = (float)((dim.height * 0.5f - rectY1) / dim.width * tgfov22);
            tgy2 = (float)((dim.height * 0.5f - rectY0) / dim.width * tgfov22);

            parent.pickRectangle(tgx1, tgx2, tgy1, tgy2, relativeMatrix, m_rectSelection);

            // Delete old rectangle from screen
            drawRectangle();
            // reset 
            setRectSelection(3);
            // The selection is one-shot: the mode is reset to 3 both here and in the parent.
            parent.setRectSelection(3);
            rectSelect = false;
        }
    }

    public void mouseEntered(MouseEvent arg0)
    {
    }

    public void mouseExited(MouseEvent arg0)
    {
    }

    /**
     * Paints the container and asks the parent view to update geometry.
     */
    synchronized public void paint(Graphics g)
    {
        super.paint(g);
        parent.updateGeometry();
    }

    /**
     * Keeps the render filling the whole container.
     */
    public void setBounds(int x, int y, int width, int height)
    {
        super.setBounds(x, y, width, height);
        if (render != null)
            ((Component)render).setBounds(0, 0, width, height);
    }

    public void actionPerformed(ActionEvent arg0)
    {
        String command = arg0.getActionCommand();
        for (int i = 0; i < renderNames.length; i++)
        {
            if (command.equals(renderNames[i]))
            {
                // A failed load leaves no render at all, because setRender has already removed the
                // old one.
                if (!this.setRender(command))
                {
                    JOptionPane.showMessageDialog(this, "Can't load render", "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
        if (command.equals("Wireframe"))
        {
            // Flipping the stored flag stays in step with the menu, since the menu is rebuilt from
            // these flags each time it opens.
            wireframe = !wireframe;
            if (render != null)
                render.setWireframe(wireframe);
        }
        if (command.equals("Headlight"))
        {
            headlight = !headlight;
            if (render != null)
                render.enableHeadlight(headlight);
        }
        if (command.equals("Background color..."))
        {
            // The dialog returns null on cancel; otherwise 0..255 channels are scaled to 0..1,
            // e.g. 96 becomes 0.376.
            Color col = JColorChooser.showDialog(this, "Set background color", new Color(backColor[0], backColor[1], backColor[2]));
            if (col != null)
            {
                backColor = new float[]
                {
                    col.getRed() / 255.0f, col.getGreen() / 255.0f, col.getBlue() / 255.0f
                };
                if (render != null)
                    render.setBackColor(backColor);
            }
        }
        // The repaint reaches paint, which asks the parent to update geometry.
        this.repaint();
    }

    /**
     * Draw rectangle with currently set coordinates.
     */
    private void drawRectangle()
    {
        if (render == null)
            return;

        int x0 = (rectX0 < rectX1) ? rectX0 : rectX1;
        int y0 = (rectY0 < rectY1) ? rectY0 : rectY1;

        // XOR drawing with white restores the pixels when the same rectangle is drawn twice, which
        // is how the rubber band is erased.
        Graphics graphics = ((Component)render).getGraphics();
        graphics.setXORMode(Color.WHITE);
        graphics.drawRect(x0, y0, Math.abs(rectX0 - rectX1), Math.abs(rectY0 - rectY1));
    }
}
