/*
 * Holds fixed command byte sequences as public constants, with no behaviour beyond exposing them
 * and a single INSTANCE. Every sequence except GET_CHALLENGE_APDU begins with the byte 0x10,
 * followed by one or two more bytes. Two parallel tables pair seven of these sequences with an
 * integer each.
 */
package apdu.commands;

public final class ApduCommands {

    public static final ApduCommands INSTANCE = new ApduCommands();

    public static final byte[] HEADER_A = {
            (byte) 0x10, (byte) 0x02
    };

    public static final byte[] HEADER_B = {
            (byte) 0x10, (byte) 0x0c
    };

    public static final byte[] HEADER_C = {
            (byte) 0x10, (byte) 0x05
    };

    /**
     * The only sequence here that does not start with 0x10, and the only five-byte one.
     */
    public static final byte[] GET_CHALLENGE_APDU = {
            (byte) 0x00, (byte) 0x84, (byte) 0x00, (byte) 0x00, (byte) 0x08
    };

    public static final byte[] HEADER_D = {
            (byte) 0x10, (byte) 0x06
    };

    public static final byte[] HEADER_E = {
            (byte) 0x10, (byte) 0x07
    };

    public static final byte[] HEADER_F = {
            (byte) 0x10, (byte) 0x08
    };

    public static final byte[] HEADER_G = {
            (byte) 0x10, (byte) 0x09
    };

    public static final byte[] HEADER_H = {
            (byte) 0x10, (byte) 0x0a, (byte) 0x11
    };

    public static final byte[] HEADER_I = {
            (byte) 0x10, (byte) 0x0a, (byte) 0x12
    };

    public static final byte[] HEADER_J = {
            (byte) 0x10, (byte) 0x0a, (byte) 0x13
    };

    public static final byte[] HEADER_K = {
            (byte) 0x10, (byte) 0x0a, (byte) 0x21
    };

    /**
     * Parallel to LENGTH_TABLE: the entry at index i here pairs with LENGTH_TABLE[i], so both
     * arrays must keep the same order and the same count of seven. HEADER_A to HEADER_D and the
     * SELECT commands are not in this table.
     */
    public static final byte[][] COMMAND_TABLE = {
            HEADER_E, HEADER_F, HEADER_G,
            HEADER_H, HEADER_I, HEADER_J,
            HEADER_K
    };

    /**
     * Example: index 0 pairs HEADER_E with 34, and index 5 pairs HEADER_J with 1032. HEADER_J and
     * HEADER_K share the value 1032. The values are boxed Integer, so reading one unboxes it.
     */
    public static final Integer[] LENGTH_TABLE = {
            34, 18, 2,
            222, 264, 1032,
            1032
    };

    /**
     * The three SELECT commands differ only in their last byte: 0x00, 0x01 or 0x02.
     */
    public static final byte[] SELECT_0_CMD = {
            (byte) 0x10, (byte) 0x03, (byte) 0x00
    };

    public static final byte[] SELECT_1_CMD = {
            (byte) 0x10, (byte) 0x03, (byte) 0x01
    };

    public static final byte[] SELECT_2_CMD = {
            (byte) 0x10, (byte) 0x03, (byte) 0x02
    };

}
