/*
 * Gives typed U3D block readers a shared base: createBlock turns a generic block into the subclass
 * chosen by its type code, the copying constructor carries raw data and metadata over, and SetData
 * wraps the bytes in a stream that the helper readers consume in order. Subclasses must call
 * SetData before any helper, since the stream starts null.
 */
package com.syrofen.u3d.blocks;

import com.syrofen.u3d.main.u3dTraverse;
import com.syrofen.u3d.memory.datatypes.F32;
import com.syrofen.u3d.memory.u3dBlock;
import com.syrofen.u3d.memory.u3dByteStream;

public class BlockInstance extends u3dBlock
{
    /**
     * Read cursor over the block data; successive get calls return successive values, so helpers
     * must be called in the order the fields appear.
     */
    protected u3dByteStream m_stream = null;
    
        public void SetData(byte[] data)
        {
            m_stream = new u3dByteStream(data);
        }
    
        public BlockInstance(u3dBlock new_block)
        {
            // Copies references, not contents, so the new instance shares data and metadata with
            // the generic block.
            this.m_blockType=new_block.m_blockType;
            this.m_data=new_block.m_data;
            this.m_dataSize=new_block.m_dataSize;
            this.m_metadata=new_block.m_metadata;
            this.m_metaDataSize=new_block.m_metaDataSize;
        }

        public static u3dBlock createBlock(u3dBlock new_block) {
            // Unknown type codes return the argument itself rather than a copy.
            switch (new_block.getType().intValue()) {
                case 0x00443355: return new FileHeaderBlock(new_block);
                case 0xFFFFFF21: return new GroupNodeBlock(new_block);
                case 0xFFFFFF22: return new ModelNodeBlock(new_block);
                case 0xFFFFFF54: return new MaterialResourceBlock(new_block);
                case 0xFFFFFF53: return new LitTextureShaderBlock(new_block);
                case 0xFFFFFF45: return new ShadingModifierBlock(new_block);
                case 0xFFFFFF31: return new CLODMeshBlock(new_block);
                case 0xFFFFFF3C: return new CLODProgressiveMeshContinuation(new_block);
                case 0xFFFFFF3B: return new CLODBaseMeshContinuation(new_block);
                case 0xFFFFFF15: return new PriorityUpdateBlock(new_block);
                case 0xFFFFFF14: return new ModifierChainBlock(new_block);
                default: return new_block;
            }
        }

        /**
         * Reads n vectors of three F32 (x, y, z) and emits each under the same name; n of zero or
         * less reads nothing.
         */
        protected void traverceVecData(u3dTraverse trav, String name, int n) {
            for (int i =0 ; i< n; i++) {
                F32 x = m_stream.getF32();
                F32 y = m_stream.getF32();
                F32 z = m_stream.getF32();
                trav.putVec(name, x.floatValue(), y.floatValue(), z.floatValue());
            }
        }

    /**
     * Reads three F32 per entry and passes them to the three-argument putRGBA, with no alpha read
     * from the stream.
     */
    protected void traverceRGBData(u3dTraverse trav, String name, int n) {
        for (int i =0 ; i< n; i++) {
            F32 r = m_stream.getF32();
            F32 g = m_stream.getF32();
            F32 b = m_stream.getF32();
            trav.putRGBA(name, r.floatValue(), g.floatValue(), b.floatValue());
        }
    }

    protected void traverceRGBAData(u3dTraverse trav, String name, int n) {
        for (int i =0 ; i< n; i++) {
            F32 r = m_stream.getF32();
            F32 g = m_stream.getF32();
            F32 b = m_stream.getF32();
            F32 a = m_stream.getF32();
            trav.putRGBA(name, r.floatValue(), g.floatValue(), b.floatValue(), a.floatValue());
        }
    }

    /**
     * Reads sixteen F32 into the array in stream order and emits them as one matrix field.
     */
    protected void traverseMatrix(u3dTraverse trav, String name) {
        float[] matrix = new float[16];

        for (int i = 0; i< 16; i++) {
            matrix[i]= m_stream.getF32().floatValue();
        }
        trav.putMatrix(name, matrix);
    }
}
