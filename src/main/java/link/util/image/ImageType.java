package link.util.image;

// image file formats; name() is the format name ImageIO writes
public enum ImageType {
	JPEG, PNG, BMP, GIF
}
