package app.jp.login;

/**
 * The display texts of the JP region. The SDK's texts are written in Japanese, so for JP the
 * display text is the text given.
 */
public class JPConfig {
  public static JPConfig instance;

  /**
   * Returns the text unchanged; null stays null.
   */
  public static String localize(String text) {
    return text;
  }
}
