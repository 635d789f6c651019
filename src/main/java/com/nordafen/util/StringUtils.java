/*
 * Holds eight marker Tag objects, four shared date formatters and a join helper that skips empty
 * parts.
 */
package com.nordafen.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class StringUtils {

  public interface Tag { }
  
  /**
   * Each tag is its own anonymous-class instance, so tags are told apart only by identity.
   */
  public static final Tag TAG_A = new Tag() { };
  public static final Tag TAG_B = new Tag() { };
  public static final Tag TAG_C = new Tag() { };
  public static final Tag TAG_D = new Tag() { };
  public static final Tag TAG_E = new Tag() { };
  public static final Tag TAG_F = new Tag() { };
  public static final Tag TAG_G = new Tag() { };
  public static final Tag TAG_H = new Tag() { };

  /**
   * Built when the class loads, using the default locale at that time.
   */
  private static final DateFormat weekdayLongFormat  = new SimpleDateFormat("EEEE");
  private static final DateFormat weekdayShortFormat = new SimpleDateFormat("EEE");
  private static final DateFormat dateTimeMediumFormat = DateFormat.getDateTimeInstance (DateFormat.MEDIUM, DateFormat.MEDIUM);
  private static final DateFormat dateTimeShortFormat  = DateFormat.getDateTimeInstance (DateFormat.SHORT, DateFormat.SHORT);
  
  /**
   * Null and empty elements are skipped, so the separator never appears twice in a row: join(", ",
   * "a", null, "", "b") gives "a, b", and no usable elements give an empty string.
   */
  public static String join(String separator, String... elems) {
    String ret = "";
    for (String s : elems) {
      if (s != null && !s.isEmpty()) {
        if (ret.isEmpty()) {
          ret = s;
        } else {
          ret = ret + separator + s;
        }
      }
    }
    return ret;
  }
}
