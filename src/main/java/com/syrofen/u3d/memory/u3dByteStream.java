/*
 * Reads the little-endian values, strings and raw chunks of a u3d stream from an InputStream or a
 * byte array. Every byte the getters read passes through data(), which loops until the full size
 * arrives and turns any stream failure into EOFException. The public getters turn that exception
 * into null, so callers test for null rather than catch. data() also keeps paddingCounter, the
 * number of bytes read modulo 4, which skipPadding uses to align to four bytes. readBit keeps its
 * own byte and bit cursor, separate from the byte readers.
 */
package com.syrofen.u3d.memory;

import com.syrofen.u3d.memory.datatypes.F32;
import com.syrofen.u3d.memory.datatypes.F64;
import com.syrofen.u3d.memory.datatypes.I16;
import com.syrofen.u3d.memory.datatypes.I32;
import com.syrofen.u3d.memory.datatypes.U16;
import com.syrofen.u3d.memory.datatypes.U32;
import com.syrofen.u3d.memory.datatypes.U64;
import com.syrofen.u3d.memory.datatypes.U8;
import com.syrofen.u3d.memory.datatypes.u3dString;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class u3dByteStream {
    /**
     * The first buffer is capped at this size, so a large corrupt size grows the buffer only as
     * bytes actually arrive.
     */
    private static final int READ_CHUNK_SIZE = 8192;

    private final InputStream stream;

    private int m_byte;
    private int nextBit;
    /**
     * Counts bytes read through data() modulo 4; dataReading, dataEx and readBit leave it
     * unchanged.
     */
    private int paddingCounter;

    /**
     * Wraps an input stream
     *
     * @param stream u3d file stream
     */
    public u3dByteStream(InputStream stream) {
        this.stream = stream;
        m_byte = 0;
        nextBit = 0;
        paddingCounter = 0;
    }

    public u3dByteStream(byte[] data) {
        this.stream = new ByteArrayInputStream(data);
        m_byte = 0;
        nextBit = 0;
        paddingCounter = 0;
    }

    /**
     * Drains what remains of a byte-array stream into big-endian ints and drops a trailing partial
     * group: 01 02 03 04 05 gives {0x01020304}. Any other kind of stream gives null.
     */
    public final int[] dataEx() throws IOException {
        if (stream instanceof ByteArrayInputStream) {
            ByteArrayInputStream st = (ByteArrayInputStream) stream;
            int av = st.available();
            byte[] data = new byte[av];
            st.read(data);
            int intSize = av / 4;
            int[] result = new int[intSize];
            for (int i = 0, j = 0; i < intSize; i++, j += 4) {
                result[i] = (data[j] << 24) & 0xff000000 |
                        (data[j + 1] << 16) & 0x00ff0000 |
                        (data[j + 2] << 8) & 0x0000ff00 |
                        (data[j + 3]) & 0x000000ff;
            }
            return result;
        }
        return null;
    }

    private final byte[] data(int size) throws EOFException {
        return data(size, false);
    }

    /**
     * needMore appends four zero bytes after the bytes read; a size of zero returns only those
     * extra bytes and reads nothing.
     */
    private final byte[] data(int size, boolean needMore) throws EOFException {
        int extra = needMore ? 4 : 0;
        int length = size + extra;
        if (length < 0) throw new EOFException();
        if (size <= 0) return new byte[length];

        byte[] result = new byte[Math.min(size, READ_CHUNK_SIZE) + extra];
        int readed = 0;
        // A read may return fewer bytes than asked for, so the loop runs until size bytes are in;
        // when the buffer fills it doubles, capped at size, so 20000 grows 8192, 16384, 20000.
        while (readed < size) {
            int capacity = result.length - extra;
            if (readed == capacity) {
                int newCapacity = (int) Math.min((long) size, (long) capacity * 2);
                result = Arrays.copyOf(result, newCapacity + extra);
                capacity = newCapacity;
            }
            int r = -1;
            try {
                r = stream.read(result, readed, capacity - readed);
            } catch (EOFException e) {
                throw e;
            } catch (IndexOutOfBoundsException e) {
                throw new EOFException();
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println(e.toString());
                throw new EOFException();
            }
            if (r < 0) throw new EOFException();
            readed += r;
        }

        // Example: a counter of 3 plus 6 bytes read gives 1.
        paddingCounter = (paddingCounter + readed) % 4;
        return result;
    }

    /**
     * Reads a data chunk from the stream
     *
     * @param size - data chunk's size
     * @return data chunk
     */
    public byte[] dataReading(int size) {
        // A single read call fills a zeroed array; unlike getData, it leaves paddingCounter
        // untouched, and any exception gives null.
        byte[] result = new byte[size];
        if (size > 0) {
            try {
                stream.read(result);
            } catch (Exception e) {
                return null;
            }
        }
        return result;
    }

    /**
     * Failures while closing are ignored.
     */
    public void close() {
        try {
            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Bits come least significant first; a new byte is read on the first call, when nextBit is
     * still 0, and again after every 8 bits.
     */
    public final int readBit() throws IOException {
        // data() does not touch m_byte or nextBit, so byte reads made between bit reads leave a
        // partly used byte pending.
        if (nextBit == 0 || nextBit == 8) {
            m_byte = stream.read();
            if (m_byte == -1) throw new EOFException();
            nextBit = 0;
        }
        int bit = m_byte & (1 << nextBit);
        nextBit++;
        bit = (bit == 0) ? 0 : 1;
        return bit;
    }

    /**
     * Each getter returns null when the stream ends before its bytes arrive.
     */
    public final U8 getU8() {
        try {
            return new U8(data(1));
        } catch (EOFException e) {
            return null;
        }
    }

    public final U16 getU16() {
        try {
            return new U16(data(2));
        } catch (EOFException e) {
            return null;
        }
    }

    public final U32 getU32() {
        try {
            return new U32(data(4));
        } catch (EOFException e) {
            return null;
        }
    }

    public final U64 getU64() {
        try {
            return new U64(data(8));
        } catch (EOFException e) {
            return null;
        }
    }

    public final I16 getI16() {
        try {
            return new I16(data(2));
        } catch (EOFException e) {
            return null;
        }
    }

    public final I32 getI32() {
        try {
            return new I32(data(4));
        } catch (EOFException e) {
            return null;
        }
    }

    public final F32 getF32() {
        try {
            return new F32(data(4));
        } catch (EOFException e) {
            return null;
        }
    }

    public final F64 getF64() {
        try {
            return new F64(data(8));
        } catch (EOFException e) {
            return null;
        }
    }

    public final u3dString getString() {
        try {
            // The length is a little-endian short read as signed, so lengths of 0x8000 and above
            // become negative and the call returns null.
            I16 size = new I16(data(2));
            if (size.shortValue() == 0)
                return new u3dString(new byte[0]);
            return new u3dString(data(size.shortValue()));
        } catch (EOFException e) {
            return null;
        }
    }

    public final u3dString getString(int[] consumed) {
        try {
            // consumed must have at least one element; it receives 2 plus the declared length, set
            // before the string body is read.
            consumed[0] = 2;
            I16 size = new I16(data(2));
            consumed[0] += size.shortValue();
            if (size.shortValue() == 0)
                return new u3dString(new byte[0]);
            return new u3dString(data(size.shortValue()));
        } catch (EOFException e) {
            return null;
        }
    }

    public final byte[] getData(int size) {
        return getData(size, false);
    }

    /**
     * needMore works as in data(); null means the stream ended first.
     */
    public final byte[] getData(int size, boolean needMore) {
        try {
            return data(size, needMore);
        } catch (EOFException e) {
            return null;
        }
    }

    /**
     * Reads and drops size bytes; running out of input is ignored.
     */
    public final void padding(int size) {
        try {
            data(size);
        } catch (EOFException e) {
        }
    }

    public final void skipPadding() {
        try {
            // Example: after 6 bytes the counter is 2, so 2 bytes are skipped; at 0 nothing is
            // read.
            if (paddingCounter > 0) data(4 - paddingCounter);
        } catch (EOFException e) {
        }
    }
}
