/*
 * Gathers FileItem2 entries in insertion order along with the id of the folder they were listed
 * from.
 */
package pcloud.sync;

import java.util.ArrayList;
import java.util.List;

public final class FileList {
	private String parentId;

	public final String getParentId() {
		return parentId;
	}
	public final void setParentId(String parentId) {
		this.parentId = parentId;
	}

	private List<FileItem2> items = new ArrayList<>();
	public final void addItem(FileItem2 item) {
		items.add(item);
	}
	@SuppressWarnings("unchecked")
	public final List<FileItem2> getItems() {
		return items;
	}
	/**
	 * Appends the other list's items after these; its parentId is not carried over.
	 */
	public final void addAll(FileList FileList) {
		items.addAll(FileList.items);
	}
}
