package com.syrofen.stars.airplanemetadata;

import com.syrofen.stars.airplanemetadata.airplane.Airplane;
import com.syrofen.stars.airplanemetadata.airplane.Section;
import com.syrofen.stars.imagemanager.DBReportIM;
import com.syrofen.stars.imagemanager.ImageManager;
import com.syrofen.stars.imagemanager.RepairReportIM;
import com.syrofen.stars.imagemanager.exceptions.IGException;
import com.syrofen.stars.imagemanager.exceptions.IGInvalidParameterException;

import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * This collects VRML file URLs and builds report images from them. m_files persists between calls,
 * so every generate method renders every file added so far.
 */
public class ReportImageGenerator
{
 /* 
 * array of URL objects for adding to scene
 */ 
 private final Vector m_files =  new Vector();

/*
* add VRML file to scene
* @param VRMLFileURL - URL of VRML file
*/ 
 public final void addVRMLToScene(URL VRMLFileURL) throws IGException
 {
  /*
  * m_files stored all files (added in addVRMLToScene)
  */ 
  m_files.add(VRMLFileURL);
 }

/*
* generate DB FullBird reports images with templates
* @param metaDataURL - URL of File with metadata description
* @param templatesFolderURL - URL of folder where templates stores
* @param dotCollection - Collection of RepairDot DOTS
* @param resultsFolderURL - URL of folder where results will stores
* @param outputFilePrefix - prefix for report files
* @param properties - Properties object with important properties for create report images
* @return true if reports have successfully generated or throws IGException otherwise
*/ 
 public final boolean generateDBFullbirdReportImages(URL metaDataURL, 
 										URL templatesFolderURL,
 										Collection dotCollection,
 										URL resultsFolderURL,
 										String outputFilePrefix,
                                 Properties properties) throws IGException
 {
 /*
 * create Properties & metadata object
 */ 
 ExtProperies props = new ExtProperies(properties);
 AirplaneMetadata airplane = new AirplaneMetadata();
 if(!airplane.loadMetadata(metaDataURL))
  throw new IGInvalidParameterException("Metadata "+metaDataURL+" has no airplane element");
 /*
 * create DBReport object
 */ 
 DBReportIM report = new DBReportIM();

 /*
 * read initial rotation params and set it to Report object
 */ 
 float x = props.getPropertyFloat("imagemanager.repairreport.model.initialrotation.x");
 float y = props.getPropertyFloat("imagemanager.repairreport.model.initialrotation.y");
 float z = props.getPropertyFloat("imagemanager.repairreport.model.initialrotation.z");
 float angle = props.getPropertyFloat("imagemanager.repairreport.model.initialrotation.angle");
 report.setInitialRotation(x,y,z,angle);

 /*
 * adding VRML files to scene
 */ 
 int fromsections = props.getPropertyInteger("imagemanager.dbreport.createfromsections");
	// When createfromsections is 0, files are added without an offset. Any other value looks up a
	// section offset for each file.
	if(fromsections == 0)
	{
	 for(int i = 0;i<m_files.size();i++)
	 {
	  URL file = (URL)m_files.elementAt(i);
 	 report.addVRMLToScene(file);	 
	 }
	}
	else
	{
	 Section[] sections = airplane.getAirplane().getSections();
	 String[] sectionNames = new String[sections.length];
	 for(int ii=0;ii<sections.length;ii++)
	  sectionNames[ii] = sections[ii].getName();

	 for(int i = 0;i<m_files.size();i++)
	 {
    URL file = (URL)m_files.elementAt(i);
    String fileName = file.getFile();
    float offset = 0;
    for(int j=0;j<sections.length;j++)
    {
	  // The first section whose name appears anywhere in the file path sets the offset. A file
	  // that matches no section is added with offset 0.
	  if(fileName.indexOf(sectionNames[j])!=-1)
	   {
	 	offset = sections[j].getSectionOffset();
	 	break;
	   }
	}
    report.addVRMLToScene(file,offset);
	 }	
	}
 /*
 * set font properties
 */ 
 int shapeSize = setFontProperties_returnShapeSize(report,true,props);

 /*
 * set AntiAliasing
 */ 
 report.setProperty(2,new Integer(props.getPropertyInteger("imagemanager.antialiasing")));

 /*
 * set accuracy for hide objects
 */ 
 report.setDelta(props.getPropertyFloat("imagemanager.visibility.accuracy"));

 /*
 * hide Structure items
 */ 
 hideStructureItemsForDBReport(report,props);

 /*
 * set templates info (view types: 1 top, 2 bottom, 4 left, 8 right)
 */
 Airplane.Template[] templates = airplane.getAirplane().getTemplates();
 // This needs at least four templates, in the order top, bottom, left, right. Fewer throws
 // ArrayIndexOutOfBoundsException.
 report.setTemplate(1,
 							createURL(templatesFolderURL,templates[0].src),
 							templates[0].margin_top,
 							templates[0].margin_left,
 							templates[0].margin_right,
 							templates[0].margin_bottom
 							);
 report.setTemplate(2,
                    createURL(templatesFolderURL,templates[1].src),
                    templates[1].margin_top,
                    templates[1].margin_left,
                    templates[1].margin_right,
                    templates[1].margin_bottom
                    );
 report.setTemplate(4,
                    createURL(templatesFolderURL,templates[2].src),
                    templates[2].margin_top,
                    templates[2].margin_left,
                    templates[2].margin_right,
                    templates[2].margin_bottom
                    );
 report.setTemplate(8,
                    createURL(templatesFolderURL,templates[3].src),
                    templates[3].margin_top,
                    templates[3].margin_left,
                    templates[3].margin_right,
                    templates[3].margin_bottom
                    );

 /*
 * add dots to report
 */ 
 addDotsForDB(report,dotCollection,airplane.getAirplane(),shapeSize);

 /*
 * prepare images
 */ 
 report.prepareImages(resultsFolderURL.getFile()+"/",outputFilePrefix);

 // The method either returns true or throws; it never returns false.
 return true;
 }

/*
* generate DB Section reports images without templates
* @param dotCollection - Collection of RepairDot DOTS
* @param resultsFolderURL - URL of folder where results will stores
* @param outputFilePrefix - prefix for report files
* @param properties - Properties object with important properties for create report images
* @return true if reports have successfully generated or throws IGException otherways
*/ 
 public final boolean generateDBSectionReportImages(Collection dotCollection,
                                         URL resultsFolderURL,
                                         String outputFilePrefix,
                                         Properties properties) throws IGException
 {
 /*
 * create Properties object
 */ 
 ExtProperies props = new ExtProperies(properties);
 /*
 * create DBReport object
 */ 
 DBReportIM report = new DBReportIM();

 /*
 * read initial rotation params and set it to Report object
 */ 
 float x = props.getPropertyFloat("imagemanager.repairreport.model.initialrotation.x");
 float y = props.getPropertyFloat("imagemanager.repairreport.model.initialrotation.y");
 float z = props.getPropertyFloat("imagemanager.repairreport.model.initialrotation.z");
 float angle = props.getPropertyFloat("imagemanager.repairreport.model.initialrotation.angle");
 report.setInitialRotation(x,y,z,angle);

 /*
 * adding VRML files to scene
 */ 
 for(int i = 0;i<m_files.size();i++)
 {
  URL file = (URL)m_files.elementAt(i);
  report.addVRMLToScene(file);
 }

 /*
 * set font properties
 */ 
 int shapeSize = setFontProperties_returnShapeSize(report,false,props);

 /*
 * set AntiAliasing
 */ 
 report.setProperty(2,new Integer(props.getPropertyInteger("imagemanager.antialiasing")));

 /*
 * set accuracy for hide objects
 */ 
 report.setDelta(props.getPropertyFloat("imagemanager.visibility.accuracy"));

 /*
 * hide Structure items
 */ 
 hideStructureItemsForDBReport(report,props);

 /*
 * hide structure classes
 */ 
 String[] hides = props.getPropetryStringArray("imagemanager.repairreport.hideclasses");
 for(int h=0;h<hides.length;h++)
  report.hideStructureClass(hides[h]);

 /*
 * add dots to report
 */ 
 addDotsForDB(report,dotCollection,null,shapeSize);

 /*
 * prepare images
 */ 
 int width = props.getPropertyInteger("imagemanager.dbreport.imagewidth");
 int height = props.getPropertyInteger("imagemanager.dbreport.imageheight");
 report.prepareImagesWithoutTemplates(width,height,resultsFolderURL.getFile()+"/",outputFilePrefix);
 return true;
 }

/*
* generate RepairReportImage
* @param dotCollection - Collection of RepairDot objects
* @param reosultsFolderURL - URL of folder where results will stored
* @param outuputFileName - name of outpuf file
* @vparam viewpoint - Viewpoint object with Position, orientation (for viewpoint calculation)
* @param properties - Properties object with imporatnt properties for create report image.
* @return true if image successfully creating or throws IGException otherways
*/ 
 public final boolean generateRepairReportImage(Collection dotCollection,
                                 URL resultsFolderURL,
                                 String outputFileName,
                                 Viewpoint viewpoint,
                                 Properties properties) throws IGException
 {
 /*
 * Create Properties object
 */ 
 ExtProperies props = new ExtProperies(properties); 
 /*
 * create RepairReport object
 */ 
 RepairReportIM report = new RepairReportIM();

 /*
 * read repair report model initial rotation params and set it to Report object
 */ 
 float x = props.getPropertyFloat("imagemanager.repairreport.model.initialrotation.x");
 float y = props.getPropertyFloat("imagemanager.repairreport.model.initialrotation.y");
 float z = props.getPropertyFloat("imagemanager.repairreport.model.initialrotation.z");
 float angle = props.getPropertyFloat("imagemanager.repairreport.model.initialrotation.angle");
 report.setInitialRotation(x,y,z,angle);

 /*
 * Make Some Structure Classes Transparent :
 * ReadTransparentClasses & Set transparency for this classes
 */ 
 makeStructureClassTransparent(report,props.getPropetryStringArray("imagemanager.repairreport.transparentclasses"));
 // The transparent classes are registered before any VRML files are added to the scene.
 report.setTransparensy(props.getPropertyFloat("imagemanager.transparency"));

 
 /*
 * adding VRML files to scene
 */ 
 for(int i = 0;i<m_files.size();i++)
 {
  URL file = (URL)m_files.elementAt(i);
  report.addVRMLToScene(file);
 }

 /*
 * set AntiAliasing
 */ 
 report.setProperty(2,new Integer(props.getPropertyInteger("imagemanager.antialiasing")));

 /*
 * set accuracy for hide objects
 */ 
 report.setDelta(props.getPropertyFloat("imagemanager.visibility.accuracy"));

 /*
 * set background color
 */ 
 float[] backGroundColor = new float[3];
 backGroundColor[0] = props.getPropertyFloat("imagemanager.backgroungcolor.red");
 backGroundColor[1] = props.getPropertyFloat("imagemanager.backgroungcolor.green");
 backGroundColor[2] = props.getPropertyFloat("imagemanager.backgroungcolor.blue");
 report.setBackground(backGroundColor);
 
 /*
 * set dot shape size params
 */ 
 float dotSizePower = props.getPropertyFloat("imagemanager.repairreport.dotshape.sizepower");
 float dotSizeMult = props.getPropertyFloat("imagemanager.repairreport.dotshape.sizemult");
 report.setDotSizeParams(dotSizePower,dotSizeMult);

 /*
 * hide structure classes
 */ 
 String[] hides = props.getPropetryStringArray("imagemanager.repairreport.hideclasses");
 for(int h=0;h<hides.length;h++)
  report.hideStructureClass(hides[h]);

 /*
 * add dots to report
 */ 
 addDotsForRR(report,dotCollection);

 /*
 * prepare images
 */ 
 int width = props.getPropertyInteger("imagemanager.repairreport.imagewidth");
 int height = props.getPropertyInteger("imagemanager.repairreport.imageheight");
 
 // The viewpoint is checked only after the whole scene is built, so a null viewpoint throws after
 // that work is done.
 if(viewpoint == null)
   throw new IGInvalidParameterException("Viewpoint object is null");
 if(viewpoint.getPosition() == null || viewpoint.getOrientation() == null)
   throw new IGInvalidParameterException("Viewpoint object contain null position or orientation");
 report.setViewpoint(viewpoint.getPosition(),viewpoint.getOrientation());

 report.setImageSize(width,height);
 // The result is written to the results folder path with "/" appended, followed by the file name.
 report.prepareImage(resultsFolderURL.getFile()+"/",outputFileName);
 
 return true;
 }

/*
* private method - create URL
* @param prefix
* @param filename
* @return new URL(prefix/filename)
* @throws IGException
*/ 
 private final URL createURL(URL prefix,String filename) throws IGException
 {
 URL ret = null;
 try
 {
  // Query and fragment of the prefix are dropped, and "/" is always added. For example, path "/t"
  // with "a.wrl" gives "/t/a.wrl", and a path ending in "/" gives a double slash.
  ret = new URL(prefix.getProtocol(),prefix.getHost(),prefix.getPort(),prefix.getPath()+"/"+filename);
 }
 catch(Exception ex)
 {
  throw new IGInvalidParameterException("URL exception on "+filename+" with url "+prefix.toString()+" :"+ex.toString());
 }
 return ret;
 }

 /**
  * A single-argument form that wraps a malformed-URL failure in IGInvalidParameterException.
  */
 private final URL createURL(String fileName) throws IGException
 {
  URL ret = null;
  try
  {
   ret = new URL(fileName);
  }
 catch(Exception ex)
  {
   throw new IGInvalidParameterException("URL exception on "+fileName+":"+ex.toString());
  }
  return ret;	
}

 private final void hideStructureItemsForView(DBReportIM report,int view,String[] hides)
 {
  for(int i=0;i<hides.length;i++)
   report.hideStructureItems(view,hides[i]);	
 }

 private final void makeStructureClassTransparent(RepairReportIM report,String[] hides)
 {
  for(int i=0;i<hides.length;i++)
   report.makeStructureClassTransparent(hides[i]);	
 }

private final void hideStructureItemsForDBReport(DBReportIM report,ExtProperies props) throws IGException
{
 // The view codes match setTemplate: 1 top, 2 bottom, 4 left, 8 right. Missing keys throw
 // IGInvalidParameterException, while empty values hide nothing.
 hideStructureItemsForView(report,4,props.getPropetryStringArray("imagemanager.dbreport.hideitems.leftview"));
 hideStructureItemsForView(report,8,props.getPropetryStringArray("imagemanager.dbreport.hideitems.rightview"));
 hideStructureItemsForView(report,1,props.getPropetryStringArray("imagemanager.dbreport.hideitems.topview"));
 hideStructureItemsForView(report,2,props.getPropetryStringArray("imagemanager.dbreport.hideitems.downview"));
}

/**
 * The font key differs between full-bird and section reports. The character count, dot size and
 * font color keys are the same for both.
 */
private final int setFontProperties_returnShapeSize(DBReportIM report,boolean fullbird,ExtProperies props) throws IGException
{
 /*
 * get font Alias for dbfullbird or section reports
 */
 String fontAlias = null;
 if(fullbird)
   {
    fontAlias = props.getProperty("imagemanager.dbfullbird.font");
    if(fontAlias == null)
 	 throw new IGInvalidParameterException("Propetry "+"imagemanager.dbfullbird.font is NULL");
   }
 else
    {
 	 fontAlias = props.getProperty("imagemanager.dbsection.font");
 	 if(fontAlias == null)
 	  throw new IGInvalidParameterException("Propetry "+"imagemanager.dbsection.font is NULL");
 	}
 /*
 * get font properties for dbreport
 */
 int cSize = props.getPropertyInteger("imagemanager.dbreport.font.characters");
 int ssize = props.getPropertyInteger("imagemanager.dbreport.dotshape.size");
 float fcr = props.getPropertyFloat("imagemanager.fontcolor.red");
 float fcg = props.getPropertyFloat("imagemanager.fontcolor.green");
 float fcb = props.getPropertyFloat("imagemanager.fontcolor.blue");
   
 /*
 * set properties to report object
 */ 
 report.setFontProperties(
 			fontAlias,
 			cSize,
 			new float[] {fcr,fcg,fcb});
 
 return ssize;
}

 private final void addDotsForDB(DBReportIM report,Collection dots, Airplane airplane,int shapeSize) throws IGException
{
 Iterator dotsIterator = dots.iterator();
 while (dotsIterator.hasNext())
 {
  Object obj = dotsIterator.next();
  // A null element throws NullPointerException here, and any other type aborts with
  // IGInvalidParameterException. Dots already added to the report stay there.
  if(!(obj instanceof RepairDot))
   throw new IGInvalidParameterException("Dots Collection contain not Dot object :"+obj.getClass().toString());
  RepairDot dot = (RepairDot)obj;
  // A new Location is built so that shifting z for a section does not change the dot's own
  // coordinates.
  ImageManager.Location location = new ImageManager.Location(dot.m_location.x,dot.m_location.y,dot.m_location.z);
  if(airplane!=null && dot.m_sectionCode!=null)
  {
   // A dot whose section code is null or matches no section keeps its z unchanged.
   Section section = airplane.getSectionByPattern(dot.m_sectionCode);
   if(section!=null)
   {
    float offset = section.getSectionOffset();
    // Subtracting the offset cancels the +sectionOffset in LocationVRMLCoord. For example, z=-60
    // with offset 40 gives -100, which is -bsta.
    location.z = location.z - offset;
   }
  }
  report.addDot(dot.m_label,
 				dot.m_sectionCode,
				location,
				dot.m_shapeType,
				shapeSize,
				dot.m_color);
 }
}

private final void addDotsForRR(RepairReportIM report,Collection dots) throws IGException
{
 Iterator dotsIterator = dots.iterator();
 while (dotsIterator.hasNext())
 {
  Object obj = dotsIterator.next();
  if(!(obj instanceof RepairDot))
   throw new IGInvalidParameterException("Dots Collection contain not Dot object :"+obj.getClass().toString());
  RepairDot dot = (RepairDot)obj;
  ImageManager.Location location = new ImageManager.Location(dot.m_location.x,dot.m_location.y,dot.m_location.z);
  report.addDot(dot.m_sectionCode,
 				location,
				dot.m_normal,
				dot.m_shapeType,
				dot.m_color);
 }

}
}
