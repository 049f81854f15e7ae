/*
 * Decodes a shading modifier block: name, chain index and attributes, then a count of shader
 * lists, each a count followed by that many shader names, then metadata.
 */
package com.syrofen.u3d.blocks;

import com.syrofen.u3d.main.u3dTraverse;
import com.syrofen.u3d.memory.u3dBlock;

public class ShadingModifierBlock extends BlockInstance
{
    public ShadingModifierBlock(u3dBlock block)
    {
        super(block);
    };
    public void read(u3dTraverse traverse)
    {
        traverse.startBlock(m_blockType.intValue(), "Shading Modifier");
        int i;
        int n;
        int m;
        SetData( m_data );
        traverse.putField("name", m_stream.getString().stringValue());
        
        traverse.putField("chainIndex", m_stream.getU32().intValue());
        
        traverse.putField("attributes", m_stream.getU32().intValue());
        
        n = m_stream.getU32().intValue();
        
        // Each list becomes its own "shaderList" group; for example counts 2, then 1 and 3, give
        // two groups holding one and three "shaderName" fields.
        for(i = 0; i < n; i++)
        {
            traverse.startFieldGroup("shaderList");
            m = m_stream.getU32().intValue();
            
            for(int j = 0; j < m; j++)
            {
                traverse.putField("shaderName", m_stream.getString().stringValue());
            }
            traverse.finishFieldGroup("shaderList");
        }
        
        readMetadata(traverse);
        traverse.finishBlock();
    }
}
