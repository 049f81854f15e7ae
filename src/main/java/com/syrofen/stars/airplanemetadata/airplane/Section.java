/*
 * Reads one section element of the airplane metadata, querying the DOM again on every call with
 * nothing cached. Besides the raw id and code, it derives a short name from the id, an offset from
 * offset-bsta, a bounding box from boundbox/center and boundbox/size, and file paths from the
 * first two vrmlfile children.
 */
package com.syrofen.stars.airplanemetadata.airplane;

import com.syrofen.jgdb.oracle.Beans.BoundBox;
import com.syrofen.jgdb.oracle.util.math.Vec3d;

import java.util.Vector;

import org.w3c.dom.Element;

public class Section {
    private final Element m_node;
    private final String m_nameRoot;

    public Section (Element node, String nameRoot) {
        m_node = node;
        m_nameRoot = nameRoot;
    }

    public final String getID() {
        return m_node.getAttribute("id");
    }

    public final String getSectionCode() {
        return m_node.getAttribute("code");
    }

    /**
     * An absent, empty or unparsable offset-bsta gives 0, so these cases look the same as a real
     * zero. The value "12.5" gives 12.5.
     */
    public final float getSectionOffset() {
        String offset = m_node.getAttribute("offset-bsta");
        
        if (offset == null) {
            return 0;
        }
        if (offset.equals("")) {
            return 0;
        }

        try {
            return Float.valueOf(offset).floatValue();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns null when boundbox, center or size is missing, but a missing or non-numeric
     * coordinate throws NumberFormatException. bbl maps to x, bwl to y and bsta to z, and only the
     * center's x and z are negated. Example: center bsta 100, bwl 10, bbl 4 with size 20, 6, 8
     * gives min (-8, 7, -110) and max (0, 13, -90).
     */
    public final BoundBox getSectionBB() {
        Element bb = (Element)Airplane.getChildNodeByName(m_node, "boundbox");
        if (bb == null) {
            return null;
        }
        
        Element center = (Element)Airplane.getChildNodeByName(bb, "center");
        Element size = (Element)Airplane.getChildNodeByName(bb, "size");
        
        if (center == null || size == null) {
            return null;            
        }
        
        float cz = -Float.valueOf(center.getAttribute("bsta")).floatValue();
        float cy = Float.valueOf(center.getAttribute("bwl")).floatValue();
        float cx = -Float.valueOf(center.getAttribute("bbl")).floatValue();
        
        Vec3d centerv = new Vec3d(cx, cy, cz);
        
        float sz = Float.valueOf(size.getAttribute("bsta")).floatValue();
        float sy = Float.valueOf(size.getAttribute("bwl")).floatValue();
        float sx = Float.valueOf(size.getAttribute("bbl")).floatValue();
        
        Vec3d sizev = new Vec3d(sx, sy, sz);
        
        sizev.mul(0.5);
        
        BoundBox bbox = new BoundBox();
        bbox.m_bbMin = Vec3d.sub_c(centerv, sizev);
        bbox.m_bbMax = Vec3d.add_c(centerv, sizev);
        
        return bbox;
    }
    
    /**
     * Drops the first two underscore-separated parts, so "a_b_WING_TIP" gives "WING_TIP". An id
     * with fewer than three parts, such as "a_b", is returned whole.
     */
    public final String getName() {
        String id = m_node.getAttribute("id");
        String[] ids = id.split("_");
        if (ids.length < 3) {
            return id;
        }
        String name="";
        for (int i = 2; i < ids.length; i++) {
            name = name + ids[i] +"_";
        }
        name = name.substring(0,name.length()-1);
        return name;
    }


    private static final String FILEPREFIX1 = "_STR.WRL";
    private static final String FILEPREFIX2 = "_SKN.WRL";
    
    /**
     * Needs at least two vrmlfile children, or elementAt throws; any children past the second are
     * ignored. The prefix is joined with no separator, so "dir/" and "S.WRL" give "dir/S.WRL".
     */
    public final String[] getFilesBasedOnPrefix(String prefix) {
        String[] result = new String[2];

        Vector vrmlfiles = Airplane.getChildNodesByName(m_node, "vrmlfile");
        for (int i = 0; i < 2; i++) {
            Element node = (Element)vrmlfiles.elementAt(i);
            result[i] = prefix + node.getAttribute("src");
        }
        
        return result;
    }


}
