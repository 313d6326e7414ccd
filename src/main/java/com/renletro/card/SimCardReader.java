/*
 * Sends hex-string APDUs to a SIM or contactless card through a CardOperations channel and reads
 * the hex replies to read, write and verify card files. Most methods go through transmitApdu,
 * which returns the reply as hex with its status word, or null when the channel fails. The M1
 * helpers and readCityCard pass raw byte arrays to channel.transmitCard instead. Reads select a
 * path from the root 3F00 down to a file and then issue READ BINARY or READ RECORD, so each
 * command depends on the file the card still has selected from the one before. Writers such as
 * writeImsi and insertCardWithOptions read back what they wrote to confirm it, and report results
 * as string or int codes.
 */
package com.renletro.card;

import com.renletro.auth.DriverConfig;
import com.renletro.auth.Logger;
import com.renletro.auth.ValueUtil;
import com.renletro.codec.ByteUtils;
import com.renletro.crypto.CryptoUtil;
import com.renletro.util.HexUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Drives a SIM or smart card through a CardOperations channel using hex-string APDUs. The GSM commands use
 * class A0, and the contactless-reader commands use class FF. The last four hex chars of every
 * response are the status word. 9000 means success, and a GSM SELECT that succeeds answers 9Fxx.
 */
public class SimCardReader {

    /**
     * Log tag passed to Logger.info and Logger.log; checkImsi and verifyMsgNumber copy it into a
     * local before logging.
     */
    public static final String TAG = "e";

    /**
     * Card link that every command goes through. The constructor sets it, but it is public and can
     * be reassigned between calls. transmitApdu, the M1 helpers, readCityCard and the power-off
     * and power-on calls all use whatever it holds at call time.
     */
    public CardOperations channel;

    /**
     * 用于进行单步指令
     *
     * @param apdu 十六进制指令
     * @return 返回的十六进制字符串，通讯异常返回null
     */
    public final String transmitApdu(String apdu) {

        String result = null;
        // Upper-casing first lets callers pass lower-case hex, as the write methods do, and makes
        // the logged command match what is converted and sent.
        apdu = apdu.toUpperCase();

        Logger.log("apdu:" + apdu);

        // 将指令转为byte数组
        byte[] bs = HexUtil2.hexToBytes(apdu);

        // Any exception from the channel becomes a null return, so callers cannot tell a thrown
        // error from a channel that answered null; both mean no reply.
        try {
            bs = channel.transmitCard(bs);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        if (bs == null) {
            return null;
        }

        // 将返回的byte数组转为字符串
        result = HexUtil2.toHexString(bs, bs.length);

        // The returned hex includes the two-byte status word as its last four chars, e.g. a GSM
        // select reply such as 9F16, or a read that ends in 9000.
        Logger.debug("result:" + result);

        return result;
    }

    /**
     * tlv解析
     *
     * @param tlvMessage 十六进制tlv字符串
     * @return 返回list数组，每个子集是一个String[]大小为3，0是tag 1是长度 2是值
     */
    public static List parseTlvList(String tlvMessage) {

        Logger.debug(tlvMessage);

        // An odd length cannot be whole bytes, so it is rejected before parsing. An empty string
        // passes and yields an empty list.
        if (tlvMessage == null || tlvMessage.length() % 2 != 0) {
            Logger.debug("Invalid tlv, null or odd length");
            throw new RuntimeException("Invalid tlv, null or odd length");
        }

        List result = new ArrayList();

        // index counts hex chars, so each byte moves it by 2.
        int index = 0;
        while (index < tlvMessage.length()) {
            try {
                // Parse tag
                String tag = tlvMessage.substring(index, index + 2);
                int tagValue = Integer.parseInt(tag, 16);
                index += 2;

                // Check if tag is multi-byte
                if ((tagValue & 0x1F) == 0x1F) {
                    // Reached when the low five bits of the first tag byte are all set, e.g. 9F &
                    // 1F = 1F. Exactly one more byte is appended, so 9F36 becomes a single tag.
                    // Tags longer than two bytes are not followed further.
                    tag += tlvMessage.substring(index, index + 2);
                    index += 2;
                }

                // Parse length
                String lengthHex = tlvMessage.substring(index, index + 2);
                int length = Integer.parseInt(lengthHex, 16);
                index += 2;

                // Handle multi-byte length
                if (length > 128) {
                    // A first length byte above 0x80 gives how many following bytes hold the
                    // length, e.g. 82 01 00 gives numBytes 2 and length 256. Exactly 0x80 is read
                    // as a literal length of 128. lengthHex is replaced by the long-form bytes, so
                    // the stored length omits the 8x prefix.
                    int numBytes = length - 128;
                    lengthHex = tlvMessage.substring(index, index + numBytes * 2);
                    length = Integer.parseInt(lengthHex, 16);
                    index += numBytes * 2;
                }

                // Parse value
                String value = tlvMessage.substring(index, index + length * 2);
                // Length is in bytes, so the value spans length*2 hex chars. A length that runs
                // past the end raises IndexOutOfBoundsException, which is rethrown below.
                index += length * 2;

                Logger.debug("tag:" + tag + " len:" + lengthHex + " value:" + value);
                // Each entry is a three-element array: the tag, the length hex as read (only the
                // long-form bytes when used), and the value hex. Nested TLVs are not expanded;
                // callers parse a value again themselves, as readBankCardNum does.
                String[] mapSet = new String[3];
                mapSet[0] = tag;
                mapSet[1] = lengthHex;
                mapSet[2] = value;
                result.add(mapSet);
            } catch (NumberFormatException e) {
                Logger.log(e.getMessage());
                // Both kinds of parse failure are logged and rethrown wrapped in a
                // RuntimeException, so callers get an unchecked exception and never a partial
                // list.
                throw new RuntimeException("Error parsing number", e);
            } catch (IndexOutOfBoundsException e) {
                Logger.log(e.getMessage());
                throw new RuntimeException("Error processing field", e);
            }
        }

        return result;
    }

    /**
     * 进行tlv 值的解析存储。忽略长度字节。
     *
     * @param tlvMessage 十六进制tlv字符串
     * @return tag到值的映射
     */
    public static Map parseTlvMap(String tlvMessage) {

        Logger.debug(tlvMessage);

        // An empty string passes this check and returns an empty map.
        if (tlvMessage == null || tlvMessage.length() % 2 != 0) {
            throw new RuntimeException("Invalid tlv, null or odd length");
        }

        // Uses the same parsing steps as parseTlvList but keeps only tag to value. A repeated tag
        // overwrites the earlier value, so the last occurrence wins, and the length bytes are
        // dropped.
        Map result = new HashMap();

        int index = 0;
        while (index < tlvMessage.length()) {
            try {
                // Parse tag
                String tag = tlvMessage.substring(index, index + 2);
                int tagValue = Integer.parseInt(tag, 16);
                index += 2;

                // Check if tag is multi-byte
                if ((tagValue & 0x1F) == 0x1F) {
                    tag += tlvMessage.substring(index, index + 2);
                    index += 2;
                }

                // Parse length
                String lengthHex = tlvMessage.substring(index, index + 2);
                int length = Integer.parseInt(lengthHex, 16);
                index += 2;

                // Handle multi-byte length
                if (length > 128) {
                    int numBytes = length - 128;
                    lengthHex = tlvMessage.substring(index, index + numBytes * 2);
                    length = Integer.parseInt(lengthHex, 16);
                    index += numBytes * 2;
                }

                // Parse value
                String value = tlvMessage.substring(index, index + length * 2);
                index += length * 2;

                Logger.debug("tag:" + tag + " len:" + lengthHex + " value:" + value);
                result.put(tag, value);
            } catch (NumberFormatException e) {
                Logger.log(e.getMessage());
                throw new RuntimeException("Error parsing number", e);
            } catch (IndexOutOfBoundsException e) {
                Logger.log(e.getMessage());
                throw new RuntimeException("Error processing field", e);
            }
        }

        return result;
    }


    /**
     * 对字符串两两交换位置，如498561交换为945816
     *
     * @param str 偶数长度的字符串
     * @return 返回两两交换位置后的值
     */
    public static String swapDigitPairs(String str) {
        // Swaps each pair of chars, turning the nibble-swapped digits stored in SIM files into
        // readable order, e.g. 1032547698 becomes 0123456789. The input needs an even length: on
        // an odd length, charAt(i + 1) throws on the last char. An empty string returns an empty
        // string.
        String result = "";
        for (int i = 0; i < str.length(); i++) {
            if (i % 2 == 0) {
                result += str.charAt(i + 1);
            } else {
                result += str.charAt(i - 1);
            }
        }
        return result;
    }

    /**
     * 校验IMSI
     *
     * @param parm 期望的IMSI记录
     * @return true:校验成功/false:校验失败
     */
    public boolean checkImsi(String parm) {

        // Reads the 9-byte file 6F07 twice, first under 7F20 and then under 7FF0, and needs both
        // copies to equal parm. parm must be the 18-char record as stored, in nibble-swapped form
        // as writeImsi builds it, not the printable IMSI.
        String result = null;
        Logger.log("doIMSI");
        DriverConfig.logMessage("doIMSI");
        String tag = TAG;

        Logger.info(tag, "开始校验imsi");
        //step-1.0(选择模块“MF根目录-7F2X-6F0X”)
        result = transmitApdu("A0A40000023F00");
        // A GSM SELECT that succeeds answers 9Fxx, meaning response data is waiting, so only the
        // first two chars are tested. Only this first step also counts a null reply as a failure.
        if (result == null || !result.toUpperCase().startsWith("9F")) {

            Logger.log(tag, "校验imsi第一步失败");
            return false;
        }
        //step-1.1(选择模块“7F20”)
        result = transmitApdu("A0A40000027F20");
        if (!result.toUpperCase().startsWith("9F")) {

            Logger.log(tag, "校验imsi第二步失败");
            return false;
        }
        //step-1.2(选择模块“6F07”)
        result = transmitApdu("A0A40000026F07");
        if (!result.toUpperCase().startsWith("9F")) {

            Logger.log(tag, "校验imsi第三步失败");
            return false;
        }
        //step-1.3(Read Binary)
        result = transmitApdu("A0B0000009");
        // 22 chars are 9 data bytes (18 hex chars) plus the 4-char status word. Any other length
        // fails before the status is looked at.
        if (result.length() == 22) {

            String resultPrefix = result.substring(0, 18);
            String resultSuffix = result.substring(18, 22);

            if (!"9000".equalsIgnoreCase(resultSuffix)) {

                Logger.log(tag, "校验imsi第五步失败");
                return false;
            }
            // The comparison ignores case, so the hex case of parm does not matter.
            if (!parm.equalsIgnoreCase(resultPrefix)) {

                Logger.log(tag, "校验imsi第六步失败");
                return false;
            }
        } else {
            Logger.log(tag, "校验imsi第四步失败");
            return false;
        }

        //step-1.4
        result = transmitApdu("A0A40000023F00");
        if (!result.toUpperCase().startsWith("9F")) {

            Logger.log(tag, "校验imsi第七步失败");
            return false;
        }
        //step-1.5
        result = transmitApdu("A0A40000027FF0");
        if (!result.toUpperCase().startsWith("9F")) {

            Logger.log(tag, "校验imsi第八步失败");
            return false;
        }
        //step-1.6
        result = transmitApdu("A0A40000026F07");
        if (!result.toUpperCase().startsWith("9F")) {

            Logger.log(tag, "校验imsi第九步失败");
            return false;
        }
        //step-1.7
        result = transmitApdu("A0B0000009");
        if (result.length() == 22) {

            String resultPrefix = result.substring(0, 18);
            String resultSuffix = result.substring(18, 22);

            if (!"9000".equalsIgnoreCase(resultSuffix)) {
                Logger.log(tag, "校验imsi第十一步失败");
                return false;
            }
            if (!parm.equalsIgnoreCase(resultPrefix)) {
                Logger.log(tag, "校验imsi第十二步失败");
                return false;
            }
        } else {
            Logger.log(tag, "校验imsi第十步失败");
            return false;
        }
        return true;
    }

    /**
     * 校验短信中心号
     * @param parm
     *            写入短信中心号的指令
     * @return true:校验成功/false:校验失败
     */
    public boolean verifyMsgNumber(String parm) {

        // parm is the full UPDATE RECORD command that wrote the SMS centre record, as
        // writeMsgNumber and insertCardWithOptions pass it, not the number itself.
        String result = null;
        String tag = TAG;
        Logger.info(tag, "doMSGNumber");
        DriverConfig.logMessage("doMSGNumber");
        //step-1.0(选择模块“MF根目录-7F1X-6F42”)
        result = transmitApdu("A0A40000023F00");
        if (!result.toUpperCase().startsWith("9F")) {
            Logger.log(tag, "校验1失败");
            return false;
        }
        //step-1.1
        result = transmitApdu("A0A40000027F10");
        if (!result.toUpperCase().startsWith("9F")) {
            Logger.log(tag, "校验2失败");
            return false;
        }
        //step-1.2
        result = transmitApdu("A0A40000026F42");
        if (!result.toUpperCase().startsWith("9F")) {
            Logger.log(tag, "校验3失败");
            return false;
        }
        //step-1.3
        result = transmitApdu("A0B2010428");
        //去掉指令头后与读出的记录比对
        if (parm != null && parm.length() == 90) {

            // A 90-char command is a 5-byte header (10 chars) plus 40 data bytes (80 chars).
            // Dropping the header leaves what READ RECORD 1 with length 0x28 = 40 bytes should
            // return.
            parm = parm.substring(10, 90).toUpperCase();
            // 84 chars are the 80 data chars plus the 4-char status word.
            if (result.length() == 84) {

                String resultPrefix = result.substring(0, 80).toUpperCase();
                String resultSuffix = result.substring(80, 84);
                if ("9000".equalsIgnoreCase(resultSuffix)) {
                    if (parm.equalsIgnoreCase(resultPrefix)) {
                        return true;
                    } else {
                        Logger.log(tag, "写卡结果校验不一致");
                    }
                } else {
                    Logger.log(tag, "写卡结果为失败");
                }
            } else {
                Logger.log(tag, "写卡结果长度不对");
            }
        } else {
            Logger.log(tag, "写卡指令格式错误");
        }
        // Every failed check reaches this line after logging which one failed.
        return false;
    }

    /**
     * 读取银行卡号
     *
     * @return 卡号=有效期，失败返回空字符串
     */
    public String readBankCardNum() {

        Logger.log("readBankCardNum");
        // Runs four commands in order: a SELECT by name, READ RECORD 1 with P2 0C, a SELECT whose
        // data is filled in at run time, and READ RECORD 1 with P2 14. The third entry starts as a
        // bare header and is completed from the first record's reply. resultArray is local, so
        // that change lasts only for this call.
        String[] resultArray = {"00A404000E315041592E5359532E4444463031", "00B2010C00", "00A40400", "00B2011400"};
        String result = "";
        int i =0;
        int len = resultArray.length;
        while (i < len) {

            result = transmitApdu(resultArray[i]);
            // A null, empty or non-9000 reply clears result and stops the loop, which makes the
            // method return an empty string.
            if (result == null || result.equals("") || !result.substring(result.length() - 4, result.length()).equals("9000")) {
                result = "";
                break;
            }
            //取出记录中的AID，拼接到下一条选择指令后
            if (i == 1) {
                // Byte 5 of the record reply (hex chars 10 and 11) is converted by
                // ByteUtils.bytesToInt into a length L. Chars 10 up to 12+2L are taken, which is
                // the length byte plus L AID bytes, and form Lc plus data for the bare SELECT.
                // E.g. byte 5 = 07 takes chars 10 to 25: 07 followed by seven AID bytes.
                String selectAid = result.substring(10,12+2*ByteUtils.bytesToInt(
                        true, 0, 1, new byte[]{HexUtils.hexToBytes(result)[5]}));
                resultArray[i+1] = resultArray[i+1]+ selectAid;
            }
            i++;
        }

        // A reply longer than 20 chars from the last read is treated as a record. Its status word
        // is cut off and its outer TLV parsed. The value of the first element is parsed again into
        // a map, and tags 5A and 5F24 are joined with "=".
        if(result.length()>20) {
            List tlvlist = parseTlvList(result.substring(0,result.length()-4));
            Map tlvs = parseTlvMap(((String[]) tlvlist.get(0))[2]);
            // Removing every F drops the F padding of an odd-length 5A value. A missing tag puts
            // the text null in its place, since string concatenation turns a null into "null".
            result = (tlvs.get("5A")+"="+tlvs.get("5F24")).replace("F","");
        }
        return result;
    }

    /**
     * 读取2F99文件
     *
     * @return 文件内容
     */
    public String readCardSerialNumber() {

        Logger.log("readCard2F99");

        // Selects the root, then 2F99, then reads 10 bytes. Only the reply to the read is
        // examined, so a failed select shows up only through that read.
        String apduArray[] = {"A0A40000023F00"/*选择根目录*/, "A0A40000022F99", "A0B000000A"/*读取(10bytes)*/};
        int length = apduArray.length;
        String result = "";
        for (int i = 0; i < length; i++) {
            result = transmitApdu(apduArray[i]);
        }

        // A reply of 24 chars or more (10 bytes plus the status word) returns its first 20 chars,
        // the data without the status. A shorter reply, such as a bare status word, is returned
        // unchanged.
        if (result.length() < 24) {
        } else {
            result = result.substring(0, 20);
            return result;
        }

        return result;
    }

    /**
     * 读取ICCID
     *
     * @return ICCID
     */
    public String readCardIccid() {

        Logger.log("readCardICCID");
        // EF 2FE2 holds the ICCID as 10 nibble-swapped bytes. The replies to the two selects are
        // overwritten and never checked.
        String sendMobileCard[] = {"A0A40000023F00"/*选择根目录*/, "A0A40000022FE2", "A0B000000A"/*读取ICCID(10bytes)*/};
        int length = sendMobileCard.length;
        String iccid = "";
        for (int i = 0; i < length; i++) {
            iccid = transmitApdu(sendMobileCard[i]);

        }

        // A reply of 24 chars or more has its first 20 chars swapped into ICCID digit order, e.g.
        // 1032 becomes 0123. A shorter reply is returned unchanged, status word included.
        if (iccid.length() < 24) {
        } else {
            iccid = swapDigitPairs(iccid.substring(0, 20));
            return iccid;
        }

        return iccid;
    }

    /**
     * 读取IMSI
     *
     * @return IMSI
     */
    public String readCardImsi() {

        Logger.log("readCardIMSI");
        // Selects 3F00, 7F20 and 6F07, then reads the 9-byte record. Only the reply to the read is
        // examined.
        String sendMobileCard[] = {"A0A40000023F00"/*选择根目录*/, "A0A40000027F20", "A0A40000026F07", "A0B0000009"/*读取IMSI*/};
        int length = sendMobileCard.length;
        String imsi = "";
        String result = "";

        for (int i = 0; i < length; i++) {
            result = transmitApdu(sendMobileCard[i]);

        }

        if (result == null || result.equals("")) {
            return imsi;
        }
        // A reply shorter than 18 chars cannot hold the record, so a fixed IMSI of 15 zeros is
        // returned. An empty reply returns an empty string.
        if (result.length() < 18) {
            imsi = "000000000000000";//imsi长度不够，默认给加为零
            return imsi;
        } else {
            // Swapping puts the length byte and the 9 flag nibble first, so the digits start at
            // char 3. E.g. stored 081932547698103254 swaps to 809123456789012345, and chars 3 to
            // 17 give 123456789012345. This is the exact reverse of how writeImsi builds the
            // record.
            imsi = swapDigitPairs(result.substring(0, 18));
            imsi = imsi.substring(3, 18);
            return imsi;
        }
    }

    /**
     * 读取SMS短信中心号
     *
     * @return 短信中心号
     */
    public String readCardMsgNumber() {

        Logger.log("readCardMSGNumber");
        DriverConfig.logMessage("readCardMSGNumber");
        // Reads record 1, 40 bytes (0x28), of 6F42 under 7F10.
        String sendMobileCard[] = {"A0A40000023F00"/*选择根目录*/, "A0A40000027F10", "A0A40000026F42", "A0B2010428"/*读取短信中心号码*/};
        int length = sendMobileCard.length;
        String msgs = "";
        String result = "";

        for (int i = 0; i < length; i++) {
            result = transmitApdu(sendMobileCard[i]);

        }
        if (result == null || result.equals("")) {
            return msgs;
        }
        // Shorter than 78 chars returns the raw reply, status word included. Otherwise chars 56 to
        // 77, record bytes 28 to 38, are swapped pair by pair and only the first 11 digits are
        // kept.
        if (result.length() < 78) {
            msgs = result;
            return msgs;
        } else {
            msgs = swapDigitPairs(result.substring(56, 78));
            msgs = msgs.substring(0, 11);
            return msgs;
        }
    }

    /**
     * 获取返回数据的状态字
     * <p>
     * 9000表示成功
     *
     * @param data 卡返回的数据
     * @return 最后两个字节
     */
    public byte[] getStatusWord(byte[] data) {
        // Returns the last two bytes of the reply. A reply shorter than two bytes makes
        // copyOfRange throw, so callers must pass a non-null reply of two bytes or more.
        int len = data.length;
        return Arrays.copyOfRange(data, len - 2, len);
    }

    /**
     * 查询手机卡IMSI(临时新增参数)
     *
     * @return 返回值：String
     * 0：成功
     * -1：失败
     */
    public final String queryImsiTemporary() {

        Logger.log("queryImsiTem");
        // Succeeds only when 6F07 under 7F20 reads as nine FF bytes with 9000, that is, when the
        // record is blank.
        String sendMobileCard[] = {"A0A40000023F00"/*选择根目录*/, "A0A40000027F20", "A0A40000026F07", "A0B0000009"/*读取原来的IMSI*/};
        int sendMobileCardLength = sendMobileCard.length;
        String oldImsi = "";
        for (int i = 0; i < sendMobileCardLength; i++) {

            oldImsi = transmitApdu(sendMobileCard[i]);
        }
        // Only the reply to the read is checked. 22 chars are 9 data bytes plus the status word.
        if (oldImsi.length() != 22) {
            Logger.log("queryImsiTem 22");
            return "-1";
        }
        String oldImsiResultPrefix = oldImsi.substring(0, 18);
        String oldImsiResultSuffix = oldImsi.substring(18, 22);
        if (!"FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(oldImsiResultPrefix)) {
            Logger.log("queryImsiTem FFFFFFFFFFFFFFFFFF");
            return "-1";
        }
        if (!"9000".equalsIgnoreCase(oldImsiResultSuffix)) {
            Logger.log("queryImsiTem 9000");
            return "-1";
        }

        // The second pass works under 7FF0 and sends a GET RESPONSE (A0C0, 0x16 = 22 bytes) after
        // selecting that DF. The read must again be all FF with 9000.
        String sendMobileCard1[] = {"A0A40000023F00"/*选择根目录*/, "A0A40000027FF0", "A0C0000016", "A0A40000026F07", "A0B0000009"/*读取改变后的IMSI*/};
        int sendMobileCard1Length = sendMobileCard1.length;
        String target = "";
        for (int i = 0; i < sendMobileCard1Length; i++) {
            target = transmitApdu(sendMobileCard1[i]);
        }
        if (target.length() != 22) {
            Logger.log("imsi 22");
            return "-1";
        }
        String imsiResultPrefix = target.substring(0, 18);
        String imsiResultSuffix = target.substring(18, 22);
        if (!"FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(imsiResultPrefix)) {
            Logger.log("imsiResultPrefix FFFFFFFFFFFFFFFFFF");
            return "-1";
        }
        if (!"9000".equalsIgnoreCase(imsiResultSuffix)) {
            Logger.log("imsiResultSuffix 9000");
            return "-1";
        }
        // Returns "0" only when both copies are blank. Every failure returns "-1".
        return "0";
    }

    /**
     * 查询IMSI(临时新增参数)
     *
     * @return 0：成功 -1：失败
     */
    public String queryImsi() {
        // Passes the result through unchanged, so it returns the same "0" and "-1" codes.
        return queryImsiTemporary();
    }

    /**
     * 查询手机卡(新增)
     *
     * @return 返回值：String
     * -1：失败
     * 其他数字:返回查询后的手机号码
     */
    public String queryPhoneNumber() {

        DriverConfig.logMessage("queryPhoneNumber");
        return queryPhoneNumberInternal();
    }


    /**
     * 查询手机卡(新增)
     *
     * @return 返回值：String
     * -1：失败
     * 其他数字:返回查询后的手机号码
     */
    public final String queryPhoneNumberInternal() {

        Logger.log("queryPhoneNumber");
        // Reads record 1, 0x1C = 28 bytes, of 6F40 under 7F10, the file that insertCardWithOptions
        // writes the phone number into.
        String sendMobileCard[] = {"A0A40000023F00"/*选择根目录*/, "A0A40000027F10", "A0A40000026F40", "A0B201041C"/*读取保存的手机号码*/};

        String mStatusWordSuccess;
        String mMobileMdnRecord = "";
        int sendMobileCardLength = sendMobileCard.length;
        String str = "";
        for (int i = 0; i < sendMobileCardLength; i++) {

            str = transmitApdu(sendMobileCard[i]);

            // Each select before the last command must answer 9F. The last reply must be at least
            // 60 chars with 9000 at chars 56 to 59, the 28-byte record plus the status word.
            if (i < (sendMobileCardLength - 1)) {

                mStatusWordSuccess = str.substring(0, 2);

                if (mStatusWordSuccess.toUpperCase().equals("9F")) {

                } else {
                    return "-1";
                }
            } else {

                str = str.trim();

                if (str.length() >= 60 && str.substring(56, 60).equals("9000")) {

                } else {
                    return "-1";
                }
            }
        }

        // Chars 34 to 55 are record bytes 17 to 27. This matches the layout insertCardWithOptions
        // writes: 14 FF bytes, then 08 91 68, then the swapped number. Swapping each pair and
        // keeping 11 digits reverses it, e.g. 2143658709F1 becomes 12345678901.
        for (int j = 34; j < 56; j += 2) {
            mMobileMdnRecord += str.charAt(j + 1);
            mMobileMdnRecord += str.charAt(j);
        }
        mMobileMdnRecord = mMobileMdnRecord.substring(0, 11);

        // An all-F number means the record holds no number, which is reported as "-1".
        if (mMobileMdnRecord.equals("FFFFFFFFFFF")) {

            return "-1";//查询失败
        }
        // The card is powered off only on success. Every "-1" path returns with the card still
        // powered.
        channel.cardPowerOff();
        return mMobileMdnRecord;
    }

    /**
     * 查询usim(新增)
     *
     * @return 返回值：String
     * -1：失败
     * 其他:返回查询到的ICCID
     */
    public String queryUsimNumber() {

        DriverConfig.logMessage("queryUsimNo");
        return queryUsimNumberInternal();
    }

    /**
     * 查询usim(新增)
     *
     * @return 返回值：String
     * -1：失败
     * 其他:返回查询到的ICCID
     */
    public final String queryUsimNumberInternal() {

        Logger.log("queryUsimNoTem");
        // Needs exactly 24 chars ending in 9000. The 20 data chars are then swapped pair by pair,
        // e.g. 1032 becomes 0123. Any F padding is kept, so the result always has 20 chars.
        String sendMobileCard[] = {"A0A40000023F00"/*选择根目录*/, "A0A40000022FE2", "A0B000000A"/*读取ICCID(10bytes)*/};

        StringBuilder usim = new StringBuilder();
        int sendMobileCardLength = sendMobileCard.length;
        String str = "";
        for (int i = 0; i < sendMobileCardLength; i++) {

            str = transmitApdu(sendMobileCard[i]);
        }

        if (str.length() != 24) {
            Logger.log(TAG, "24 " + str.length());

            return "-1";
        }
        if (!str.substring(20, 24).equalsIgnoreCase("9000")) {
            Logger.log(TAG, str.substring(20, 24));

            return "-1";
        }

        for (int j = 0; j < 20; j += 2) {

            usim.append(str.substring(1 + j, 2 + j));
            usim.append(str.substring(j, 1 + j));
        }

        return usim.toString();
    }

    /**
     * 写入IMSI值
     *
     * @param imsi IMSI
     * @return 同writeImsi
     */
    public int writeImsiSimple(String imsi) {

        // An empty ri selects the shorter A0F4000012 command, with no ri bytes, in writeImsi.
        return writeImsi(imsi, "");
    }

    /**
     * 写手机卡（新增）
     *
     * @param parm
     *            写卡数据
     * @return 返回值为String
     *
     * -4：与卡通讯失败
     * -5：写卡失败
     * -1：返回数据长度不足
     * 其他：写卡返回的数据
     */
    public String writeMobileCard(String parm) {

        Logger.log("writeMobileCard");

        // A 230- or 228-char parm gets a fixed hex prefix. The second prefix is the first plus the
        // two chars 72, so both give 72 + 230 = 74 + 228 = 302 chars, which is 151 bytes, the 0x97
        // Lc of the envelope below. Any other length is sent as given.
        if (parm.length() == 230) {
            Logger.log("writeMobileCard parm.length() == 230");
            parm = "D1819402028381060891683108100005F00B81836008A1018016937FF621218190912123" + parm;
        } else if (parm.length() == 228) {
            parm = "D1819402028381060891683108100005F00B81836008A1018016937FF62121819091212372" + parm;
        }
        // Setup commands: one TERMINAL PROFILE (A010) and three TERMINAL RESPONSEs (A014). A 91xx
        // reply means the card has xx bytes of proactive data to fetch.
        List sendMobileCard = new ArrayList();
        sendMobileCard.add("a010000015ffffffffffffffffffffffffffffffffffffffffff");
        sendMobileCard.add("a01400000c810301250082028281030110");
        sendMobileCard.add("a01400000c810301050082028281030110");
        sendMobileCard.add("a01400000c810301030082028281030110");

        String result = "";
        // The 9000 test runs at the top of each pass, so a 9000 from any command, including the
        // last FETCH of a 91 chain, ends setup early. i moves on once per setup command, however
        // many fetches that command needed.
        for (int i = 0; i < sendMobileCard.size();) {

            if (result.equals("9000")) {
                break;
            }

            String tmp = (String) sendMobileCard.get(i);

            result = transmitApdu(tmp);
            if (result == null) {
                Logger.log("writeMobileCard result == null");
                return "-4";
            }
            int length = result.length();
            // A reply under 4 chars breaks out with result not equal to 9000. The envelope is then
            // skipped and the method goes on to the length check at the end.
            if (length < 4) {
                Logger.log(TAG, "写卡失败");
                break;
            }
            if (length >= 4) {
                if (result.substring(length - 4, length - 2).equals("91")) {
                    // 按每次返回的长度取状态字
                    do {
                        // The last two chars of a 91xx reply are the FETCH length, e.g. 9128 sends
                        // a0120000 28 to fetch 0x28 = 40 bytes. Fetching repeats while replies
                        // keep ending in 91xx.
                        result = transmitApdu("a0120000" + result.substring(length - 2, length));
                        if (result == null) {
                            return "-4";
                        }
                        length = result.length();
                    } while (length >= 4 && result.substring(length - 4, length - 2).equals("91"));
                }
            }
            i++;
        }

        // The ENVELOPE (A0C2) is sent only when setup ended on 9000. A reply other than 9000 has
        // its last byte used as a FETCH length, and the fetched reply must end in 9000, or "-5" is
        // returned.
        if (result.equals("9000")) {
            result = transmitApdu("a0c2000097" + parm);
            if (result == null) {
                return "-4";
            }
            if (!result.equals("9000")) {
                result = transmitApdu("a0120000" + result.substring(result.length() - 2, result.length()));
            }
            if (result == null) {
                return "-4";
            }
            if (!result.substring(result.length() - 4, result.length()).equals("9000")) {
                return "-5";
            }
        }
        Logger.log(TAG, "写卡结果:" + result);
        // The returned data drops the first 14 bytes (28 chars) and the trailing status word, e.g.
        // a 60-char reply gives chars 28 to 55. If setup never reached 9000, the last setup reply
        // is cut in the same way.
        if (result.length() < 28) {
            return "-1";
        }
        return result.substring(28, result.length() - 4);
    }


    /**
     * 写手机卡（新增）
     *
     * @param ri
     *            追加在写卡指令后的数据
     * @return 返回值为String
     *
     * -4：与卡通讯失败
     * -5：写卡失败
     * -1：返回数据长度不足
     * 其他：写卡返回的数据
     */
    public String writeMobileCardTemplate(String ri) {

        DriverConfig.logMessage("writeMobileCard");

        // Runs the same setup and fetch loop as writeMobileCard, but with a longer TERMINAL
        // PROFILE as the first command.
        List sendMobileCard = new ArrayList();
        sendMobileCard.add("a010000019ffffffffff0f1fff7f03ff1fe39fffe7030000000000000000");
        sendMobileCard.add("a01400000c810301250082028281030110");
        sendMobileCard.add("a01400000c810301050082028281030110");
        sendMobileCard.add("a01400000c810301030082028281030110");

        String result = "";
        for (int i = 0; i < sendMobileCard.size();) {

            if (result.equals("9000")) {
                break;
            }

            String tmp = (String) sendMobileCard.get(i);

            result = transmitApdu(tmp);
            if (result == null) {
                return "-4";
            }
            int length = result.length();
            if (length < 4) {
                Logger.log(TAG, "写卡失败");
                break;
            }
            if (length >= 4) {
                if (result.substring(length - 4, length - 2).equals("91")) {
                    // 按每次返回的长度取状态字
                    do {
                        result = transmitApdu("a0120000" + result.substring(length - 2, length));
                        if (result == null) {
                            return "-4";
                        }
                        length = result.length();
                    } while (length >= 4 && result.substring(length - 4, length - 2).equals("91"));
                }
            }
            i++;
        }

        if (result.equals("9000")) {
            // Lc 8C is 140 bytes, or 280 hex chars. The fixed body is 52 chars, so a 228-char ri
            // makes the data match Lc, the same 228 length that writeMobileCard accepts.
            result = transmitApdu("A0C200008CD18189020283810B81826005A11028F17FF66080121152142372"+ri);
            if (result == null) {
                return "-4";
            }
            if (!result.equals("9000")) {
                result = transmitApdu("a0120000" + result.substring(result.length() - 2, result.length()));
            }
            // A null reply from the follow-up FETCH is reported here as "-5", not "-4".
            if (result == null || !result.substring(result.length() - 4, result.length()).equals("9000")) {
                return "-5";
            }
        }
        Logger.verbose(TAG, "写卡结果:" + result);
        // Needs at least 64 chars. The first 25 bytes (50 chars) and the status word are removed,
        // then a closing TERMINAL RESPONSE is sent and its reply ignored.
        if (result.length() < 64) {
            return "-1";
        }
        result = result.substring(50, result.length() - 4);
        transmitApdu("A01400000C810301130002028281030100");
        return result;
    }

    /**
     * 写手机卡（新增）-四川移动
     *
     * @param parm
     *            完整的写卡指令
     * @return 返回值为String
     *
     * -4：与卡通讯失败
     * -5：写卡失败
     * -1：返回数据长度不足
     * 其他：写卡返回的数据
     */
    public String writeMobileCardSichuan(String parm) {

        Logger.log("writeMobileCard_sicuan");
        DriverConfig.logMessage("writeMobileCard");
        // Runs the same setup as writeMobileCardTemplate, but parm is sent unchanged as the whole
        // envelope command, header included.
        List sendMobileCard = new ArrayList();
        sendMobileCard.add("a010000019ffffffffff0f1fff7f03ff1fe39fffe7030000000000000000");
        sendMobileCard.add("a01400000c810301250082028281030110");
        sendMobileCard.add("a01400000c810301050082028281030110");
        sendMobileCard.add("a01400000c810301030082028281030110");

        String result = "";
        for (int i = 0; i < sendMobileCard.size();) {

            if (result.equals("9000")) {
                break;
            }

            String tmp = (String) sendMobileCard.get(i);

            result = transmitApdu(tmp);
            if (result == null) {
                Logger.log("writeMobileCard_sicuan result == null");
                return "-4";
            }
            int length = result.length();
            if (length < 4) {
                Logger.log(TAG, "写卡失败");
                break;
            }
            if (length >= 4) {
                if (result.substring(length - 4, length - 2).equals("91")) {
                    // 按每次返回的长度取状态字
                    do {
                        result = transmitApdu("a0120000" + result.substring(length - 2, length));
                        if (result == null) {
                            return "-4";
                        }
                        length = result.length();
                    } while (length >= 4 && result.substring(length - 4, length - 2).equals("91"));
                }
            }
            i++;
        }

        if (result.equals("9000")) {
            result = transmitApdu(parm);
            if (result == null) {
                return "-4";
            }
            if (!result.equals("9000")) {
                result = transmitApdu("a0120000" + result.substring(result.length() - 2, result.length()));
            }
            if (!result.substring(result.length() - 4, result.length()).equals("9000")) {
                return "-5";
            }
        }
        Logger.log(TAG, result);
        DriverConfig.logMessage("写卡结果:" + result);
        // Below 28 chars gives "-1". Otherwise replace removes every occurrence of the fixed
        // block, not only a leading one, and the $ anchor strips 9000 only at the very end.
        if (result.length() < 28) {
            return "-1";
        }
        // Removes a fixed leading block and the trailing "9000" status word, then prefixes
        // "30".
        result = "30" + result.replace("D0118103012100820281028D060430", "").replaceAll("9000$", "");
        // E.g. a reply made of the block, then 1234, then 9000 returns 301234.
        return result;
    }

    /**
     * 按照规定格式执行apdu指令
     *
     * @param apduDetail
     *            指令序列详情
     * @return 执行结果
     */
    public String checkApduSequence(String apduDetail) {

        // apduDetail is a list of "command SW expected" items separated by "|". An empty value, as
        // judged by ValueUtil.isEmpty2, gives "-5" without any card traffic.
        if (ValueUtil.isEmpty2(apduDetail)) {
            Logger.log(TAG, "传入参数为空");
            return "-5";
        }
        List cmdArr = new ArrayList();
        List stwArr = new ArrayList();
        // Each item is split on the literal text SW: what comes before is the command, what comes
        // after is the whole expected reply. Spaces around SW stay in both parts. An item without
        // SW has no cs[1] and throws ArrayIndexOutOfBoundsException.
        String[] apdusSW = apduDetail.split("\\|");
        for (String apduSw : apdusSW) {// "A0......0000 SW 9000";
            Logger.debug(apduSw);
            String[] cs = apduSw.split("SW");
            cmdArr.add(cs[0]);
            stwArr.add(cs[1]);
        }
        String rs = "0";
        // Commands run in order. The first reply that is not exactly equal to its expected string
        // stops the run with "-4". On success the last reply is returned. rs keeps its starting
        // "0" only when nothing runs, as when apduDetail is made only of "|" characters.
        for (int i = 0; i < cmdArr.size(); i++) {
            String apdu = (String) cmdArr.get(i);

            rs = transmitApdu(apdu);

            String sw = (String) stwArr.get(i);
            if (!rs.equals(sw)) {
                Logger.debug("写卡失败，下标" + i + "返回" + rs);
                rs = "-4";
                break;
            }
        }
        return rs;
    }

    /**
     * Strips newlines from the script and delegates with an empty ri, so a script can hold one
     * command per line. An empty ri means insertCardWithOptions writes the IMSI without ri bytes.
     */
    public String insertCard(String script, String iccid, String imsi, String phone) {

        Logger.log("insertCard");
        script = script.replace("\n", "");
        return insertCardWithOptions(script, iccid, imsi, phone, "");
    }


    /**
     * 写短信中心号码
     *
     * @param msg
     *            短信中心号码
     * @param voiceDefault
     *            未使用
     * @return 短信中心号码写入情况 0:写入失败或校验失败 1：写入成功 3：卡号长度不对 -1:中心号码长度不够11位
     */
    public int writeMsgNumber(final String msg, final String voiceDefault) {

        Logger.log("writeMSGNumber");
        String mdnGo = msg;
        int statusWordSuccessGo = -1;
        // A +86 prefix is dropped, then at least 11 chars must remain. Only a shorter number
        // returns -1.
        if (mdnGo.startsWith("+86")) {
            mdnGo = mdnGo.substring(3, mdnGo.length());
        }

        if (mdnGo.length() < 11) {
            Logger.log(TAG, "短信中心号长度错误");
            DriverConfig.logMessage("短信中心号长度错误");
            return statusWordSuccessGo;
        }

        // The ICCID read only checks that the card answers with 24 chars (10 bytes plus the status
        // word). Its content is not used, and any other length returns 3.
        String apdu[] = {"A0A40000023F00"/*选择根目录*/, "A0A40000022FE2"/*选择ICCID*/, "A0B000000A"/*读取ICCID(10bytes)*/};
        int length = apdu.length;
        String iccid = "";
        for (int i = 0; i < length; i++) {
            iccid = transmitApdu(apdu[i]);

        }

        if (iccid.length() == 24) {

        } else {
            Logger.log(TAG, "卡号长度不对");
            return 3;
        }

        // 801986 plus the number plus F is swapped pair by pair, e.g. 12345678901 gives
        // 80198612345678901F, which becomes 0891682143658709F1, 18 chars or 9 bytes.
        String mdnGo1 = "801986" + mdnGo + "F";
        String mdnGo2 = "";
        int mdnGo1Length = mdnGo1.length() / 2;
        for (int k = 0; k < mdnGo1Length; k++) {
            mdnGo2 += (mdnGo1.substring(1, 2));
            mdnGo2 += (mdnGo1.substring(0, 1));
            mdnGo1 = mdnGo1.substring(2);
        }
        // The write uses the same "!command,S,,expected" script format that insertCardWithOptions
        // parses, where 9FXX means any reply starting with 9F. The last entry is UPDATE RECORD 1
        // of 6F42, 0x28 = 40 bytes.
        String actionGo = "!A0A40000023F00,S,,9FXX!A0A40000027F10,S,,9FXX!A0A40000026F42,S,,9FXX!A0DC010428FFFFFFFFFFFFFFFFFFFFFFFFFDFFFFFFFFFFFFFFFFFFFFFFFF"
                + mdnGo2 + "FFFFFFFFFFFF,S,,9000";

        String actionGoArray[] = actionGo.split("!");
        int actionGoArrayLength = actionGoArray.length;
        boolean writeSuccess = true;//指令列表中每行指令执行结果的综合标识符
        String apdu_tmp = null;
        String mobileRes = null;
        // Starts at 1 because the script begins with "!", so element 0 of the split is empty.
        for (int i = 1; i < actionGoArrayLength; i++) {
            String detail = actionGoArray[i];
            // ",," separates the command part from the expected reply. The command is the text
            // before the first ",", and the S flag between them is ignored.
            int standardResIdx = detail.indexOf(",,");
            if (-1 == standardResIdx) {
                Logger.log(TAG, "写卡脚本格式解析返回字符错误！");
                writeSuccess = false;
                break;
            }

            String expectRes = detail.substring(standardResIdx + 2).trim();
            detail = detail.substring(0, standardResIdx);

            int actualApduIdx = detail.indexOf(",");
            if (-1 == actualApduIdx) {
                Logger.log(TAG, "写卡脚本格式解析脚本命令错误！");
                writeSuccess = false;
                break;
            }

            //执行指令
            apdu_tmp = detail.substring(0, actualApduIdx);
            mobileRes = transmitApdu(apdu_tmp);
            if ("9FXX".equals(expectRes)) {
                if (!"9F".equals(mobileRes.substring(0, 2).toUpperCase())) {
                    writeSuccess = false;
                    Logger.log(TAG, "写入脚本里的前置指令出错");
                    break;
                }
            } else {
                // Spaces are removed from the reply before it is compared exactly with the
                // expected string.
                String[] split = mobileRes.split(" ");
                mobileRes = "";
                for (int j = 0; j < split.length; j++) {
                    String tmp = split[j];
                    mobileRes += tmp;

                    mobileRes = mobileRes.trim();
                }
                if (!mobileRes.equals(expectRes)) {
                    writeSuccess = false;
                    Logger.log(TAG, "写入脚本里的最终指令出错");
                    break;
                }
            }
        }
        if (writeSuccess) {
            // apdu_tmp still holds the last command sent, the UPDATE RECORD, which verifyMsgNumber
            // compares with the record read back.
            if (verifyMsgNumber(apdu_tmp)) {
                return 1;//写入成功
            } else {
                Logger.log(TAG, "校验短信中心号失败");
                return 0;//校验失败
            }
        } else {
            return 0;//写入失败
        }
    }

    /**
     * 拼接返回结果
     */
    public final String joinResult(String iccid, String writeResult, String errorInfo) {

        // E.g. iccid x with "-2" and an info text gives x||-2||info. insertCardWithOptions returns
        // this on failure and the bare "0" on success.
        return iccid + "||" + writeResult + "||" + errorInfo;
    }

    /**
     * 写入套卡功能(新增加参数custNum)
     *
     * @param script
     *            写卡脚本
     * @param iccid
     *            卡号
     * @param imsi
     *            写入的IMSI号码
     * @param custNum
     *            套卡中填入的手机号码
     * @param ri
     *            十六进制字符串
     * @return 成功返回0，失败返回 卡号||错误码||错误信息
     *
     * -2:白卡已更换 -5:读卡失败 -6:写卡脚本格式解析出错 -7:执行脚本指令出错 -8:加入IMSI失败
     * -9:写入手机号码错误 -10:验证IMSI失败 -11:验证短信中心号码失败 -12:电话号码校验失败 -13:传入参数错误
     */
    public String insertCardWithOptions(final String script, final String iccid, final String imsi, String custNum, String ri) {

        Logger.debug("insertCardTem");

        Logger.debug("option:" + script);
        Logger.debug("simCardNo:" + iccid);
        Logger.debug("imsi:" + imsi);
        Logger.debug("ri:" + ri);
        Logger.debug("custNum:" + custNum);

        //先读一遍ICCID，检查卡是否已经更换
        String errorCode = "-5";
        String errorInfo = "读卡失败";
        // script, iccid, imsi and custNum must all be non-empty by ValueUtil.isEmpty2, or "-13" is
        // returned without touching the card. ri is optional.
        if (ValueUtil.isEmpty2(script) || ValueUtil.isEmpty2(iccid) || ValueUtil.isEmpty2(imsi) || ValueUtil.isEmpty2(custNum)) {
            errorCode = "-13";
            errorInfo = "传入参数不全";
        } else {
            String sendMobileCard[] = {"A0A40000023F00"/*选择根目录*/, "A0A40000022FE2"/*选择ICCID*/, "A0B000000A"/*读取ICCID(10bytes)*/};
            int sendMobileCardLength = sendMobileCard.length;

            String MobileCardReadICCID = "";
            for (int i = 0; i < sendMobileCardLength; i++) {
                MobileCardReadICCID = transmitApdu(sendMobileCard[i]);
            }

            // The card's ICCID must read as 24 chars ending in 9000, or "-5" is returned. It is
            // then swapped and compared with iccid ignoring case, and a mismatch gives "-2", so
            // the script runs only on the card the caller named.
            if (MobileCardReadICCID.length() == 24) {
            } else {
                Logger.log("iccid.length() != 24");
                return joinResult(iccid, errorCode, errorInfo);
            }

            if (MobileCardReadICCID.endsWith("9000")) {
            } else {
                Logger.log("!iccid.endsWith(\"9000\")");
                return joinResult(iccid, errorCode, errorInfo);
            }

            String iccid1 = MobileCardReadICCID.substring(0, 20);
            iccid1 = swapDigitPairs(iccid1);
            Logger.debug(iccid1);
            if ((!iccid1.equalsIgnoreCase(iccid))) {

                Logger.log("白卡已更换,请重新读卡");
                errorCode = "-2";
                errorInfo = "白卡已更换,请重新读卡";
                return joinResult(iccid, errorCode, errorInfo);

            } else {
                //通讯指令脚本,一行一个命令
                String action1Go = script;
                // After the loop this holds the last script command. It is later compared with the
                // 6F42 record, so the script must end with that 90-char update for the "-11" check
                // to pass.
                String apdu_tmp = null;

                // The script format is "!command,S,,expected" repeated. The leading "!" leaves an
                // empty element 0, which is skipped.
                String actionArray[] = action1Go.split("!");
                int actionArrayLength = actionArray.length;

                for (int i = 1; i < actionArrayLength; i++) {//0下标不执行

                    String detail = actionArray[i];
                    int standardResIdx = detail.indexOf(",,");
                    if (-1 == standardResIdx) {
                        Logger.log("写卡脚本格式解析返回字符错误！");
                        errorCode = "-6";
                        errorInfo = "写卡脚本格式解析返回字符错误！";
                        return joinResult(iccid, errorCode, errorInfo);
                    }

                    // Spaces are removed from the expected part only. 9FXX accepts any reply
                    // starting with 9F; otherwise the reply must equal the expected text, ignoring
                    // case. A format error gives "-6" and a wrong reply gives "-7" with the
                    // command in the message.
                    String expectRes = detail.substring(standardResIdx + 2).replace(" ", "");
                    detail = detail.substring(0, standardResIdx);

                    int actualApduIdx = detail.indexOf(",");
                    if (-1 == actualApduIdx) {
                        Logger.log("写卡脚本格式解析脚本命令错误！");
                        errorCode = "-6";
                        errorInfo = "写卡脚本格式解析脚本命令错误！";
                        return joinResult(iccid, errorCode, errorInfo);
                    }

                    //执行指令
                    apdu_tmp = detail.substring(0, actualApduIdx);
                    String mobileRes = transmitApdu(apdu_tmp);
                    if (expectRes.equalsIgnoreCase("9FXX")) {
                        //只取返回值的前两个字符判断
                        if (!mobileRes.toUpperCase().startsWith("9F")) {
                            Logger.log("执行脚本指令[" + apdu_tmp + "]错误出错9F");
                            errorCode = "-7";
                            errorInfo = "执行脚本指令[" + apdu_tmp + "]错误出错";
                            return joinResult(iccid, errorCode, errorInfo);
                        }
                    } else {
                        //对返回的值做判断
                        if (!mobileRes.equalsIgnoreCase(expectRes)) {
                            Logger.log("执行脚本指令[" + apdu_tmp + "]错误出错");
                            errorCode = "-7";
                            errorInfo = "执行脚本指令[" + apdu_tmp + "]错误出错";
                            return joinResult(iccid, errorCode, errorInfo);
                        }
                    }

                }

                // An odd-length non-empty ri stores "-13" and skips all writing, falling through
                // to the final joinResult.
                if (ri != null && ri.length() > 0 && ri.length() % 2 != 0) {
                    Logger.log(TAG, "ri长度不正确");
                    errorCode = "-13";
                    errorInfo = "ri值长度不正确";
                } else {
                    Logger.log("加入IMSI");
                    String riCode = "";
                    String riCmd;
                    //处理ri的数据，如果将其传了进来就加进去，没有传就不添加
                    if (!(ri == null || ri.length() <= 0 || ri.length() % 2 != 0)) {
                        // An even non-empty ri is swapped into riCode and uses header A0F4000016.
                        // Lc 12 is 18 bytes, the two 9-byte IMSI copies; Lc 16 adds 4 bytes, so ri
                        // must be 8 hex chars to match.
                        int simpleResIdx = ri.length() / 2;
                        for (int k = 0; k < simpleResIdx; k++) {
                            riCode += (ri.substring(1, 2));
                            riCode += (ri.substring(0, 1));

                            ri = ri.substring(2);
                        }
                        riCmd = "A0F4000016";
                    } else {
                        riCmd = "A0F4000012";
                    }

                    Logger.debug("riCode:" + riCode);

                    String action2Go = imsi;
                    // 809 plus a 15-digit IMSI is 18 chars, swapped into the 9-byte 6F07 record,
                    // e.g. 123456789012345 becomes 081932547698103254. The record is sent twice in
                    // the same command.
                    action2Go = "809" + action2Go;
                    String action3Go = "";
                    int simpleResIdx = action2Go.length() / 2;
                    for (int k = 0; k < simpleResIdx; k++) {
                        action3Go += (action2Go.substring(1, 2));
                        action3Go += (action2Go.substring(0, 1));

                        action2Go = action2Go.substring(2);
                    }

                    MobileCardReadICCID = transmitApdu(riCmd + riCode + action3Go + action3Go);
                    //对返回的值做判断
                    if (MobileCardReadICCID.equalsIgnoreCase("9000")) {
                        if ("".equals(custNum)) {//如果套卡的手机号码是空，直接返回--插卡成功
                            return "0";
                        } else {
                            //接着写入手机号码
                            String sendMobileCard1[] = {"A0A40000023F00"/*选择根目录*/, "A0A40000027F10", "A0A40000026F40"};
                            int sendMobileCard1Length = sendMobileCard1.length;
                            for (int i = 0; i < sendMobileCard1Length; i++) {

                                MobileCardReadICCID = transmitApdu(sendMobileCard1[i]);
                                if ((!MobileCardReadICCID.toUpperCase().startsWith("9F"))) {
                                    errorCode = "-9";
                                    errorInfo = "写入手机号码错误";
                                    return joinResult(iccid, errorCode, errorInfo);
                                }
                            }

                            // The phone number must be exactly 11 digits, but this is checked only
                            // after the three selects of 6F40 have been sent.
                            if (custNum != null && custNum.length() == 11) {
                                //判断是不是11位号码
                            } else {
                                errorCode = "-9";
                                errorInfo = "写入手机号码错误";
                                return joinResult(iccid, errorCode, errorInfo);
                            }

                            custNum = custNum + "F";
                            int sendMobileCard2Length = custNum.length();
                            // Builds the 28-byte record: 14 FF bytes, 08 91 68, the swapped 11
                            // digits plus F (6 bytes), then 5 FF bytes. That is 34 + 12 + 10 = 56
                            // chars, written with UPDATE RECORD 1 of length 0x1C.
                            String mobileCardMark = "FFFFFFFFFFFFFFFFFFFFFFFFFFFF089168";//套卡手机号码左补F及标识
                            for (int k = 0; k < sendMobileCard2Length - 1; k += 2) {
                                mobileCardMark += (custNum.substring(k + 1, k + 2));
                                mobileCardMark += (custNum.substring(k, k + 1));
                            }
                            mobileCardMark += "FFFFFFFFFF";//套卡手机号码右补F
                            MobileCardReadICCID = transmitApdu("A0DC01041C" + mobileCardMark);
                            if (MobileCardReadICCID.equalsIgnoreCase("9000")) {
                                //验证IMSI
                                Logger.log("验证IMSI");
                                // Verification reads back what was written. 6F07 under 7F20 and
                                // then under 7FF0 must each equal action3Go, or "-10" is returned.
                                // 6F42 must equal the script's last command minus its 10-char
                                // header, or "-11". 6F40 must equal mobileCardMark, or "-12". Only
                                // when all of them pass is "0" returned.
                                if (!(transmitApdu("A0A40000023F00").toUpperCase().startsWith("9F")) || !(transmitApdu("A0A40000027F20").toUpperCase().startsWith("9F")) || !(transmitApdu("A0A40000026F07").toUpperCase().startsWith("9F"))) {
                                    errorCode = "-10";
                                    errorInfo = "验证IMSI失败";
                                    return joinResult(iccid, errorCode, errorInfo);
                                }
                                MobileCardReadICCID = transmitApdu("A0B0000009");
                                if (MobileCardReadICCID.length() == 22) {
                                    String resultPrefix = MobileCardReadICCID.substring(0, 18);
                                    String resultSuffix = MobileCardReadICCID.substring(18, 22);

                                    // The && chain stops at the first false test, so the 7FF0
                                    // selects are sent only after the 7F20 copy has matched.
                                    if ("9000".equalsIgnoreCase(resultSuffix) && action3Go.equalsIgnoreCase(resultPrefix) && transmitApdu("A0A40000023F00").toUpperCase().startsWith("9F") && transmitApdu("A0A40000027FF0").toUpperCase().startsWith("9F") && transmitApdu("A0A40000026F07").toUpperCase().startsWith("9F")) {
                                        MobileCardReadICCID = transmitApdu("A0B0000009");
                                        if (MobileCardReadICCID.length() == 22) {
                                            resultPrefix = MobileCardReadICCID.substring(0, 18);
                                            resultSuffix = MobileCardReadICCID.substring(18, 22);

                                            if ("9000".equalsIgnoreCase(resultSuffix) && action3Go.equalsIgnoreCase(resultPrefix)) {
                                                Logger.log("校验短信中心号码");
                                                if (!(transmitApdu("A0A40000023F00").toUpperCase().startsWith("9F")) || !(transmitApdu("A0A40000027F10").toUpperCase().startsWith("9F")) || !(transmitApdu("A0A40000026F42").toUpperCase().startsWith("9F"))) {
                                                    errorCode = "-11";
                                                    errorInfo = "验证短信中心号码失败";
                                                    return joinResult(iccid, errorCode, errorInfo);
                                                }
                                                //验证短信中心号码，与脚本最后一条指令比对
                                                MobileCardReadICCID = transmitApdu("A0B2010428");
                                                // 90 chars are the 5-byte header plus 40 data bytes,
                                                // which pairs with the 84-char reply (80 data chars
                                                // plus 9000).
                                                if (apdu_tmp != null && apdu_tmp.length() == 90) {
                                                    apdu_tmp = apdu_tmp.substring(10, 90);
                                                    apdu_tmp = apdu_tmp.toUpperCase();//把短信中心号码全部转换为大写后再比对
                                                    if (MobileCardReadICCID.length() == 84) {
                                                        resultPrefix = MobileCardReadICCID.substring(0, 80);
                                                        resultPrefix = resultPrefix.toUpperCase();
                                                        resultSuffix = MobileCardReadICCID.substring(80, 84);
                                                        if (("9000").equalsIgnoreCase(resultSuffix) && apdu_tmp.equalsIgnoreCase(resultPrefix)) {
                                                            Logger.log("电话号码验证");
                                                            if (!(transmitApdu("A0A40000023F00").toUpperCase().startsWith("9F")) || !(transmitApdu("A0A40000027F10").toUpperCase().startsWith("9F")) || !(transmitApdu("A0A40000026F40").toUpperCase().startsWith("9F"))) {
                                                                errorCode = "-12";
                                                                errorInfo = "电话号码校验失败";
                                                                return joinResult(iccid, errorCode, errorInfo);
                                                            }
                                                            MobileCardReadICCID = transmitApdu("A0B201041C");
                                                            // Expects 28 data bytes plus 9000 (60 chars). A
                                                            // shorter response fails the check.
                                                            resultPrefix = MobileCardReadICCID.length() >= 60 ? MobileCardReadICCID.substring(0, 56) : "";
                                                            resultPrefix = resultPrefix.toUpperCase();
                                                            resultSuffix = MobileCardReadICCID.length() >= 60 ? MobileCardReadICCID.substring(56, 60) : "";
                                                            if (("9000").equalsIgnoreCase(resultSuffix) && mobileCardMark.equalsIgnoreCase(resultPrefix)) {
                                                                return "0";
                                                            } else {
                                                                errorCode = "-12";
                                                                errorInfo = "电话号码校验失败";
                                                            }
                                                        } else {
                                                            errorCode = "-11";
                                                            errorInfo = "验证短信中心号码失败";
                                                        }
                                                    } else {
                                                        errorCode = "-11";
                                                        errorInfo = "验证短信中心号码失败";
                                                    }
                                                } else {
                                                    errorCode = "-11";
                                                    errorInfo = "验证短信中心号码失败";
                                                }
                                            } else {
                                                errorCode = "-10";
                                                errorInfo = "验证IMSI失败";
                                            }
                                        } else {
                                            errorCode = "-10";
                                            errorInfo = "验证IMSI失败";
                                        }
                                    } else {
                                        errorCode = "-10";
                                        errorInfo = "验证IMSI失败";
                                    }
                                } else {
                                    errorCode = "-10";
                                    errorInfo = "验证IMSI失败";
                                }
                            } else {//写入手机号码失败
                                errorCode = "-9";
                                errorInfo = "写入手机号码错误";
                            }
                        }
                    } else {//写IMSI出错
                        errorCode = "-8";
                        errorInfo = "加入IMIS失败";
                        Logger.log("加入IMIS失败");
                    }
                }
            }
        }
        // Reached with the last errorCode and errorInfo set on any branch that did not return
        // early, e.g. "-8" when the IMSI write reply is not 9000.
        return joinResult(iccid, errorCode, errorInfo);
    }

    /**
     * Sends a contactless GENERAL AUTHENTICATE (FF 86) with data 01 00 type secretKeys addr.
     * readCityCard passes (0, 0x04, 0x60), which gives 01 00 04 60 00. Returns 0 on 9000, -2 on
     * any other status and -1 on a null reply. Exceptions from transmitCard are not caught here.
     */
    public int internalAuthenticate(byte addr, byte type, byte secretKeys) {

        int result = -1;

        // M1卡认证：FF 86 00 00 05 01 00 type secretKeys addr
        byte[] apdu = new byte[] { (byte) 0xFF, (byte) 0x86, 0, 0, 5, 1, 0,
                type, secretKeys, addr };
        byte[] resp = channel.transmitCard(apdu);

        if (resp == null) {
            // 与读卡器通讯出错
        } else {
            byte[] statusWorld = getStatusWord(resp);
            if (statusWorld[0] == (byte) 0x90 && statusWorld[1] == (byte) 0x00) {
                result = 0;
            } else {
                result = -2;
            }
        }

        return result;
    }

    /**
     * LOAD KEYS (FF 82) with P2 = keyType and 6 key bytes. key needs at least 6 elements or
     * indexing throws. readCityCard loads slot 0, which its later authenticate call refers to.
     * Returns 0, -2 or -1, as internalAuthenticate does.
     */
    public int externalAuthenticate(byte keyType, byte[] key) {

        int result = -1;

        // 加载密钥：FF 82 00 keyType 06 key
        byte[] apdu = new byte[] { (byte) 0xFF, (byte) 0x82, 0, keyType, 6,
                key[0], key[1], key[2], key[3], key[4], key[5] };
        byte[] resp = channel.transmitCard(apdu);

        if (resp == null) {
            // 与读卡器通讯出错
        } else {
            byte[] statusWorld = getStatusWord(resp);
            if (statusWorld[0] == (byte) 0x90 && statusWorld[1] == (byte) 0x00) {
                result = 0;
            } else {
                result = -2;
            }
        }

        return result;
    }

    /**
     * READ BINARY (FF B0) of readLen bytes from blockAddr. Returns -3 when the data length differs
     * from readLen, and readData must hold at least readLen bytes. readLen is a signed byte, so it
     * works for lengths up to 127.
     */
    public int readBinary(byte blockAddr, byte[] readData, byte readLen) {

        int result = -1;

        // 读块数据：FF B0 00 blockAddr readLen
        byte[] apdu = new byte[] { (byte) 0xFF, (byte) 0xB0, 0, blockAddr,
                readLen };
        byte[] resp = channel.transmitCard(apdu);

        if (resp == null) {
            // 与读卡器通讯出错
        } else {
            byte[] statusWorld = getStatusWord(resp);
            if (statusWorld[0] == (byte) 0x90 && statusWorld[1] == (byte) 0x00) {
                if (readLen != resp.length - 2) {
                    return -3;
                }

                System.arraycopy(resp, 0, readData, 0, resp.length - 2);

                result = 0;
            } else {
                result = -2;
            }
        }

        return result;
    }

    /**
     * 写入IMSI值
     *
     * @param imsi IMSI
     * @param ri   十六进制字符串，可为空
     * @return 1:写入成功
     * 0:写入或校验IMSI失败
     * 3:卡号长度不对
     * 4:ri长度不正确
     */
    public int writeImsi(String imsi, String ri) {

        Logger.log("writeIMSI");

        // The ICCID is read only to confirm a 24-char reply, or 3 is returned. Its content is
        // unused.
        String sendMobileCard[] = {"A0A40000023F00"/*选择根目录*/, "A0A40000022FE2"/*选择ICCID*/, "A0B000000A"/*读取ICCID(10bytes)*/};
        int length = sendMobileCard.length;
        String mobileResult = "";
        for (int i = 0; i < length; i++) {
            mobileResult = transmitApdu(sendMobileCard[i]);
        }

        if (mobileResult.length() != 24) {
            Logger.log(TAG, "卡号长度不对");
            return 3;//"卡号长度不对"
        }

        //处理ri的数据，如果将其传了进来就加进去，没有传就不添加
        String riCode = "";
        String riCmd;
        // A null or empty ri uses A0F4000012 with no ri bytes. An odd length returns 4. An even
        // non-empty ri is swapped into riCode and uses A0F4000016.
        if (ri == null || ri.length() <= 0 || ri.length() % 2 != 0) {
            if (ri != null && ri.length() > 0 && ri.length() % 2 != 0) {
                Logger.log(TAG, "ri长度不正确");
                return 4;//ri长度不正确
            }
            riCmd = "A0F4000012";
        } else {
            int simpleResIdx = ri.length() / 2;
            for (int k = 0; k < simpleResIdx; k++) {
                riCode += (ri.substring(1, 2));
                riCode += (ri.substring(0, 1));

                ri = ri.substring(2);
            }
            riCmd = "A0F4000016";
        }

        Logger.debug("riCode:" + riCode);

        String action2Go = imsi;
        action2Go = "809" + action2Go;
        String action3Go = "";
        int action2GoLength = action2Go.length() / 2;
        for (int k = 0; k < action2GoLength; k++) {
            action3Go += (action2Go.substring(1, 2));
            action3Go += (action2Go.substring(0, 1));

            action2Go = action2Go.substring(2);
        }

        // Sends two copies of the swapped record. Spaces are removed from the reply before
        // comparing with 9000, then checkImsi reads both 6F07 copies back expecting the same
        // swapped value.
        mobileResult = transmitApdu(riCmd + riCode + action3Go + action3Go);

        if (!"9000".equals(mobileResult.replace(" ", ""))) {
            Logger.log(TAG, "写入IMSI失败");
            return 0;//"写入IMSI失败"
        }

        if (checkImsi(action3Go)) {
            Logger.log(TAG, "写入IMSI成功");
            return 1;
        } else {
            return 0;//"校验IMSI失败"
        }
    }

    /**
     * 写短信中心号码
     *
     * @param msg 短信中心号码
     * @return 0:写入失败或校验失败 1：写入成功 3：卡号长度不对 -1:中心号码长度不够11位
     */
    public int writeMsgNumberDefault(String msg, byte iccidLength) {
        // iccidLength is ignored and voiceDefault is passed as null, which writeMsgNumber never
        // reads.
        return writeMsgNumber(msg, null);
    }

    /**
     * channel must be non-null before any card call; nothing checks it here.
     */
    public SimCardReader(CardOperations channel) {
        this.channel = channel;
    }

    /**
     * 读取城市卡信息
     *
     * @return 卡信息JSON字符串，失败返回错误码，异常返回null
     */
    public String readCityCard() {
        // Card-type probe. Returns JSON with cardtype "2" for the application path, "3" for the
        // EF05 path and "1" for the block-read path. Returns "-2" when power-on fails, "-10" for
        // no response, "-4" when EF05 cannot be selected or block 4 cannot be authenticated or
        // read, and null on any exception.
        byte[][] cdmaswitchGo12 = {
                // 选中YCT.USER
                { 0x00, (byte) 0xA4, 0x04, 0x00, 0x08, (byte) 0x59, (byte) 0x43, (byte) 0x54, (byte) 0x2E, (byte) 0x55, (byte) 0x53, (byte) 0x45, (byte) 0x52 },
                // 选中PAY.APPY
                { 0x00, (byte) 0xA4, 0x04, 0x00, 0x08, (byte)0x50, (byte)0x41, (byte)0x59, (byte)0x2E, (byte)0x41, (byte)0x50, (byte)0x50, (byte)0x59 },

                { (byte) 0xC4, (byte) 0xFE, 0x00, 0x00, 0x00, },
                // 选择文件DDF1
                { 0x00, (byte) 0xA4, 0x00, 0x00, 0x02, (byte) 0xDD, (byte) 0xF1 },
                // 读二进制文件
                { 0x00, (byte) 0xB0, (byte) 0x95, 0x00, 0x00 },
                // 选择文件ADF3
                { 0x00, (byte) 0xA4, 0x00, 0x00, 0x02, (byte) 0xAD, (byte) 0xF3 },
                // 校验PIN
                { (byte) 0x00, 0x20, 0x00, 0x00, 0x03, 0x12, 0x34, 0x56 },
                { (byte) 0x80, 0x50, 0x00, 0x02, 0x0B, 0x01, 0x00, 0x00,
                        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 },

                // 按名称选择应用
                { 0x00, (byte) 0xA4, 0x04, 0x00, 0x0F, 0x73, 0x78, 0x31, 0x2E,
                        0x73, 0x68, 0x2E, (byte) 0xC9, (byte) 0xE7, (byte) 0xBB,
                        (byte) 0xE1, (byte) 0xB1, (byte) 0xA3, (byte) 0xD5,
                        (byte) 0xCF },
                // 选择文件EF05
                { 0x00, (byte) 0xA4, 0x02, 0x00, 0x02, (byte) 0xEF, 0x05, 0x00 },
                // 读记录1
                { 0x00, (byte) 0xB2, 0x01, 0x00, 0x00 },
                // 读记录7
                { 0x00, (byte) 0xB2, 0x07, 0x00, 0x00 }

        };
        try {
            //powerOn
            boolean isPowerOn = channel.cardPowerOn();
            if (isPowerOn == false) {
                return "-2";
            }

            // Command 0 is tried first. Only a bare 9000 reply (exactly two bytes) goes straight
            // to command 2; otherwise command 1 is sent before command 2, whatever status it
            // returns.
            byte[] result1 = channel.transmitCard(cdmaswitchGo12[0]);

            if (result1 == null) {
                return "-10";
            }
            byte[] result2;
            if (result1.length == 2 && result1[0] == (byte) 0x90
                    && result1[1] == (byte) 0x00) {
                result2 = channel.transmitCard(cdmaswitchGo12[2]);

            } else {
                result1 = channel.transmitCard(cdmaswitchGo12[1]);

                if (result1 == null) {
                    return "-10";
                }
                result2 = channel.transmitCard(cdmaswitchGo12[2]);

            }

            if (result2 == null) {
                return "-10";
            }
            // Command 2's reply needs at least 8 bytes and must end in 9000. A failed status
            // anywhere in this branch does not return but falls through to the second probe at
            // command 8.
            if (result2.length < 8 || result2[result2.length - 2] != (byte) 0x90
                    || result2[result2.length - 1] != (byte) 0x00) {

            } else {
                String fno = HexUtils.toHexString(result2, 0, 0, 8);
                Logger.verbose(TAG, "fno:" + fno);
                result1 = channel.transmitCard(cdmaswitchGo12[3]);

                if (result1 == null) {
                    return "-10";
                }

                // Only the first status byte is compared with 90 here, so any 90xx passes.
                if (result1[result1.length - 2] != (byte) 0x90) {

                } else {
                    result1 = channel.transmitCard(cdmaswitchGo12[4]);
                    // At least 61 bytes are needed, since offsets 8, 49 and 58 of this reply are
                    // read below.
                    if (result1 == null || result1.length < 61) {
                        return "-10";
                    }

                    if (result1[result1.length - 2] != (byte) 0x90) {

                    } else {
                        String lno = HexUtils.toHexString(result1, 0, 8, 8);
                        // 所属城市
                        String city = HexUtils.toHexString(result1, 0, 49, 1);
                        // 特殊卡类型
                        String specCardType = HexUtils.toHexString(result1, 0, 58, 2);


                        Logger.verbose(TAG, "lno:" + lno);
                        Logger.verbose(TAG, "city:" + city);
                        Logger.verbose(TAG, "specardtype:" + specCardType);

                        result1 = channel.transmitCard(cdmaswitchGo12[5]);
                        if (result1 == null) {
                            return "-10";
                        }

                        result1 = channel.transmitCard(cdmaswitchGo12[6]);

                        if (result1 == null) {
                            return "-10";
                        }
                        result1 = channel.transmitCard(cdmaswitchGo12[7]);

                        if (result1 == null) {
                            return "-10";
                        }
                        // traninfo is command 7's reply minus its status word. The replies to
                        // commands 5 and 6 are checked only for null, not for their status.
                        String traninfo = HexUtils.toHexString(result1,0,0,result1.length-2);
                        JSONObject js = new JSONObject();
                        //卡类型
                        js.put("cardtype", "2");
                        js.put("fno", fno);
                        js.put("lno", lno);
                        //所属城市
                        js.put("city", city);
                        //特殊卡类型
                        js.put("specardtype", specCardType);
                        js.put("traninfo", traninfo);
                        String YCTCardString = js.toString();
                        Logger.verbose(TAG, "YCTCard:" + YCTCardString);
                        return YCTCardString;

                    }

                }

            }

            // Second probe: commands 8 and 9 must both end in 9000 for the cardtype 3 path. If
            // command 8 fails, the M1 path runs; if only command 9 fails, "-4" is returned.
            result1 = channel.transmitCard(cdmaswitchGo12[8]);
            if (result1 == null) {
                return "-10";
            }
            if(result1[result1.length-2] == (byte) 0x90 && result1[result1.length-1] == (byte) 0x00) {

                result1 = channel.transmitCard(cdmaswitchGo12[9]);
                if (result1 == null) {
                    return "-10";
                }
                if(result1[result1.length-2] == (byte) 0x90 && result1[result1.length-1] == (byte) 0x00) {
                    result1 = channel.transmitCard(cdmaswitchGo12[10]);
                    if (result1 == null) {
                        return "-10";
                    }
                    // Both record replies are kept whole, status word included, unlike traninfo.
                    String aaz501 = HexUtils.toHexString(result1, 0, 0, result1.length);
                    Logger.verbose(TAG, "aaz501:" + aaz501);

                    result1 = channel.transmitCard(cdmaswitchGo12[11]);
                    if (result1 == null) {
                        return "-10";
                    }
                    String aaz500 = HexUtils.toHexString(result1, 0, 0, result1.length);
                    Logger.verbose(TAG, "aaz500:" + aaz500);
                    JSONObject js = new JSONObject();
                    //卡类型
                    js.put("cardtype", "3");
                    js.put("aaz501",aaz501);
                    js.put("aaz500",aaz500);
                    String SSCardString = js.toString();
                    Logger.verbose(TAG, "SSCard:" + SSCardString);
                    return SSCardString;
                } else{
                    return "-4";
                }

            }else {
                // M1卡：解密出密钥后认证并读取块4
                String sec = CryptoUtil.decrypt("ENCRYPTED_M1_KEY_PLACEHOLDER", "M1_KEY_DECRYPTION_KEY_PLACEHOLDER");
                // A key that does not load, a failed authentication or a failed read gives "-4".
                if (externalAuthenticate((byte) 0, HexUtils.hexToBytes(sec)) != 0
                        || internalAuthenticate((byte) 0, (byte) 0x04, (byte) 0x60) != 0) {
                    return "-4";
                }
                byte[] bs = new byte[16];
                if (readBinary((byte) 0x04, bs, (byte) 16) != 0) {
                    return "-4";
                }
                Logger.verbose(TAG, "blockData:" + HexUtils.toHexString(bs));

                // sec is reused here to hold the hex of block 4's 16 bytes.
                sec = HexUtils.toHexString(bs);
                // lno joins hex chars 0 to 7 and 12 to 19, that is bytes 0 to 3 and 6 to 9,
                // skipping bytes 4 and 5.
                String lno = sec.substring(0, 8) + sec.substring(12, 20);

                // fno on this path is the UID from readM1CardUid, which can be "-1" or "-2" on
                // failure and is stored in the JSON unchanged.
                String fno = readM1CardUid();
                JSONObject js = new JSONObject();
                //卡类型
                js.put("cardtype", "1");
                js.put("fno", fno);
                js.put("lno", lno);
                //所属城市
                js.put("city", "");
                //特殊卡类型
                js.put("specardtype", "");
                String YCTCardString = js.toString();
                Logger.verbose(TAG, "YCTCard:" + YCTCardString);
                return YCTCardString;
            }
        } catch (Exception e) {

            // Any exception ends here, such as a JSON error or an index outside a short reply, and
            // the method returns null.
            e.printStackTrace();
        }
        return null;

    }

    //读M1卡的UID
    public String readM1CardUid() {
        String result;

        Logger.log("readM1CardUID");
        // GET DATA (FF CA 00 00 00) asks the reader for the card UID. The UID is the reply minus
        // 9000. No reply or an empty one gives "-1", and any other status gives "-2".
        String uid = transmitApdu("FFCA000000");
        if (uid == null || uid.equals("")) {
            return "-1";
        } else {
            if (uid.endsWith("9000")) {
                // 去掉状态字
                uid = uid.substring(0, uid.length() - 4);

                result = uid;

            } else {
                result = "-2";
            }
        }
        return result;
    }

    /**
     * 读取手机卡信息(新增)
     *
     * @return 返回数据
     *
     * -4,终端与卡通讯错误
     * -1,返回数据长度不足
     */
    public String readMobileCardAllInfo() {
        Logger.log("readMobileCardAllInfo");
        DriverConfig.logMessage("readMobileCardAllInfo");
        // TERMINAL PROFILE
        transmitApdu("A010000013FFFFFFFF7F1F00DFFF00001FE2851000030900");
        // FETCH
        transmitApdu("A012000028");
        // TERMINAL RESPONSE
        transmitApdu("A01400000C810301250002028281030100");
        // The three setup replies above are ignored; only this envelope reply is examined. Its
        // body is 112 hex chars, 56 bytes, matching Lc 38. A reply starting with 91 has the rest
        // used as the FETCH length, e.g. 9130 sends A012000030.
        String result = transmitApdu("A0C2000038D13602028381060891683108100005F00B266008A1018016937FF6212181909121231502700000100D00000000B000F10000000000000A00");
        if (result != null && result.startsWith("91")) {
            result = transmitApdu("A0120000" + result.substring(2));
        }
        if (result == null || result.equals("")) {
            Logger.log("readMobileCardAllInfo result");
            return "-4";
        }
        // Over 28 chars returns the text from char 28 up to the status word, dropping the first 14
        // bytes, the same cut writeMobileCard makes.
        if (result.length() <=28) {

            return "-1";
        } else {
            String message = result.substring(28, result.length()-4);
            return message;
        }
    }

    /**
     * 读取手机卡信息(新增，辽宁)
     *
     * @return 返回数据，-4：通讯错误，-1：返回数据长度不足
     */
    public String readMobileCardAllInfoLiaoning() {
        // Same steps as readMobileCardAllInfo, but with a first FETCH of 0x3A bytes and an extra
        // FETCH of 0x0F with its TERMINAL RESPONSE before the same envelope. Those replies are
        // also ignored.
        Logger.log("readMobileCardAllInfo_liaoning");
        // TERMINAL PROFILE
        transmitApdu("A010000013FFFFFFFF7F1F00DFFF00001FE2851000030900");
        // FETCH
        transmitApdu("A01200003A");
        // TERMINAL RESPONSE
        transmitApdu("A01400000C810301250002028281030100");
        transmitApdu("A01200000F");
        transmitApdu("A01400000C810301050002028281030100");
        String result = transmitApdu("A0C2000038D13602028381060891683108100005F00B266008A1018016937FF6212181909121231502700000100D00000000B000F10000000000000A00");
        if (result != null && result.startsWith("91")) {
            result = transmitApdu("A0120000" + result.substring(2));
        }
        if (result == null || result.equals("")) {
            Logger.log("readMobileCardAllInfo_liaoning result");
            return "-4";
        }
        if (result.length() <=28) {

            Logger.log("readMobileCardAllInfo_liaoning result.length() <= 28");
            return "-1";
        } else {
            String message = result.substring(28, result.length()-4);
            return message;
        }
    }

    /**
     * 读取手机卡信息(新增，新疆)
     *
     * @return 返回数据，-4：通讯错误，-1：返回数据长度不足
     */
    public String readMobileCardAllInfoXinjiang() {
        // Same sequence as the Liaoning variant, except that the first FETCH asks for 0x5E bytes.
        Logger.log("readMobileCardAllInfo_xinjiang");
        DriverConfig.logMessage("readMobileCardAllInfo_xinjiang");
        transmitApdu("A010000013FFFFFFFF7F1F00DFFF00001FE2851000030900");
        transmitApdu("A01200005E");
        transmitApdu("A01400000C810301250002028281030100");
        transmitApdu("A01200000F");
        transmitApdu("A01400000C810301050002028281030100");
        String result = transmitApdu("A0C2000038D13602028381060891683108100005F00B266008A1018016937FF6212181909121231502700000100D00000000B000F10000000000000A00");
        if (result != null && result.startsWith("91")) {
            result = transmitApdu("A0120000" + result.substring(2));
        }
        if (result == null || result.equals("")) {
            Logger.log("readMobileCardAllInfo_xinjiang result");
            return "-4";
        }
        if (result.length() <=28) {
            Logger.log("readMobileCardAllInfo_xinjiang result.length() <= 28");
            return "-1";
        } else {
            String message = result.substring(28, result.length()-4);
            return message;
        }
    }

    /**
     * 读取手机卡ICCID文件(新增)
     *
     * @return 返回数据
     *
     * -4,终端与卡通讯错误
     * -1,返回数据长度不足
     */
    public String readMobileCardInfo() {

        // Only the read reply is checked: null gives "-4", under 24 chars gives "-1", and
        // otherwise the reply minus its status word is returned in card order. Unlike
        // readCardIccid, the pairs are not swapped.
        Logger.log("readMobileCardInfo");
        transmitApdu("A0A40000023F00");
        transmitApdu("A0A40000022FE2");
        String result = transmitApdu("A0B000000A");
        if (result == null) {
            Logger.log("readMobileCardInfo result == null");
            return "-4";
        }
        if (result.length() < 24) {
            Logger.log("readMobileCardInfo result.length() < 24");
            return "-1";
        } else {
            String message = result.substring(0, result.length()-4);
            return message;
        }
    }

    /**
     * 读取手机卡唯一序列号(新增)
     *
     * @return 返回结果
     *
     * -4,终端与卡通讯错误
     * -2,重新上电失败
     * -1,卡片不支持
     *
     * 返回10个字节卡唯一序列号。
     */
    public String readMobileCardSn() {
        // Reads 2F02 with GSM-class commands, with a GET RESPONSE of 0x0F bytes before the read. A
        // reply under 20 chars (less than 10 bytes) causes a power cycle and a retry with the
        // class-00 commands in readMobileCardSnHb.
        Logger.log("readMobileCardSN");

        transmitApdu("A0A40000023F00");//选择根目录
        transmitApdu("A0A40000022F02");
        transmitApdu("A0C000000F");//GET RESPONSE
        String result = transmitApdu("A0B000000A");//READ BINARY
        if (result == null) {
            Logger.log("readMobileCardSN result == null");
            return "-4";
        }
        if (result.length() < 20) {
            channel.cardPowerOff();
            Logger.log("readMobileCardSN result.length() < 20");
            if (channel.cardPowerOn()) {
                return readMobileCardSnHb();
            } else {
                return "-2";
            }
        } else {
            // The first 20 chars are the 10 data bytes, so a longer reply loses its status word
            // through this cut.
            String message = result.substring(0, 20);
            return message;
        }
    }

    /**
     * Selects 2F02 with class 00 and P2 0C, then reads 8 bytes. It needs 20 chars, 8 bytes plus
     * the status word, and returns only the 16 data chars.
     */
    public final String readMobileCardSnHb() {
        Logger.log("readMobileCardSN_hb");

        transmitApdu("00A4000C022F02");
        String result = transmitApdu("00B0000008");//READ BINARY
        if (result == null) {
            Logger.log("readMobileCardSN_hb result == null");
            return "-4";
        }
        if (result.length() < 20) {
            Logger.log("readMobileCardSN_hb result.length() < 20");
            return "-1";
        } else {
            String message = result.substring(0, 16);
            return message;
        }
    }

}
