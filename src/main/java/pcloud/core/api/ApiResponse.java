/*
 * Holds one media item's source path, width, height and content id, set only through the
 * constructor.
 */
package pcloud.core.api;

// one media item as the library returns it
public class ApiResponse {
	/**
	 * Defaults kept by the no-argument constructor: empty strings and zero size.
	 */
	private String sourcePath = "";
	private int width = 0;
	private int height = 0;
	private String contentId = "";

	public ApiResponse() {
	}

	public ApiResponse(String sourcePath, int width, int height, String contentId) {
		this.sourcePath = sourcePath;
		this.width = width;
		this.height = height;
		this.contentId = contentId;
	}

	public String getSourcePath() {
		return sourcePath;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String getContentId() {
		return contentId;
	}
}
