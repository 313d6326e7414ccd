/*
 * Plain data holder for one card's fields, kept as strings, plus a photo bitmap; values are
 * written through public fields or setters and read back the same way. There is no constructor
 * logic, validation or formatting, so every value stays null until set, and each getter returns
 * exactly what was last assigned.
 */
package com.alnefen.byyj.beans;

import android.graphics.Bitmap;

public class C_IdCard {
    /**
     * 姓名
     */
    public String C_Name;
    /**
     * 性别
     */
    public String C_Gender;
    /**
     * 出生日期
     */
    public String C_Born;
    /**
     * 户籍地址
     */
    public String C_Address;
    /**
     * 民族
     */
    public String C_National;
    /**
     * 身份证号
     */
    public String C_IdNumber;
    /**
     * 签发机关
     */
    public String C_IssuingAuthority;
    /**
     * 证件开始日期
     */
    public String C_StartTime;
    /**
     * 证件到期日期
     */
    public String C_EndTime;
    /**
     * 指纹数据
     */
    public String C_Fingerprint;
    /**
     * 照片
     * Bitmap位图
     */
    public Bitmap C_IdCardBitmap;


    public String getC_Name() {
        return C_Name;
    }

    /**
     * Stores the value as given, with no trimming or null check. Because the field is also public,
     * code can bypass this setter entirely.
     */
    public void setC_Name(String c_Name) {
        C_Name = c_Name;
    }

    public String getC_Gender() {
        return C_Gender;
    }

    public void setC_Gender(String c_Gender) {
        C_Gender = c_Gender;
    }

    public String getC_Born() {
        return C_Born;
    }

    /**
     * Dates here and in the start and end times are kept as raw text; nothing in this class parses
     * or compares them.
     */
    public void setC_Born(String c_Born) {
        C_Born = c_Born;
    }

    public String getC_Address() {
        return C_Address;
    }

    public void setC_Address(String c_Address) {
        C_Address = c_Address;
    }

    public String getC_National() {
        return C_National;
    }

    public void setC_National(String c_National) {
        C_National = c_National;
    }

    public String getC_IdNumber() {
        return C_IdNumber;
    }

    public void setC_IdNumber(String c_IdNumber) {
        C_IdNumber = c_IdNumber;
    }

    public String getC_IssuingAuthority() {
        return C_IssuingAuthority;
    }

    public void setC_IssuingAuthority(String c_IssuingAuthority) {
        C_IssuingAuthority = c_IssuingAuthority;
    }

    public String getC_StartTime() {
        return C_StartTime;
    }

    public void setC_StartTime(String c_StartTime) {
        C_StartTime = c_StartTime;
    }

    public String getC_EndTime() {
        return C_EndTime;
    }

    public void setC_EndTime(String c_EndTime) {
        C_EndTime = c_EndTime;
    }

    public String getC_Fingerprint() {
        return C_Fingerprint;
    }

    public void setC_Fingerprint(String c_Fingerprint) {
        C_Fingerprint = c_Fingerprint;
    }

    public Bitmap getC_IdCardBitmap() {
        return C_IdCardBitmap;
    }

    /**
     * Keeps the caller's Bitmap reference itself, so drawing on or recycling that bitmap elsewhere
     * changes what the getter returns.
     */
    public void setC_IdCardBitmap(Bitmap c_IdCardBitmap) {
        C_IdCardBitmap = c_IdCardBitmap;
    }
}
