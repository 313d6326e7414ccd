package com.renletro.card;

import android.content.Context;

import com.renletro.auth.ReaderConfig;
import com.renletro.icardreader.model.IdentityCardZ;

/**
 * What an NFC ID-card read needs from the reader that runs it: the card-side steps (open, auth,
 * read) and where its results go.
 */
public interface ReaderCallback {
    byte[] openId();

    byte[] authId(byte[] command);

    byte[] readInfo(byte[] command);

    void handlerMessage(int code, Object msg);

    void handlerError(int code);

    void readIDSuccess(IdentityCardZ result);

    ReaderConfig getManagerInfo();

    Context getmContext();
}
