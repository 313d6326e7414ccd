/*
 * Wraps a JSON result with an "info" object of card fields and a base64 "img" string. The
 * constructor parses both, and each getter reads one string key from info, returning "" when info
 * is null or the key is missing or unreadable. The photo stays packed until getImgBytes first
 * unpacks it through the native EidJni.wltUnpack and caches the result. getImg then turns those
 * bytes into a Bitmap.
 */
package com.lorvevia.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class EidInfo {

    /**
     * Null when parsing failed or "info" was absent; every accessor checks it first.
     */
    public JSONObject info;
    /**
     * Cache for the unpacked image; stays null until getImgBytes receives a non-null result from
     * wltUnpack.
     */
    public byte[] decodedImg;
    /**
     * Base64-decoded "img" bytes, still in packed form for wltUnpack.
     */
    public byte[] rawImg;

    /**
     * info is assigned before "img" is read, so a missing "img" key leaves info set and rawImg
     * null. JSON errors are printed, not thrown, but an invalid base64 string throws
     * IllegalArgumentException from Base64.decode, which this catch does not handle.
     */
    public EidInfo(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            info = jsonObject.getJSONObject("info");
            String encodedString = jsonObject.getString("img");
            rawImg = Base64.decode(encodedString, Base64.DEFAULT);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject getInfo() {
        return info;
    }

    /**
     * This and every getter below use the same pattern: "" for a missing info object and "" when
     * getString throws because the key is absent.
     */
    public String getName() {
        if (info == null) {
            return "";
        }

        String name = "";
        try {
            name = info.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return name;
    }

    public String getSex() {
        if (info == null) {
            return "";
        }

        String sex = "";
        try {
            sex = info.getString("sex");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sex;
    }

    public String getAddress() {
        if (info == null) {
            return "";
        }

        String address = "";
        try {
            address = info.getString("address");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return address;
    }

    public String getIdnum() {
        if (info == null) {
            return "";
        }

        String idnum = "";
        try {
            idnum = info.getString("idnum");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return idnum;
    }

    public String getSigningOrganization() {
        if (info == null) {
            return "";
        }

        String signingOrganization = "";
        try {
            signingOrganization = info.getString("signingOrganization");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return signingOrganization;
    }

    public String getBirthDate() {
        if (info == null) {
            return "";
        }

        String birthDate = "";
        try {
            birthDate = info.getString("birthDate");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return birthDate;
    }

    public String getBeginTime() {
        if (info == null) {
            return "";
        }

        String beginTime = "";
        try {
            beginTime = info.getString("beginTime");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return beginTime;
    }

    public String getIdType() {
        if (info == null) {
            return "";
        }

        String idType = "";
        try {
            idType = info.getString("idType");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return idType;
    }

    public String getNation() {
        if (info == null) {
            return "";
        }

        String nation = "";
        try {
            nation = info.getString("nation");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return nation;
    }

    public String getClassify() {
        if (info == null) {
            return "";
        }

        String classify = "";
        try {
            classify = info.getString("classify");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return classify;
    }

    public String getEndTime() {
        if (info == null) {
            return "";
        }

        String endTime = "";
        try {
            endTime = info.getString("endTime");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return endTime;
    }

    @Override
    public String toString() {
        // Returns "" rather than "null" when parsing produced no info object.
        if (info == null) {
            return "";
        }

        return info.toString();
    }

    /**
     * 返回解包数据
     */
    public byte[] getImgBytes() {
        // The image is refused when info is null, even if rawImg was decoded.
        if (info == null) {
            return null;
        }

        // Unpacks only on the first call. If wltUnpack returns null, decodedImg stays null and
        // each later call tries again.
        if (decodedImg == null) {
            decodedImg = EidJni.getInst().wltUnpack(rawImg);
        }

        return decodedImg;
    }

    /**
     * 返回bitmap图片
     */
    public Bitmap getImg() {
        byte[] data = getImgBytes();
        // Null or empty bytes short-circuit here. BitmapFactory itself returns null for bytes it
        // cannot decode.
        if (data == null || data.length == 0) {
            return null;
        }

        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
