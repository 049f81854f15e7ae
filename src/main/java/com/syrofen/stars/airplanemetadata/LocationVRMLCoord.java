package com.syrofen.stars.airplanemetadata;

import com.syrofen.stars.imagemanager.ImageManager;

/* 
* Coordinate in model space : (-BBL, BWL, -BSTA + section_offset)
* BBL, BSTA and BWL parameters of aircrafts sections
*/ 
public class LocationVRMLCoord
{
 /*
 * x = -BBL
 */
 protected final float x;
 /*
 * y = BWL
 */
 protected final float y;
 /*
 * z = -BSTA + sectionOffset
 */
 protected final float z;

/*
* Constuctor
* @param x
* @param y
* @param z
*/
 public LocationVRMLCoord(float x,float y,float z)
 {
  this.x = x;
  this.y = y;
  this.z = z; 
 }

/*
* Copy Constructor
* @param location - coordinates whitch will be copied
*/
 public LocationVRMLCoord(LocationVRMLCoord location)
 {
 	this.x = location.x;
 	this.y = location.y;
 	this.z = location.z;
 }
 
/*
* Constuctor
* @param location - object whitch store BBL, BWL, BSTA parameters
* @param sectionOffset - offset of apropriate section
*/ 
 protected LocationVRMLCoord(AirplaneFuselageLocation location,float sectionOffset)
 {
 	// This maps fuselage parameters into model space. For example, bbl=10, bwl=5, bsta=100 with
 	// offset 40 gives (-10, 5, -60).
 	x = -location.bbl;
 	y = location.bwl;
 	z = -location.bsta+sectionOffset;
 }

/*
* get LocationIM object from current coordinates
* @return LocationIM
*/ 
protected final ImageManager.Location getLocationIM()
{
 return new ImageManager.Location(x,y,z); 
}

/*
* get current Coordinates as Array
* @return float[] {x,y,z}
*/ 
public final float[] getCoordArray()
{
 return new float[] {x,y,z};   
}
}
