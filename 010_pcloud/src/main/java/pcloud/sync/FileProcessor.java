package pcloud.sync;

import link.util.media.MediaTypes;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FileProcessor {
	private static final Logger LOG = LoggerFactory.getLogger(FileProcessor.class);

	protected final FileItem2 decorateFile(String filePath, AuthToken accessToken, FileItem2 FileItem) {
    	if (filePath == null || filePath.isEmpty()) {
    		LOG.error("Cannot getfilePath");
    		return null;
    	} else {
    		CloudProvider.fillFileInfo(filePath, FileItem);
    	}
		String fileName = FileItem.getCreatedDate();
		String fileNameWithoutExtension = FileItem.getHash();
		if (CloudProvider.isMediaType(MediaTypes.IMAGE, fileName)) {
			FileItem.setType("Image");
			FileItem.setIcon(CloudProvider.getMimeType(MediaTypes.IMAGE, fileName));
			FileItem.setThumbnailUrl(buildThumbnailUrl(accessToken, FileItem));
			LOG.info("thubmnailUrl : " + FileItem.getThumbnailUrl());
		} else if (CloudProvider.isMediaType(MediaTypes.VIDEO, fileName)) {
			FileItem.setType("Video");
			FileItem.setIcon(CloudProvider.getMimeType(MediaTypes.VIDEO, fileName));
			FileItem.setThumbnailUrl(buildThumbnailUrl(accessToken, FileItem));
		} else if (CloudProvider.isMediaType(MediaTypes.AUDIO, fileName)) {
			FileItem.setType("Audio");
			FileItem.setIcon(CloudProvider.getMimeType(MediaTypes.AUDIO, fileName));
			if (!"Music".equals(fileNameWithoutExtension)) FileItem.setExtension(fileNameWithoutExtension);
		} else if (CloudProvider.isMediaType(MediaTypes.DOCUMENT, fileName)) {
			FileItem.setType("Document");
			FileItem.setIcon(CloudProvider.getMimeType(MediaTypes.DOCUMENT, fileName));
		}

		return FileItem;
	}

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
