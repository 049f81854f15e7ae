package com.syrofen.imo.core;

import com.syrofen.imo.ProgressClient;

import java.awt.Frame;

import javax.swing.Icon;

/**
 * The IMO_Tool interface describes a tool working on an MO scene.
 *
 */
public interface IMO_Tool {
    /**
     * Returns the name of the tool.
     *
     * @return the name of the tool
     */
    public String getName();

    /**
     * Returns the description of the tool.
     *
     * @return the description of the tool
     */
    public String getDescription();

    /**
     * Returns the version of the tool.
     *
     * @return the version of the tool
     */
    public String getVersion();

    /**
     * Returns the icon of the tool.
     *
     * @return the icon of the tool
     */
    public Icon getIcon();

    /**
     * Sets a ProgressClient for sending the info about the progress or errrors.
     *
     * @param progressClient the ProgressClient instance.
     */
    public void setProgressClient(ProgressClient progressClient);

    /**
     * The method start tool.
     *
     *
     * @param parent the parent frame
     * @param scene MOScene is MO scene representation
     * @param v the view
     * @return true if operation is success and faslse if it is failed.
     */
    public boolean start(Frame parent, MOScene scene, View v);
}
