package com.renletro.callback;

/** The outcome of a POS terminal's ID-card search. */
public interface IdCardCallback {
    void onSuccess(int code);

    void onError(int code, String message);
}
