/*
 * Builds the class's static lookup tables once, at class initialization. Fixed-point pair and
 * range tables come from FixedMath.toFixed, a few arrays are literals, and most int and byte
 * arrays are read from a string pool at a given offset by decodeIntArray or decodeByteArray. Java
 * runs field initializers and static blocks in the order they appear, so countA and countB are set
 * before intsB reads countB. Reordering those declarations would change the values intsB holds.
 */
package unnamed;

/**
 * ConstantTables — static tables: fixed-point pair/range arrays and int/byte
 * arrays decoded from packed string pools.
 */
public final class ConstantTables extends ConstantTables2 {

    /**
     * Each decode call reads a length char at the offset and then that many element chars, so the
     * offset must point at a length char inside the pool.
     */
    public static final int[] intsA = decodeIntArray(420, "");
    public static final int[] intsB2 = decodeIntArray(413, "");
	public static final int[] intsLowerA = {};
	public static final int scalarA = 0;
	public static final byte[] bytesLowerA = decodeByteArray(25,
			"");
	public static final int scalarB = 0;
	/**
	 * Not assigned in this class, so it stays null until other code sets it.
	 */
	public static short[][] shortRows;

    /**
     * Not final, so other code can replace the array or its entries.
     */
    public static String[] stringTable = new String[]{
            "",
            "",
            "",
            "",
            "",
            ""
    };

    /**
     * All five rows are 12 entries long: 0, then 1 to 5 by row, then ten -1 entries. The field is
     * not final and can be replaced.
     */
    public static short[][] stageFileIndices = new short[][]{
            {0, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
            {0, 2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
            {0, 3, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
            {0, 4, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
            {0, 5, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}
    };

    // ============================================================
    //   Fixed-point pair tables
    // ============================================================

    public static final int[][] pairTable = new int[][]{
            {FixedMath.toFixed(10), FixedMath.toFixed(10)},
            {FixedMath.toFixed(20), FixedMath.toFixed(20)},
            {FixedMath.toFixed(15), FixedMath.toFixed(7)},
            {FixedMath.toFixed(15), FixedMath.toFixed(8)},
            {FixedMath.toFixed(8), FixedMath.toFixed(8)}
    };

    /**
     * In every row the first value is smaller than the second, for example toFixed(5) against
     * toFixed(100) in row 0.
     */
    public static final int[][] rangeTable = new int[][]{
            {FixedMath.toFixed(5), FixedMath.toFixed(100)},
            {FixedMath.toFixed(5), FixedMath.toFixed(80)},
            {FixedMath.toFixed(15), FixedMath.toFixed(80)},
            {FixedMath.toFixed(15), FixedMath.toFixed(20)},
            {FixedMath.toFixed(10), FixedMath.toFixed(20)}
    };

    /**
     * Both columns are negated, and the second column is -toFixed(20) in all five rows.
     */
    public static final int[][] negRangeTable = new int[][]{
            {-FixedMath.toFixed(5), -FixedMath.toFixed(20)},
            {-FixedMath.toFixed(5), -FixedMath.toFixed(20)},
            {-FixedMath.toFixed(15), -FixedMath.toFixed(20)},
            {-FixedMath.toFixed(15), -FixedMath.toFixed(20)},
            {-FixedMath.toFixed(15), -FixedMath.toFixed(20)}
    };

    // ============================================================
    //   Int tables decoded from the pool
    // ============================================================

    public static final int[] intsC = decodeIntArray(208, "");
    public static final int[] intsD = decodeIntArray(313, "");
    public static final int[] intsE = decodeIntArray(356, "");
    public static final int[] intsF = decodeIntArray(336, "");
    public static final int[] intsG = decodeIntArray(383, "");
    public static final int[] intsH = decodeIntArray(409, "");
    /**
     * Same offset and pool as intsE, so it decodes to equal contents in a separate array.
     */
    public static final int[] intsI = decodeIntArray(356, "");
    public static final int[] intsJ = decodeIntArray(319, "");
    public static final int[] intsK = decodeIntArray(398, "");
    public static final int[] intsL = decodeIntArray(324, "");
    public static final int[] intsLowerM = decodeIntArray(403, "");
    public static final int[] intsLowerN = decodeIntArray(371, "");
    public static final int[] intsLowerO = decodeIntArray(393, "");
    public static final int[] intsLowerP = decodeIntArray(365, "");
    public static final int[] intsLowerQ = decodeIntArray(389, "");
    public static final int[] intsLowerR = decodeIntArray(346, "");
    /**
     * Same offset and pool as intsLowerR, giving equal contents in its own array.
     */
    public static final int[] intsLowerS = decodeIntArray(346, "");
    public static final int[] intsLowerT = decodeIntArray(341, "");
    public static final int[] intsLowerU = decodeIntArray(361, "");
    public static final int[] intsLowerV = decodeIntArray(374, "");
    /**
     * Same arguments as intsLowerT, so the two arrays match but are distinct objects.
     */
    public static final int[] intsLowerW = decodeIntArray(341, "");
    public static final int[] intsLowerX = decodeIntArray(351, "");
    public static final int[] intsLowerY = decodeIntArray(380, "");
    public static final int[] intsLowerZ = decodeIntArray(328, "");

    // ============================================================
    //   Byte tables decoded from the pool
    // ============================================================

    public static final byte[] blobBB = decodeByteArray(208, "");
    public static final byte[] blobCC = decodeByteArray(118, "");
    public static final byte[] blobDD = decodeByteArray(148, "");
    public static final byte[] blobEE = decodeByteArray(266, "");
    public static final byte[] blobFF = decodeByteArray(108, "");
    public static final byte[] blobGG = decodeByteArray(283, "");
    public static final byte[] blobHH = decodeByteArray(126, "");
    public static final byte[] blobII = decodeByteArray(248, "");
    public static final byte[] blobJJ = decodeByteArray(121, "");
    /**
     * Same offset as blobJJ, decoded again into a separate array.
     */
    public static final byte[] blobKK = decodeByteArray(121, "");
    public static final byte[] blobLL = decodeByteArray(60, "");
    public static final byte[] blobMM = decodeByteArray(278, "");
    public static final byte[] blobNN = decodeByteArray(229, "");

    // ============================================================
    //   Fixed-point coefficients
    // ============================================================

    public static final int countA;
    public static final int countB;
    static {
        // These must run before intsB's initializer below, which reads countB.
        countA = FixedMath.toFixed(6);
        countB = FixedMath.toFixed(6);
    }

    public static final byte[] blobO = decodeByteArray(30, "");
    public static final byte[] blobP = decodeByteArray(72, "");
    public static final byte[] blobQ = decodeByteArray(66, "");
    public static final int[] emptyInts = new int[]{};
    /**
     * Unary minus binds before >>, so the second entry is (-countB) >> 1, an arithmetic shift that
     * rounds down. For a raw value of 6 the table is -6, -3, 0, 3, 6. For 7 it would be -7, -4, 0,
     * 3, 7, which is not symmetric.
     */
    public static final int[] intsB = new int[]{
            -countB,
            -countB >> 1,
            0,
            countB >> 1,
            countB
    };
    public static final byte[] blobR = decodeByteArray(42, "");
    public static final byte[] blobS = decodeByteArray(21, "");

    // Results are discarded.
    static {
        (new byte[1])[0] = 0;
        // Offset 229 is the same one blobNN uses.
        decodeByteArray(229, "");
        decodeByteArray(309, "");
        decodeByteArray(78, "");
    }

    /**
     * A literal one-element array, not decoded from a pool.
     */
    public static final byte[] blobT = new byte[]{16};
    public static final byte[] blobU = decodeByteArray(153, "");
    public static final byte[] blobV = decodeByteArray(25, "");
    public static final byte[] blobW = decodeByteArray(226, "");
    public static final byte[] blobX = decodeByteArray(253, "");
    public static final byte[] blobY = new byte[]{17};
    public static final byte[] blobZ = decodeByteArray(245, "");
    public static final byte[] blobA = decodeByteArray(39, "");
    public static final byte[] blobB = decodeByteArray(273, "");
    /**
     * Same offset as blobZ, decoded into its own array.
     */
    public static final byte[] blobC = decodeByteArray(245, "");
    public static final byte[] blobD = decodeByteArray(223, "");
    /**
     * Offset 0 takes the length from the pool's first char.
     */
    public static final byte[] blobE = decodeByteArray(0, "");
    public static final byte[] blobF = decodeByteArray(87, "");
    /**
     * Same offset as blobF, so its contents equal blobF's.
     */
    public static final byte[] blobG = decodeByteArray(87, "");

    // Result is discarded.
    static {
        decodeByteArray(4, "");
    }

    public static final byte[] blobH = decodeByteArray(234, "");
    public static final byte[] blobI = decodeByteArray(305, "");
    /**
     * blobJ and blobK are separate zero-length arrays, not the same instance.
     */
    public static final byte[] blobJ = new byte[0];
    public static final byte[] blobK = new byte[0];
    /**
     * An outer array with no rows.
     */
    public static final byte[][] blobRows = new byte[][]{};
    public static final byte[] blobL = decodeByteArray(159, "");
    public static final byte[] blobM = decodeByteArray(213, "");
    public static final byte[] blobN = decodeByteArray(99, "");

    // ============================================================
    //   Pool decoders: the char at offset is the length, the
    //   following chars are the elements.
    // ============================================================

    public static int[] decodeIntArray(int offset, String pool) {
        // The check comes before charAt, so an empty pool returns an empty array instead of
        // throwing.
        if (pool.length() == 0) {
            return new int[0]; // the pool is empty
        }
        // A char is unsigned, so the length is 0 to 65535 and never negative. The pool must hold
        // offset + n + 1 chars, or charAt throws StringIndexOutOfBoundsException.
        char n = pool.charAt(offset); // read array length
        offset++;
        int[] arr = new int[n];
        for (int i = 0; i < n; i++) {
            // The char widens to an int without sign extension, so each element is 0 to 65535.
            arr[i] = pool.charAt(offset); // read integer
            offset++;
        }
        return arr;
    }

    /**
     * Reads the same layout as decodeIntArray: a length char followed by that many element chars.
     */
    public static byte[] decodeByteArray(int offset, String pool) {
        if (pool.length() == 0) {
            return new byte[0]; // the pool is empty
        }
        // Same precondition as in decodeIntArray: the pool must hold offset + n + 1 chars, or
        // charAt throws.
        char n = pool.charAt(offset); // read array length
        offset++;
        byte[] arr = new byte[n];
        for (int i = 0; i < n; i++) {
            // The cast keeps only the low 8 bits. Char 200 becomes -56, and char 0x141 becomes
            // 0x41, which is 65.
            arr[i] = (byte) pool.charAt(offset); // read byte
            offset++;
        }
        return arr;
    }
}
