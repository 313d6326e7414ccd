/*
 * Converts a raw buffer to a Bitmap: a native routine from the loaded BYYJ library transforms it,
 * then the platform decodes the result.
 */
package com.dornevio;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BYYJ {
    public final native byte[] GetBitmapBuffer(byte[] buffer);

    static {
        //设备中的库文件是.so
        System.loadLibrary("BYYJ");
    }

    public Bitmap decodeBitmap(byte[] buffer){
        byte[] byteBuffer = GetBitmapBuffer(buffer);
        if (byteBuffer == null) {
            return null;
        }
        Bitmap decoded = BitmapFactory.decodeByteArray(byteBuffer, 0, byteBuffer.length);
        if (decoded == null) {
            return null;
        }
        // Copies into a mutable ARGB_8888 bitmap.
        return decoded.copy(Bitmap.Config.ARGB_8888, true);
    }


}
