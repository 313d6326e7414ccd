package com.tool;

/**
 * 扫码器产品信息（名称、编号、软硬件版本、日期、客户信息），为以 0 结尾的字节串
 */
class ScanProductInfo {
    boolean isValid;
    byte[] ucName = new byte[64];
    byte[] ucId = new byte[64];
    byte[] ucHVer = new byte[64];
    byte[] ucFVer = new byte[64];
    byte[] ucDate = new byte[64];
    byte[] ucCutName = new byte[64];
    byte[] ucCutID = new byte[64];
    byte[] ucCutDate = new byte[64];
}
