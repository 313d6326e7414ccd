package com.renletro.auth;

/** Decides whether a failed read is tried again, given how many tries were made. */
public interface RetryPolicy {
    boolean tryAgain(int tryCount);
}
