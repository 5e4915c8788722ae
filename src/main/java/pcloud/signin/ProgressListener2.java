/*
 * Callback that is given a progress value as an int.
 */
package pcloud.signin;

public interface ProgressListener2 {
  public void onProgress(int paramInt);
}
