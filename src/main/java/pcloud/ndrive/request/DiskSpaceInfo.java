/*
 * Holds the total and used disk space as strings; neither value is parsed to a number here, and
 * both stay null until set.
 */
package pcloud.ndrive.request;

/**
 * NDrive disk space (extGetDiskSpace.xml)
 */
public final class DiskSpaceInfo {
	private String totalSpace;
	private String usedSpace;

	public final String getTotalSpace() {
		return totalSpace;
	}

	public final void setTotalSpace(String totalSpace) {
		this.totalSpace = totalSpace;
	}

	public final String getUsedSpace() {
		return usedSpace;
	}

	public final void setUsedSpace(String usedSpace) {
		this.usedSpace = usedSpace;
	}
}
