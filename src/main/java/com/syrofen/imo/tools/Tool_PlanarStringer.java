/*
 * Configures a planar stringer-recognition bean for a preview tool, either with fixed defaults or
 * with values from a modal options dialog. The constructor creates the bean and hands it to the
 * inherited fields along with undo labels, and setOptions writes named fields onto that same bean.
 * The dialog branch fills its form from the bean's current values, so its casts expect the Integer
 * and Double types the non-dialog branch stores.
 */
package com.syrofen.imo.tools;

import com.syrofen.imo.IMOFrame;
import com.syrofen.jgdb.oracle.Beans.StringerRecognition;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class Tool_PlanarStringer extends PreviewTool {

	private StringerRecognition stringer=null;
	private static String m_version = "3.0.1.2";

	public Tool_PlanarStringer()
	{
		stringer = new StringerRecognition();
		// The same object sits in both fields, so anything setOptions writes through stringer is
		// also seen through m_bean.
		m_bean = stringer;
		m_undoUnitName = "Planar";
		m_undoUndoPresentationName = "Undo Planars";
		m_undoRedoPresentationName = "Redo Planars";
	}

	public final String getName(){
		return "Planar";
	}

    public final String getDescription() { return "Planar"; }
    public final String getVersion(){ return m_version; }
    public final Icon getIcon(){
        return new ImageIcon(Tool_Optimizer.class.getResource("str_planar.gif"));
	}
	
	public void setOptions(boolean dialog) 
	{
		if(!dialog)
		{
			stringer.setField("algo",			StringerRecognition.PLANAR);
			stringer.setField("creaseAngle",	new Double(0.5));
			stringer.setField("planarQ",		new Integer(20));
			stringer.setField("planarMaxThick",	new Double(Double.MAX_VALUE));
			stringer.setField("planarMinEdge",	new Double(0.0001));
			stringer.setField("planarMaxAngle",	new Double(20.0));
			stringer.setField("thickness",		StringerRecognition.THICKMAX);
		}
		else 
		{			
			Tool_Planar_OptionsDialog dlg = new Tool_Planar_OptionsDialog(IMOFrame.get());
			// The stored thickness is passed as it is, and setFields subtracts one to pick the
			// combo entry; creaseAngle is narrowed from Double to float for the form.
			dlg.setFields(	((Integer)stringer.getField("thickness")).intValue(),
							(float)((Double)stringer.getField("creaseAngle")).doubleValue(),
							((Integer)stringer.getField("planarQ")).intValue(),
							((Double)stringer.getField("planarMaxAngle")).doubleValue(),
							((Double)stringer.getField("planarMinEdge")).doubleValue());
            dlg.show();
			// On Cancel, or when the window is closed, m_result stays false and the bean keeps its
			// previous fields.
			if(!dlg.m_result) return;
			stringer.setField("algo",			StringerRecognition.PLANAR);
			stringer.setField("creaseAngle",	new Double(dlg.result_creaseAngle));
			stringer.setField("planarQ",		new Integer(dlg.result_quality));
			stringer.setField("planarMaxThick",	new Double(Double.MAX_VALUE));
			stringer.setField("planarMinEdge",	new Double(dlg.result_lenght));
			stringer.setField("planarMaxAngle",	new Double(dlg.result_angle));
			// Combo index 0 stores THICKMAX and any other index stores THICKVAR, so choosing the
			// third entry, index 2, also stores THICKVAR.
			switch(dlg.result_thickness)
			{	case 0: stringer.setField("thickness", StringerRecognition.THICKMAX); break;
				default: stringer.setField("thickness", StringerRecognition.THICKVAR);
				}
		}
	}

}
