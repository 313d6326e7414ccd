package com.renletro.icardreader.model;

/**
 * One ID-card read: resCode 0 on success, else the error code; the decoded fields, the photo and
 * the raw reply the decoder worked from.
 */
public class IdentityCardZ {
    public int resCode = -1;
    public String name;
    public String cardNo;
    public String dn;
    public byte[] avatar;
    public byte[] originalBytes;
    public String originalString;
}
