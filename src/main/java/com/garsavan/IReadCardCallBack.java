/*
 * Receives each card read's outcome: typed card data or an error code.
 */
package com.garsavan;

public interface IReadCardCallBack {
    void onSuccess(SRCommonCardReader.CardType cardType, ReadCardResultBean resultBean);

    void onFail(int errCode, String msg);
}
