/*
 * Reads a mesh declaration block, emits its header fields, and leaves two entries keyed by the
 * mesh name for the continuation blocks: an eleven-entry list of counts and floats in
 * trav.blockInfo, and per-shading texture layer counts in trav.textureLayers. Both are stored only
 * after the block and its metadata read without error.
 */
package com.syrofen.u3d.blocks;

import com.syrofen.u3d.main.u3dTraverse;
import com.syrofen.u3d.memory.u3dBlock;

import java.util.Vector;

public class CLODMeshBlock extends BlockInstance
{
    
    public CLODMeshBlock(u3dBlock new_block)
    {
        super(new_block);
    }
        
    @SuppressWarnings("unchecked")
    @Override
    public void read(u3dTraverse trav) throws Exception
    {
        trav.startBlock(this.m_blockType.intValue(), "CLOD Mesh Declaration");
        this.SetData(this.m_data);
        
        //shared data
        Vector meshData = new Vector();
        
        String strName= m_stream.getString().stringValue();
        trav.putField("name", strName);
        // Chain index and attributes are emitted but not kept.
        trav.putField("chain_index", m_stream.getU32().intValue());
        trav.putField("MD_mesh_attributes", m_stream.getU32().intValue());
                        
        int tempVal = m_stream.getU32().intValue();
        trav.putField("MD_face_count", tempVal);
        meshData.add(new Integer(tempVal));
        
        tempVal = m_stream.getU32().intValue();
        trav.putField("MD_pos_count", tempVal);
        meshData.add(new Integer(tempVal));

        tempVal = m_stream.getU32().intValue();
        trav.putField("MD_normal_count", tempVal);
        meshData.add(new Integer(tempVal));

        tempVal = m_stream.getU32().intValue();
        // Nonzero diffuse or specular counts end the read with an exception before anything is
        // stored for this name.
        if (tempVal!=0)
            throw new Exception("Illegal file format: diffuse color count in mesh \"" + strName + "\" is not 0.");                     
        trav.putField("MD_diffc_count", tempVal);
        meshData.add(new Integer(tempVal));
        
        tempVal = m_stream.getU32().intValue();
        if (tempVal!=0)
            throw new Exception("Illegal file format: specular color count in mesh \"" + strName + "\" is not 0.");                     
        trav.putField("MD_specc_count", tempVal);
        meshData.add(new Integer(tempVal));
        
        tempVal = m_stream.getU32().intValue();
        trav.putField("MD_texc_count", tempVal);
        meshData.add(new Integer(tempVal));
        
        // Each shading entry is one U32, a layer count, that many U32s, then one more U32; only the
        // layer counts are kept, for the base mesh faces.
        int shCount = m_stream.getU32().intValue();
        trav.putField("MD_shading_count",shCount);
        // Shadings with 1 and 0 layers read 4 and 3 U32 and leave texLayers as {1, 0}; a count
        // read as negative throws NegativeArraySizeException.
        int[] texLayers = new int[shCount];
        
        for(int i = 0; i<shCount; i++)
        {
            m_stream.getU32().intValue();
            int texLCnt = texLayers[i] = m_stream.getU32().intValue();
            for(int j=0; j<texLCnt; j++)
            {
                m_stream.getU32().intValue();
            }
            m_stream.getU32().intValue();
        }
        
        // Five more U32 are read and discarded to reach the five F32 values kept at indices 6 to
        // 10.
        m_stream.getU32().intValue();
        m_stream.getU32().intValue();
        m_stream.getU32().intValue();
        m_stream.getU32().intValue();
        
        m_stream.getU32().intValue();
        
        float tempFl = m_stream.getF32().floatValue();
        meshData.add(new Float(tempFl));
        tempFl = m_stream.getF32().floatValue();
        meshData.add(new Float(tempFl));
        tempFl = m_stream.getF32().floatValue();
        meshData.add(new Float(tempFl));
        
        tempFl = m_stream.getF32().floatValue();
        meshData.add(new Float(tempFl));
        tempFl = m_stream.getF32().floatValue();
        meshData.add(new Float(tempFl));
        
        this.readMetadata(trav);
        
        trav.finishBlock();
        
        // A later declaration with the same name replaces both entries.
        trav.blockInfo.put(strName, meshData);
        trav.textureLayers.put(strName, texLayers);
    }

}
