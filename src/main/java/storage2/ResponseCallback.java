/*
 * A callback with a single no-argument method, used to signal completion.
 */
package storage2;

public interface ResponseCallback {
  void onComplete();
}
