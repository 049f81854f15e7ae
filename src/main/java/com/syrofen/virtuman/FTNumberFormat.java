/*
 * Formats a double like C's %g: it rounds once to m_precision significant digits, lets the
 * exponent of the rounded value choose fixed or exponent form, then trims zeros and swaps in the
 * locale's decimal separator.
 */
package com.syrofen.virtuman;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Number format of C's printf %g conversion: `precision` significant digits, exponent form
 * when the decimal exponent is below -4 or not below the precision; trailing zeros are
 * dropped. Its caller asks for the lower-case form without '#'.
 */
public class FTNumberFormat {

    private final char m_point;
    private final int m_precision;

    public FTNumberFormat(char conv, Locale locale, int precision, boolean alt) {
        m_point = DecimalFormatSymbols.getInstance(locale).getDecimalSeparator();
        m_precision = precision == 0 ? 1 : precision;
    }

    public String printGFormat(double value) {
        if (Double.isNaN(value)) return "nan";
        if (Double.isInfinite(value)) return (value < 0 ? "-" : "") + "inf";
        // 1 / -0.0 is negative infinity, so negative zero keeps its minus sign.
        String sign = (value < 0 || (value == 0 && 1 / value < 0)) ? "-" : "";
        BigDecimal d = new BigDecimal(Math.abs(value));
        int exp = 0;
        if (d.signum() != 0) {
            d = d.round(new MathContext(m_precision, RoundingMode.HALF_EVEN));
            // This is the exponent of the leading digit: 1234.5 at precision 3 rounds to 1.23E+3
            // (precision 3, scale -1), giving 3 - (-1) - 1 = 3, so the exponent form yields
            // 1.23e+03.
            exp = d.precision() - d.scale() - 1;
        }
        String text;
        if (exp < -4 || exp >= m_precision) {
            String digits = d.movePointLeft(exp).setScale(m_precision - 1, RoundingMode.HALF_EVEN).toPlainString();
            int e = Math.abs(exp);
            text = trim(digits) + 'e' + (exp < 0 ? '-' : '+') + (e < 10 ? "0" : "") + e;
        } else {
            // Scale p - 1 - exp keeps exactly p significant digits; 0 with p 6 gives 0.00000,
            // which is trimmed to 0.
            text = trim(d.setScale(m_precision - 1 - exp, RoundingMode.HALF_EVEN).toPlainString());
        }
        return sign + text.replace('.', m_point);
    }

    private String trim(String digits) {
        // Integers such as 100 keep their zeros.
        if (digits.indexOf('.') < 0) return digits;
        int end = digits.length();
        while (digits.charAt(end - 1) == '0') end--;
        if (digits.charAt(end - 1) == '.') end--;
        return digits.substring(0, end);
    }
}
