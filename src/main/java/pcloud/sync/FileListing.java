/*
 * Accumulates the files found by a directory walk, saving each through
 * CloudProvider.insertFileDataToDB2 before keeping it in memory. Any failed step clears the
 * success flag, while the items are still kept.
 */
package pcloud.sync;

import java.util.ArrayList;

public final class FileListing {
	private String dirPath;
	private String dirName;
	private CloudProvider service;
	private AuthToken source;
	private ArrayList items;
	// 목록화 과정에 이상이 있었는지 여부를 기록
	private boolean success;

	public FileListing(CloudProvider service, String dirPath, String dirName, AuthToken source) {
		this.service = service;
		items = new ArrayList();
		success = true;
		this.dirPath = dirPath;
		this.dirName = dirName;
		this.source = source;
	}

	/**
	 * A failed insert is logged and recorded, yet the item is still added and ArrayList.add
	 * returns true.
	 */
	public final synchronized boolean addItem(BaseItem item) {
		try {
			service.insertFileDataToDB2(dirPath, dirName, source, item);
		} catch (Exception e) {
			success = false;
			e.printStackTrace();
		}
		return items.add(item);
	}

	public final synchronized BaseItem getItem(int index) {
		return (BaseItem) items.get(index);
	}

	public final synchronized int getSize() {
		return items.size();
	}

	public final boolean getSuccess() {
		return success;
	}

	/**
	 * Any call clears success; nothing sets it back to true.
	 */
	public final void markFailed(boolean status) {
		success = false;
	}
}
