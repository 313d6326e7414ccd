/*
 * Plain data holder for a third card layout whose fields are all strings except a photo Bitmap,
 * with public fields mirrored by getter and setter pairs. Besides the personal and validity fields
 * it keeps a renewal count and a separate pass number next to the ID number. Every value stays
 * null until set, and nothing is checked or converted.
 */
package com.alnefen.byyj.beans;

import android.graphics.Bitmap;

public class J_IdCard {
    /**
     * 姓名
     */
    public String J_Name;
    /**
     * 出生日期
     */
    public String J_Born;
    /**
     * 性别
     */
    public String J_Gender;
    /**
     * 住址
     */
    public String J_Address;
    /**
     * 签发机关
     */
    public String J_IssuingAuthority;
    /**
     * 证件开始日期
     */
    public String J_StartTime;
    /**
     * 证件到期日期
     */
    public String J_EndTime;
    /**
     * 身份证号
     */
    public String J_IdNumber;
    /**
     * 换发次数
     */
    public String J_IssueNumber;
    /**
     * 通行证号码
     */
    public String J_PassNumber;
    /**
     * 指纹数据
     */
    public String J_Fingerprint;
    /**
     * 照片
     * Bitmap位图
     */
    public Bitmap J_IdCardBitmap;

    public String getJ_Name() {
        return J_Name;
    }

    public void setJ_Name(String j_Name) {
        J_Name = j_Name;
    }

    public String getJ_Born() {
        return J_Born;
    }

    public void setJ_Born(String j_Born) {
        J_Born = j_Born;
    }

    public String getJ_Gender() {
        return J_Gender;
    }

    public void setJ_Gender(String j_Gender) {
        J_Gender = j_Gender;
    }

    public String getJ_Address() {
        return J_Address;
    }

    public void setJ_Address(String j_Address) {
        J_Address = j_Address;
    }

    public String getJ_IssuingAuthority() {
        return J_IssuingAuthority;
    }

    public void setJ_IssuingAuthority(String j_IssuingAuthority) {
        J_IssuingAuthority = j_IssuingAuthority;
    }

    public String getJ_StartTime() {
        return J_StartTime;
    }

    public void setJ_StartTime(String j_StartTime) {
        J_StartTime = j_StartTime;
    }

    public String getJ_EndTime() {
        return J_EndTime;
    }

    public void setJ_EndTime(String j_EndTime) {
        J_EndTime = j_EndTime;
    }

    public String getJ_IdNumber() {
        return J_IdNumber;
    }

    public void setJ_IdNumber(String j_IdNumber) {
        J_IdNumber = j_IdNumber;
    }

    public String getJ_IssueNumber() {
        return J_IssueNumber;
    }

    /**
     * The renewal count is held as text, not an int, so no arithmetic or range check applies and a
     * non-numeric value is kept as given.
     */
    public void setJ_IssueNumber(String j_IssueNumber) {
        J_IssueNumber = j_IssueNumber;
    }

    public String getJ_PassNumber() {
        return J_PassNumber;
    }

    /**
     * Kept separate from J_IdNumber; assigning one leaves the other untouched.
     */
    public void setJ_PassNumber(String j_PassNumber) {
        J_PassNumber = j_PassNumber;
    }

    public String getJ_Fingerprint() {
        return J_Fingerprint;
    }

    /**
     * Fingerprint data is carried as a String, so binary data must already be in text form when
     * passed in.
     */
    public void setJ_Fingerprint(String j_Fingerprint) {
        J_Fingerprint = j_Fingerprint;
    }

    public Bitmap getJ_IdCardBitmap() {
        return J_IdCardBitmap;
    }

    /**
     * Stores the caller's reference; later changes to that Bitmap show through getJ_IdCardBitmap.
     */
    public void setJ_IdCardBitmap(Bitmap j_IdCardBitmap) {
        J_IdCardBitmap = j_IdCardBitmap;
    }
}
