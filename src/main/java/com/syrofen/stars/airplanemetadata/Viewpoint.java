package com.syrofen.stars.airplanemetadata;

/**
 * This holds the position and orientation arrays exactly as given, without copying them. Later
 * changes to those arrays by the caller show up in the viewpoint.
 */
public class Viewpoint
{
 /*
 * camera position in model space
 */ 
 private final float[] m_position;

 /*
 * camera orientation in model space
 */ 
 private final float[] m_orientation;
	
 public Viewpoint(float[] position,float[] orientation)
 {
  m_position = position;
  m_orientation = orientation;	
 }
 
 public float[] getPosition()
 {
  return m_position;	
 }

 public float[] getOrientation()
 {
  return m_orientation;	
 }
}
