/*
 * Holds the account's total and available storage as text; loadStorageInfo parses both as long to
 * get used space.
 */
package pcloud.onedrive;

/**
 * OneDrive API를 통해서 사용자의 계정을 정보를 보유한다.
 */
public class StorageCapacity {

	private String limit;

	private String available;

	public final String getLimit() {
		return limit;
	}

	public final void setLimit(String limit) {
		this.limit = limit;
	}

	public final String getAvailable() {
		return available;
	}

	public final void setAvailable(String available) {
		this.available = available;
	}
}
