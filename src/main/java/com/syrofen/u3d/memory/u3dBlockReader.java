/*
 * Reads successive blocks from a byte stream: a type, a data size and a metadata size, then the
 * data and the metadata, each padded to a four-byte boundary.
 */
package com.syrofen.u3d.memory;

import com.syrofen.u3d.blocks.BlockInstance;

public class u3dBlockReader {
    private final u3dByteStream m_stream;

    public u3dBlockReader(u3dByteStream stream) {
        m_stream = stream;
    }

    /**
     * Returns the bytes needed to reach the next multiple of four: 5 gives 3, and 8 gives 0.
     */
    public int paddingSize(int data) {
        int value = data / 4;
        value = data - value * 4;
        if (value == 0)
            return 0;
        else
            return 4 - value;
    }

    public u3dBlock getNextBlock() {
        u3dBlock block = new u3dBlock();
        block.m_blockType = m_stream.getU32();
        // A null from any read means the stream ran out before the block was complete.
        if (block.m_blockType == null) return null;
        block.m_dataSize = m_stream.getU32();
        if (block.m_dataSize == null) return null;
        block.m_metaDataSize = m_stream.getU32();
        if (block.m_metaDataSize == null) return null;

        int paddingForData = paddingSize(block.m_dataSize.intValue());
        // The data padding is kept inside m_data, and four zero bytes are appended after it; a
        // size of 10 reads 12 bytes into a 16-byte array.
        block.m_data = m_stream.getData(block.m_dataSize.intValue() + paddingForData, true);
        if (block.m_data == null) return null;

        int paddingForMetaData = paddingSize(block.m_metaDataSize.intValue());
        block.m_metadata = m_stream.getData(block.m_metaDataSize.intValue());
        if (block.m_metadata == null) return null;
        m_stream.padding(paddingForMetaData);

        return BlockInstance.createBlock(block);
    }
}
