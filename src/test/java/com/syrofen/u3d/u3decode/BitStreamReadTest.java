package com.syrofen.u3d.u3decode;

import static org.junit.Assert.assertEquals;

import com.syrofen.u3d.memory.datatypes.U32;

import org.junit.Test;

public class BitStreamReadTest {

    @Test
    public void plainWordsAreLittleEndianInTheBigEndianPackedIntsAndZeroPastTheEnd() {
        // file bytes 78 56 34 12, then 00 00 80 3F (1.0f)
        BitStreamRead reader = new BitStreamRead(new int[] {0x78563412, 0x0000803F});
        assertEquals(0x12345678, reader.readInt32());
        assertEquals(1.0f, reader.readFloat32(), 0f);
        assertEquals(0, reader.readInt32());
    }

    @Test
    public void dynamicContextEscapesOnceThenKnowsTheValue() {
        // 05 00 00 00: the escape costs no bit in a fresh context, 5 follows uncompressed;
        // FF FF then picks the learnt symbol of 5
        BitStreamRead reader = new BitStreamRead(new int[] {0x05000000, 0xFFFF0000});
        U32 out = new U32(0);
        reader.readCompressedU32(1, out);
        assertEquals(5, out.longValue());
        reader.readCompressedU32(1, out);
        assertEquals(5, out.longValue());
    }

    @Test
    public void staticContextTakesItsRangeAndTheTopContextsReadPlainWords() {
        // the first bit read is the most significant: 1 0 0 out of a range of 8 is 4
        U32 out = new U32(0);
        // 1024 + 8 is a static context with a range of 8, so three bits are read.
        new BitStreamRead(new int[] {0x01000000}).readCompressedU32(1024 + 8, out);
        assertEquals(4, out.longValue());
        // With 0x3FFF added, the next 32 bits are taken as a plain little-endian word.
        new BitStreamRead(new int[] {0x78563412}).readCompressedU32(1024 + 0x3FFF, out);
        assertEquals(0x12345678, out.longValue());
    }
}
