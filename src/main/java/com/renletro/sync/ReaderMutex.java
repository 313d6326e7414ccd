package com.renletro.sync;

/** The lock a driver holds while it talks to its reader. */
public class ReaderMutex {
}
