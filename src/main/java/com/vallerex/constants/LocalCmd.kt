/*
 * Holds the fixed byte sequences that the reader-side code sends or compares against, all in one
 * singleton object. Most are short command codes paired with _OK sequences whose first byte
 * repeats the code, such as Cmd_ic 0x0D and Cmd_ic_OK 0x0D 0x00. Frame headers and footers sit
 * alongside them. Each value is one shared mutable ByteArray, so callers must copy an array before
 * changing it.
 */
package com.vallerex.constants

/**
 * 读卡器指令集
 */
object LocalCmd {

    val Cmd_RESET_SAM = byteArrayOf(0xBB.toByte(), 0xFF.toByte(), 0xAA.toByte(), 0xAA.toByte(), 0xAA.toByte(), 0x96.toByte(), 0x69, 0x00, 0x03, 0x10, 0xFF.toByte(), 0xEC.toByte())
    val Cmd_RESET = byteArrayOf(0x66)
    val StartArray = byteArrayOf(0x01, 0x02, 0x03)

    val CMD_Test = byteArrayOf(0x00, 0x00, 0x01, 0x02)

    //声音控制
    val Cmd_voice = byteArrayOf(0x65, 0x32)

    //IC
    val Cmd_ic = byteArrayOf(0x0D)

    //UID
    val Cmd_Uid = byteArrayOf(0x0C)

    val SocialCardId = byteArrayOf(0x14)

    val GreenCityPass = byteArrayOf(0x15)

    val M1CardNo = byteArrayOf(0x02)

    //设置自动寻卡
    val CMD_OpenAutoScan = byteArrayOf(0x01, 0x01)
    val CMD_CloseAutoScan = byteArrayOf(0x01, 0x00)

    //设置天线
    val CMD_MOVEN_CARD = byteArrayOf(0x0F, 0)
    val CMD_Close_MOVEN_CARD = byteArrayOf(0x0F, 1)

    /**
     * Byte-equal to Cmd_READ_FAILE and CMD_AutoScan_FAILE, so comparing contents cannot tell these
     * three apart.
     */
    val Cmd_FindDN_FAILE = byteArrayOf(0x00, 0x00)

    val Cmd_FindDN = byteArrayOf(6)

    val CMD_InternalAuthentic = byteArrayOf(7)

    val CMD_ExternalAuthentic = byteArrayOf(8)

    /**
     * The last two bytes of each sector command, read high byte first, equal the length
     * CMD_READ_LENGTH gives that sector: 0x00D6 is 214, 0x0100 is 256 and 0x0400 is 1024.
     */
    val CMD_Sector11 = byteArrayOf(0x0B, 0x11, 0x00, 0xD6.toByte())
    val CMD_Sector12 = byteArrayOf(0x0B, 0x12, 0x01, 0x00)
    val CMD_Sector13 = byteArrayOf(0x0B, 0x13, 0x04, 0x00)
    val CMD_Sector21 = byteArrayOf(0x0B, 0x21, 0x04, 0x00)


    val Cmd_ic_OK = byteArrayOf(0x0D, 0x00)

    val Cmd_Uid_OK = byteArrayOf(0x0C, 0x00)

    val Cmd_UidFE_OK = byteArrayOf(0xFE.toByte(), 0x00)

    val Cmd_READ_FAILE = byteArrayOf(0x00, 0x00)

    /**
     * Has the same bytes as CMD_CloseAutoScan, just as CMD_AutoScan_SB_OK has the same bytes as
     * CMD_OpenAutoScan.
     */
    val CMD_AutoScan_OK = byteArrayOf(0x01, 0x00)

    val CMD_AutoScan_FAILE = byteArrayOf(0x00, 0x00)

    val CMD_AutoScan_ID_OK = byteArrayOf(0x01, 0x10)

    val CMD_AutoScan_SB_OK = byteArrayOf(0x01, 0x01)

    val Cmd_FindDN_OK = byteArrayOf(0x06, 0x00)

    val CMD_InternalAuthentic_OK = byteArrayOf(0x07, 0x00)

    val CMD_ExternalAuthentic_OK = byteArrayOf(0x08, 0x00)

    val CMD_21ERROR = byteArrayOf(0x45, 0x52)

    val CMD_SB_NUMBER = byteArrayOf(0x14)

    val CMD_FirmwareVersion = byteArrayOf(0x64)

    val CMD_ReadSerialNumber = byteArrayOf(0x30)

    val CMD_CheckSerialNumber = byteArrayOf(0x30, 0x00)

    val CMD_WriteSerialNumber = byteArrayOf(0x99.toByte())

    val CMD_DnHeader = byteArrayOf(0xBB.toByte(), 0xAA.toByte(), 0x01, 0xAA.toByte(), 0xBB.toByte(), 0xFF.toByte(), 0xFF.toByte())

    val CMD_DnHeader_ZhiWen = byteArrayOf(0xBB.toByte(), 0xAA.toByte(), 0x02, 0xAA.toByte(), 0xBB.toByte(), 0xFF.toByte(), 0xFF.toByte())

    val CMD_DnFooter = byteArrayOf(0x90.toByte(), 0x00, 0x00)

    val CMD_Header1 = byteArrayOf(0xBB.toByte(), 0xA2.toByte())
    val CMD_Header2 = byteArrayOf(0xBB.toByte(), 0xB2.toByte())
    val CMD_Header3 = byteArrayOf(0xBB.toByte(), 0xA3.toByte())

    /**
     * The second byte of each header matches the second byte of the CMD_Sector command with the
     * same number.
     */
    val CMD_Header11 = byteArrayOf(0xBB.toByte(), 0x11)
    val CMD_Header12 = byteArrayOf(0xBB.toByte(), 0x12)
    val CMD_Header13 = byteArrayOf(0xBB.toByte(), 0x13)
    val CMD_Header21 = byteArrayOf(0xBB.toByte(), 0x21)

    val CMD_HeaderBB = byteArrayOf(0xBB.toByte(), 0xBB.toByte())

    val CMD_Footer = byteArrayOf(0x90.toByte(), 0x00, 0x00)
    val CMD_Footer2 = byteArrayOf(0x90.toByte(), 0x00, 0x00, 0xFF.toByte(), 0xFF.toByte())

    /**
     * Declared after the arrays it holds, since object properties initialize in declaration order.
     * It stores those same array objects, not copies.
     */
    val CMD_USB_READ = arrayOf(Cmd_FindDN, CMD_InternalAuthentic, CMD_ExternalAuthentic, CMD_Sector11, CMD_Sector12, CMD_Sector13, CMD_Sector21)

    /**
     * Entry i is the length paired with CMD_USB_READ entry i, and both arrays hold seven entries.
     * For example, index 3 is CMD_Sector11, paired with 0xD6, which is 214.
     */
    val CMD_READ_LENGTH = arrayOf(34, 18, 2, 0xD6, 256, 1024, 1024)
}
