/*
 * Decodes a priority update block, whose data holds one 32-bit value reported as "new priority",
 * followed by any metadata, between startBlock and finishBlock.
 */
package com.syrofen.u3d.blocks;

import com.syrofen.u3d.main.u3dTraverse;
import com.syrofen.u3d.memory.u3dBlock;

public class PriorityUpdateBlock extends BlockInstance
{
    public PriorityUpdateBlock(u3dBlock block)
    {
        super(block);
    };
    public void read(u3dTraverse traverse)
    {
        traverse.startBlock(m_blockType.intValue(), "Priority Update");
        SetData( m_data );
        traverse.putField("new priority", m_stream.getU32().intValue());
        readMetadata(traverse);
        traverse.finishBlock();
        
    }
}
