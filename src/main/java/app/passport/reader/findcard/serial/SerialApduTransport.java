/*
 * Sends bytes over a serial port and turns the helper's asynchronous receive events into blocking
 * calls. The helper subclass created in the constructor forwards each received chunk first to
 * pendingCallback, which sendData replaces for every request, and then to the standing
 * dataCallback. transceive wraps an APDU in a frame; transceiveRaw collects reply chunks until the
 * length given in the frame header has arrived; transceive then checks the header and strips it.
 * sendSamCommand returns the raw chunk held when its wait ends. Every exchange returns null while
 * the port is not open.
 */
package app.passport.reader.findcard.serial;

import android_serialport_api.CSHTComBean;
import android_serialport_api.CSHTSerialHelper;
import android_serialport_api.CSHTSerialPortFinder;

import cardreader.protocol.frame.CardFrameCodec;
import com.vallerex.serial.MessageDef;
import com.vallerex.utils.BytesUtils;
import com.vallerex.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class SerialApduTransport {

    public ReceiverCallback dataCallback;
    /**
     * Replaced on each sendData call and never cleared, so late chunks from an earlier request
     * still reach that request's callback until the next send.
     */
    public ReceiverCallback pendingCallback;

    public String portName;

    public CSHTSerialHelper serialHelper;

    public interface ReceiverCallback {
        void OnReceiverData(String port, byte[] bytes);
    }

    public void sendData(byte[] bOutArray, ReceiverCallback callback) {
        // Set before sending so that a reply arriving at once already finds it. With a null array,
        // the callback is installed but nothing is sent.
        pendingCallback = callback;
        if (bOutArray != null) {
            String sendHex = "串口\"" + serialHelper.getPort() + "\"发送数据："
                    + BytesUtils.bytesToHexString(bOutArray);
            serialHelper.send(bOutArray);
        }
    }

    public SerialApduTransport() {
        new MessageDef();
        new CSHTSerialPortFinder();
        serialHelper = new CSHTSerialHelper() {
            @Override
            public void onDataReceived(CSHTComBean ComRecData) {
                // Runs on whichever thread the helper uses to deliver data, not on the caller's
                // thread.
                ReceiverCallback callback = pendingCallback;
                if (null != callback) {
                    callback.OnReceiverData(portName, ComRecData.bRec);
                }

                callback = dataCallback;
                if (null != callback) {
                    callback.OnReceiverData(portName, ComRecData.bRec);
                }
            }
        };
    }

    /**
     * Returns false for a null port or baud without touching the helper. Any exception from open2
     * is swallowed and also yields false.
     */
    public boolean openPort(String port, String baud) {
        if (port == null || baud == null)
            return false;

        boolean success = false;
        serialHelper.setBaudRate(baud);
        serialHelper.setPort(port);

        try {
            serialHelper.open2();
            success = true;
            String writeString = "打开串口\"" + port + "\"成功！";
        } catch (Exception e) {
            String writeString = "打开串口\"" + port + "\"失败！";
            success = false;
        }

        return success;
    }

    public void close() {
        if (serialHelper.isOpen()) {
            serialHelper.close();
        }
    }

    public synchronized byte[] sendSamCommand(byte[] command, int timeout) {


        if (!serialHelper.isOpen()) {
            return null;
        }

        // The one-element array and the semaphore let the anonymous callback, which can only
        // capture effectively final locals, hand back the reply and wake this thread.
        byte[][] response = new byte[1][1];
        Semaphore semaphore = new Semaphore(0);
        response[0] = null;

        sendData(command, new ReceiverCallback() {
            public void OnReceiverData(String port, byte[] data) {
                if (null != data) {
                    response[0] = data;
                } else {
                    response[0] = null;
                }
                semaphore.release();
            }
        });


        try {
            // The tryAcquire result is ignored. On timeout, response[0] is still null unless data
            // came in, and each later chunk overwrites it, so the result is the last chunk seen.
            semaphore.tryAcquire(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        com.vallerex.utils.LogUtils.INSTANCE.i("SAM返回数据：" + BytesUtils.bytesToHexString(response[0]));

        return response[0];
    }


    /**
     * 将APDU打包成帧发送，并从返回帧中取出数据
     *
     * @param command APDU指令
     * @param timeout 超时时间（毫秒）
     * @return 返回数据，失败为null
     */
    public synchronized byte[] transceive(byte[] command, int timeout) {

        if (!serialHelper.isOpen()) {
            return null;
        }

        // Both methods synchronize on this object, and Java monitors are reentrant, so the nested
        // transceiveRaw call does not block.
        try {
            // 打包成帧格式，发送APDU指令
            byte[] frame = CardFrameCodec.instance.buildPrefixedFrame(command);
            // 接收帧数据
            byte[] recvBuff = transceiveRaw(frame, timeout);
            if (null != recvBuff
                    && recvBuff.length > 7 // 有数据
                    && (byte) 0xaa == recvBuff[0]
                    && (byte) 0xaa == recvBuff[1]
                    && (byte) 0xaa == recvBuff[2]
                    && (byte) 0x96 == recvBuff[3]
                    && 0x69 == recvBuff[4] // 包头检测
            ) {
                // Bytes 5 and 6 are read as a big-endian length through hex text. For example,
                // 0x00 0x0C gives "000C", which is 12, so the whole frame must be exactly 12 + 7 =
                // 19 bytes.
                byte[] lengthArr = new byte[]{recvBuff[5], recvBuff[6]}; // 获取数据长度
                int length_real = Integer.parseInt(BytesUtils.bytesToHexString(lengthArr), 16);
                if (recvBuff.length == length_real + 7) {
                    // Keeps byte 10 up to, but not including, the last byte; a 19-byte frame
                    // yields 8 bytes. An 8- to 10-byte frame makes copyOfRange throw, and the
                    // catch below turns that into null.
                    return Arrays.copyOfRange(recvBuff, 10, recvBuff.length - 1);
                } else {
                    return null;
                }
            }

            // 失败则直接返回null
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 发送数据，返回接收到的字节数组
     *
     * @param command 待发送的数据
     * @param timeout 超时时间（毫秒）
     * @return 接收到的数据，未收全为null
     */
    public synchronized byte[] transceiveRaw(byte[] command, int timeout) {


        if (!serialHelper.isOpen()) {
            return null;
        }

        ByteArrayOutputStream RecData = new ByteArrayOutputStream();
        Semaphore semaphore = new Semaphore(0);

        // A value of 0 means the total length is still unknown. The header is parsed only once at
        // least 7 bytes have arrived, and a header that does not match leaves the value at 0, so
        // the check repeats on every chunk.
        final int[] expectedLen = {0};

        sendData(command, new ReceiverCallback() {
            public void OnReceiverData(String port, byte[] data) {
                if (null != data) {
                    try {
                        RecData.write(data);
                        // 通过返回的头部来判断总数组长度
                        if (RecData.size() >= 7 && expectedLen[0] == 0) {
                            byte[] temp = RecData.toByteArray();
                            if ((byte) 0xaa == temp[0]
                                    && (byte) 0xaa == temp[1]
                                    && (byte) 0xaa == temp[2]
                                    && (byte) 0x96 == temp[3]
                                    && 0x69 == temp[4] // 包头检测
                            ) {
                                byte[] lengthArr = new byte[]{temp[5], temp[6]};
                                int length_real = Integer.parseInt(BytesUtils.bytesToHexString(lengthArr), 16);
                                expectedLen[0] = length_real + 7;
                            }
                            LogUtils.INSTANCE.i("待接收数据总长度：" + expectedLen[0]);
                        }

                        LogUtils.INSTANCE.i("已接收长度：" + RecData.size());
                        // Bytes beyond the expected length are kept, and transceive then rejects
                        // the frame because its length no longer matches exactly.
                        if (expectedLen[0] > 0 && RecData.size() >= expectedLen[0]) {
                            semaphore.release();
                        }

                    } catch (Exception e) {
                        // A failure ends the wait early; the size check after the wait decides the
                        // result.
                        semaphore.release();
                    }
                }
            }
        });


        try {
            semaphore.tryAcquire(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // tryAcquire clears the interrupt flag when it throws; setting the flag again lets
            // callers still see the interrupt.
            Thread.currentThread().interrupt();
            return null;
        }

        // If expectedLen is still 0, this check passes, so after a timeout the bytes collected so
        // far, possibly none, are returned. transceive's length and header checks turn such data
        // into null.
        if (RecData.size() < expectedLen[0]) {
            return null;
        }

        com.vallerex.utils.LogUtils.INSTANCE.i("SAM返回数据：" + BytesUtils.bytesToHexString(RecData.toByteArray()));

        return RecData.toByteArray();
    }

}
