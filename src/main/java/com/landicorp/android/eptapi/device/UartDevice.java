/*
 * Gives one shared handle per device name for a byte stream that runs either over a local serial
 * port or over a Wi-Fi or Bluetooth dock port. getInstance hands out cached instances, and each
 * instance starts on the wired serial channel until init selects another one. Each public call
 * checks its arguments and passes them to the current IoChannel. SerialChannel and DockChannel
 * turn the enum settings and the two port APIs into one shape of int status codes, byte counts and
 * booleans.
 */
package com.landicorp.android.eptapi.device;

import android.text.TextUtils;

import com.landicorp.android.eptapi.dock.BTDocker;
import com.landicorp.android.eptapi.dock.DockPort;
import com.landicorp.android.eptapi.dock.WifiDocker;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.Precondition;

import java.util.HashMap;
import java.util.Map;

public class UartDevice {
    /**
     * Name used when getInstance receives a null or empty device name.
     */
    public static final String DEVICE_NAME = "USB_CDC_ACM";
    public static final int ERROR_NONE = 0;
    /**
     * Keyed by the name exactly as passed, so null and "" are separate keys that produce two
     * instances, both resolving to DEVICE_NAME. It is guarded by synchronizing on the map itself.
     */
    private static final Map<String, UartDevice> INSTANCES = new HashMap<>();
    private String deviceName;
    /**
     * init overwrites this reference and does not call close on the channel it replaces.
     */
    private IoChannel ioChannel;

    /**
     * Each constant carries a code for the port, not the bit rate itself: BPS_9600 sends 4. The
     * codes do not follow rate order, since BPS_38400 sends 10, after BPS_115200's 9.
     */
    public enum BaudRate {
        BPS_1200(1),
        BPS_2400(2),
        BPS_4800(3),
        BPS_9600(4),
        BPS_19200(7),
        BPS_57600(8),
        BPS_115200(9),
        BPS_38400(10);
        
        private int value;

        BaudRate(int value) {
            this.value = value;
        }
    }

    public enum DataBit {
        DBS_7(7),
        DBS_8(8);
        
        private int value;

        DataBit(int value) {
            this.value = value;
        }
    }

    /**
     * The character code is widened to int when it reaches open2, so NONE arrives as the int value
     * of 'N'.
     */
    public enum Parity {
        EVEN('E'),
        ODD('O'),
        NONE('N');
        
        private char value;

        Parity(char value) {
            this.value = value;
        }
    }

    private UartDevice(String device) {
        this.deviceName = TextUtils.isEmpty(device) ? DEVICE_NAME : device;
        // A new instance always starts on the wired serial channel.
        init(Channel.WIRED);
    }

    /**
     * WIFI and BT go through the dock port for the same device name, and every other channel value
     * falls to a serial port.
     */
    public void init(Channel channel) {
        Precondition.checkNotNull(channel);
        switch (channel) {
            case WIFI:
            case BT:
                this.ioChannel = DockChannel.create(channel, this.deviceName);
                return;
            default:
                this.ioChannel = SerialChannel.create(this.deviceName);
                return;
        }
    }

    public int open(BaudRate baud, Parity parity, DataBit data) {
        Precondition.checkNotNull(baud);
        Precondition.checkNotNull(parity);
        Precondition.checkNotNull(data);
        // The private enum fields can be read here because the enums are nested in this class.
        return this.ioChannel.open2(baud.value, parity.value, data.value);
    }

    public int close() {
        return this.ioChannel.close();
    }

    public int write(byte[] buffer, int offset) {
        Precondition.checkNotNull(buffer);
        Precondition.checkArgument(offset >= 0);
        // What the return value means depends on the channel: SerialChannel returns the port's own
        // result, while DockChannel returns buffer.length on success and -1 on failure.
        return this.ioChannel.write2(buffer, offset);
    }

    public int read(byte[] buffer, int offset) {
        Precondition.checkNotNull(buffer);
        Precondition.checkArgument(offset >= 0);
        // With DockChannel, buffer.length bytes are requested and the data lands at index 0
        // whatever the offset is.
        return this.ioChannel.read2(buffer, offset);
    }

    public int read(byte[] buffer, int offset, int length, int timeoutMS) {
        Precondition.checkNotNull(buffer);
        Precondition.checkArgument(offset >= 0 && length >= 0);
        Precondition.checkArgument(timeoutMS >= 0);
        return this.ioChannel.read3(buffer, offset, length, timeoutMS);
    }

    public boolean clearRxBuffer() {
        return this.ioChannel.clearRxBuffer2();
    }

    public boolean isRxEmpty() {
        return this.ioChannel.isRxEmpty2();
    }

    /**
     * The containsKey check and the put happen under one lock, so two threads asking for the same
     * name receive the same object.
     */
    public static UartDevice getInstance(String device) {
        UartDevice uartDevice;
        Map<String, UartDevice> map = INSTANCES;
        synchronized (map) {
            if (map.containsKey(device)) {
                uartDevice = map.get(device);
            } else {
                uartDevice = new UartDevice(device);
                map.put(device, uartDevice);
            }
        }
        return uartDevice;
    }

    public static class SerialChannel implements IoChannel {
        public SerialPort port;

        public static SerialChannel create(String device) {
            return new SerialChannel(device);
        }

        @Override // com.landicorp.android.eptapi.device.UartDevice.IoChannel
        public int open2(int tempBaudRate, int tempParity, int tempDataBit) {
            // The line settings are applied only after the port opens with status 0, and any
            // nonzero open status is returned unchanged.
            int ret = this.port.open();
            if (ret != 0) {
                return ret;
            }
            return this.port.init(tempBaudRate, tempParity, tempDataBit);
        }

        @Override // com.landicorp.android.eptapi.device.UartDevice.IoChannel
        public int read2(byte[] buffer, int offset) {
            return this.port.read(buffer, offset);
        }

        @Override // com.landicorp.android.eptapi.device.UartDevice.IoChannel
        public int read3(byte[] dataArray, int dataOffset, int dataSize, int timeoutMS) {
            return this.port.read(dataArray, dataOffset, dataSize, timeoutMS);
        }

        @Override // com.landicorp.android.eptapi.device.UartDevice.IoChannel
        public int write2(byte[] buffer, int offset) {
            return this.port.write(buffer, offset);
        }

        @Override // com.landicorp.android.eptapi.device.UartDevice.IoChannel
        public boolean clearRxBuffer2() {
            // Only a status of 0 is reported as success.
            return this.port.clearInputBuffer() == 0;
        }

        @Override // com.landicorp.android.eptapi.device.UartDevice.IoChannel
        public boolean isRxEmpty2() {
            return this.port.isBufferEmpty(true);
        }

        @Override // com.landicorp.android.eptapi.device.UartDevice.IoChannel
        public int close() {
            return this.port.close();
        }

        public SerialChannel(String device) {
            this.port = new SerialPort(device);
        }
    }

    public static class DockChannel implements IoChannel {
        public DockPort port;

        /**
         * Any type other than WIFI takes the Bluetooth docker path.
         */
        public static DockChannel create(Channel type, String device) {
            DockPort dockPort;
            if (type == Channel.WIFI) {
                WifiDocker docker = WifiDocker.getInstance();
                dockPort = docker.getDockPort(device);
            } else {
                BTDocker docker2 = BTDocker.getInstance();
                dockPort = docker2.getDockPort(device);
            }
            return new DockChannel(dockPort);
        }

        @Override // com.landicorp.android.eptapi.device.UartDevice.IoChannel
        public int open2(int tempBaudRate, int tempParity, int tempDataBit) {
            return this.port.open(tempBaudRate, tempParity, tempDataBit);
        }

        @Override // com.landicorp.android.eptapi.device.UartDevice.IoChannel
        public int read2(byte[] buffer, int offset) {
            // The whole buffer length is requested and offset goes to the port as its third
            // argument. Any nonzero status becomes -1. The copy is capped at the buffer size: a
            // 16-byte buffer given 5 bytes copies 5 and returns 5.
            int size = buffer.length;
            BytesBuffer bytesBuffer = new BytesBuffer();
            int ret = this.port.read(size, bytesBuffer, offset);
            if (ret != 0) {
                return -1;
            }
            int s = Math.min(bytesBuffer.getData().length, buffer.length);
            System.arraycopy(bytesBuffer.getData(), 0, buffer, 0, s);
            return s;
        }

        @Override // com.landicorp.android.eptapi.device.UartDevice.IoChannel
        public int read3(byte[] dataArray, int dataOffset, int dataSize, int timeoutMS) {
            BytesBuffer bytesBuffer = new BytesBuffer();
            // The timeout is the third argument here, and the copy starts at dataOffset and is
            // capped at dataSize: with dataSize 10 and 12 bytes received, 10 are copied and 10 is
            // returned.
            int ret = this.port.read(dataSize, bytesBuffer, timeoutMS);
            if (ret != 0) {
                return -1;
            }
            int s = Math.min(bytesBuffer.getData().length, dataSize);
            System.arraycopy(bytesBuffer.getData(), 0, dataArray, dataOffset, s);
            return s;
        }

        @Override // com.landicorp.android.eptapi.device.UartDevice.IoChannel
        public int write2(byte[] buffer, int offset) {
            int ret = this.port.write(buffer, offset);
            // Status 0 is reported as the full buffer length, and any other status as -1.
            return ret == 0 ? buffer.length : -1;
        }

        @Override // com.landicorp.android.eptapi.device.UartDevice.IoChannel
        public boolean clearRxBuffer2() {
            return this.port.clearBuffer() == 0;
        }

        @Override // com.landicorp.android.eptapi.device.UartDevice.IoChannel
        public boolean isRxEmpty2() {
            return this.port.isBufferEmpty();
        }

        @Override // com.landicorp.android.eptapi.device.UartDevice.IoChannel
        public int close() {
            return this.port.close();
        }

        public DockChannel(DockPort port) {
            this.port = port;
        }
    }

    /**
     * Common contract for both transports, so UartDevice can switch transports through init
     * without changing its own methods.
     */
    public interface IoChannel {
        int close();

        boolean clearRxBuffer2();

        boolean isRxEmpty2();

        int open2(int baudRate, int parity, int dataBit);

        int read2(byte[] buffer, int offset);

        int read3(byte[] dataArray, int dataOffset, int dataSize, int timeoutMS);

        int write2(byte[] buffer, int offset);
    }
}
