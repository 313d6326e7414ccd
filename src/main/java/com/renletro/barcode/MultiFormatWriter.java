package com.renletro.barcode;

import com.renletro.aztec.AztecWriter;
import com.renletro.common.BitMatrix2;
import com.renletro.datamatrix.DataMatrixWriter;
import com.renletro.oned.CodabarWriter;
import com.renletro.oned.Code128Writer;
import com.renletro.oned.Code39Writer;
import com.renletro.oned.Code93Writer;
import com.renletro.oned.EAN13Writer;
import com.renletro.oned.EAN8Writer;
import com.renletro.oned.ITFWriter;
import com.renletro.oned.UPCAWriter;
import com.renletro.oned.UPCEWriter;
import com.renletro.pdf417.PDF417Writer;
import com.renletro.qrcode.QRCodeWriter2;

import java.util.Map;

/**
 * This is a factory class which finds the appropriate Writer subclass for the BarcodeFormat
 * requested and encodes the barcode with the supplied contents.
 */
public final class MultiFormatWriter implements Writer {
	
    /**
     * Encode a barcode using the default settings.
     *
     * @param contents The contents to encode in the barcode
     * @param format The barcode format to generate
     * @param width The preferred width in pixels
     * @param height The preferred height in pixels
     * @return {@link BitMatrix2} representing encoded barcode image
     * @throws WriterException if contents cannot be encoded in this format
     */
	public BitMatrix2 encode(String contents, BarcodeFormat2 format, int width, int height) throws WriterException {
		return encode(contents, format, width, height, null);
	}
	
	@Override
	  @SuppressWarnings("unchecked")
	  public BitMatrix2 encode(String contents,
	                         BarcodeFormat2 format,
	                         int width,
	                         int height,
	                         Map hints) throws WriterException {

	    Writer writer;
	    switch (format) {
	      case EAN_8:
	        writer = new EAN8Writer();
	        break;
	      case UPC_E:
	        writer = new UPCEWriter();
	        break;
	      case EAN_13:
	        writer = new EAN13Writer();
	        break;
	      case UPC_A:
	        writer = new UPCAWriter();
	        break;
	      case QR_CODE:
	        writer = new QRCodeWriter2();
	        break;
	      case CODE_39:
	        writer = new Code39Writer();
	        break;
	      case CODE_93:
	        writer = new Code93Writer();
	        break;
	      case CODE_128:
	        writer = new Code128Writer();
	        break;
	      case ITF:
	        writer = new ITFWriter();
	        break;
	      case PDF_417:
	        writer = new PDF417Writer();
	        break;
	      case CODABAR:
	        writer = new CodabarWriter();
	        break;
	    case DATA_MATRIX:
            writer = new DataMatrixWriter();
            break;
	      case AZTEC:
	            writer = new AztecWriter();
	            break;

	      default:
	        throw new IllegalArgumentException("No encoder available for format " + format);
	    }
	    return writer.encode(contents, format, width, height, hints);
	  }
	    
}
