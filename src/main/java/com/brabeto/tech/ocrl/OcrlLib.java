package com.brabeto.tech.ocrl;

import android.app.PendingIntent;
import android.content.Context;

import java.nio.charset.Charset;

/**
 * Java entry point to the native "ocrl" reader library. USB host access goes through UsbOTG, whose
 * init must run before that path is used.
 */
public class OcrlLib {

    static {
        // Runs on first use of the class. If the library is missing, an UnsatisfiedLinkError is
        // thrown here.
        System.loadLibrary("ocrl");
    }

    /*
     * Connect to card reader with baud rate.
     *
     * @return connection status reported by the native library
     *
     * @param baudRate the baud rate to be set on the port.
     */
    public native static int connect(String baudRate);

    /*
     * Disconnect the card reader.
     */
    public native static void disconnect();

    /**
     * A null cmd is passed when the previous response is fetched again without resending. Negative
     * returns are errors.
     */
    private native static int cmdExchange(byte[] cmd, byte[] RspBuf, int RspBufSize);

    private final static int RSP_BUFFER_BASE_SIZE = 4096;
    private final static int RSP_BUFFER_MAX_NUM = 5;

    /*
     * Exchange commands with card reader.
     *
     * @param command command to card reader; a 0x00 terminator is appended before sending.
     *
     * @param response response from card reader.
     *
     * @return the status of the reader after executing the command
     */
    public static int cmdExchange(String command, StringBuilder response) {
        // With a null builder the command is never sent.
        if (response == null) {
            return 0;
        }
        // The caller's text is cleared up front, so it is empty on every error return.
        response.setLength(0);

        byte[] cmdBuffer = new byte[RSP_BUFFER_BASE_SIZE];
        // The terminator lets the native side read the bytes as a C string.
        int rtn = cmdExchange((command + (char) 0x00).getBytes(Charset.forName("UTF-8")), cmdBuffer, RSP_BUFFER_BASE_SIZE);
        // Retry buffers are 2, 3, 4 and 5 times 4096 bytes (8192 up to 20480), so there are at
        // most four refetches.
        int version = 2;
        // While the native side returns -3, fetch the response again with a larger buffer
        while (rtn == -3 && version <= RSP_BUFFER_MAX_NUM) {
            cmdBuffer = new byte[version++ * RSP_BUFFER_BASE_SIZE];
            rtn = OcrlLib.cmdExchange(null, cmdBuffer, cmdBuffer.length);
        }
        // If -3 is still returned after the 20480-byte try, it reaches the caller unchanged.
        if (rtn < 0) {
            return rtn;
        }
        int i = 0;
        // The text ends at the first zero byte, or at the buffer end if there is none.
        while (i < cmdBuffer.length && cmdBuffer[i] != 0) {
            i++;
        }
        response.append(new String(cmdBuffer, 0, i, Charset.forName("UTF-8")));

        return rtn;
    }

    /*
     * Set debug log directory.
     *
     * @param logDir the log directory.
     */
    public native static void setLogDirectory(String logDir);

    /*
     * Exchange File with Reader
     *
     * @param src the file to send to reader
     * @param des the file to save the response of reader
     *
     * @return 0 success
     *          Other FAIL.
     */
    public native static int fileExchange(String src, String des);


    /* Initialize Universal Serial Bus Host Mode.
       This function is for Android Only.
       Usage : Pass the Android Context to be used for USB access.
   */
    public static void init(Context c) {
        UsbOTG.init(c);
    }

    /* ask the permission of Universal Serial Bus Host Mode.
       This function is for Android Only.
       Usage : Pass the permission intent to be used for the USB permission request.
    */
    public static void requestPermission(PendingIntent permissionIntent) {
        UsbOTG.requestPermission(permissionIntent);
    }

}
