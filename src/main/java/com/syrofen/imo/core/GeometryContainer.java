/*
 * Declares the calls a geometry holder offers: adding, removing and updating View listeners,
 * handling clicks, touching a plane and picking a rectangle.
 */
package com.syrofen.imo.core;

public interface GeometryContainer 
{
	public void addListener(View v);
	public void remListener(View v);
	public void updateGeometry(View v);
	public void click(float[] vDir, float[] vPos, int count, boolean isSingle);
	
	public float touchPlane(float[] plane, boolean anyHit);
	public void pickRectangle(float l, float t, float r, float b, float[] rect, int count);
}
