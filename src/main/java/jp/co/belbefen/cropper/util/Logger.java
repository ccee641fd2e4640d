/*
 * Both methods have empty bodies, so every log call is discarded.
 */
package jp.co.belbefen.cropper.util;

public class Logger {
  public static final void log(final String message) {
  }

  public static final void logWithTag(final String tag, final String message) {
  }
}
