/*
 * Converts a camera YUV_420_888 Image into one NV21 byte array: a tightly packed Y plane followed
 * by interleaved V/U bytes. Padding is stripped from the Y rows. Chroma is either built byte by
 * byte from separate U and V planes, or, when the V plane already holds VU pairs, has its padding
 * stripped the same way. The pieces are then copied back to back into the result.
 */
package com.zenretra.facesdk.camera.utils;

import android.media.Image;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class CameraDataUtils {


    /**
     * 将分开存放的U、V平面去除padding后，按NV21的VU交错顺序合并成一个缓冲区。
     */
    private static ByteBuffer getuvBufferWithoutPaddingP(ByteBuffer uBuffer, ByteBuffer vBuffer, int width, int height, int rowStride, int pixelStride) {

        // Chroma is subsampled 2x2, so a 640x480 frame has 320x240 samples; two bytes per sample
        // gives 153600, which is width*height/2 and matches the loop's writes.
        int length = width * height / 2;
        byte[] dataYV = new byte[length];
        int pos = 0;
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                //按pixelStride和rowStride定位当前采样点
                final int vuPos = col * pixelStride + row * rowStride;
                //NV21为V在前、U在后
                dataYV[pos++] = vBuffer.get(vuPos);
                dataYV[pos++] = uBuffer.get(vuPos);
            }
        }
        ByteBuffer finalYUVBuffer = ByteBuffer.allocate(length);
        finalYUVBuffer.put(dataYV);
        ((Buffer) finalYUVBuffer).flip();
        return finalYUVBuffer;
    }


    /**
     * 按行复制数据，去掉每行末尾超出width的padding。
     * isCbCrInterleaved为true时，最后一行少复制一个字节。
     */
    private static ByteBuffer getBufferWithoutPadding(ByteBuffer buffer, int width, int rowStride, int height, boolean isCbCrInterleaved) {

        // With no padding the plane's own buffer is returned, so the later bulk read advances that
        // buffer's position.
        if (width == rowStride) return buffer; // 没有padding，直接返回
        int cleanSize = width * height;
        byte[] yuvInUByte = new byte[cleanSize];

        int pos = 0;
        // Example: width 640 and rowStride 704 copy 640 bytes per row and skip the trailing 64.
        int sourceStart = buffer.position();   //记住第一个元素的位置，后面每次+=rowStride
        for (int i = 0; i < height; i++) {
            ((Buffer) buffer).position(sourceStart);
            int copyLength = width;
            //交错的VU数据最后一行少一个字节
            if (isCbCrInterleaved && i == (height - 1)) {
                // In an interleaved VU plane the last row is one byte shorter than width, so the
                // final slot of the result stays zero here and the caller fills it.
                copyLength -= 1;
            }
            buffer.get(yuvInUByte, pos, copyLength);
            sourceStart += rowStride;
            pos += copyLength;
        }
        ByteBuffer finalYUVBuffer = ByteBuffer.allocate(cleanSize);
        finalYUVBuffer.put(yuvInUByte);
        ((Buffer) finalYUVBuffer).flip();
        return finalYUVBuffer;
    }


    /**
     * 将 Android.ImageFormat.YUV_420_888 图像转换为 NV21 字节数组
     */
    public static byte[] YUV_420_888toNV21(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        ByteBuffer yBuffer;
        ByteBuffer vuBuffer;

        yBuffer = CameraDataUtils.getBufferWithoutPadding(image.getPlanes()[0].getBuffer(), image.getWidth(), image.getPlanes()[0].getRowStride(), image.getHeight(), false);

        // A pixel stride of 1 means U and V sit in separate planar buffers; otherwise the V plane
        // is read as VU pairs.
        if (image.getPlanes()[2].getPixelStride() == 1) {
            //U、V分开存放，需要交错合并
            vuBuffer = getuvBufferWithoutPaddingP(
                    image.getPlanes()[1].getBuffer(),
                    image.getPlanes()[2].getBuffer(),
                    width, height,
                    image.getPlanes()[1].getRowStride(),
                    image.getPlanes()[1].getPixelStride()
            );
        } else {
            //V平面已是VU交错数据，只需去除padding
            vuBuffer = getBufferWithoutPadding(image.getPlanes()[2].getBuffer(), image.getWidth(), image.getPlanes()[2].getRowStride(), (image.getHeight() / 2), true);
        }

        // Y takes width*height bytes and chroma half that, so 640x480 needs 460800.
        byte[] data = new byte[image.getWidth() * image.getHeight() * 3 / 2];
        int yRemaining = yBuffer.remaining();
        int vuRemaining = vuBuffer.remaining();

        // 获得 y 数据
        yBuffer.get(data, 0, yRemaining);
        // 获得 vu 数据
        vuBuffer.get(data, yRemaining, vuRemaining);

        // 最后一个字节取U平面的最后一个字节
        ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
        // Takes the byte the interleaved path leaves out from the end of the U plane.
        data[data.length - 1] = uBuffer.get(uBuffer.capacity() - 1);
        return data;
    }
}
