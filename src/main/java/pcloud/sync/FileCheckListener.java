/*
 * Callback that FileCheckTask invokes once per call to check one folder's files.
 */
package pcloud.sync;

/**
 * File check listener
 */
public interface FileCheckListener
{
	void checkFile(AuthToken authToken, FileListing listing, String folderId, String folderPath,
			String categoryLabel, String pageToken, boolean useFullPaths) throws GatewayException;
}
