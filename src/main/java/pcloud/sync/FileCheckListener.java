package pcloud.sync;

/**
 * File check listener
 */
public interface FileCheckListener
{
	void checkFile(AuthToken authToken, FileListing fileListing, String fileId, String sfpName,
			String fileName, String mediaType, boolean forceChange) throws GatewayException;
}
