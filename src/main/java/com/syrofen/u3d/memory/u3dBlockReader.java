package com.syrofen.u3d.memory;

import com.syrofen.u3d.blocks.BlockInstance;
import com.syrofen.u3d.memory.datatypes.U64;

import java.io.EOFException;
import java.util.Arrays;

public class u3dBlockReader {
    private final u3dByteStream m_stream;
    /** Bytes of the blocks read so far, and the file size the file header declares. */
    private long m_readSize = 0;
    private long m_fileSize = -1;

    public u3dBlockReader(u3dByteStream stream) {
        m_stream = stream;
    }

    /**
     * Bytes needed to reach a multiple of 4; for example 5 needs 3 and 8 needs 0.
     */
    public int paddingSize(int data) {
        int value = data / 4;
        value = data - value * 4;
        if (value == 0)
            return 0;
        else
            return 4 - value;
    }

    public u3dBlock getNextBlock() throws EOFException {
        u3dBlock block = new u3dBlock();
        block.m_blockType = m_stream.getU32();
        // The stream ends with null before a block; a block cut short, or a stream that ends
        // before the size its file header declares, is an error.
        if (block.m_blockType == null) {
            if (m_readSize < m_fileSize)
                throw new EOFException("Illegal file format: the file ends at byte " + m_readSize + " of " + m_fileSize + ".");
            return null;
        }
        block.m_dataSize = m_stream.getU32();
        if (block.m_dataSize == null) throw cutShort(block);
        block.m_metaDataSize = m_stream.getU32();
        if (block.m_metaDataSize == null) throw cutShort(block);

        int paddingForData = paddingSize(block.m_dataSize.intValue());
        // The data section is read together with its padding and 4 reserved zero bytes. For
        // example, a size of 5 returns 12 bytes: 5 data, 3 padding, 4 zeros.
        block.m_data = m_stream.getData(block.m_dataSize.intValue() + paddingForData, true);
        if (block.m_data == null) throw cutShort(block);

        int paddingForMetaData = paddingSize(block.m_metaDataSize.intValue());
        block.m_metadata = m_stream.getData(block.m_metaDataSize.intValue());
        if (block.m_metadata == null) throw cutShort(block);
        // Metadata padding is skipped separately so that m_metadata holds exactly m_metaDataSize
        // bytes.
        m_stream.padding(paddingForMetaData);

        m_readSize += 12 + block.m_data.length - 4 + block.m_metadata.length + paddingForMetaData;
        if (block.m_blockType.intValue() == 0x00443355 && block.m_data.length >= 24)
            m_fileSize = new U64(Arrays.copyOfRange(block.m_data, 12, 20)).longValue();

        return BlockInstance.createBlock(block);
    }

    private EOFException cutShort(u3dBlock block) {
        return new EOFException("Illegal file format: block 0x" + Integer.toHexString(block.m_blockType.intValue()).toUpperCase() + " is cut short.");
    }
}
