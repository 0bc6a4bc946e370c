/*
 * Builds constant int and byte tables and ten size values once, while the class initializes. The
 * static block assigns each final field in the order written, mostly through readIntTable and
 * readByteTable, which parse a length-prefixed run of chars from a data string. Every call here
 * passes an empty string, so each table read this way has no entries and only the literal arrays
 * hold values.
 */
package unnamed;

public class ConstantTables2 {

    public static final int[] ammoCodeBase;

    public static final int[] intTableD;

    public static final int[] weaponCodeAmmo;

    public static final int[] intTableF;

    public static final int[] intTableG;

    public static final int[] intTableH;

    public static final byte[] byteTableO;

    public static final byte[] byteTableP;

    public static final byte[] byteTableQ;

    public static final byte[][] byteMatrixB;

    // selectedStage for each difficulty; -1 there means no run is saved.
    public static final int[] selectedStageByDifficulty = {0, 0, 0};

    public static final int sizeC;

    public static final int sizeD;

    public static final int sizeE;

    public static final int sizeF;

    public static final int sizeG;

    public static final int sizeH;

    public static final int sizeI;

    public static final int sizeJ;

    public static final int sizeK;

    public static final int sizeL;

    static {
        readIntTable(69, "");
        byteTableO = readByteTable(12, "");
        int[] emptyInts = {};
        readByteTable(110, "");
        readByteTable(30, "");
        // Each size is taken from Rng.next once, at class load, and stays fixed for the rest of
        // the run.
        sizeC = Rng.next(10);
        sizeD = Rng.next(10);
        sizeE = Rng.next(10);
        sizeF = Rng.next(10);
        sizeG = Rng.next(-3);
        sizeH = Rng.next(-6);
        sizeI = Rng.next(-7);
        sizeJ = Rng.next(12);
        sizeK = Rng.next(15);
        sizeL = Rng.next(15);
        byteTableP = new byte[] {-1, 0, 1};
        readByteTable(123, "");
        readByteTable(138, "");
        readByteTable(245, "");
        readByteTable(189, "");
        readByteTable(218, "");
        readByteTable(155, "");
        readByteTable(138, "");
        readByteTable(130, "");
        readByteTable(25, "");
        readByteTable(174, "");
        readByteTable(85, "");
        readByteTable(235, "");
        // The ammo that keypad code 5455 gives, less one.
        ammoCodeBase = new int[] {98};
        // Rows 0 to 6 and 11 to 13 are literal one-element rows; the others come from
        // readByteTable and are empty here.
        byte[][] byteMatrix = {{0}, {1},
                {2}, {3}, {4}, {5}, {6}, readByteTable(206, ""),
                readByteTable(19, ""), readByteTable(120, ""), readByteTable(3, ""),
                {15}, {16}, {17}, readByteTable(104, ""),
                readByteTable(9, ""), readByteTable(135, ""), readByteTable(82, ""),
                readByteTable(79, ""), readByteTable(127, ""), readByteTable(0, ""),
                readByteTable(177, ""), readByteTable(215, ""), readByteTable(107, ""),
                readByteTable(22, ""), readByteTable(16, ""), readByteTable(6, ""),
                readByteTable(168, "")};
        intTableD = readIntTable(268, "");
        // The ammo that keypad codes 9371-9375 give with the weapon they pick.
        weaponCodeAmmo = new int[] {50};
        readIntTable(340, "");
        intTableF = new int[] {};
        int[] moreEmptyInts = {};
        readIntTable(258, "");
        readByteTable(95, "");
        // Rows 0, 3 and 5 hold 0, 3 and 6; rows 1, 2 and 4 are empty, so code indexing into them
        // must check their length first.
        byteMatrixB = new byte[][] {{0},
                readByteTable(25, ""),
                readByteTable(146, ""),
                {3},
                readByteTable(138, ""),
                {6}};
        readByteTable(180, "");
        readByteTable(209, "");
        intTableG = readIntTable(336, "");
        intTableH = readIntTable(301, "");
        byteTableQ = readByteTable(151, "");
    }

    // The char at offset holds the table length; the entries follow it, one char each.
    public static int[] readIntTable(int offset, String data) {
        // The pools are empty: each table then holds no entries.
        if (data.length() == 0) {
            return new int[0];
        }
        // The length is one char, so a table holds at most 65535 entries, and data must have at
        // least offset plus length plus one chars or charAt throws.
        char length = data.charAt(offset);
        int[] result = new int[length];
        // Entries start after the length char: offset 5 with length 3 reads chars 6, 7 and 8.
        int pos = offset + 1;

        for (int index = 0; index < length; ++index) {
            // Each char widens to its unsigned value, 0 to 65535, so no entry is negative.
            result[index] = data.charAt(pos++);
        }

        return result;
    }

    // Same layout as readIntTable, with each entry narrowed to a byte.
    public static byte[] readByteTable(int offset, String data) {
        // The pools are empty: each table then holds no entries.
        if (data.length() == 0) {
            return new byte[0];
        }
        char length = data.charAt(offset);
        byte[] result = new byte[length];
        int pos = offset + 1;

        for (int index = 0; index < length; ++index) {
            // The cast keeps the low 8 bits: a char of 200 becomes -56, and 256 becomes 0.
            result[index] = (byte) data.charAt(pos++);
        }

        return result;
    }
}
