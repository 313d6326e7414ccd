/*
 * Plain data holder for another card layout, keeping its fields as strings and its photo as a
 * Bitmap, each reachable as a public field or through a getter and setter pair. Unlike the other
 * holders it keeps two name fields and a version string, and it has no address field. Nothing here
 * validates, parses or links the values, and every field starts null until assigned.
 */
package com.alnefen.byyj.beans;

import android.graphics.Bitmap;

public class I_IdCard {
    /**
     * 中文姓名
     */
    public String I_CName;
    /**
     * 性别
     */
    public String I_Gender;
    /**
     * 出生日期
     */
    public String I_Born;
    /**
     * 民族
     */
    public String I_National;
    /**
     * 英文姓名
     */
    public String I_EName;
    /**
     * 证件版本
     */
    public String I_Version;
    /**
     * 签发机关
     */
    public String I_AuthorityCode;
    /**
     * 证件开始日期
     */
    public String I_StartTime;
    /**
     * 证件到期日期
     */
    public String I_EndTime;
    /**
     *  证件号码
     */
    public String I_IdNumber;
    /**
     * 指纹数据
     */
    public String I_Fingerprint;
    /**
     *
     * 照片
     */
    public Bitmap I_IdCardBitmap;

    public String getI_CName() {
        return I_CName;
    }

    public void setI_CName(String i_CName) {
        I_CName = i_CName;
    }

    public String getI_Gender() {
        return I_Gender;
    }

    public void setI_Gender(String i_Gender) {
        I_Gender = i_Gender;
    }

    public String getI_Born() {
        return I_Born;
    }

    public void setI_Born(String i_Born) {
        I_Born = i_Born;
    }

    public String getI_National() {
        return I_National;
    }

    public void setI_National(String i_National) {
        I_National = i_National;
    }

    public String getI_EName() {
        return I_EName;
    }

    /**
     * Independent of I_CName: setting one never changes the other.
     */
    public void setI_EName(String i_EName) {
        I_EName = i_EName;
    }

    public String getI_Version() {
        return I_Version;
    }

    public void setI_Version(String i_Version) {
        I_Version = i_Version;
    }

    public String getI_AuthorityCode() {
        return I_AuthorityCode;
    }

    /**
     * Holds whatever string the caller supplies; nothing here checks it against a list of codes.
     */
    public void setI_AuthorityCode(String i_AuthorityCode) {
        I_AuthorityCode = i_AuthorityCode;
    }

    public String getI_StartTime() {
        return I_StartTime;
    }

    public void setI_StartTime(String i_StartTime) {
        I_StartTime = i_StartTime;
    }

    public String getI_EndTime() {
        return I_EndTime;
    }

    public void setI_EndTime(String i_EndTime) {
        I_EndTime = i_EndTime;
    }

    public String getI_IdNumber() {
        return I_IdNumber;
    }

    /**
     * Stores the number as text, which keeps leading zeros and letters intact; no length or
     * checksum check is made.
     */
    public void setI_IdNumber(String i_IdNumber) {
        I_IdNumber = i_IdNumber;
    }

    public String getI_Fingerprint() {
        return I_Fingerprint;
    }

    public void setI_Fingerprint(String i_Fingerprint) {
        I_Fingerprint = i_Fingerprint;
    }

    public Bitmap getI_IdCardBitmap() {
        return I_IdCardBitmap;
    }

    /**
     * Only the reference is stored, so the bitmap stays shared with the caller.
     */
    public void setI_IdCardBitmap(Bitmap i_IdCardBitmap) {
        I_IdCardBitmap = i_IdCardBitmap;
    }
}
