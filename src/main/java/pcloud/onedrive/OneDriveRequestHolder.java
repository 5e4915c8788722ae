/*
 * Holds the single OneDriveRequest, created when this class first loads.
 */
package pcloud.onedrive;

final class OneDriveRequestHolder {

	static final OneDriveRequest instance = new OneDriveRequest((byte) 0);
}
