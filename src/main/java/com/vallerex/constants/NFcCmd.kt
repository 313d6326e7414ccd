/*
 * Holds the byte sequences for the NFC read path in one singleton object: setup codes, frame
 * headers and footers, two-byte status pairs and per-sector command groups. CMD_READ_DATA nests
 * one array per sector in the order 11, 12, 13, 21. Each inner array starts with that sector's
 * CMD_Sector command, followed by its read commands. Several values repeat LocalCmd bytes, such as
 * CMD_DnHeader and the sector headers.
 */
package com.vallerex.constants

/**
 * NFC 指令集
 */
object NFcCmd {

    val Cmd_INIT1 = byteArrayOf(0x05, 0x00, 0x00)
    val CMD_INIT2 = byteArrayOf(0x1D, 0x00, 0x00, 0x00, 0x00, 0x00, 0x08, 0x01, 0x08)

    val CMD_CloseAutoScan = byteArrayOf(0x01, 0x00)
    val Cmd_FindDN = byteArrayOf(6)

    val CMD_DnHeader = byteArrayOf(0xBB.toByte(), 0xAA.toByte(), 0x01, 0xAA.toByte(), 0xBB.toByte(), 0xFF.toByte(), 0xFF.toByte())
    /**
     * Same bytes as LocalCmd.CMD_Header2.
     */
    val CMD_InternalAuthenticNetHeader = byteArrayOf(0xBB.toByte(), 0xB2.toByte())
    val CMD_Header3 = byteArrayOf(0xBB.toByte(), 0xA3.toByte())
    val CMD_Header11 = byteArrayOf(0xBB.toByte(), 0x11)
    val CMD_Header12 = byteArrayOf(0xBB.toByte(), 0x12)
    val CMD_Header13 = byteArrayOf(0xBB.toByte(), 0x13)
    val CMD_Header21 = byteArrayOf(0xBB.toByte(), 0x21)
    val CMD_Footer = byteArrayOf(0x90.toByte(), 0x00, 0x00)
    /**
     * CMD_Footer followed by two 0xFF bytes.
     */
    val CMD_Footer2 = byteArrayOf(0x90.toByte(), 0x00, 0x00, 0xFF.toByte(), 0xFF.toByte())
    val CMD_Footer3 = byteArrayOf(0x6D, 0x00, 0x00)
    val CMD_READ_UUID = byteArrayOf(0X00, 0X36, 0X00, 0X00, 0X08)
    val CMD_SectorDN = byteArrayOf(0X00, 0XA4.toByte(), 0X00, 0X00, 0X02, 0X60, 0X02)
    val CMD_READ_DN = byteArrayOf(0X80.toByte(), 0XB0.toByte(), 0X00, 0X00, 0X20)

    val CMD_InternalAuthentic = byteArrayOf(0X00, 0X84.toByte(), 0X00, 0X00, 0X08)

    /**
     * The CMD_Sector commands differ only in their last byte, which equals the sector number in
     * the header of the same name. Their fifth byte, 0x02, matches the two bytes that follow it.
     */
    val CMD_Sector11 = byteArrayOf(0X00, 0XA4.toByte(), 0X00, 0X00, 0X02, 0X60, 0X11)
    val CMD_Read11 = byteArrayOf(0X80.toByte(), 0XB0.toByte(), 0X00, 0X00, 0XD6.toByte())

    val CMD_Sector12 = byteArrayOf(0X00, 0XA4.toByte(), 0X00, 0X00, 0X02, 0X60, 0X12)
    /**
     * Sector 12 is read in two steps. FirstRead12 ends in 0xA0, and SecondRead12 carries 0xA0 in
     * its fourth byte and ends in 0x60. Since 0xA0 + 0x60 = 256, the two steps add up to
     * LocalCmd's length for sector 12.
     */
    val CMD_FirstRead12 = byteArrayOf(0X80.toByte(), 0XB0.toByte(), 0X00, 0X00, 0XA0.toByte())
    val CMD_SecondRead12 = byteArrayOf(0X80.toByte(), 0XB0.toByte(), 0X00, 0XA0.toByte(), 0X60)

    val CMD_Sector13 = byteArrayOf(0X00, 0XA4.toByte(), 0X00, 0X00, 0X02, 0X60, 0X13)
    val CMD_Sector21 = byteArrayOf(0X00, 0XA4.toByte(), 0X00, 0X00, 0X02, 0X60, 0X21)

    /**
     * The third and fourth bytes rise by 0xD2 from one command to the next (0x0000, 0x00D2,
     * 0x01A4, 0x0276, 0x0348). The last byte is 0xD2 except for FiveRead's 0xB8, and 0x0348 + 0xB8
     * = 1024, which is LocalCmd's length for sectors 13 and 21.
     */
    val CMD_OneRead = byteArrayOf(0X80.toByte(), 0XB0.toByte(), 0X00, 0X00, 0XD2.toByte())
    val CMD_TwoRead = byteArrayOf(0X80.toByte(), 0XB0.toByte(), 0X00, 0XD2.toByte(), 0XD2.toByte())
    val CMD_ThreeRead = byteArrayOf(0X80.toByte(), 0XB0.toByte(), 0X01, 0XA4.toByte(), 0XD2.toByte())
    val CMD_FourRead = byteArrayOf(0X80.toByte(), 0XB0.toByte(), 0X02, 0X76.toByte(), 0XD2.toByte())
    val CMD_FiveRead = byteArrayOf(0X80.toByte(), 0XB0.toByte(), 0X03, 0X48, 0XB8.toByte())

    val CMD_READ_DATA11 = arrayOf(CMD_Sector11, CMD_Read11)
    val CMD_READ_DATA12 = arrayOf(CMD_Sector12, CMD_FirstRead12, CMD_SecondRead12)
    /**
     * Sectors 13 and 21 share the same five read command objects and differ only in their leading
     * CMD_Sector entry.
     */
    val CMD_READ_DATA13 = arrayOf(CMD_Sector13, CMD_OneRead, CMD_TwoRead, CMD_ThreeRead, CMD_FourRead, CMD_FiveRead)
    val CMD_READ_DATA21 = arrayOf(CMD_Sector21, CMD_OneRead, CMD_TwoRead, CMD_ThreeRead, CMD_FourRead, CMD_FiveRead)
    val CMD_READ_DATA = arrayOf(CMD_READ_DATA11, CMD_READ_DATA12, CMD_READ_DATA13, CMD_READ_DATA21)

    val Cmd_FindDN_OK = byteArrayOf(0x06, 0x00)

    val CMD_InternalAuthentic_OK = byteArrayOf(0x07, 0x00)

    val CMD_ExternalAuthentic_OK = byteArrayOf(0x08, 0x00)

    val CMD_21ERROR = byteArrayOf(0x45, 0x52)

    val CMD_FirmwareVersion = byteArrayOf(0x64)

    val CMD_ReadSerialNumber = byteArrayOf(0x30)

    val CMD_CheckSerialNumber = byteArrayOf(0x30, 0x00)


    val CMD_1 = byteArrayOf(0x26)//寻被动目标
    val CMD_2 = byteArrayOf(0x5D, 0x20)//智能社保卡去激活
    val CMD_3 = byteArrayOf(0x5F, 0x20)
    val CMD_4 = byteArrayOf(0x61, 0x20)//开启天线-通过交易方式
    val CMD_5 = byteArrayOf(0x5D, 0x70)
    val CMD_6 = byteArrayOf(0X00, 0XA4.toByte(), 0X00, 0X00, 0X02, 0X3F, 0X00)
    val CMD_7 = byteArrayOf(0X00, 0XB0.toByte(), 0X85.toByte(), 0X00, 0X00)
    val CMD_10 = byteArrayOf(0X00, 0XB0.toByte(), 0X86.toByte(), 0X00, 0X00)
    /**
     * The fifth byte, 0x0F, equals the count of the 15 bytes that follow it.
     */
    val CMD_16 = byteArrayOf(0X00, 0XA4.toByte(), 0X04, 0X00, 0X0F, 0X73, 0X78, 0X31, 0X2E, 0X73, 0X68, 0X2E, 0XC9.toByte(), 0XE7.toByte(), 0XBB.toByte(), 0XE1.toByte(), 0XB1.toByte(), 0XA3.toByte(), 0XD5.toByte(), 0XCF.toByte())
    val CMD_11 = byteArrayOf(0X00, 0XB0.toByte(), 0X55, 0X00, 0X1E)
    val CMD_15 = byteArrayOf(0X00, 0XB0.toByte(), 0X5F, 0X00, 0X0E)
    val CMD_8 = byteArrayOf(0x30, 0x00)//本机的序列号
    val CMD_9 = byteArrayOf(0x5A)//停天线信号
    val CMD_21 = byteArrayOf(0X00, 0XA4.toByte(), 0X04, 0X00)
}
