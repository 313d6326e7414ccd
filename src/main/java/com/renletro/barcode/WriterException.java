/*
 * Checked exception for barcode encoding failures, built from a message, a cause or nothing.
 */
package com.renletro.barcode;

@SuppressWarnings("serial")
public final class WriterException extends Exception {

  public WriterException(String detailMessage) {
    super(detailMessage);
  }

  public WriterException(Throwable cause) {
    super(cause);
  }

  public WriterException() {
  }
}
