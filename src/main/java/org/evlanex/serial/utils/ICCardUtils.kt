/*
 * Builds hex-string commands for reading and writing card blocks and changing sector passwords,
 * and converts hex strings to bytes. Each command builder appends a fixed prefix, a length byte, a
 * key-type byte ("00" for PASSWORD_A, "01" otherwise), the password and the payload. It then
 * frames the body as "20" + body + check byte + "03". The check byte comes from calculateECC,
 * which XORs the body byte by byte through XOROperation and inverts the result.
 */
package org.evlanex.serial.utils

import com.zenretra.facesdk.icidconnection.serialport.bean.SectorPasswordType
import com.zenretra.facesdk.icidconnection.serialport.bean.WriteCardInfo
import com.zenretra.facesdk.icidconnection.serialport.bean.WritePasswordInfo
import com.zenretra.facesdk.utils.log.logInfo

object ICCardUtils {


    fun getWritePasswordCMD(writePasswordInfo: WritePasswordInfo): String {
        val block = intToHex(writePasswordInfo.sector)
        // The length byte counts the key-type byte plus the byte lengths of both passwords and the
        // sector byte; with 12-hex-char passwords and sector 1 it is 1+6+6+1 = 14, written "0e".
        val sum = intToHex( 1 + writePasswordInfo.password.length / 2 + writePasswordInfo.newPassword.length / 2 + block.length / 2 )
        var command = "0026${sum}"
        if (writePasswordInfo.passwordType == SectorPasswordType.PASSWORD_A) {
            command = "${command}00"
        } else {
            command = "${command}01"
        }
        command += writePasswordInfo.password
        command += writePasswordInfo.newPassword
        command += block
        logInfo("ecc ------ length ${command.length}")

        // The check covers everything after the leading "20", including the prefix and length
        // byte, and is placed before the trailing "03".
        var eccInfo = calculateECC(command)
        logInfo("ecc ------ ${eccInfo}")
        return "20${command}${eccInfo}03"

    }
    fun getWriteCardCMD(writeCardInfo: WriteCardInfo): String {
        // Absolute block number is sector * 4 + block, so sector 2 block 1 gives 9, written "09".
        val block = intToHex((writeCardInfo.sector) * 4 + writeCardInfo.block)
        var str = ""
        writeCardInfo.data.forEach {
            // Single-digit entries such as "a" become "0a"; entries of two or more characters are
            // appended unchanged.
            if (it.length < 2) {
                str += "0$it"
            } else {
                str += it
            }
        }
        // Length is 8 plus one per data entry, regardless of the password string's length; 16
        // entries give 24, written "18".
        val sum = intToHex( 8 + writeCardInfo.data.size)
        var command = "0023${sum}"
        if (writeCardInfo.passwordType == SectorPasswordType.PASSWORD_A) {
            command = "${command}00"
        } else {
            command = "${command}01"
        }
        command += writeCardInfo.password
        command += block
        command += str
        logInfo("ecc ------ length ${command.length}")

        var eccInfo = calculateECC(command)
        logInfo("ecc ------ ${eccInfo}")
        return "20${command}${eccInfo}03"

    }
    fun getReadCardCMD(
        aSector: Int,
        block: Int,
        password: String,
        passwordType: SectorPasswordType
    ): String {
        // 读卡命令, 绝对块号 = 扇区 * 4 + 块号
        val aAbsoluteBlockNumber =aSector * 4 + block
        val blockHex=intToHex(aAbsoluteBlockNumber)

        // The length byte is fixed at 08 for reads.
        var command = "002208"
        if (passwordType == SectorPasswordType.PASSWORD_A) {
            command = command + "00"
        } else {
            command = command + "01"
        }
        command=command+ password+blockHex
        logInfo("ecc ------ length ${command.length}")

        var eccInfo = calculateECC(command)
        logInfo("ecc ------ ${eccInfo}")
        return "20${command}${eccInfo}03"
    }


    fun hexToByteArr(h: String): ByteArray {
        var hexStr =h
        var hexLen = hexStr.length
        val len: Int
        val result: ByteArray
        // An odd-length string gets a leading zero, so "abc" becomes "0abc" and yields 0x0a, 0xbc.
        if (isOdd(hexLen) == 1) {//奇数
            hexLen++
            hexStr = "0$hexStr"
            result = ByteArray(hexLen / 2)
            len = hexStr.length
        } else {//偶数
            result = ByteArray(hexLen / 2)
            len = hexLen
        }
        var j = 0
        var i = 0
        while (i < len) {
            result[j] = hexToByte(hexStr.substring(i, i + 2))
            i += 2
            j++
        }

        return result
    }
    private fun hexToByte(inHex: String): Byte {
        // toByte keeps the low 8 bits, so "ff" yields -1; non-hex text throws
        // NumberFormatException.
        return Integer.parseInt(inHex, 16).toByte()
    }
    /* 计算 ECC 值*/
    private fun calculateECC(data: String): String {
        return calculateBCC(data, true)
    }
    /* 计算 BCC 值*/
    fun calculateBCC(data: String, isInverse: Boolean): String {
        // Empty or one-character input returns "00" without any XOR.
        if (data.length < 2) {
            return "00"
        }
        // XORs the string two hex chars at a time. With isInverse the 8-bit result is
        // bit-inverted, so "0102" XORs to 0x03 and inverts to "fc". The hex result is zero-padded
        // to two chars.
        var retStr:String ="${data[0]}${data[1]}"
        for (i in 2..data.length -1 step  2){
            retStr =XOROperation(retStr, "${data[i]}${data[i + 1]}") // 取两位运算
        }

        // retStr never exceeds two hex digits, so it is padded to 8 bits and inversion equals 255
        // minus the value; 0x20 alone inverts to "df".
        val value=intToBinary(retStr.toInt(16))
        return if (isInverse) {
            intToHex(Integer.parseInt(invBinary(value),2))

        } else {
            intToHex(Integer.parseInt(value,2))
        }
    }
    /* 异或运算*/
    private fun XOROperation(strHexX: String, strHexY: String): String {

        val a =strHexX.toInt(16).toString(2)
        var resultBinary = StringBuilder(a)
        val b=strHexY.toInt(16).toString(2)
        var resultBinary2 = StringBuilder(b)

        var lastOut =java.lang.StringBuilder()
        if (resultBinary.length != 8) {
            // The range end is fixed before inserting, so exactly 8 minus the original length
            // zeros are added; "101" becomes "00000101".
            for ( i in resultBinary.length .. 7){
                resultBinary.insert(0, "0")
            }
        }
        if (resultBinary2.length != 8) {
            for ( i in resultBinary2.length .. 7){
                resultBinary2.insert(0, "0")
            }
        }
        for ( i in 0..resultBinary.length -1){
            if (resultBinary2[i]==resultBinary[i]) {
                lastOut.append("0")
            } else {
                lastOut.append("1")
            }
        }
        val str = lastOut.toString();
        val out=Integer.parseInt(str,2)
        // The result is unpadded hex, so 0x0a XOR 0x0b returns "1", not "01".
        return  out.toString(16)
    }
    /* 整数转成二进制字符串, 补齐到8位或16位*/
    private fun intToBinary(num: Int): String {
        var binaryStr: StringBuilder = StringBuilder(num.toString(2))
        var len = 8
        if (8 < binaryStr.length) {
            len = 16
        }
        while (len > binaryStr.length) {
            binaryStr.insert(0, "0")
        }

        return binaryStr.toString()
    }
    /* 对二进制字符串取反*/
    private fun invBinary(binary: String): String {
        var tmpSb: StringBuilder = java.lang.StringBuilder()

        for (i in 0..binary.length - 1) {
            if (binary[i] == '0') {
                tmpSb.append('1')
            } else {
                tmpSb.append('0')
            }
        }
        return tmpSb.toString()
    }
 private  fun intToHex(value:Int):String {
     var retval=value.toString(16)
    // Pads to two lowercase digits only; 5 gives "05", 300 gives "12c".
    return if (retval.length < 2) {
        "0$retval"
    } else
        retval
 }
    /**
     * 奇偶数
     *
     * @param num
     * @return 0偶数; 1奇数
     */
    private fun isOdd(num: Int): Int {
        return num and 0x1
    }
}
