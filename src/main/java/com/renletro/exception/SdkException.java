/*
 * Checked exception carrying a numeric code alongside its message text.
 */
package com.renletro.exception;

public class SdkException extends Exception{

  public int code;
  public SdkException(int code,String tag){
    super(tag);
    this.code = code;
  }

}
