/*
 * Converts between byte arrays and uppercase hexadecimal text at two characters per byte, and
 * hexToBytes builds each byte from a pair of characters through hexCharToByte.
 */
package com.renletro.card;

public abstract class HexUtil2 {

	/**
	 * 字节数据转化为hex字符串
	 * 
	 * @param data
	 *            待转换的字节数据， count 多少个
	 * @return 转换后的hex字符串
	 */
	public static String toHexString(byte[] data,int count){
        String hex = "",loghex="";
        for (int i=0;i<count;i++) {
            // Masking with 0xFF turns a negative byte such as -1 into 255, so it prints as FF and
            // not as a sign-extended value.
            int v = data[i] & 0xFF;
            String hv = Integer.toHexString(v);
            // Single-digit values get a leading zero so each byte takes exactly two characters,
            // e.g. 10 becomes 0A.
            if (hv.length() == 1) {
                hv = "0" + hv;
            }
            if(i%16 == 0 && hex != ""){
                loghex +=hex;
                hex = "";
            }
            hex +=hv.toUpperCase();
        }
        if(hex != ""){
            loghex +=hex;
        }
        return loghex;
    }
	
	/**
	 * hex转换为字节
	 * 
	 * @param HexChar
	 *            hex字符串
	 * @return 字节
	 */
	public static byte hexCharToByte(char HexChar) {
		// A character outside 0-9 and A-F gives -1 from indexOf.
		byte b = (byte) "0123456789ABCDEF".indexOf(HexChar);
		return b;
	}

	/**
	 * 从字符串转换为字节
	 * 
	 * @param HexString
	 *            hex字符串
	 * @return 字节数组
	 */
	public static byte[] hexToBytes(String HexString) {
		if (HexString == null || HexString.equals(""))
			return null;
		HexString = HexString.toUpperCase();
		// An odd length drops the last character, so "ABC" yields the single byte 0xAB;
		// uppercasing first lets lowercase digits map.
		int length = HexString.length() / 2;
		char[] hexChars = HexString.toCharArray();
		byte[] d = new byte[length];
		for (int i = 0; i < length; i++) {
			int pos = i * 2;
			d[i] = (byte) (hexCharToByte(hexChars[pos]) << 4 | hexCharToByte(hexChars[pos + 1]));
		}
		return d;
	}
}
