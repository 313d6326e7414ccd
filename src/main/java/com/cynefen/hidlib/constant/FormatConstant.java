package com.cynefen.hidlib.constant;

/**
 * FORMAT_HEX is not a charset name, unlike UTF-8 and GBK.
 */
public interface FormatConstant {
    /**
    * hex 格式
    */
    String FORMAT_HEX = "HexStr";
    /**
    * utf8 格式
    */
    String FORMAT_UTF8 = "UTF-8";
    /**
    * gbk格式
    */
    String FORMAT_GBK = "GBK";

}
