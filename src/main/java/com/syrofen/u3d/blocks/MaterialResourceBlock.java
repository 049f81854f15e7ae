/*
 * Decodes a material resource block and reports each value to the traverser. It reads the name, an
 * attribute word, four RGB colour sets, reflectivity and opacity, then any metadata, all between
 * startBlock and finishBlock.
 */
package com.syrofen.u3d.blocks;

import com.syrofen.u3d.main.u3dTraverse;
import com.syrofen.u3d.memory.u3dBlock;

public class MaterialResourceBlock extends BlockInstance
{
    public MaterialResourceBlock(u3dBlock block)
    {
        super(block);
    };//Material Resource Block Constructor
    public void read(u3dTraverse traverse)
    {
        traverse.startBlock(m_blockType.intValue(), "Material Resource");
        
        // Every m_stream read below takes the next bytes of the data section, so the order of
        // these calls must match the block's byte layout.
        SetData( m_data );
        
        // material resource name
        traverse.putField("name", m_stream.getString().stringValue());
        
        // attributes
        traverse.putField("attributes", m_stream.getU32().intValue());
        traverceRGBData(traverse, "ambientColor",1);
        traverceRGBData(traverse, "diffuseColor",1);
        traverceRGBData(traverse, "specularColor",1);
        traverceRGBData(traverse, "emissiveColor",1);
        traverse.putField("reflectivity", m_stream.getF32().floatValue());
        traverse.putField("opacity", m_stream.getF32().floatValue());
        
        readMetadata(traverse);
        
        traverse.finishBlock();
    };//end read method
}
