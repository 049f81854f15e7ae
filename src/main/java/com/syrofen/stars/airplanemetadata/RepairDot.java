package com.syrofen.stars.airplanemetadata;

/**
 * A marker for a repair location. The constructor and the color and normal setters copy the first
 * three elements of the arrays they are given. The getters hand out the internal arrays and the
 * LocationVRMLCoord object itself, so callers can change them.
 */
public class RepairDot
{
 /* 
 * NoShape
 */ 
 public static final int DOTTYPE_NOSHAPE = 0;

 /* 
 * Cube Shape
 */ 
 public static final int DOTTYPE_BOX = 1;

/* 
* Sphere Shape
*/ 
 public static final int DOTTYPE_SPHERE =2;

/* 
* Prisme (v-like) Shape
*/ 
 public static final int DOTTYPE_PRISME = 3;

/* 
* Cross Shape
*/ 
 public static final int DOTTYPE_CROSS = 4;

/* 
* Label of dot
*/ 
 protected String m_label;

/* 
* SectionCode is a template whitch have to be contained in section name that will containd dot on part of model 
* for correct coodinates caclulation
*/ 
 protected String m_sectionCode; 

/* 
* Location in Model coordinates (see LocationVRMLCoord)
*/ 
 protected LocationVRMLCoord m_location;

/* 
* ShapeType of Dot (see DOTTYPE_xxx constants)
*/ 
 protected int m_shapeType;

/* 
* Color of dot
*/ 
 protected float[] m_color;

/* 
* Normal to dot 
*/ 
 protected float[] m_normal;

/*
* constructor
* @param label - Label of Dot (can be null)
* @param sectionCode - section Code that will contain dot on part of model (can be null)
* @parma shapeType - (see DOTTYPE_xxx constants)
* @param color - color of dot float[] {red,green,blue}.
* @param normal - normal to dot float[] {x,y,z}.
* @param location - location on part of model
*/ 
 public RepairDot(String label, String sectionCode, int shapeType, float[] color, float[] normal, LocationVRMLCoord location)
 {
  m_label = label;
  m_sectionCode = sectionCode;
  m_shapeType = shapeType;
  // Only indexes 0 to 2 are read. A shorter array throws ArrayIndexOutOfBoundsException, a longer
  // one is cut down to three values, and a null color or normal throws NullPointerException.
  m_color = new float[]{color[0],color[1],color[2]};
  m_normal = new float[]{normal[0],normal[1],normal[2]}; 
  // This copies the location, so a null location throws NullPointerException here. Unlike the
  // constructor, setLocation(LocationVRMLCoord) stores the reference it is given.
  m_location = new LocationVRMLCoord(location);
 }

/*
* set label
* @param label 
*/ 
 public final void setLabel(String label)
 {
  m_label = label;	 
 }

/* 
* get label
* @return label
*/ 
public final String getLabel()
{
 return m_label;	
}

/*
* set SectionCode that correspond part of model contain repaired dot
* @param sectionCode
*/ 
public final void setSectionCode(String sectionCode)
{
 m_sectionCode = sectionCode;	
}

/*
* get SectionCode
* @retrun SetcionCode - template contained in section name
*/
public final String getSectionCode()
{
 return m_sectionCode;	
}

/* 
* set location
* @param location
*/ 
public final void setLocation(LocationVRMLCoord location)
{
 // The object is stored as given, without a copy.
 m_location = location;
}

/*
* set location
* @param location float[] {x,y,z}
*/ 
public final void setLocation(float[] location)
{
 m_location = new LocationVRMLCoord(location[0],location[1],location[2]);

}

/*
* set location
* @param x
* @param y
* @param z 
*/ 
public final void setLocation(float x,float y, float z)
{
 m_location = new LocationVRMLCoord(x,y,z);
}

/*
* get Location object with Coordinates
* @return Location object
*/ 
public final LocationVRMLCoord getLocation()
{
 return m_location;
}

/*
* set shape type 
* @param type - DOTTYPE_xx constants
*/ 
public final void setShapeType(int type)
{
 m_shapeType = type;	
}

/*
* get shape type
* @return shape type (see DOTTYPE_xxx constants)
*/ 
public final int getShapeType()
{
 return m_shapeType;
}

/* 
* set color of dot
* @param color float[] {red,green,blue}, accuracy [0,1]
*/ 
public final void setColor(float[] color)
{
 m_color = new float[]{color[0],color[1],color[2]};	
}

/*
* get color
* @return float[] {red,green,blue}
*/ 
public final float[] getColor()
{
 return m_color;	
}

/*
* set normal
* @param normal float[] {x,y,z}
*/ 
public final void setNormal(float[] normal)
{
 m_normal = new float[]{normal[0],normal[1],normal[2]};
}

/*
* get normal
* @return float[] {x,y,z}
*/ 
public final float[] getNormal()
{
 return m_normal;
}
}
