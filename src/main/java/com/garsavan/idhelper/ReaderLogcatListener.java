/*
 * Declares a single callback that receives one log message as a string.
 */
package com.garsavan.idhelper;

public interface ReaderLogcatListener {
	public void callbackLog(String msg);
}
