/*
 * Checks Num.toString against six-significant-digit general notation. It gives plain digits for
 * decimal exponents -4 through 5, and otherwise a mantissa followed by e, a sign and two exponent
 * digits; trailing zeros and a bare decimal point are dropped.
 */
package com.syrofen.virtuman;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NumTest {

    @Test
    public void toStringGivesCsSixDigitGeneralForm() {
        assertEquals("1.23457e+06", Num.toString(1234567.0));
        assertEquals("1", Num.toString(1.0));
        assertEquals("0.5", Num.toString(0.5));
        assertEquals("123457", Num.toString(123456.7));
        assertEquals("0.0001", Num.toString(0.0001));
        assertEquals("1e-05", Num.toString(0.00001));
        assertEquals("-2.5", Num.toString(-2.5));
        assertEquals("0", Num.toString(0.0));
        // rounding carries into a new digit and so into the exponent form
        assertEquals("1e+06", Num.toString(999999.5));
    }
}
