/*
 * Callbacks fired on USB attach (openSuccess(0)) and detach (openError(1)).
 */
package com.cynefen.hidlib.callback;

public interface HIDOpenListener {

    //连接失败回调
    void openError(int errorCode);

    //连接成功
    void openSuccess(int successCode);
}
