/*
 * Sets up the PreviewTool base as the FramePart tool. It installs a StringerRecognition bean as
 * m_bean, renames the undo entries, and moves the bean's named fields into and out of
 * Tool_FramePart_OptionsDialog.
 */
package com.syrofen.imo.tools;

import com.syrofen.imo.IMOFrame;
import com.syrofen.jgdb.oracle.Beans.StringerRecognition;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class Tool_FramePartStringer extends PreviewTool {
    private StringerRecognition stringer = null;
    private static String m_version = "3.0.1.2";

    public Tool_FramePartStringer() {
        stringer = new StringerRecognition();
        // m_bean is the instance the base class runs on each mesh, so it must be the same object
        // that setOptions configures.
        m_bean = stringer;

        m_undoUnitName = "FramePart";
        m_undoUndoPresentationName = "Undo FrameParts";
        m_undoRedoPresentationName = "Redo FrameParts";


    }


    public final String getName() {
        return "FramePart";
    }

    public final String getDescription() {
        return "FramePart";
    }

    public final String getVersion() {
        return m_version;
    }

    public final Icon getIcon() {
        // The image is resolved relative to the Tool_Optimizer class, not this one.
        return new ImageIcon(Tool_Optimizer.class.getResource("str_framepart.gif"));
    }

    public void setOptions(boolean showOptionsDlg) {
        // The false branch runs at every start and resets all fields; framePartMinLen and
        // framePartMaxThick are only ever set here because the dialog does not edit them.
        if (!showOptionsDlg) {
            stringer.setField("algo", StringerRecognition.FRAMEPART);
            stringer.setField("thickness", StringerRecognition.THICKMAX);

            stringer.setField("creaseAngle", new Double(0.5));
            stringer.setField("framePartQ", new Integer(10));
            stringer.setField("framePartMinLen", new Double(0));
            stringer.setField("framePartMaxThick", new Double(Double.MAX_VALUE));
            stringer.setField("framePartRect", new Boolean(false));
            stringer.setField("framePartConst", new Boolean(false));


        } else {

            Tool_FramePart_OptionsDialog d = new Tool_FramePart_OptionsDialog(IMOFrame.get());

            // The casts require each field to hold the boxed type shown; thickness is handed over
            // as an int that setFields turns into a list index.
            d.setFields(((Integer) stringer.getField("thickness")).intValue(),
                    ((Double) stringer.getField("creaseAngle")).doubleValue(),
                    ((Integer) stringer.getField("framePartQ")).intValue(),
                    ((Boolean) stringer.getField("framePartRect")).booleanValue(),
                    ((Boolean) stringer.getField("framePartConst")).booleanValue());

            d.show();
            // A cancelled or closed dialog leaves every bean field as it was.
            if (!d.m_result) return;


            stringer.setField("creaseAngle", new Double(d.result_creaseAngle));
            stringer.setField("framePartQ", new Integer(d.result_spinePoints));
            stringer.setField("framePartRect", new Boolean(d.result_rectangular));
            stringer.setField("framePartConst", new Boolean(d.result_constWidth));

            // Dialog index 0 sets THICKMAX; index 1 and any other index, including "intermediate"
            // at 2, set THICKVAR.
            switch (d.result_thickness) {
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
