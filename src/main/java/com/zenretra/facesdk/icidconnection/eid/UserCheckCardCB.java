/*
 * Callbacks through which the card reader wrapper reports logs, errors, raw read notifications, a
 * decoded card with its photo, card removal and reader status.
 */
package com.zenretra.facesdk.icidconnection.eid;

import android.graphics.Bitmap;

import org.json.JSONObject;

/**
 * @brief 用户读卡回调接口
 */
public interface UserCheckCardCB {
    void onLog(String info);
    void onLog(String msg, Boolean isError);
    void onError(String msg);

    // 读卡状态通知
    void onNotify(int status, String optInfo);
    // 读卡
    void onFind(String cardID, JSONObject info, Bitmap photo);
    void onLeave();
    // 读卡器状态回调
    void onStatus(int status);
}
