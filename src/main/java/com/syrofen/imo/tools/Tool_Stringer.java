/*
 * Configures the stringer recognition bean for the preview tool framework. The constructor hands
 * the bean to PreviewTool through m_bean, and setOptions either writes fixed defaults into it or
 * opens the options dialog prefilled with its current values and writes back the user's thickness
 * mode, crease angle and spine point count on OK.
 */
package com.syrofen.imo.tools;

import com.syrofen.imo.IMOFrame;
import com.syrofen.jgdb.oracle.Beans.StringerRecognition;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class Tool_Stringer extends PreviewTool {
    
    private StringerRecognition stringer = null;
    private static String m_version = "3.0.1.2";
    public Tool_Stringer() {
        super();
        stringer = new StringerRecognition();
        // PreviewTool works on m_bean, so this assignment connects the base class to the same
        // object setOptions configures.
        m_bean = stringer;
    }
    public final String getName() {
        return "Stringer";
    }
    public final String getDescription() {
        return "Stringer";
    }
    public final String getVersion() {
        return m_version;
    }
    public final Icon getIcon() {
        return new ImageIcon(Tool_Optimizer.class.getResource("str_stringer.gif"));
    }
    /**
     * Called with false to load defaults and with true to let the user edit; the dialog branch
     * casts the current fields to Integer and Double, so it expects them set already, as the
     * default branch does.
     */
    public void setOptions(boolean showDialog) {
        if (!showDialog) {
            stringer.setField("algo", stringer.STRINGER);
            stringer.setField("creaseAngle", new Double(0.5));
            stringer.setField("stringerQ", new Integer(10));
            stringer.setField("stringerMinLen", new Double(0.0));
            stringer.setField("stringerMaxThick", new Double(Double.MAX_VALUE));
            stringer.setField("thickness", stringer.THICKMAX);
        } else {
            Tool_Stringer_OptionsDialog dialog = new Tool_Stringer_OptionsDialog(IMOFrame.get());
            dialog.setFields(((Integer)stringer.getField("thickness")).intValue(),
                    (float)((Double)stringer.getField("creaseAngle")).doubleValue(),
                            ((Integer)stringer.getField("stringerQ")).intValue());
            dialog.show();
            // Cancel leaves every bean field as it was.
            if (!dialog.m_result) return;
            
            stringer.setField("creaseAngle", new Double(dialog.result_creaseAngle));
            stringer.setField("stringerQ", new Integer(dialog.result_spinePoints));
            // Combo index 0 maps to THICKMAX; index 1, the "intermediate" index 2 and -1 when
            // nothing is selected all fall to THICKVAR.
            switch (dialog.result_thickness) {
                case 0:
                    stringer.setField("thickness", stringer.THICKMAX);
                    break;
                case 1:
                    stringer.setField("thickness", stringer.THICKVAR);
                    break;
                default:
                    stringer.setField("thickness", stringer.THICKVAR);
            }
            
        }
    }
}
