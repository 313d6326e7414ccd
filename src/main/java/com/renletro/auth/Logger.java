/*
 * Static logging front for Android's Log under the tag SRLog that also forwards each emitted
 * message, without any throwable, to an optional listener. debug output needs debugEnabled, which
 * is off by default. verbose, info and log need verboseEnabled, which is on by default. error and
 * warn are always written. Labelled messages get an l: prefix plus dm:, em:, m: or wm: by level.
 */
package com.renletro.auth;

import android.util.Log;

import com.garsavan.idhelper.ReaderLogcatListener;

public abstract class Logger {
  public static boolean debugEnabled = false;
  public static boolean verboseEnabled = true;
  public static ReaderLogcatListener listener;

  /**
   * The listener is a plain static field; with none set, messages reach Log only.
   */
  public static void callback(String log) {
    if(listener!=null){
      listener.callbackLog(log);
    }
  }
  /**
   * The listener gets msg without the dm: prefix that Log receives.
   */
  public static void debug(String msg) {
    if (debugEnabled) {
      Log.i("SRLog", "dm:"+msg);
      callback(msg);
    }
  }

  public static void error(String msg) {
    Log.e("SRLog", msg);
    callback(msg);
  }


  /**
   * 调试-模块输出-方法体
   */
  public static void debug(String l, String msg) {
    if (debugEnabled) {
      Log.i("SRLog", "l:" + l + " dm:" + msg);
      callback("l:" + l + " dm:" + msg);
    }
  }

  public static void error(String l,String msg) {
    Log.e("SRLog", "l:"+l+" em:" + msg);
    callback("l:"+l+" em:" + msg);
  }

  public static void info(String l,String msg) {
    if (verboseEnabled) {
      Log.i("SRLog", "l:"+l+" m:" + msg);
      callback("l:"+l+" m:" + msg);
    }
  }

  public static void error(String l,String msg,Throwable tr) {
    Log.e("SRLog", "l:"+l+" em:" + msg,tr);
    callback("l:"+l+" em:" + msg);
  }

  public static void error(String msg,Throwable tr){
    Log.e("SRLog", msg,tr);
    callback(msg);
  }

  public static void setDebugEnabled(boolean enable) {
    Logger.debugEnabled = enable;
  }

  public static void setVerbose(boolean enable){
    Logger.verboseEnabled = enable;  }

  public static void verbose(String msg){
    if(verboseEnabled) {
      Log.i("SRLog", msg);
      callback(msg);
    }
  }
  public static boolean fileEnabled = false;

  public static void setFileEnabled(boolean enable) {
    Logger.fileEnabled = enable;
  }

  public static void debug(String l, String msg, Throwable tr) {
    if (debugEnabled) {
      Log.i("SRLog", "l:" + l + " dm:" + msg, tr);
      callback("l:" + l + " dm:" + msg);
    }
  }

  /**
   * String.valueOf turns a null exception message into the text null.
   */
  public static void debug(String l, Throwable tr) {
    debug(l, String.valueOf(tr.getMessage()), tr);
  }

  public static void info(String msg) {
    verbose(msg);
  }

  /**
   * Routes to info, so it adds the l: and m: prefixes and depends on verboseEnabled.
   */
  public static void verbose(String l, String msg) {
    info(l, msg);
  }

  public static void log(String msg) {
    verbose(msg);
  }

  public static void log(String l, String msg) {
    info(l, msg);
  }

  public static void trace(String msg) {
    debug(msg);
  }

  public static void warn(String l, String msg) {
    Log.w("SRLog", "l:" + l + " wm:" + msg);
    callback("l:" + l + " wm:" + msg);
  }

  public static void warn(String l, String msg, Throwable tr) {
    Log.w("SRLog", "l:" + l + " wm:" + msg, tr);
    callback("l:" + l + " wm:" + msg);
  }
}
