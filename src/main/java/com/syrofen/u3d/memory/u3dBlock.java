/*
 * Holds one raw block as the block reader fills it: its type, its data and metadata sizes, and
 * their byte arrays. read reports it to the traverse as an unknown block. readMetadata parses the
 * metadata as a U32 pair count followed by that many key/value pairs.
 */
package com.syrofen.u3d.memory;

import com.syrofen.u3d.main.u3dTraverse;
import com.syrofen.u3d.memory.datatypes.U32;

/* Base block */
public class u3dBlock {
    public U32 m_blockType;
    public U32 m_dataSize;
    public U32 m_metaDataSize;
    public byte[] m_data;
    public byte[] m_metadata;

    public U32 getType() {
        return m_blockType;
    }

    public void read(u3dTraverse traverse) throws Exception {
        traverse.startBlock(m_blockType.intValue(), "Unknown block");
        traverse.finishBlock();
    }

    public void readMetadata(u3dTraverse traverse) {
        // With no metadata bytes there is nothing to parse, so nothing is read.
        if (m_metaDataSize.intValue() == 0) return;

        u3dByteStream m_stream = new u3dByteStream(m_metadata);
        U32 out32 = new U32(0);
        out32 = m_stream.getU32();           //u32 keyValuePairCount;
        int pairCnt = out32.intValue();
        for (int i = 0; i < pairCnt; i++) {
            out32 = m_stream.getU32();        //u32 keyValuePairAttributes;
            int keyValuePairAttr = out32.intValue();
            m_stream.getString().stringValue();    //u8string key;
            String valStr = new String();
            // Bit 0 of the attributes picks the value form: when set, a U32 byte count is followed
            // by that many raw bytes; when clear, a length-prefixed string follows.
            if ((keyValuePairAttr & 0x01) == 1) { //u32 binaryValueByteCount;
                out32 = m_stream.getU32();
                int binvalSz = out32.intValue();
                m_stream.getData(binvalSz);    //u8 binaryValue[binaryValueByteCount];
            } else {
                valStr = m_stream.getString().stringValue();   //u8string value;
            }
        }
    }
}
