/*
 * Holds a Baidu PCS quota answer as text: the total quota, the used space and the request id,
 * filled through setters and read back through getters.
 */
package pcloud.baidu;

/**
 * Baidu PCS quota (quota/info)
 */
public final class DiskSpaceInfo {
	private String quota;
	private String used;
	private String requestId;

	public final String getQuota() {
		return quota;
	}

	public final void setQuota(String quota) {
		this.quota = quota;
	}

	public final String getUsed() {
		return used;
	}

	public final void setUsed(String used) {
		this.used = used;
	}

	public final String getRequestId() {
		return requestId;
	}

	public final void setRequestId(String requestId) {
		this.requestId = requestId;
	}
}
