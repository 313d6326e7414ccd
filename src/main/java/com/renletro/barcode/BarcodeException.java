package com.renletro.barcode;

/**
 * Base exception that does not fill in a stack trace.
 * 
 */
public abstract class BarcodeException extends Exception {

  // true when running under the surefire test runner
  public static final boolean testRun = System.getProperty("surefire.test.class.path") != null;
  public static final StackTraceElement[] NO_STACK_TRACE = new StackTraceElement[0];

  @Override
  public final synchronized Throwable fillInStackTrace() {
    return null;
  }

}
