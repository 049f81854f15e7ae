/*
 * Walks length elements of an int array starting at offset, advancing index until it reaches end.
 * nextInt past the end throws NoSuchElementException.
 */
package com.syrofen.virtuman;

import java.util.NoSuchElementException;

public class EnumIntArray
implements
    EnumInt
{

    public boolean hasMoreInts()
    {
        return index < end;
    }

    public int nextInt()
    {
        if (index < end)
            return array[index++];
        throw new NoSuchElementException("b=" + array + "i=" + index + ", j=" + end);
    }

    /**
     * The array is kept, not copied. Bounds are not checked here, so a slice running past the
     * array fails later in nextInt.
     */
    public EnumIntArray(int[] array, int offset, int length)
    {
        this.array = array;
        index = offset;
        end = index + length;
    }

    private int[] array;

    private int index;

    private int end;

}
