package com.cynefen.hidlib.callback;

public interface HIDDataListener {

    //收到一包数据，按 HidLibConfig.format 转成字符串；flag 为 0x01 表示超时后补发的数据
    void onDataReceived(byte flag, String data);

    //收到一包原始数据
    void onOriginalDataReceived(byte flag, byte[] data, int length);
}
