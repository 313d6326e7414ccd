/*
 * Builds and parses BER-TLV data held as hex strings. The two packet methods turn a tag and a
 * value into one tag+length+value string, with the length in short or long form. The builder
 * methods walk a concatenated TLV hex string from left to right: getTag reads a tag of one to
 * three bytes, getLengthAndPosition decodes the length, and the value is cut out and stored as a
 * Tlv in a list or as bytes in a map keyed by tag.
 */
package com.cylalix.smartpos.tysmartposapi.utils.tlv;

import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class TlvUtils {

    /**
     * 封装tag和value
     */
    public static String packet(String key,String data){
        if (key == null || key.length() == 0 || data == null || data.length() == 0) {
            return "";
        }

        String len;
        int dataLen;

        // An odd number of hex digits cannot fill whole bytes, so a leading "0" is added; for
        // example "ABC" becomes "0ABC" and is counted as 2 bytes.
        boolean b = data.length() % 2 != 0;
        if (b) {
            data = "0" + data;
        }

        StringBuilder result = new StringBuilder();
        // BER length forms: below 128 bytes the length is written in one byte, 128 to 255 uses an
        // "81" prefix plus one byte, and 256 or more uses "82" plus two bytes, so a 200-byte value
        // gets "81" followed by "C8".
        if ((dataLen = data.length() / 2) < 128) {
            len = GPMethods.Int2HexStr(dataLen, 2);

        } else if (dataLen >= 128 && dataLen < 256) {
            len = "81" + GPMethods.Int2HexStr(dataLen, 2);

        } else if (dataLen >= 256) {
            len = "82" + GPMethods.Int2HexStr(dataLen, 4);

        } else {
            len = "";

        }
        result.append(key).append(len).append(data);
        return result.toString();
    }

    /**
     * 封装tag和value
     */
    public static String packet(String key, byte[] value){

        if (key == null || key.length() == 0 || value == null || value.length == 0) {
            return "";
        }

        String len;
        int tmp;
        StringBuilder result = new StringBuilder();
        // The length is counted in raw bytes here, so no padding step is needed; the same short
        // and long forms as the String overload apply.
        if ((tmp = value.length) < 128) {
            len = GPMethods.Int2HexStr(tmp, 2);

        } else if (tmp >= 128 && tmp < 256) {
            len = "81" + GPMethods.Int2HexStr(tmp, 2);

        } else if (tmp >= 256) {
            len = "82" + GPMethods.Int2HexStr(tmp, 4);

        } else {
            len = "";

        }
        result.append(key).append(len).append(GPMethods.bytesToHexString(value));
        return result.toString();
    }

    /**
     * 将TLV数据转换成list
     */
    public static List<Tlv> builderTlvList(String tlvData) {

        List<Tlv> list = new ArrayList<>();
        int i = 0;
        int last;
        // The loop ends only when i lands exactly on the end, so a truncated or malformed string
        // throws from substring or parseInt rather than returning a partial list; an empty string
        // gives an empty list.
        while (i != tlvData.length()) {
            String tag = getTag(tlvData, i);
            i += tag.length();

            LPositon lPositon = getLengthAndPosition(tlvData, i);
            last = lPositon.get_vL();
            i = lPositon.get_position();

            // V
            String _v = tlvData.substring(i, i + last * 2);
            i += _v.length();
            Tlv tlv = new Tlv(tag, last, _v);
            list.add(tlv);

        }

        return list;

    }


    public static Map<Integer, byte[]> builderTlvMap(String tlvData) {
        Map<Integer, byte[]> map = new HashMap<>();

        int i = 0;
        int last;
        // A repeated tag overwrites the earlier entry, because put replaces the value for an
        // existing key.
        while(i != tlvData.length()) {
            String tag = getTag(tlvData, i);
            i += tag.length();
            LPositon lPositon = getLengthAndPosition(tlvData, i);
            String _l = tlvData.substring(i, lPositon.get_position());
            last = lPositon.get_vL();
            i = lPositon.get_position();
            String _v = tlvData.substring(i, i + last * 2);
            i += _v.length();
            Integer key;
            try {
                // The tag's hex text becomes an integer key, so "9F02" is stored under 0x9F02.
                key = Integer.valueOf(tag, 16);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            byte[] value = GPMethods.str2bytes(_v);
            map.put(key,value);
        }
        return map;
    }

    private static LPositon getLengthAndPosition(String tlvData, int startPos) {

        String lStr = tlvData.substring(startPos, startPos + 2);

        int lInt = Integer.parseInt(lStr, 16);

        int position = 0;

        String dLen = "L";

        // Bit 7 of the first length byte selects the form: clear means that byte is the length
        // itself, set means its low 7 bits count the length bytes that follow; for "820100", len
        // is 2, the length is 0x0100 = 256 and position moves 6 characters past startPos.
        if ((lInt >>> 7 & 1) == 0) {

            position = startPos + 2;

            dLen = tlvData.substring(startPos, position);

        } else {

            // 低7位为后续长度字节数
            int len = lInt & 127;

            position = startPos + 2 + len * 2;

            dLen = tlvData.substring(startPos + 2, position);

        }
        // The returned LPositon carries the decoded value length in bytes and the index just past
        // the length field.
        return new LPositon(Integer.parseInt(dLen, 16), position);

    }

    private static String getTag(String tlvData, int startPos) {
        String tStr = tlvData.substring(startPos, startPos + 2);
        int tInt = Integer.parseInt(tStr, 16);

        // Low five bits all set (0x1F) mean the tag continues into the next byte, as in "9F02",
        // which gives 4 hex characters.
        if ((tInt & 0x1F) == 0x1F) {
            String ntStr = tlvData.substring(startPos + 2, startPos + 4);
            int ntInt = Integer.parseInt(ntStr, 16);
            // A second tag byte with bit 7 set means a third byte follows, as in "DF8101"; tags
            // longer than three bytes are not handled.
            if ((ntInt & 0x80) == 0x80) {
                return tlvData.substring(startPos, startPos + 6);
            } else {
                return tlvData.substring(startPos, startPos + 4);
            }
        } else {
            return tlvData.substring(startPos, startPos + 2);
        }
    }
}
