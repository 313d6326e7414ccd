package com.renletro.barcode;

/**
 * Thrown when a barcode was not found in the image.
 * 
 */
public final class NotFoundException extends BarcodeException {
  
  public static final NotFoundException instance = new NotFoundException();
  
  static {
    instance.setStackTrace(NO_STACK_TRACE);
  }

  public static NotFoundException getInstance() {
    return testRun ? new NotFoundException() : instance;
  }

}
