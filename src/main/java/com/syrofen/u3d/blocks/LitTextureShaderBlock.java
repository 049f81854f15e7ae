/*
 * Reads a lit texture shader block: fixed header fields, then one texture entry per set bit of the
 * shader channel mask, then metadata.
 */
package com.syrofen.u3d.blocks;

import com.syrofen.u3d.main.u3dTraverse;
import com.syrofen.u3d.memory.u3dBlock;

public class LitTextureShaderBlock extends BlockInstance
{
    public LitTextureShaderBlock(u3dBlock new_block)
    {
        super(new_block);
    }

    @Override
    public void read(u3dTraverse trav)
    {
        trav.startBlock(this.m_blockType.intValue(), "Lit Texture Shader");
        this.SetData(this.m_data);
        
        trav.putField("name", m_stream.getString().stringValue());
        
        trav.putField("attributes", m_stream.getU32().intValue());
        trav.putField("alphaTestRef", m_stream.getF32().floatValue());
        trav.putField("alphaTestFunc", m_stream.getU32().intValue());
        trav.putField("colorBlendFunc", m_stream.getU32().intValue());
        trav.putField("renderPassEnable", m_stream.getU32().intValue());
        
        // Kept as the loop mask because its set bits decide how many texture entries follow.
        int shChan = m_stream.getU32().intValue();
        trav.putField("shaderChannels", shChan);
        trav.putField("alphaTexChannels", m_stream.getU32().intValue());
        trav.putField("material", m_stream.getString().stringValue());
        
                
        short texMode;
        
        
        // x & (x - 1) clears the lowest set bit, so 5 (binary 101) becomes 4 then 0, giving two
        // entries; the loop also ends when bit 31 is set.
        for(; shChan!=0; shChan &= (shChan-1))
        {
            trav.startFieldGroup("texture");
            
            trav.putField("name", m_stream.getString().stringValue());
            trav.putField("intensity", m_stream.getF32().floatValue());
            trav.putField("blendFunc", m_stream.getU8().shortValue());
            trav.putField("blendSrc", m_stream.getU8().shortValue());
            trav.putField("blendC", m_stream.getF32().floatValue());
            
            texMode = m_stream.getU8().shortValue();
            trav.putField("texMode", texMode);
            
            this.traverseMatrix(trav, "texTransform");
            
            // Only modes 1, 2 and 3 carry an extra texWrap matrix; any other mode goes straight to
            // texRepeat, so this test keeps the stream aligned.
            if ((texMode==1 || texMode==2 || texMode==3))
                this.traverseMatrix(trav, "texWrap");
                
                
            trav.putField("texRepeat", m_stream.getU8().shortValue());
            
            trav.finishFieldGroup("texture");
        }
          
        this.readMetadata(trav);
        trav.finishBlock();
    }

}
