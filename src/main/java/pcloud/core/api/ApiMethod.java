package pcloud.core.api;

// the lookups a client of the local media library offers
public enum ApiMethod {
	// the item with its source file, only while the file is in use
	ITEM_DATA_FILE,
	// the item's data whether its file is in use or not
	ITEM_DATA
}
