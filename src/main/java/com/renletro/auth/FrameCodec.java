/*
 * Builds command frames for a card reader, sends them through a shared OtgCardReader and judges
 * each reply by the byte at offset 9. encodeFrame lays out the command, the payload and an XOR
 * check byte. wrapFrame puts a fixed five-byte preamble and a two-byte length in front of that.
 * exchange sends the result through the static reader field, using whichever reader was stored
 * last; readCard and checkCard store theirs before they send anything.
 */
package com.renletro.auth;

import java.util.Arrays;

public abstract class FrameCodec {



    /**
     * Writes the command, then the payload bytes, then a check byte into outBuffer, and returns
     * length + 2. The check byte XORs the two big-endian length bytes, the command, the payload
     * and one trailing zero. Example: command 0x20, data {0x01} and length 1 give data_length 3
     * and check 0x00^0x03^0x20^0x01^0x00 = 0x22, so outBuffer becomes {0x20, 0x01, 0x22} and the
     * result is 3.
     */
    public static int encodeFrame(byte command, byte[] data, short length, byte[] outBuffer) {
        short data_length = (short) (length + 2);

        // The 64 spare bytes keep the XOR loop inside the array, since it reads one index past the
        // payload.
        byte[] tmpBuffer = new byte[data_length + 64];
        Arrays.fill(tmpBuffer, (byte) 0);
        tmpBuffer[0] = (byte) (data_length >> 8);
        tmpBuffer[1] = (byte) (data_length & 0xFF);
        tmpBuffer[2] = command;
        if (data_length != 0 && data != null) {
            System.arraycopy(data, 0, tmpBuffer, 3, data_length - 2);
        }

        byte bcc = 0;
        for (int i = 0; i < data_length; i++) {
            bcc ^= tmpBuffer[i + 2];
        }

        bcc ^= tmpBuffer[0];
        bcc ^= tmpBuffer[1];

        outBuffer[0] = command;
        System.arraycopy(data, 0, outBuffer, 1, data_length - 2);
        outBuffer[data_length - 1] = bcc;

        return data_length;
    }

    public static OtgCardReader reader;

    /**
     * Sends the first len bytes of it and copies the whole reply into out, storing the reply
     * length in outLen[0]. Returns -1 when the reader gives no reply, and then out and outLen are
     * left untouched.
     */
    public static int exchange(byte[] it,short len,byte[] out,int[] outLen){
        byte[] in = new byte[len];
        System.arraycopy(it, 0, in, 0, len);
        byte[] _out = reader.sendData(in);
        if(_out==null){
            return -1;
        }
        System.arraycopy(_out, 0, out, 0, outLen[0] = _out.length);
        return 0;
    }

    public static void logFrame(String tag,byte[] frame,int length){
        // Frame logging is disabled.
    }

    /**
     * Writes preamble AA AA AA 96 69, then the frame length as two big-endian bytes, then the
     * encoded frame, and returns 7 plus that length. For the detect request this is ten bytes
     * ending 00 03 20 01 22.
     */
    public static int wrapFrame(byte command,byte[] buffer,short length,byte[] out){
        byte[] frame = new byte[1024*4];
        short ret = (short) encodeFrame(command,buffer,length,frame);
        int _p = 0;
        out[_p++] = (byte) 0xAA;
        out[_p++] = (byte) 0xAA;
        out[_p++] = (byte) 0xAA;
        out[_p++] = (byte) 0x96;
        out[_p++] = (byte) 0x69;
        out[_p++] = (byte) (ret>>8);
        out[_p++] = (byte) (ret & 0xFF);
        System.arraycopy(frame, 0, out, _p, ret);
        _p+= ret;
        return _p;
    }


    /**
     * Runs detect, select and read in that order and stops at the first rejected reply. It returns
     * -1, -2 or -3 for the step that failed and 0 on success. Only the final read checks
     * exchange's result; in the first two steps a missing reply leaves outBuffer as it was, so the
     * old byte at offset 9 decides.
     */
    public static int readCard(byte[] outCard,int[] outCardLen,OtgCardReader _reader,boolean header_w){

        reader = _reader;
        byte[] buffer_buffer = new byte[1];

        int[] outBufferLen = new int[1];
        int max = 1024 * 8;
        byte[] sendBuffer = new byte[max];
        byte[] outBuffer = new byte[max];
        short buffer_len = 1;
        short data_len =  0;

        //检测卡片
        byte command = (byte) 0x20;
        //tag
        buffer_buffer[0] = 0x01;
        buffer_len = 1;
        data_len = (short) wrapFrame(command,buffer_buffer,buffer_len,sendBuffer);
        exchange(sendBuffer,data_len,outBuffer,outBufferLen);
        int ret = 0;
        boolean step = true;
        if (outBuffer[9] != (byte) 0x9F && outBuffer[9] != -128) {
            logFrame("SdtReader resbuf",outBuffer,outBufferLen[0]);
            ret = -1;
            step = false;
        }

        if(step){
            //选择（激活）卡片
            command = (byte) 0x20;
            //cmd
            buffer_buffer[0] = 0x02;
            buffer_len = 1;
            data_len = (short) wrapFrame(command,buffer_buffer,buffer_len,sendBuffer);
            exchange(sendBuffer,data_len,outBuffer,outBufferLen);

            if (outBuffer[9] != -112 && outBuffer[9] != -127 && outBuffer[9] != -128) {
                logFrame("SdtReader sendbuf",sendBuffer,data_len);
                logFrame("SdtReader resbuf",outBuffer,outBufferLen[0]);
                ret = -2;
                step = false;
            }
        }

        if(step) {
            //读二代证
            command = (byte) 0x30;
            //tag
            buffer_buffer[0] = header_w?(byte)0x10:(byte)0x01;
            buffer_len = 1;

            data_len = (short) wrapFrame(command,buffer_buffer,buffer_len,sendBuffer);
            int readRet = exchange(sendBuffer,data_len,outBuffer,outBufferLen);

            if (readRet != 0 || outBuffer[9] != -112) {
                logFrame("SdtReader resbuf",outBuffer,outBufferLen[0]);
                ret = -3;
                step = false;
            } else {
                // outCard receives the entire reply, preamble included, so it must hold at least
                // outBufferLen[0] bytes.
                outCardLen[0] = outBufferLen[0];
                System.arraycopy(outBuffer, 0, outCard, 0, outBufferLen[0]);
            }

        }

        return ret;
    }

    /**
     * Sends only the detect request. Returns -2 if no reply arrives, -1 if offset 9 is not 0x9F,
     * otherwise 0; unlike readCard's first step, 0x80 is not accepted here.
     */
    public static int checkCard(OtgCardReader _reader){
        reader = _reader;

        byte[] buffer_buffer = new byte[1];

        int[] outBufferLen = new int[1];
        int max = 1024 * 8;
        byte[] sendBuffer = new byte[max];
        byte[] outBuffer = new byte[max];
        short buffer_len = 1;
        short data_len =  0;

        //检测卡片
        byte command = (byte) 0x20;
        //tag
        buffer_buffer[0] = 0x01;
        buffer_len = 1;
        data_len = (short) wrapFrame(command,buffer_buffer,buffer_len,sendBuffer);
        int ret = exchange(sendBuffer,data_len,outBuffer,outBufferLen);
        if (ret!=0) {
            ret = -2;
            return ret;
        } else {
            if (outBuffer[9] != (byte) 0x9F) {
                ret = -1;
                return ret;
            } else {
                return 0;
            }
        }
    }
}
