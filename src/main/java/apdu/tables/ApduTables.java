/*
 * Groups fixed byte and integer tables as public constants with no logic of their own; some tables
 * are near copies of one another.
 */
package apdu.tables;

public final class ApduTables {

    public static final ApduTables INSTANCE = new ApduTables();

    /**
     * TABLE_A and TABLE_B match except at index 3 (0xff against 0x00) and index 5 (0x76 against
     * 0x00).
     */
    public static final byte[] TABLE_A = {
            (byte) 0x05, (byte) 0x00, (byte) 0x63,
            (byte) 0xff, (byte) 0x14, (byte) 0x76
    };

    public static final byte[] TABLE_B = {
            (byte) 0x05, (byte) 0x00, (byte) 0x63,
            (byte) 0x00, (byte) 0x14, (byte) 0x00
    };

    public static final byte[] TABLE_C = {
            (byte) 0x00, (byte) 0x6f
    };

    public static final byte[] TABLE_D = {
            (byte) 0x02, (byte) 0x00, (byte) 0x6e
    };

    /**
     * Rows have different lengths (2, 3, 6 and 6), so code that indexes into a row must respect
     * that row's length. Every row starts with 0x40.
     */
    public static final Integer[][] TABLE_MATRIX = {
            {0x40, 0xd6},
            {0x40, 0xa0, 0x60},
            {0x40, 0xf0, 0xf0, 0xf0, 0xf0, 0x40},
            {0x40, 0xf0, 0xf0, 0xf0, 0xf0, 0x40}
    };

    /**
     * TABLE_E and TABLE_F differ only at index 3, 0x01 against 0x00.
     */
    public static final byte[] TABLE_E = {
            (byte) 0xaa, (byte) 0x04, (byte) 0x95,
            (byte) 0x01, (byte) 0x14, (byte) 0xd4
    };

    public static final byte[] TABLE_F = {
            (byte) 0xaa, (byte) 0x04, (byte) 0x95,
            (byte) 0x00, (byte) 0x14, (byte) 0xd4
    };

}
