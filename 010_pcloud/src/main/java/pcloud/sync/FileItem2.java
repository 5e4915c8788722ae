package pcloud.sync;

public class FileItem2 extends BaseItem {
	private String type;
	private String title;
	private String icon;
	private String path;
	private String createdDate;
	private String modifiedDate;
	private String size;
	private String owner;
	private String hash;
	private String ownerName;
	private String sharedFlag;
	private String thumbnailUrl;
	private String mimeType;
	private String kind;
	private String extension;
	private String fileName;
	private String album;

	public final void setType(String type) {
		this.type = type;
	}
	public final void setTitle(String title) {
		this.title = title;
	}
	public final void setIcon(String icon) {
		this.icon = icon;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public final void setCreatedDate(String createdDate) {
		this.createdDate = createdDate;
	}
	public final void setModifiedDate(String modifiedDate) {
		this.modifiedDate = modifiedDate;
	}
	public final void setSize(String size) {
		this.size = size;
	}
	public final void setOwner(String owner) {
		this.owner = owner;
	}
	public final void setHash(String hash) {
		this.hash = hash;
	}
	public final void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}
	public final void setSharedFlag(String sharedFlag) {
		this.sharedFlag = sharedFlag;
	}
	public final void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}
	public final void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
	public final void setKind(String kind) {
		this.kind = kind;
	}
	public final void setExtension(String extension) {
		this.extension = extension;
	}
	
	public final String getType() {
		return this.type;
	}
	public final String getTitle() {
		return this.title;
	}
	public final String getIcon() {
		return this.icon;
	}
	public String getPath() {
		return this.path;
	}
	public final String getCreatedDate() {
		return this.createdDate;
	}
	public final String getModifiedDate() {
		return this.modifiedDate;
	}
	public final String getSize() {
		return this.size;
	}
	public final String getOwner() {
		return this.owner;
	}
	public final String getHash() {
		return this.hash;
	}
	public final String getOwnerName() {
		return this.ownerName;
	}
	public final String getSharedFlag() {
		return this.sharedFlag;
	}
	public final String getThumbnailUrl() {
		return this.thumbnailUrl;
	}
	public final String getMimeType() {
		return this.mimeType;
	}
	public final String getKind(){
		return this.kind;
	}
	public final String getExtension() {
		return this.extension;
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
	public final boolean isFolder() {
		return this.kind.equals("collection");
	}
}
