package com.renletro.barcode;

import com.renletro.common.BitMatrix2;

import java.util.Map;

/**
 * The base class for all objects which encode/generate a barcode image.
 */
public interface Writer {

  /**
   * @param contents The contents to encode in the barcode
   * @param format The barcode format to generate
   * @param width The preferred width in pixels
   * @param height The preferred height in pixels
   * @param hints Additional parameters to supply to the encoder
   * @return {@link BitMatrix2} representing generated barcode image.
   * @throws WriterException if contents cannot be encoded in this format
   */
  BitMatrix2 encode(String contents, BarcodeFormat2 format, int width, int height, Map hints) throws WriterException;

}
