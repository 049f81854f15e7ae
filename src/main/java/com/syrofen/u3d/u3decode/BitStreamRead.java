package com.syrofen.u3d.u3decode;

import com.syrofen.u3d.memory.datatypes.U16;
import com.syrofen.u3d.memory.datatypes.U32;
import com.syrofen.u3d.memory.datatypes.U8;

/**
 * Reader of the U3D bit stream (ECMA-363, bit encoding algorithm): every value, compressed or
 * not, goes through an adaptive arithmetic decoder.
 *
 * Contexts 1..1023 are dynamic: they learn the frequencies of the symbols read in them, and a
 * fresh context knows only the escape symbol 0, after which the value is read uncompressed and
 * added to the context. Contexts from 1024 are static: every value below ctx - 1024 is equally
 * likely. Context 0 and contexts at or above 1024 + 0x3FFF read the value uncompressed.
 *
 * The data is the int[] of u3dByteStream.dataEx(): file byte k sits in bits 31..24 of word k / 4
 * downwards, and each byte is read least significant bit first. Bits past the end read as 0.
 */
public class BitStreamRead
{
    private static final int staticFull = 0x400;
    private static final int maxRange = staticFull + 0x3FFF;
    /** Context of uncompressed bytes: a static context of 256 symbols. */
    private static final int context8 = 0;

    /** The total frequency at which a dynamic context halves its counts. */
    private static final int elephant = 0x1FFF;
    /** Symbols from here on are never counted in a dynamic context. */
    private static final long maximumSymbolInHistogram = 0xFFFF;
    private static final int arraySizeIncr = 32;

    /**
     * The interval bounds are 16-bit: halfMask is their top bit, quarterMask the next one, and
     * notThreeQuarterMask keeps the 14 bits below those two.
     */
    private static final int halfMask = 0x8000;
    private static final int quarterMask = 0x4000;
    private static final int notThreeQuarterMask = 0x3FFF;

    private final int[] m_data;
    private long m_position;

    /**
     * The coding interval is m_low..m_high inclusive, always within 0..0xFFFF; m_underflow counts
     * bits dropped by the underflow step and not yet taken from the stream.
     */
    private int m_low = 0;
    private int m_high = 0xFFFF;
    private int m_underflow = 0;

    /** Per dynamic context: the count of each symbol, and the count of it and all above it. */
    private final int[][] m_symbolCount = new int[staticFull][];
    private final int[][] m_cumulativeCount = new int[staticFull][];

    public BitStreamRead(int[] data)
    {
        // A null array reads as an empty stream, so every bit reads as 0.
        m_data = (data == null) ? new int[0] : data;
        m_position = 0;
    }

    public void readCompressedU32(int context, U32 out)
    {
        out.set(readCompressed(context, 4));
    }

    public void readCompressedU16(int context, U16 out)
    {
        out.set((int) readCompressed(context, 2));
    }

    public void readCompressedU8(int context, U8 out)
    {
        out.set((short) readCompressed(context, 1));
    }

    public int readInt32()
    {
        return (int) readUncompressed(4);
    }

    public float readFloat32()
    {
        return Float.intBitsToFloat((int) readUncompressed(4));
    }

    /**
     * A value of the given byte size in the context: a symbol above the escape 0 is the value
     * plus one; after the escape the value follows uncompressed and the context learns it.
     */
    private long readCompressed(int context, int size)
    {
        if (context == 0 || context >= maxRange)
            return readUncompressed(size);
        long symbol = readSymbol(context);
        // A symbol above the escape stands for the value plus one: symbol 5 yields 4.
        if (symbol != 0)
            return symbol - 1;
        long value = readUncompressed(size);
        // The context learns value + 1, so the next time the same value decodes as a symbol
        // without the escape.
        addSymbol(context, value + 1);
        return value;
    }

    /**
     * Bytes least significant first; each byte is a symbol of the 256-value static context,
     * coded with its bits in reverse order.
     */
    private long readUncompressed(int size)
    {
        long value = 0;
        for (int i = 0; i < size; i++)
        {
            // A static context yields symbols 1..256, so b is a byte 0..255.
            int b = (int) readSymbol(context8) - 1;
            // The byte's bits are reversed and placed at byte i, least significant byte first: b =
            // 0x01 gives 0x80 in bits 8i..8i+7.
            value |= (long) (Integer.reverse(b) >>> 24) << (8 * i);
        }
        return value;
    }

    /**
     * Decodes one symbol of the context and moves past the bits it took.
     */
    private long readSymbol(int context)
    {
        // The code word: the next bit, then, past the pending underflow bits, 15 more bits with
        // the first one read as the most significant. Reading it does not move the position.
        long code = readBit(m_position);
        // The first bit is at the position, but the rest skip the pending underflow bits, which
        // stay in the stream until a settled bit consumes them.
        long pos = m_position + 1 + m_underflow;
        for (int i = 0; i < 15; i++)
            code = (code << 1) | readBit(pos + i);

        long total = getTotalSymbolFrequency(context);
        long range = m_high + 1 - m_low;
        // This is the frequency the code word falls on. With total 256, low 0, range 0x10000 and
        // code 0x8000: (256 * 0x8001 - 1) / 0x10000 = 128, which is symbol 129 and byte 128. A
        // fresh dynamic context has total 1, which always gives 0, the escape.
        long codeCumFreq = (total * (1 + code - m_low) - 1) / range;

        long symbol = getSymbolFromFrequency(context, codeCumFreq);
        long valueCumFreq = getCumulativeSymbolFrequency(context, symbol);
        long valueFreq = getSymbolFrequency(context, symbol);

        int low = m_low;
        int high = m_high;
        // high must be computed before low, since both use the old low.
        high = (int) (low - 1 + range * (valueCumFreq + valueFreq) / total);
        low = (int) (low + range * valueCumFreq / total);

        // The interval above was taken from the counts before this symbol; updating earlier would
        // change the frequencies it used.
        addSymbol(context, symbol);

        // Leading bits that low and high share are settled: they are taken from the stream.
        int bitCount = 0;
        // Each shift settles one bit, which the position moves past at the end.
        while ((low & halfMask) == (high & halfMask))
        {
            low = (low << 1) & 0xFFFF;
            high = ((high << 1) & 0xFFFF) | 1;
            bitCount++;
        }
        // The pending underflow bits are consumed together with the first settled bit, and only
        // when at least one bit settled.
        if (bitCount > 0)
        {
            bitCount += m_underflow;
            m_underflow = 0;
        }

        // Low 01..., high 10...: the second bits are dropped and counted as underflow until
        // low and high are apart by more than a quarter.
        int savedBitsLow = low & halfMask;
        int savedBitsHigh = high & halfMask;
        int underflow = 0;
        // After the loop above the top bits differ, so this case means low 01... and high 10...
        while ((low & quarterMask) == quarterMask && (high & quarterMask) == 0)
        {
            // The top two bits are cleared before doubling; the saved top bits are put back below,
            // and high takes a 1 at the bottom.
            low &= notThreeQuarterMask;
            high &= notThreeQuarterMask;
            low += low;
            high += high;
            high |= 1;
            underflow++;
        }
        m_underflow += underflow;
        m_low = low | savedBitsLow;
        m_high = high | savedBitsHigh;

        // Underflow bits found in this call stay unread; the next code word skips them.
        m_position += bitCount;
        return symbol;
    }

    private int readBit(long pos)
    {
        long word = pos >> 5;
        if (word >= m_data.length)
            return 0;
        int bitInWord = (int) (pos & 31);
        // byte (bitInWord / 8) of the word lies at bits 31..24 for byte 0, 23..16 for byte 1, ...
        int shift = 24 - (bitInWord & ~7) + (bitInWord & 7);
        return (m_data[(int) word] >>> shift) & 1;
    }

    private static boolean isDynamic(int context)
    {
        return context != context8 && context < staticFull;
    }

    private void addSymbol(int context, long symbol)
    {
        // Symbols from 0xFFFF up, that is values from 0xFFFE up, are never learned and always come
        // through the escape.
        if (!isDynamic(context) || symbol >= maximumSymbolInHistogram)
            return;
        int s = (int) symbol;
        int[] symbolCount = m_symbolCount[context];
        int[] cumulativeCount = m_cumulativeCount[context];
        if (symbolCount == null || symbolCount.length <= s)
        {
            // Arrays grow 32 past the new symbol, so nearby new symbols need no copy.
            int[] newSymbolCount = new int[s + arraySizeIncr];
            int[] newCumulativeCount = new int[s + arraySizeIncr];
            if (symbolCount == null)
            {
                // a fresh context holds the escape symbol once
                newSymbolCount[0] = 1;
                newCumulativeCount[0] = 1;
            }
            else
            {
                // The slots past the old length stay 0: no symbol there has been counted, so their
                // cumulative counts are 0 too.
                System.arraycopy(symbolCount, 0, newSymbolCount, 0, symbolCount.length);
                System.arraycopy(cumulativeCount, 0, newCumulativeCount, 0, cumulativeCount.length);
            }
            symbolCount = newSymbolCount;
            cumulativeCount = newCumulativeCount;
            m_symbolCount[context] = symbolCount;
            m_cumulativeCount[context] = cumulativeCount;
        }
        // The halving happens before the new symbol is counted, once the total reaches 0x1FFF.
        if (cumulativeCount[0] >= elephant)
        {
            // halve every count, keeping the escape symbol at least once
            int accum = 0;
            // Counts are halved from the top symbol down so each cumulative count is rebuilt in
            // one pass; a count of 1 drops to 0.
            for (int i = symbolCount.length - 1; i >= 0; i--)
            {
                symbolCount[i] >>= 1;
                accum += symbolCount[i];
                cumulativeCount[i] = accum;
            }
            // Only cumulativeCount[0] includes the escape, so only it changes with the escape's
            // count.
            symbolCount[0]++;
            cumulativeCount[0]++;
        }
        symbolCount[s]++;
        // cumulativeCount[i] counts symbol i and all above it, so every i up to s grows by one.
        for (int i = 0; i <= s; i++)
            cumulativeCount[i]++;
    }

    private long getSymbolFrequency(int context, long symbol)
    {
        if (!isDynamic(context))
            return 1;
        int[] symbolCount = m_symbolCount[context];
        if (symbolCount == null)
            return (symbol == 0) ? 1 : 0;
        return (symbol < symbolCount.length) ? symbolCount[(int) symbol] : 0;
    }

    /** The count of all symbols below the given one. */
    private long getCumulativeSymbolFrequency(int context, long symbol)
    {
        if (!isDynamic(context))
            return symbol - 1;
        int[] cumulativeCount = m_cumulativeCount[context];
        if (cumulativeCount == null)
            return 0;
        if (symbol < cumulativeCount.length)
            return cumulativeCount[0] - cumulativeCount[(int) symbol];
        return cumulativeCount[0];
    }

    private long getTotalSymbolFrequency(int context)
    {
        if (context == context8)
            return 256;
        if (!isDynamic(context))
            return context - staticFull;
        int[] cumulativeCount = m_cumulativeCount[context];
        // A fresh context counts only the escape, so its total is 1.
        return (cumulativeCount == null) ? 1 : cumulativeCount[0];
    }

    /** The symbol whose cumulative range holds the given frequency. */
    private long getSymbolFromFrequency(int context, long frequency)
    {
        if (!isDynamic(context))
            return frequency + 1;
        int[] cumulativeCount = m_cumulativeCount[context];
        if (cumulativeCount == null || frequency == 0 || frequency >= cumulativeCount[0])
            return 0;
        int total = cumulativeCount[0];
        int i = 1;
        // The loop stops at the first i whose lower bound exceeds the frequency; i - 1 holds it,
        // and symbols of count 0 have empty ranges and are passed over. Cumulative [3, 2, 2] with
        // frequency 1 gives symbol 2, whose range is 1..2.
        while (i < cumulativeCount.length && total - cumulativeCount[i] <= frequency)
            i++;
        return i - 1;
    }
}
