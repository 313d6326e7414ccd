package com.renletro.auth;

/** Told when a reader or server session changes state. */
public interface ReaderStateListener {
    void stateChanged(int state);
}
