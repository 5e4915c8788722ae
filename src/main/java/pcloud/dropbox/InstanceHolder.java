/*
 * Holds one DropboxRequest, built when this class is first initialized.
 */
package pcloud.dropbox;

final class InstanceHolder {
  static final DropboxRequest instance;
  
  static {
    instance = new DropboxRequest((byte)0);
  }
}
