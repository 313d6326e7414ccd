/*
 * Encodes text as an Aztec symbol through Encoder and scales the resulting module matrix into a
 * bitmap of the requested size. The hint-based encode fills in the charset, error-correction
 * percent and layer count before it calls the static encode. That method turns the text into bytes
 * and hands the code to render.
 */
package com.renletro.aztec;

import com.renletro.barcode.BarcodeFormat2;
import com.renletro.barcode.EncodeHintType2;
import com.renletro.barcode.Writer;
import com.renletro.common.BitMatrix2;
import com.renletro.encoder.AztecCode;
import com.renletro.encoder.Encoder;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class AztecWriter implements Writer {

  public static BitMatrix2 encode(String contents,
                                  BarcodeFormat2 format,
                                  int width,
                                  int height,
                                  Charset charset,
                                  int minECCPercent,
                                  int layers) {
    if (format != BarcodeFormat2.AZTEC) {
      throw new IllegalArgumentException("Can only encode AZTEC, but got " + format);
    }
    AztecCode aztec = Encoder.encode(contents.getBytes(charset),
        minECCPercent,
        layers);
    return render(aztec, width, height);
  }

  @Override
  public BitMatrix2 encode(String contents,
                           BarcodeFormat2 format,
                           int width,
                           int height,
                           Map hints) {
    // Defaults are ISO-8859-1, 33 percent error correction and layers 0. Hint values are read
    // through toString, so strings and numbers both work; an unknown charset or a non-numeric
    // value throws.
    Charset charset = StandardCharsets.ISO_8859_1;
    int eccPercent = 33;
    int layers = 0;
    if (hints != null) {
      if (hints.containsKey(EncodeHintType2.CHARACTER_SET)) {
        charset = Charset.forName(hints.get(EncodeHintType2.CHARACTER_SET).toString());
      }
      if (hints.containsKey(EncodeHintType2.ERROR_CORRECTION)) {
        eccPercent = Integer.parseInt(hints.get(EncodeHintType2.ERROR_CORRECTION).toString());
      }
      if (hints.containsKey(EncodeHintType2.AZTEC_LAYERS)) {
        layers = Integer.parseInt(hints.get(EncodeHintType2.AZTEC_LAYERS).toString());
      }
    }
    return encode(contents, format, width, height, charset, eccPercent, layers);
  }

  /**
   * Scales every module by one whole-number factor and centers the result. Example: a 15x15 matrix
   * into 100x80 gives multiple min(6, 5) = 5, left padding (100 - 75) / 2 = 12 and top padding (80
   * - 75) / 2 = 2. Requesting 0x0 yields the matrix at its own size, with factor 1 and no padding.
   */
  public static BitMatrix2 render(AztecCode aztec, int width, int height) {
    BitMatrix2 input = aztec.getMatrix();
    if (input == null) {
      throw new IllegalStateException();
    }

    int inputWidth = input.getWidth();
    int inputHeight = input.getHeight();
    int outputWidth = Math.max(width, inputWidth);
    int outputHeight = Math.max(height, inputHeight);

    int multiple = Math.min(outputWidth / inputWidth, outputHeight / inputHeight);
    int leftPadding = (outputWidth - (inputWidth * multiple)) / 2;
    int topPadding = (outputHeight - (inputHeight * multiple)) / 2;

    BitMatrix2 output = new BitMatrix2(outputWidth, outputHeight);

    for (int inputY = 0, outputY = topPadding; inputY < inputHeight; inputY++, outputY += multiple) {
      // Write the contents of this row of the barcode
      for (int inputX = 0, outputX = leftPadding; inputX < inputWidth; inputX++, outputX += multiple) {
        if (input.get(inputX, inputY)) {
          output.setRegion(outputX, outputY, multiple, multiple);
        }
      }
    }
    return output;
  }

}
