/*
 * Reads the file header block in fixed order, version, profile, declaration size, file size and
 * encoding, then emits every trailing F64 as a scale field; no metadata is read.
 */
package com.syrofen.u3d.blocks;

import com.syrofen.u3d.main.u3dTraverse;
import com.syrofen.u3d.memory.datatypes.F64;
import com.syrofen.u3d.memory.u3dBlock;

public class FileHeaderBlock extends BlockInstance
{

    public FileHeaderBlock(u3dBlock new_block)
    {
        super(new_block);
    }


    @Override
    public void read(u3dTraverse trav) 
    {
        trav.startBlock(this.m_blockType.intValue(), "File Header");
        this.SetData(this.m_data);
        
        trav.putField("vmaj", m_stream.getI16().shortValue());
        trav.putField("vmin", m_stream.getI16().shortValue());
        trav.putField("profile_identifier", m_stream.getU32().intValue());
        trav.putField("decl_size", m_stream.getU32().intValue());
        trav.putField("file_size", m_stream.getU64().longValue());
        trav.putField("ch_encode", m_stream.getU32().intValue());
        F64 scale=null;
        // Loops until getF64 returns null; with no trailing values no scale field is written.
        for (scale=m_stream.getF64(); scale!=null;scale=m_stream.getF64())
        {
            trav.putField("scale", scale.doubleValue());
        }
        
        
        trav.finishBlock();
    }

}
