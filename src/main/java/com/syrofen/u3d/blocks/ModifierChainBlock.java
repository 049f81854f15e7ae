/*
 * Decodes a modifier chain block: name, type, then an optional bounding sphere and bounding box
 * chosen by attribute bits. After padding, a count of nested blocks follows; these are read from
 * the same stream and dispatched to the traverser inside this block's startBlock and finishBlock
 * pair, followed by metadata.
 */
package com.syrofen.u3d.blocks;

import com.syrofen.u3d.main.u3dTraverse;
import com.syrofen.u3d.memory.u3dBlock;
import com.syrofen.u3d.memory.u3dBlockReader;

public class ModifierChainBlock extends BlockInstance
{
    public ModifierChainBlock(u3dBlock block)
    {
        super(block);
    };
    public void read(u3dTraverse traverse) throws Exception
    {
        traverse.startBlock(m_blockType.intValue(),"Modifier Chain");
        int i;
        int attr;
        int n;
        SetData(m_data);
        
        traverse.putField("name", m_stream.getString().stringValue());
        
        traverse.putField("type", m_stream.getU32().intValue());
        
        attr = m_stream.getU32().intValue();
        // Bit 0 adds a centre and radius and bit 1 adds box corners, so attr 3 reads 4 and then 6
        // floats, while attr 0 reads none.
        if((attr & 1) != 0)
        {
            traverse.putVec("bounding sphere center", m_stream.getF32().floatValue(), m_stream.getF32().floatValue(), m_stream.getF32().floatValue());
            
            traverse.putField("bounding sphere radius", m_stream.getF32().floatValue());
        }
        if((attr & 2) != 0)
        {
            traverse.putVec("bounding box min", m_stream.getF32().floatValue(), m_stream.getF32().floatValue(), m_stream.getF32().floatValue());
            
            traverse.putVec("bounding box max", m_stream.getF32().floatValue(), m_stream.getF32().floatValue(), m_stream.getF32().floatValue());
        }
        // skip the padding before the modifier count
        m_stream.skipPadding();
        
        n = m_stream.getU32().intValue();
        // The nested reader shares m_stream, so each nested block consumes this block's data in
        // sequence; n of zero reads none.
        u3dBlockReader reader = new u3dBlockReader(m_stream); 

        for (i = 0; i < n; i++)
        {
            u3dBlock block = reader.getNextBlock();
            block.read(traverse);
        }
        
        readMetadata(traverse);
        traverse.finishBlock();
        
        
        
    }    

}
