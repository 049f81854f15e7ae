/*
 * Formats doubles as text through one shared general-style number format, fixed to the US locale
 * and six significant digits, and compares doubles within an absolute tolerance. LOCALE is
 * declared before fmt so it is already set when makeNumberFormat runs.
 */
package com.syrofen.virtuman;

import java.util.Locale;

final
public class Num implements Constants {

    private static final Locale LOCALE = Locale.US;
    private static final int PRECISION = 6;
    private static final boolean ALT_FMT = false;
    private static final String FMT = "%#.6g";

    public static String toString(double value) {
        return new String(fmt.printGFormat(value));
    }

    public static void appendDouble(StringBuffer buffer, double value) {
        buffer.append(fmt.printGFormat(value));
    }

    public static boolean eq(double a, double b) {
        // The tolerance is absolute, not relative: eq(1.0, 1.0000005) is true, and eq(1e-9, 5e-7)
        // is also true, because their difference is below 0.000001.
        return Math.abs(a - b) <= 0.000001;
    }

    //
    // The number format object for `toString'.
    //
    private static FTNumberFormat makeNumberFormat() {
        return new FTNumberFormat(
                'g',
                LOCALE,
                PRECISION,
                ALT_FMT);
    }

    private static final FTNumberFormat fmt = makeNumberFormat();

}
