/*
 * Holds one parsed block's type, name, data size, metadata, resource and shader names, raw bytes,
 * parent link and child list as public fields. Either constructor fills these fields, and
 * hasChildren reports whether the child list has any entries.
 */
package com.syrofen.u3d.blocks;

import com.syrofen.u3d.main.MetaData;
import com.syrofen.u3d.main.parentInfo;

import java.util.Vector;

public class u3dProgressiveBlock {
    public int type;
    public String name;
    public int dataSize;
    public MetaData metadata;
    public String modelRes;
    public String litShaderName;
    public String materialName;
    public byte[]blockData;
    public parentInfo parent;
    public Vector children;
    
    /**
     * Leaves children null, unlike the full constructor, which starts with an empty Vector.
     */
    public u3dProgressiveBlock()
    {
        type = 0;
        name = "";
        dataSize = 0;
        metadata = null;
        modelRes = "";
        materialName = "";
        blockData = null;
        children = null;
        parent = null;
        litShaderName = "";
    }
    
    public u3dProgressiveBlock(int nType, String bName, int dtSz, MetaData mt, String mRes,String matName, byte[] data, parentInfo prnt, String shader)
    {
        type = nType;
        name = bName;
        dataSize = dtSz;
        metadata = mt;
        modelRes = mRes;
        materialName = matName;
        blockData = data;
        parent = prnt;
        children = new Vector();
        litShaderName = shader;
    }
    
    public boolean hasChildren()
    {
        // A null list, as left by the no-argument constructor, counts the same as an empty one.
        if ( children == null || children.size() == 0 )
            return false;
        return true;
    }
    
    
}
