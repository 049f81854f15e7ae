/*
 * Decodes a model node block into traverser calls. The name, parent entries, model resource name
 * and visibility come from the data section, then key-value pairs come from the metadata section.
 * readMetadata emits those pairs as a "Metadata" field group whose values are either raw bytes or
 * strings.
 */
package com.syrofen.u3d.blocks;

import com.syrofen.u3d.main.u3dTraverse;
import com.syrofen.u3d.memory.datatypes.U32;
import com.syrofen.u3d.memory.u3dBlock;

public class ModelNodeBlock extends GroupNodeBlock {
    public ModelNodeBlock(u3dBlock block)
    {
        super(block);
    };//Model Node Block Constructor
    public void read(u3dTraverse traverse)
    {
        traverse.startBlock(m_blockType.intValue(), "Model Node");
        
        SetData( m_data );
        //add nodes for model block
        //Name
        traverse.putField("name", m_stream.getString().stringValue());
        
        // The parent entries sit between the name and the model resource, so this call must
        // consume exactly their bytes for the next string read to line up.
        traverseParentData(traverse);
        //Model Resource
        traverse.putField("modelResource", m_stream.getString().stringValue());
        //Visibility
        traverse.putField("visibility", m_stream.getU32().intValue());
        
        // Metadata
        
        readMetadata(traverse);
        
        traverse.finishBlock();
    };//end read method
    
    public void readMetadata(u3dTraverse traverse) {
        // An empty metadata section emits nothing, not even an empty group.
        if ( m_metaDataSize.intValue() == 0 )
            return;
        traverse.startFieldGroup("Metadata");
        
        // Switches the stream to the metadata bytes, so all data-section reads must already be
        // done.
        SetData( m_metadata );
        
        U32 out32 = new U32(0);
        out32 = m_stream.getU32();
        int pairCnt = out32.intValue();
        for ( int i = 0; i < pairCnt; i++ )
        {
            out32 = m_stream.getU32();
            int keyValuePairAttr = out32.intValue();
            String keyStr = m_stream.getString().stringValue();
            String valStr = new String();
            float flVal = 0.0f;
            // Bit 0 of the attribute word selects a length-prefixed byte value instead of a
            // string.
            if ( (keyValuePairAttr&1) == 1 )//binvalue
            {
                out32 = m_stream.getU32();
                int binvalSz = out32.intValue();
                // The length is checked against the whole metadata section size, so a negative or
                // oversized count fails before any bytes are read, with a message naming the key.
                if ( binvalSz < 0 || binvalSz > m_metaDataSize.intValue() )
                    throw new IllegalStateException("Invalid binary metadata size " + binvalSz + " for key \"" + keyStr + "\"");
                byte [] btArr = m_stream.getData(binvalSz);
                traverse.putField(keyStr, btArr);
            }
            else
            {
                valStr = m_stream.getString().stringValue();
                traverse.putField(keyStr, valStr);
            }

        }
        traverse.finishFieldGroup("Metadata");
    };//end ReadMetadata method
    
    
    
    
}
