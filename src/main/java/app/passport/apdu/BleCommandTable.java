/*
 * Fixed command byte arrays for the card and the reader, built once as static constants when the
 * class loads, plus ordered groups of them. Each FILE_CMDS group starts with a file select and is
 * followed by that file's read commands. ALL_FILE_CMDS lists the four groups in order so a caller
 * can walk them file by file. The groups hold the same array objects as the single constants, so a
 * write to one array shows up everywhere it is used.
 */
package app.passport.apdu;

import com.vallerex.constants.NFcCmd;
import com.vallerex.utils.BytesUtils;

/**
 * APDU 命令表
 */
public final class BleCommandTable {

    /**
     * INSTANCE is created before the arrays below are assigned. This works because the class has
     * no instance state and the getters read the static fields only when they are called.
     */
    public static final BleCommandTable INSTANCE = new BleCommandTable();

    public static final byte[] SAM_PREFIX = {(byte) 0x10, 0x02, 0x02};

    /**
     * The numbers in these names are the decimal values of the bytes: 0x20 is 32, 0x11 is 17, 0x21
     * is 33 and 0x30 is 48.
     */
    public static final byte[] CMD_32_01 = {0x20, 0x01};
    public static final byte[] CMD_32_02 = {0x20, 0x02};
    public static final byte[] CMD_32_03 = {0x20, 0x03};
    public static final byte[] CMD_32_04 = {0x20, 0x04};
    public static final byte[] CMD_32_05 = {0x20, 0x05};
    public static final byte[] CMD_32_6_17 = {0x20, 0x06, 0x11};
    public static final byte[] CMD_32_6_18 = {0x20, 0x06, 0x12};
    public static final byte[] CMD_32_6_19 = {0x20, 0x06, 0x13};
    public static final byte[] CMD_32_6_33 = {0x20, 0x06, 0x21};
    public static final byte[] CMD_48_01 = {0x30, 0x01};

    /**
     * Seven of the 0x20 commands in a fixed order. CMD_32_01 and CMD_32_04 are not included;
     * CMD_32_01 is reached through getCmd32_01 instead.
     */
    public static final byte[][] CMD_LIST = new byte[][]{
            CMD_32_02, CMD_32_03, CMD_32_05, CMD_32_6_17, CMD_32_6_18, CMD_32_6_19, CMD_32_6_33
    };

    /**
     * These commands are written as hex text and converted once, at class load, by BytesUtils.
     */
    public static final byte[] SELECT_PSE_1 =
            BytesUtils.hexStringToBytes("00A404000E315041592E5359532E444446303100");
    public static final byte[] SELECT_PSE_2 =
            BytesUtils.hexStringToBytes("00A404000E325041592E5359532E444446303100");
    public static final byte[] READ_RECORD_1C =
            BytesUtils.hexStringToBytes("00B2010C00");

    public static final byte[] SELECT_AID_1 =
            BytesUtils.hexStringToBytes("00A4040008A00000033301010100");
    public static final byte[] SELECT_AID_2 =
            BytesUtils.hexStringToBytes("00A4040008A00000033301010200");
    public static final byte[] READ_RECORD_2_14 =
            BytesUtils.hexStringToBytes("00B2011400");

    public static final byte[] CMD_0_A0 = {0x0, (byte) 0xA0};
    public static final byte[] CMD_AA_70 = {(byte) 0xAA, 0x00, 0x70};
    public static final byte[] CMD_AA_63_FF = {(byte) 0xAA, 0x00, 0x63, (byte) 0xFF, 0x14, 0x02};
    public static final byte[] CMD_AA_63_00 = {(byte) 0xAA, 0x00, 0x63, 0x00, 0x14, 0x02};
    public static final byte[] CMD_AA_72 = {(byte) 0xAA, 0x00, 0x72, 0x00, 0x32, 0x00, 0x32, 0x01};
    public static final byte[] CMD_AA_6F = {(byte) 0xAA, 0x00, 0x6F};
    public static final byte[] CMD_AA_79 = {(byte) 0xAA, 0x00, 0x79};
    public static final byte[] CMD_AA_84 = {(byte) 0xAA, 0x00, (byte) 0x84};

    /**
     * The select commands differ only in their last byte: 0x11, 0x12, 0x13 or 0x21.
     */
    public static final byte[] SELECT_EF_11 = {0x00, (byte) 0xA4, 0x0, 0x0, 0x2, 0x60, 0x11};
    public static final byte[] SELECT_EF_12 = {0x00, (byte) 0xA4, 0x0, 0x0, 0x2, 0x60, 0x12};
    public static final byte[] READ_BINARY_A0 = {(byte) 0x80, (byte) 0xB0, 0x0, 0x0, (byte) 0xA0};
    /**
     * The fourth byte here, 0xA0, equals the last byte of READ_BINARY_A0. FILE_CMDS_2 sends these
     * two reads back to back after SELECT_EF_12.
     */
    public static final byte[] READ_BINARY_60 = {(byte) 0x80, (byte) 0xB0, 0x0, (byte) 0xA0, (byte) 0x60};
    public static final byte[] SELECT_EF_13 = {0x00, (byte) 0xA4, 0x0, 0x0, 0x2, 0x60, 0x13};
    public static final byte[] SELECT_EF_21 = {0x00, (byte) 0xA4, 0x0, 0x0, 0x2, 0x60, 0x21};

    // ==============================
    // 命令列表
    // ==============================
    public static final byte[][] FILE_CMDS_1 = new byte[][]{SELECT_EF_11, NFcCmd.INSTANCE.getCMD_Read11()};
    public static final byte[][] FILE_CMDS_2 = new byte[][]{SELECT_EF_12, READ_BINARY_A0, READ_BINARY_60};
    /**
     * FILE_CMDS_3 and FILE_CMDS_4 use the same five NFcCmd reads and differ only in which file is
     * selected first. Those reads are fetched from NFcCmd.INSTANCE during this class's static
     * initialization.
     */
    public static final byte[][] FILE_CMDS_3 = new byte[][]{
            SELECT_EF_13,
            NFcCmd.INSTANCE.getCMD_OneRead(),
            NFcCmd.INSTANCE.getCMD_TwoRead(),
            NFcCmd.INSTANCE.getCMD_ThreeRead(),
            NFcCmd.INSTANCE.getCMD_FourRead(),
            NFcCmd.INSTANCE.getCMD_FiveRead()
    };
    public static final byte[][] FILE_CMDS_4 = new byte[][]{
            SELECT_EF_21,
            NFcCmd.INSTANCE.getCMD_OneRead(),
            NFcCmd.INSTANCE.getCMD_TwoRead(),
            NFcCmd.INSTANCE.getCMD_ThreeRead(),
            NFcCmd.INSTANCE.getCMD_FourRead(),
            NFcCmd.INSTANCE.getCMD_FiveRead()
    };

    /**
     * Static fields initialize in the order written, so all four groups already exist when this
     * array is built.
     */
    public static final byte[][][] ALL_FILE_CMDS = new byte[][][]{FILE_CMDS_1, FILE_CMDS_2, FILE_CMDS_3, FILE_CMDS_4};

    public final byte[] getCmd32_01() {
        return CMD_32_01;
    }

    public final byte[] getCmd48_01() {
        return CMD_48_01;
    }
}
