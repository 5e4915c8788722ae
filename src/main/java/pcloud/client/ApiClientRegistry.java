/*
 * Looks up one media item of a group's library and returns its path, size and hash as an
 * ApiResponse. getClient wraps the MediaDao of a client key in a new instance each time; call
 * chooses the lookup by method and copies four columns.
 */
package pcloud.client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.core.api.ApiMethod;
import pcloud.core.api.ApiResponse;
import pcloud.dao.MediaDao;
import pcloud.dao.TypedMap;

// the media library of one group (the client key), asked for items by peer id and file id (the item hash)
public class ApiClientRegistry {
	private static Logger logger = LoggerFactory.getLogger(ApiClientRegistry.class);

	private final MediaDao dao;

	private ApiClientRegistry(MediaDao dao) {
		this.dao = dao;
	}

	public static ApiClientRegistry getClient(String clientKey) {
		return new ApiClientRegistry(MediaDao.getInstance(clientKey));
	}

	public Object call(ApiMethod method, String token, String fileId) {
		TypedMap item;
		// ITEM_DATA_FILE uses getAvailableMedia; every other method uses getMediaItem.
		if (method == ApiMethod.ITEM_DATA_FILE) {
			item = dao.getAvailableMedia(token, fileId);
		} else {
			item = dao.getMediaItem(token, fileId);
		}
		// When there is no row, this is logged and null is returned instead of an exception.
		if (item == null) {
			logger.info("no item [" + fileId + "] of peer [" + token + "]");
			return null;
		}
		return new ApiResponse(item.getString("FilePath"), item.getDecimal("Width").intValue(),
				item.getDecimal("Height").intValue(), item.getString("Hash"));
	}
}
