/*
 * Plain holder for one cloud entry's metadata, all kept as strings: path and folder data, dates,
 * size, MIME type, thumbnail URL and media tags. FileProcessor.decorateFile fills type, MIME type,
 * thumbnail URL and artist from the extension and folder name, and kind decides whether the entry
 * counts as a folder.
 */
package pcloud.sync;

public class FileItem2 extends BaseItem {
	/**
	 * Category label written by decorateFile, one of Image, Video, Audio or Document; it stays
	 * null when the extension matches none of them.
	 */
	private String type;
	private String filePath;
	private String mimeType;
	private String title;
	private String extension;
	/**
	 * Size and both dates are kept as the text received; nothing here parses or checks them.
	 */
	private String size;
	private String folderId;
	private String folderPath;
	private String folderName;
	private String modifiedDate;
	private String createdDate;
	private String thumbnailUrl;
	private String uri;
	private String kind;
	/**
	 * Set by decorateFile for audio from the folder name, unless that folder is called Music.
	 */
	private String artist;
	private String fileName;
	private String album;

	public final void setType(String type) {
		this.type = type;
	}
	public final void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public final void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
	/**
	 * Title and album accessors are not final, unlike the rest, so subclasses may override them.
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	public final void setExtension(String extension) {
		this.extension = extension;
	}
	public final void setSize(String size) {
		this.size = size;
	}
	public final void setFolderId(String folderId) {
		this.folderId = folderId;
	}
	public final void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}
	public final void setFolderName(String folderName) {
		this.folderName = folderName;
	}
	public final void setModifiedDate(String modifiedDate) {
		this.modifiedDate = modifiedDate;
	}
	public final void setCreatedDate(String createdDate) {
		this.createdDate = createdDate;
	}
	public final void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}
	public final void setUri(String uri) {
		this.uri = uri;
	}
	public final void setKind(String kind) {
		this.kind = kind;
	}
	public final void setArtist(String artist) {
		this.artist = artist;
	}
	
	public final String getType() {
		return this.type;
	}
	public final String getFilePath() {
		return this.filePath;
	}
	public final String getMimeType() {
		return this.mimeType;
	}
	public String getTitle() {
		return this.title;
	}
	public final String getExtension() {
		return this.extension;
	}
	public final String getSize() {
		return this.size;
	}
	public final String getFolderId() {
		return this.folderId;
	}
	public final String getFolderPath() {
		return this.folderPath;
	}
	public final String getFolderName() {
		return this.folderName;
	}
	public final String getModifiedDate() {
		return this.modifiedDate;
	}
	public final String getCreatedDate() {
		return this.createdDate;
	}
	public final String getThumbnailUrl() {
		return this.thumbnailUrl;
	}
	public final String getUri() {
		return this.uri;
	}
	public final String getKind(){
		return this.kind;
	}
	public final String getArtist() {
		return this.artist;
	}
	public final void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public final String getFileName() {
		return this.fileName;
	}
	public void setAlbum(String album) {
		this.album = album;
	}
	public String getAlbum() {
		return this.album;
	}
	/**
	 * Only a kind of exactly collection marks a folder; kind must be set first, since a null kind
	 * throws NullPointerException.
	 */
	public final boolean isFolder() {
		return this.kind.equals("collection");
	}
}
