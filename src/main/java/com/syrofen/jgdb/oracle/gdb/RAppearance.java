/*
 * Holds material settings for an appearance, with defaults of 0.8 grey diffuse, black emissive and
 * specular, 0.2 ambient intensity and shininess, and no transparency. Each color setter copies the
 * first three components into a new array, so later changes to the caller's array leave it
 * untouched. The getters return the stored arrays themselves.
 */
package com.syrofen.jgdb.oracle.gdb;

import com.syrofen.jgdb.api.gdb.Appearance;

public class RAppearance implements Appearance
{
    public final void setMaterialDefined(boolean mdef)
    { m_materialDefined=mdef; }

    public final boolean getMaterialDefined()
    { return m_materialDefined; }

    /**
     * The array needs at least three elements, or an ArrayIndexOutOfBoundsException is thrown; any
     * further elements are ignored.
     */
    public final void setDiffuseColor(float[] diff)
    {
        m_diffuse = new float[] {
                                diff[0],
                                diff[1],
                                diff[2]
                                };
    }

    public final float[] getDiffuseColor()
    { return m_diffuse; }

    public final void setEmissiveColor(float[] diff)
    { m_emissive = new float[] {
                                diff[0],
                                diff[1],
                                diff[2]
                                };
    }

    public final float[] getEmissiveColor()
    { return m_emissive; }

    public final void setSpecularColor(float[] diff)
    { m_specular = new float[] {
                                diff[0],
                                diff[1],
                                diff[2]
                                };
    }

    public final float[] getSpecularColor()
    { return m_specular; }

    public final void setAmbientIntensity(float diff)
    { m_ambientIntensity=diff; }

    public final float getAmbientIntensity()
    { return m_ambientIntensity; }

    public final void setShininess(float diff)
    { m_shininess=diff; }

    public final float getShininess()
    { return m_shininess; }

    public final void setTransparency(float diff)
    { m_transparency=diff; }

    public final float getTransparency()
    { return m_transparency; }

    /**
     * Texture and texture transform are kept as plain objects and are never read here.
     */
    public final void setTexture(Object diff)
    { m_texture=diff; }

    public final Object getTexture()
    { return m_texture; }

    public final void setTextTransform(Object diff)
    { m_textureTtansform=diff; }

    public final Object getTextTransform()
    { return m_textureTtansform; }

    private boolean m_materialDefined = false; ///< material availability flag

    private float m_ambientIntensity = 0.2f;
    private float m_shininess = 0.2f;
    private float m_transparency = 0.0f;
    
    private float [] m_diffuse = new float[] {0.8f, 0.8f, 0.8f};
    private float [] m_emissive = new float[] {0.0f, 0.0f, 0.0f};
    private float [] m_specular = new float[] {0.0f, 0.0f, 0.0f};
    private Object m_texture = null;
    private Object m_textureTtansform = null;
}
