package com.renletro.reader;

/** Told which decode server a read is about to try, and which try it is. */
public interface IDecodeIDServerListener {
    void getThisServer(String host, int port, int tryNo);
}
