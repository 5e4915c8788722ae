/*
 * Classifies a file by extension as Image, Video, Audio or Document and sets the matching MIME
 * type, adding a subclass-built thumbnail URL for images and videos. Subclasses supply
 * buildThumbnailUrl and can read JSON fields with optString.
 */
package pcloud.sync;

import link.util.media.MediaTypes;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FileProcessor {
	private static final Logger LOG = LoggerFactory.getLogger(FileProcessor.class);

	protected final FileItem2 decorateFile(String filePath, AuthToken accessToken, FileItem2 fileItem) {
    	// A null or empty path returns null with fileItem untouched; otherwise
    	// CloudProvider.fillFileInfo fills the item first, so extension and folder name are read
    	// only after that.
    	if (filePath == null || filePath.isEmpty()) {
    		LOG.error("Cannot getfilePath");
    		return null;
    	} else {
    		CloudProvider.fillFileInfo(filePath, fileItem);
    	}
		String extension = fileItem.getExtension();
		String folderName = fileItem.getFolderName();
		// Checked in the order image, video, audio, document; the first match wins, and no match
		// leaves type and MIME type unset.
		if (CloudProvider.isMediaType(MediaTypes.IMAGE, extension)) {
			fileItem.setType("Image");
			fileItem.setMimeType(CloudProvider.getMimeType(MediaTypes.IMAGE, extension));
			fileItem.setThumbnailUrl(buildThumbnailUrl(accessToken, fileItem));
			LOG.info("thubmnailUrl : " + fileItem.getThumbnailUrl());
		} else if (CloudProvider.isMediaType(MediaTypes.VIDEO, extension)) {
			fileItem.setType("Video");
			fileItem.setMimeType(CloudProvider.getMimeType(MediaTypes.VIDEO, extension));
			fileItem.setThumbnailUrl(buildThumbnailUrl(accessToken, fileItem));
		} else if (CloudProvider.isMediaType(MediaTypes.AUDIO, extension)) {
			fileItem.setType("Audio");
			fileItem.setMimeType(CloudProvider.getMimeType(MediaTypes.AUDIO, extension));
			// For example, an audio file in folder Jazz gets artist Jazz, while in folder Music
			// the artist stays as it was.
			if (!"Music".equals(folderName)) fileItem.setArtist(folderName);
		} else if (CloudProvider.isMediaType(MediaTypes.DOCUMENT, extension)) {
			fileItem.setType("Document");
			fileItem.setMimeType(CloudProvider.getMimeType(MediaTypes.DOCUMENT, extension));
		}

		return fileItem;
	}

	/**
	 * Gives null for an absent key and for any value whose text is null, which covers
	 * JSONObject.NULL; a size of 12 comes back as the text 12.
	 */
	protected static String optString(JSONObject file, String key) {
		String result = null;
		if (file.has(key)) {
			result = String.valueOf(file.get(key));
			if ("null".equals(result)) {
				result = null;
			}
		}
		return result;
	}
	protected abstract String buildThumbnailUrl(AuthToken accessToken, FileItem2 FileItem2);
}
