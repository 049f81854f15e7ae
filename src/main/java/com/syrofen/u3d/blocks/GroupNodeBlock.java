/*
 * Reads a group node block: its name, then a list of parents, each with a name and a sixteen-value
 * transform matrix inside a parentData field group, then metadata.
 */
package com.syrofen.u3d.blocks;

import com.syrofen.u3d.main.u3dTraverse;
import com.syrofen.u3d.memory.u3dBlock;

public class GroupNodeBlock extends BlockInstance
{
    public GroupNodeBlock(u3dBlock new_block)
    {
        super(new_block);
    }

    @Override
    public void read(u3dTraverse trav)
    {
        trav.startBlock(this.m_blockType.intValue(), "Group Node");
        this.SetData(this.m_data);
        
        trav.putField("name", m_stream.getString().stringValue());
        
        this.traverseParentData(trav);
        
        this.readMetadata(trav);
        
        trav.finishBlock();
    }

    protected void traverseParentData(u3dTraverse trav)
    {
        // Parent count comes first; zero parents emits no groups, and the matrix must follow each
        // parent's name in the stream.
        int n=m_stream.getU32().intValue();
        for(int i=0; i<n; i++)
        {
            trav.startFieldGroup("parentData");
                
                String s=m_stream.getString().stringValue();
                trav.putField("name", s);
                this.traverseMatrix(trav, "transform");
            
            trav.finishFieldGroup("parentData");
            
        }
        
        
    }
}
