/*
 * Configures a StringerRecognition bean for the frame algorithm and registers it as the inherited
 * m_bean, along with the undo names used for frame edits. setOptions runs in one of two ways.
 * Without asking, it writes a fixed set of defaults. With asking, it opens
 * Tool_Frame_OptionsDialog, fills it from the bean's current fields and, only after Ok, writes the
 * user's values back.
 */
package com.syrofen.imo.tools;

import com.syrofen.imo.IMOFrame;
import com.syrofen.jgdb.oracle.Beans.StringerRecognition;

import javax.swing.Icon;
import javax.swing.ImageIcon;

@SuppressWarnings("serial")
public class Tool_FrameStringer extends PreviewTool {
	private StringerRecognition stringer = null;
	final public String getName() {return "Frame";}
	final public String getDescription() {return "Frame";}
	
	private static String m_version = "3.0.1.2";
	
	final public String getVersion() {return m_version;}
	final public Icon getIcon() {
		return new ImageIcon(Tool_Optimizer.class.getResource("str_frame.gif"));
	}
	public Tool_FrameStringer() {
		super();
		stringer = new StringerRecognition();
		// stringer and m_bean refer to the same object, so values that setOptions writes through
		// stringer are also visible through m_bean.
		m_bean = stringer;
		m_undoUnitName = "Frame";
		m_undoUndoPresentationName = "Undo Frames";
		m_undoRedoPresentationName = "Redo Frames";
		
	}

	public void setOptions ( boolean ask ) {
		if ( !ask ) {
			stringer.setField("thickness", StringerRecognition.THICKMAX);
			stringer.setField("algo", StringerRecognition.FRAME);
			// The defaults are a crease angle of 0.5 and a quality of 20. Minimum diameter 0.0 and
			// maximum thickness Double.MAX_VALUE are the widest bounds a double range can express.
			stringer.setField("creaseAngle", new Double(0.5));
			stringer.setField("frameQ", new Integer(20));
			stringer.setField("frameMinDiam", new Double(0.0));
			stringer.setField("frameMaxThick", new Double(Double.MAX_VALUE));
		} else {
			Tool_Frame_OptionsDialog dialog = new Tool_Frame_OptionsDialog(IMOFrame.get());
			// The bean's thickness, creaseAngle and frameQ fields must already hold an Integer, a
			// Double and an Integer. Otherwise a cast fails, so setOptions(false) or an earlier
			// run has to set them first.
			dialog.setFields ( ((Integer)stringer.getField("thickness")).intValue(), 
							   ((Double)stringer.getField("creaseAngle")).doubleValue(),
							   ((Integer)stringer.getField("frameQ")).intValue() 
							);
			dialog.show();
			// Cancel, or an Ok whose text failed to parse, leaves m_result false, so the bean
			// keeps its previous settings.
			if (!dialog.m_result ) {
				return;
			}
            stringer.setField("algo", StringerRecognition.FRAME);
            stringer.setField("creaseAngle", new Double(dialog.result_creaseAngle));
            stringer.setField("frameQ", new Integer(dialog.result_quality));
			// The dialog has no inputs for diameter or maximum thickness, so both paths reset them
			// to the same open bounds.
			stringer.setField("frameMinDiam", new Double(0.0));
			stringer.setField("frameMaxThick", new Double(Double.MAX_VALUE));
			// Combo index 0 ("maximum") selects THICKMAX. Index 1 ("variance"), index 2
			// ("intermediate") and any other value all select THICKVAR.
			switch ( dialog.result_thickness ) {
				case 0: 
					stringer.setField("thickness", StringerRecognition.THICKMAX);
					break;
				case 1: 
					stringer.setField("thickness", StringerRecognition.THICKVAR);                  
					break;
				default: 
					stringer.setField("thickness", StringerRecognition.THICKVAR);
					break;
			}
		}		
	}
}
