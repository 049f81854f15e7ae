/*
 * Material and texture settings as paired getters and setters: whether a material is defined,
 * diffuse, emissive and specular colors, ambient intensity, shininess and transparency. It also
 * holds texture and texture-transform objects of any type, and Mesh creates and holds one.
 */
package com.syrofen.jgdb.api.gdb;

public interface Appearance {
    void setMaterialDefined(boolean defined);
    boolean getMaterialDefined();
    void setDiffuseColor(float[] color);
    float[] getDiffuseColor();
    void setEmissiveColor(float[] color);
    float[] getEmissiveColor();
    void setSpecularColor(float[] color);
    float[] getSpecularColor();
    void setAmbientIntensity(float intensity);
    float getAmbientIntensity();
    void setShininess(float shininess);
    float getShininess();
    void setTransparency(float transparency);
    float getTransparency();
    void setTexture(Object texture);
    Object getTexture();
    void setTextTransform(Object transform);
    Object getTextTransform();
}
