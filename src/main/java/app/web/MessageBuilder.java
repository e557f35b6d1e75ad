/*
 * Wraps a text in a new StringBuilder for callers to append to.
 */
package app.web;

public final class MessageBuilder {
  private MessageBuilder() {}

  public static StringBuilder build(String text) {
    return new StringBuilder(text);
  }
}
