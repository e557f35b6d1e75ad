/*
 * Joins two strings with plain Java concatenation, so a null operand becomes "null".
 */
package app.core;

public final class StringUtils {
  public static String concat(String lhs, String rhs) {
    return lhs + rhs;
  }
}
