/*
 * Holds the single NDriveRequest, built once when this class is first loaded.
 */
package pcloud.ndrive.request;

/**
 * Initialization-on-demand holder idiom
 * 
 */
final class InstanceHolder {
  static final NDriveRequest instance = new NDriveRequest((byte) 0);
}
