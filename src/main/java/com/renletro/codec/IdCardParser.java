package com.renletro.codec;

import com.renletro.icardreader.model.IdentityCardZ;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Between a decoded card and the JSON the app reads: name, gender, nation, address, birthday,
 * idNum, issueOrg, effectDate, expireDate, photo (Base64), dn and idType. The card text holds its
 * fields at fixed character offsets.
 */
public final class IdCardParser {
    // {offset, length} in characters of the card text.
    static final int[] NAME = {0, 15};
    static final int[] GENDER = {15, 1};
    static final int[] NATION = {16, 2};
    static final int[] BIRTHDAY = {18, 8};
    static final int[] ADDRESS = {26, 35};
    static final int[] ID_NUM = {61, 18};
    static final int[] ISSUE_ORG = {79, 15};
    static final int[] EFFECT_DATE = {94, 8};
    static final int[] EXPIRE_DATE = {102, 8};
    static final int[] ID_TYPE = {124, 1};

    private IdCardParser() {
    }

    static String field(String text, int[] at) {
        if (text == null || text.length() <= at[0]) return "";
        return text.substring(at[0], Math.min(text.length(), at[0] + at[1]));
    }

    /** The card text of raw UCS-2LE bytes. */
    public static String toText(byte[] raw) {
        return raw == null ? "" : new String(raw, StandardCharsets.UTF_16LE);
    }

    public static String toJson(IdentityCardZ card) {
        try {
            String text = card.originalString;
            JSONObject json = new JSONObject();
            json.put("name", field(text, NAME).trim());
            json.put("gender", field(text, GENDER).trim());
            json.put("nation", field(text, NATION).trim());
            json.put("birthday", field(text, BIRTHDAY).trim());
            json.put("address", field(text, ADDRESS).trim());
            json.put("idNum", field(text, ID_NUM).trim());
            json.put("issueOrg", field(text, ISSUE_ORG).trim());
            json.put("effectDate", field(text, EFFECT_DATE).trim());
            json.put("expireDate", field(text, EXPIRE_DATE).trim());
            json.put("photo", card.avatar == null ? "" : Base64.getEncoder().encodeToString(card.avatar));
            json.put("dn", card.dn == null ? "" : card.dn);
            json.put("idType", field(text, ID_TYPE).trim());
            return json.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** The card back out of its JSON; resCode is the JSON's result when it is an error reply. */
    public static IdentityCardZ parse(String text) {
        IdentityCardZ card = new IdentityCardZ();
        card.originalString = text;
        try {
            JSONObject json = new JSONObject(text);
            card.resCode = json.optInt("result", 0);
            card.name = json.optString("name");
            card.cardNo = json.optString("idNum");
            card.dn = json.optString("dn");
            String photo = json.optString("photo");
            card.avatar = photo.isEmpty() ? null : Base64.getDecoder().decode(photo);
        } catch (Exception e) {
            card.resCode = -10135;
        }
        return card;
    }
}
