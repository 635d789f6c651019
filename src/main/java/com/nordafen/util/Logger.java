/*
 * Helpers for logging and joining values into strings; LogTag puts the package name in front of a
 * tag and sends debug messages to android.util.Log.
 */
package com.nordafen.util;

public class Logger {

  public static class LogTag {
    private String tag;

    public LogTag(String tag) {
      // For example, "Utils" becomes "com.nordafen.base/Utils".
      this.tag = concat("com.nordafen.base", "/", tag);
    }

    public void d(String message) {
      android.util.Log.d(tag, message);
    }
  }
  
  
  private static String stringOf(Object obj) {
    // A null value becomes the text "(null)" instead of throwing.
    return obj != null ? obj.toString() : "(null)";
  }
  
  public static String concat(Object... values) {
    return concatArray(values);
  }
  
  public static String concatArray(Object[] values) {
    String ret;
    if (values.length > 0) {
      // The initial capacity assumes about seven characters per value.
      StringBuilder builder = new StringBuilder(values.length * 7);
      for (int i = 0; i < values.length; i++) {
        builder.append(stringOf(values[i]));
      }
      ret = builder.toString();
    } else {
      ret = "";
    }
    return ret;
  }
}
