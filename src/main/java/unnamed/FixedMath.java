package unnamed;

/**
 * Final class with several static fixed-point utilities.
 */
public final class FixedMath {

    /**
     * Size, in bits, of the fractional part.
     */
    private static final int SIZE = 12;

    /**
     * Number of decimals we are trying to mantain.
     */
    private static final int DECIMALS = 4;

    static {
        parseFixed("0.5");
        parseFixed("0.70");

        // The first char holds the number of entries, the following chars the entries themselves.
        final String data = "[\0G\u008e\u00d6\u011d\u0164\u01ac\u01f2\u0239\u0280\u02c7\u030d\u0353\u0399\u03de\u0424\u0468\u04ad\u04f1\u0535\u0578\u05bb\u05fe\u0640\u0681\u06c2\u0703\u0743\u0782\u07c1\u0800\u083d\u087a\u08b6\u08f2\u092d\u0967\u09a0\u09d9\u0a11\u0a48\u0a7e\u0ab4\u0ae9\u0b1d\u0b50\u0b82\u0bb3\u0be3\u0c13\u0c41\u0c6f\u0c9b\u0cc7\u0cf1\u0d1b\u0d43\u0d6a\u0d91\u0db6\u0ddb\u0dfe\u0e20\u0e41\u0e61\u0e80\u0e9d\u0eba\u0ed5\u0eef\u0f08\u0f20\u0f37\u0f4d\u0f61\u0f74\u0f85\u0f96\u0fa6\u0fb4\u0fc1\u0fcd\u0fd7\u0fe1\u0fe9\u0ff0\u0ff5\u0ffa\u0ffd\u0fff\u1000";
        // The first char gives the entry count, so the loop reads exactly that many chars after
        // it.
        final int length = data.charAt(0);
        final int[] sineTable = new int[length];
        for (int i = 0; i < length; i++) {
            sineTable[i] = data.charAt(i + 1);
        }
    }

    /**
     * Converts the parameter int into fixed.
     *
     * @param v the int to be converted.
     * @return the fixed.
     */
    public static int toFixed(final int v) {
        // Values use 12 fractional bits, so 1.0 is 4096; for example 3 becomes 12288. Any v with
        // magnitude of 524288 or more overflows the shift.
        if (v == 0) {
            return 0;
        }

        return v << SIZE;
    }

    /**
     * Converts the fixed a int.
     *
     * @param v the fixed to be converted.
     * @return the int.
     */
    public static int toInt(final int v) {
        // The arithmetic shift rounds toward negative infinity, so -4097 gives -2 rather than -1.
        return v >> SIZE;
    }

    /**
     * Converts a number to fixed and divides it by a thousand.
     *
     * @param v the number to be divided.
     * @return the number divided by a thousand, in fixed.
     */
    public static int divideByThousand(final int v) {
        final int TWO_TO_SIZE = 1 << SIZE;
        final int FIXED_THOUSAND = 1000 << SIZE;

        boolean negative = false;
        int result = 0;

        int _v = v << SIZE;
        int _divisor = FIXED_THOUSAND;

        // The low 12 bits of 1000 << 12 are always zero, so the outer test and the test below
        // always send the code to the plain integer division near the end.
        if (FIXED_THOUSAND != TWO_TO_SIZE) {
            if ((FIXED_THOUSAND & ((1 << SIZE) - 1)) != 0) {
                if (_v < 0) {
                    negative = true;
                    _v = -_v;
                } //if _v

                if (_divisor < 0) {
                    negative = !negative;
                    _divisor = -_divisor;
                } //if _divisor

                // Large dividends are shifted down first so that the scaled
                // dividend still fits into an int.
                int preshift = 0;

                // Each threshold raises the preshift so that _v << (12 - preshift) still fits in
                // an int.
                if (_v > 413695) {
                    preshift = 3;
                }
                if (_v > 4100095) {
                    preshift = 4;
                }
                if (_v > 8257535) {
                    preshift = 6;
                }
                if (_v > 32833535) {
                    preshift = 8;
                }
                if (_v > 132120575) {
                    preshift = 10;
                }

                if (preshift > 0) {
                    _v += 1 << preshift;
                    _divisor += 1 << preshift;
                }

                result = 1;

                final int tempDivisor = _divisor >> preshift;
                if (tempDivisor != 0) {
                    result = ((_v << (SIZE - preshift)) / tempDivisor);
                }

                if (negative == true) {
                    result = -result;
                } //if negative

            } //if divisor has fractional bits
            else {
                // For v = 5, _v is 20480 and dividing it by 1000 gives 20, which is 5/1000
                // truncated in fixed point (20.48 exact).
                int tempDivisor = FIXED_THOUSAND >> SIZE;
                result = _v / tempDivisor;
            }
        } //if FIXED_THOUSAND != TWO_TO_SIZE
        else {
            result = _v;
        } //if FIXED_THOUSAND == TWO_TO_SIZE

        return result;
    } //divideByThousand

    /**
     * Parses a String into a fixed.
     *
     * @param value the String to be parsed.
     * @return the corresponding fixed.
     */
    private static int parseFixed(final String value) {
        int pos = 0;
        int dot = -1;
        boolean isNegative = false;

        if (value.charAt(0) == '-') {
            pos = 1;
            isNegative = true;
        }

        // The scan stops at the first '.', at a NUL char, or at the end of the string.
        while ((pos < value.length()) && (value.charAt(pos) != 0) && (dot == -1)) {
            if (value.charAt(pos) == '.') {
                dot = pos;
            }
            pos++;
        } //while

        if (dot != -1) {

            final String intStr = value.substring(
                    (isNegative) ? 1 : 0,
                    dot);

            // Padding with zeros and keeping four digits scales the fraction to ten-thousandths.
            // For "0.5", the decimal part becomes 5000, and toFixed(5000) / 10000 gives 2048,
            // which is 0.5.
            final String decStr = (value.substring(
                    dot + 1, value.length())).concat("0000");
            final String fixedStr = decStr.substring(0, DECIMALS);

            final int intPart = Integer.parseInt(intStr);
            final int decPart = Integer.parseInt(fixedStr);

            final int result = FixedMath.toFixed(intPart)
                    + (FixedMath.toFixed(decPart) / 10000);

            return (!isNegative) ? result : -result;
        } //if dot

        // When there is no dot, the whole string must be a valid integer; otherwise parseInt
        // throws.
        return toFixed(Integer.parseInt(value));
    } //parseFixed

    /**
     * Divides one fixed by another.
     *
     * @param fix1 the dividend, in fixed.
     * @param fix2 the divisor, in fixed; 0 gives the largest int.
     * @return the quotient, in fixed.
     */
    public static int fixedDivide(final int fix1, final int fix2) {
        if (fix2 == 0) {
            return Integer.MAX_VALUE;
        }
        return (int) (((long) fix1 << SIZE) / fix2);
    }

    /**
     * Faster multiplication.
     *
     * @param fix1 one fixed to be multiplied.
     * @param fix2 other fixed in.
     * @return the product.
     */
    public static int multiply(final int fix1, final int fix2) {
        final long v = fix1;
        final long w = fix2;

        // The long product keeps fix1 * fix2 from overflowing before the shift. For example, 2048
        // * 2048 >> 12 gives 1024, so 0.5 * 0.5 is 0.25. The final cast still truncates results
        // outside the int range.
        final long result = (v * w) >> SIZE;

        return (int) result;
    }
}
