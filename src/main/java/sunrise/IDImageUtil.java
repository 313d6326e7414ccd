/*
 * Converts photo data into Android bitmaps and bitmaps into text. dealIDImage accepts two kinds of
 * input. A 1024-byte array is expanded through WLTService into raw pixel bytes, which are painted
 * into a 102x126 bitmap; any other array is handed to BitmapFactory. bitmapToBase64 encodes a
 * bitmap as JPEG and then Base64, and the two getImageToChange methods each return a new ARGB_8888
 * copy that swaps near-white and transparent pixels.
 */
package sunrise;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import com.zkteco.android.IDReader.WLTService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class IDImageUtil {

    /**
     * Returns null when bitmap is null or an IOException occurs. The bytes are JPEG at quality
     * 100, and Base64.DEFAULT breaks the output into lines with newline characters.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                baos.flush();
                baos.close();

                // toByteArray still works after close, because closing a ByteArrayOutputStream
                // leaves its buffer intact. For the same reason, the second flush and close in
                // finally have no effect.
                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns null if byImgData is null, since the NullPointerException is caught, or if
     * BitmapFactory cannot decode the bytes. An exception thrown mid-loop returns the bitmap as
     * painted so far.
     */
    public static Bitmap dealIDImage(byte[] byImgData){
        Bitmap headBitmap = null;
        byte[] headerBuffer = null;
        try{
            if(byImgData.length == 1024) {//wlt需要解码
                // 38556 bytes is 102 × 126 pixels × 3 bytes, the bitmap's pixel count times three.
                headerBuffer = new byte[38556];
                WLTService.wlt2Bmp(byImgData, headerBuffer);
                headBitmap = Bitmap.createBitmap(102, 126, Bitmap.Config.RGB_565);
                // 从缓冲区末尾倒序读取像素，每行从右往左填充
                int x = 101;
                int y = 0;
                // Walks the buffer from the end in steps of three. Index 38555 fills pixel
                // (101,0); x counts down to 0 before y moves to the next row. After 12852 pixels,
                // the last triple at indexes 2, 1 and 0 fills (0,125), and index becomes -1. The
                // buffer's last byte therefore belongs to the top-right pixel.
                for (int index = headerBuffer.length - 1; index >= 2; index = index - 3) {
                    // The byte at index lands in bits 0-7, index-1 in bits 8-15 and index-2 in
                    // bits 16-23. Each is masked so a negative byte's sign extension does not
                    // spill into higher bits.
                    int R = (headerBuffer[index]) & 0xff;
                    int G = ((headerBuffer[index - 1]) << 8) & 0xff00;
                    int B = ((headerBuffer[index - 2]) << 16) & 0xff0000;
                    int nextX = x - 1;
                    headBitmap.setPixel(x, y, R + G + B);
                    // The row wrap is checked after setPixel, so x = 0 is still painted before
                    // moving down.
                    if (nextX < 0) {
                        y++;
                        x = 101;
                    } else {
                        x = nextX;
                    }
                }
            }else{
                // decodeByteArray returns null for data it cannot decode, and that null is
                // returned.
                headBitmap = BitmapFactory.decodeByteArray(byImgData, 0, byImgData.length);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return headBitmap;
    }

    /**
     * 更改图片中白色背景的颜色  通过alpha值
     */
    public static Bitmap getImageToChange(Bitmap bitmap) {
        // x counts rows up to height and y counts columns, matching getPixel(y, x). A pixel with
        // red, green and blue all at least 225 gets alpha 0: for example (230, 240, 250) turns
        // transparent, while (224, 255, 255) keeps its alpha. The source bitmap is not modified.
        Bitmap createBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        for (int x = 0; x < height; x++) {
            for (int y = 0; y < width; y++) {
                int color = bitmap.getPixel(y, x);
                int G = Color.green(color);
                int R = Color.red(color);
                int B = Color.blue(color);
                int A = Color.alpha(color);
                if (G >= 225 && R >= 225 && B >= 225) {
                    A = 0;
                }
                createBitmap.setPixel(y, x, Color.argb(A, R, G, B));
            }
        }
        return createBitmap;
    }

    /**
     * 将图片中的透明像素改为不透明的白色
     */
    public static Bitmap getImageToChange2(Bitmap bitmap) {
        // Only pixels with alpha 0 change; a pixel with alpha 1 to 255 is copied as is. Run on the
        // output of getImageToChange, this turns near-white pixels into opaque pure white.
        Bitmap createBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        for (int x = 0; x < height; x++) {
            for (int y = 0; y < width; y++) {
                int color = bitmap.getPixel(y, x);
                int G = Color.green(color);
                int R = Color.red(color);
                int B = Color.blue(color);
                int A = Color.alpha(color);
                if (A == 0) {
                    A = 255;
                    R = 255;
                    G = 255;
                    B = 255;
                }
                createBitmap.setPixel(y, x, Color.argb(A, R, G, B));
            }
        }
        return createBitmap;
    }

}
