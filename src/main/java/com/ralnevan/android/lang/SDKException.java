/*
 * Checked exception that carries only a message string.
 */
package com.ralnevan.android.lang;

public class SDKException extends Exception {
  public SDKException(String message) {
    super(message);
  }
}
