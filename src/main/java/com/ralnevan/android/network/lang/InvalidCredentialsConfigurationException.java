/*
 * Checked exception whose message is always the fixed credentials text.
 */
package com.ralnevan.android.network.lang;

public class InvalidCredentialsConfigurationException extends Exception {
  public InvalidCredentialsConfigurationException() {
    super("Invalid OAuth credentials configuration");
  }
}
