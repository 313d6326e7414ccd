/*
 * Stand-in for the card-reading SDK's engine (its USB, SAM, serial and NFC readers and decode
 * servers are not to be had): the builder keeps what it is given, and the reader it makes finds
 * no reader device, so init answers USB_NODEVICE_CODE and no read ever starts.
 */
package com.vallerex.readcard;

import android.content.Context;
import android.content.Intent;

import com.vallerex.enums.DecodeImageType;
import com.vallerex.enums.ReadCardType;
import com.vallerex.enums.StatusCode;
import com.vallerex.listener.InitListener;
import com.vallerex.listener.ReadCardListener;

public class ReadCardManager implements ReadCardOutMethod {
    private ReadCardType readCardType = ReadCardType.USB;

    public static Builder builder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private final ReadCardManager manager = new ReadCardManager();

        public Builder buildOpenSound(boolean open) { return this; }

        public Builder buildOpenLog(boolean open, String dir) { return this; }

        public Builder buildOpenLocalCache(boolean open) { return this; }

        public Builder buildAppId(String appId) { return this; }

        public Builder buildIpAndPort(String host, int port) { return this; }

        public Builder buildStandbyIpAndPort(String host, int port) { return this; }

        public Builder buildResultRepeatIdCard(boolean repeat) { return this; }

        public Builder buildPingNetHeartbeat(boolean open, int seconds) { return this; }

        public Builder buildNeedIdCardPhoto(boolean need) { return this; }

        public Builder buildDecodeImageType(DecodeImageType type) { return this; }

        public Builder buildSerialPort(String port, int baudrate) { return this; }

        public Builder buildReadCardType(ReadCardType type) {
            manager.readCardType = type;
            return this;
        }

        public Builder buildSAMCode(byte[] code) { return this; }

        public ReadCardOutMethod buildCreate() { return manager; }
    }

    @Override
    public void readCardInit(InitListener listener) {
        StatusCode status = StatusCode.USB_NODEVICE_CODE;
        listener.onResponse(status.getCode(), status.getMsg() + " (" + readCardType + ")");
    }

    @Override
    public void readCardStart(ReadCardListener listener) {
    }

    @Override
    public void readCardStart(Intent intent, ReadCardListener listener) {
    }

    @Override
    public void readCardStop() {
    }

    @Override
    public void readCardReleaseDestory() {
    }

    @Override
    public String readCardDeviceid() {
        return "";
    }
}
