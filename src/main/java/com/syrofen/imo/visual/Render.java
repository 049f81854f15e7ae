package com.syrofen.imo.visual;

/**
 * This interface defines a render interface for View3D
 */
public interface Render
{
    /**
     * This member is meant to set parent view.
     */
    public void setParent(View3D parent);

    /**
     * This member starts a new frame with the given back clip distance.
     */
    public void startFrame(double backClipDistance);

    /**
     * This member is meant to add geometry to render.
     */
    public void renderGeometry(Geometry geom, float[] matrix, boolean selected);

    /**
     * This member finishes the current frame.
     */
    public void finishFrame();

    /**
     * Sets wireframe display if needed.
     */
    public void setWireframe(boolean wireframe);

    /**
     * Sets headlight if needed.
     */
    public void enableHeadlight(boolean value);

    /**
     * Sets background color if needed.
     */
    public void setBackColor(float[] color);
}
