/*
 * Wraps the cloud disk's HTTP query API behind one shared instance: creating folders, deleting
 * files, resolving a path to a folder id, listing a folder page by page, reading file and user
 * information. Each call builds a URL with the URL-encoded access token and method parameters,
 * fetches the text through the inherited HttpFileClient methods and hands it to
 * VdiskResponseParser. A GatewayException is rethrown with its code kept, and a null response
 * becomes false or null. Listing by path takes two requests: the path is first resolved to an id,
 * then that id's page is fetched.
 */
package pcloud.vdisk.api;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.upnp.UrlEncoder;
import pcloud.sync.AuthToken;
import pcloud.sync.FileItem2;
import pcloud.sync.FileList;
import pcloud.sync.FileListing;
import pcloud.sync.FileCheckListener;
import pcloud.sync.GatewayException;
import pcloud.sync.HttpFileClient;

/**
 * Used by the sync layer through the HttpFileClient overrides and the FileCheckListener callback.
 */
public class VdiskApi extends HttpFileClient implements FileCheckListener {
	private static final Logger log = LoggerFactory.getLogger(VdiskApi.class);

	/**
	 * One parser per instance. Since there is a single instance, every call shares it.
	 */
	private VdiskResponseParser parser = null;

	private VdiskApi() {
		parser = new VdiskResponseParser();
	}

	/**
	 * The holder idiom creates the instance when the holder class is first used, and the JVM's
	 * class initialization makes that thread-safe.
	 */
	public static VdiskApi getInstance() {
		return VdiskApiHolder.instance;
	}

	@Override
	public final void checkFile(AuthToken authToken, FileListing listing, String folderId, String folderPath, String categoryLabel, String pageToken, boolean useFullPaths) {
		// Lists one page of the folder whose id is already known. Unlike getDirectory, it skips
		// the path lookup.
		FileList fileList = fetchList(authToken, folderId, folderPath, pageToken);

		// 패킷이 정상이면
		if (fileList != null) {
			fileList.setParentId(folderId);
			// The page's files are handed to the listing under the given category label.
			collectFiles(authToken, fileList, listing, categoryLabel, useFullPaths);
		}
		// 패킷이 문제가 있다면
		else {
			log.info("reqListDirectory is fail OnReqSubListDir !!!! ");

			// A failed or empty response marks the listing as failed instead of throwing.
			listing.markFailed(false);
		}
	}

	/**
	 * 폴더를 생성한다.
	 * 
	 * @param PathId
	 *            상위 폴더 ID
	 */
	public final boolean createFolder(AuthToken tokeninfo, String createFolder, String PathId) {
		log.info("reqCreateFolder ..... ");
		String createFolderXML = null;

		// An empty PathId is still sent as an empty parent_id parameter.
		String createparam = "https://openapi.vdisk.me/?token=" + UrlEncoder.encode(tokeninfo.getAccessToken()) + "&m=" + UrlEncoder.encode("dir") + "&a="
				+ UrlEncoder.encode("create_dir") + "&create_name=" + UrlEncoder.encode(createFolder) + "&parent_id=" + UrlEncoder.encode(PathId);

		log.info("url : " + createparam.replaceAll("token=[^&]*", "token=***"));

		try {
			createFolderXML = getTextOrTrace(createparam);

		} catch (GatewayException gwx) {
			gwx.printStackTrace();
			throw GatewayException.create(gwx.getCode(), "While executing reqCreateDirectory " + gwx.getMessage());
		}

		// Any non-null reply counts as success. The reply body is not parsed.
		if (createFolderXML != null) {
			return true;
		} else
			return false;

	}

	public final boolean deleteFile(AuthToken tokenInfo, String filter) {
		log.info("reqDeleteFile ..... ");

		String deleteParamaters = "https://openapi.vdisk.me/?token=" + UrlEncoder.encode(tokenInfo.getAccessToken()) + "&m=" + UrlEncoder.encode("File") + "&a="
				+ UrlEncoder.encode("delete_file") + "&fid=" + UrlEncoder.encode(filter);

		log.info("reqDeleteFile url : " + deleteParamaters.replaceAll("token=[^&]*", "token=***"));

		String deleteFilelXml = null;

		try {
			deleteFilelXml = getTextOrTrace(deleteParamaters);

		} catch (GatewayException gwx) {
			gwx.printStackTrace();
			throw GatewayException.create(gwx.getCode(), "While executing reqCreateDirectory " + gwx.getMessage());
		}

		// As with createFolder, true only means a reply arrived.
		if (deleteFilelXml != null) {
			return true;
		} else
			return false;

	}

	/**
	 * 경로에 해당하는 폴더 ID를 가져온다.
	 */
	public final String getDirectoryId(AuthToken tokeninfo, String newPath) {
		log.info("reqDirectoryId ..... ");
		String dirID = null;

		String getFilePart = "https://openapi.vdisk.me/?token=" + UrlEncoder.encode(tokeninfo.getAccessToken()) + "&m=" + UrlEncoder.encode("dir") + "&a="
				+ UrlEncoder.encode("get_dirid_with_path") + "&path=" + UrlEncoder.encode(newPath);

		log.info("reqDirectoryId url : " + getFilePart.replaceAll("token=[^&]*", "token=***"));

		String reqDirectoryIdXml = null;

		try {
			reqDirectoryIdXml = getTextOrTrace(getFilePart);

		} catch (GatewayException gwx) {
			gwx.printStackTrace();
			throw GatewayException.create(gwx.getCode(), "While executing reqCreateDirectory " + gwx.getMessage());
		}

		if (reqDirectoryIdXml != null) {
			// The parser may return null when the reply holds no id. Callers treat that as the
			// folder not existing.
			dirID = parser.parseDirectoryId(reqDirectoryIdXml);

			return dirID;

		} else
			return null;

	}

	/**
	 * 특정 경로의 폴더 ID를 찾아 그 폴더의 파일 목록을 가져온다.
	 */
	public final FileList getDirectory(AuthToken tokeninfo, String path, String cursor) {
		log.info("reqDirectory ..... ");
		FileList listFiles = null;
		// The first request resolves the path to an id, and the second one lists that folder.
		String getFiles = "https://openapi.vdisk.me/?token=" + UrlEncoder.encode(tokeninfo.getAccessToken()) + "&m=" + UrlEncoder.encode("dir") + "&a="
				+ UrlEncoder.encode("get_dirid_with_path") + "&path=" + UrlEncoder.encode(path);

		log.info("reqListDirectoryId url : " + getFiles.replaceAll("token=[^&]*", "token=***"));

		String linkXml = null;

		try {
			linkXml = getTextOrTrace(getFiles);

		} catch (GatewayException gwx) {
			gwx.printStackTrace();
			throw GatewayException.create(gwx.getCode(), "While executing reqCreateDirectory " + gwx.getMessage());
		}

		if (linkXml != null) {

			String dirId = parser.parseDirectoryId(linkXml);

			if (dirId != null) {
				// If the id cannot be found, no listing request is sent and null is returned.
				listFiles = fetchList(tokeninfo, dirId, path, cursor);
			}

		}

		return listFiles;

	}

	private FileList fetchList(AuthToken tokeninfo, String dirId, String path, String cursor) {
		log.info("reqGetList ..... ");
		FileList listFiles = null;
		String getFiles = "https://openapi.vdisk.me/?token=" + UrlEncoder.encode(tokeninfo.getAccessToken()) + "&m=" + UrlEncoder.encode("dir") + "&a="
				+ UrlEncoder.encode("getlist") + "&dir_id=" + UrlEncoder.encode(dirId) + "&page=" + UrlEncoder.encode(cursor);

		log.info("reqGetList url : " + getFiles.replaceAll("token=[^&]*", "token=***"));

		String fileXml = null;

		try {
			fileXml = getTextOrTrace(getFiles);
		} catch (GatewayException gwx) {
			gwx.printStackTrace();
			throw GatewayException.create(gwx.getCode(), "While executing reqCreateDirectory " + gwx.getMessage());
		}

		if (fileXml != null) {
			// The path is passed on so the parser can build the items' paths. The parent id is
			// then set from the id used in the request.
			listFiles = parser.parseFileList(path, tokeninfo, fileXml);

			if (listFiles != null) {
				listFiles.setParentId(dirId);
			}

			return listFiles;

		} else
			return null;

	}

	/**
	 * Sends the same getlist request as fetchList but keeps only the page total from the reply.
	 */
	private String fetchListJson(AuthToken tokeninfo, String dirId, String cursor) {
		log.info("reqGetList ..... ");
		String totalPages = null;

		String getFiles = "https://openapi.vdisk.me/?token=" + UrlEncoder.encode(tokeninfo.getAccessToken()) + "&m=" + UrlEncoder.encode("dir") + "&a="
				+ UrlEncoder.encode("getlist") + "&dir_id=" + UrlEncoder.encode(dirId) + "&page=" + UrlEncoder.encode(cursor);

		log.info("reqGetList url : " + getFiles.replaceAll("token=[^&]*", "token=***"));

		String fileXml = null;

		try {
			fileXml = getTextOrTrace(getFiles);
		} catch (GatewayException gwx) {
			gwx.printStackTrace();
			throw GatewayException.create(gwx.getCode(), "While executing reqCreateDirectory " + gwx.getMessage());
		}

		if (fileXml != null) {
			totalPages = parser.parsePageTotal(fileXml);

			return totalPages;

		} else
			return null;

	}

	/**
	 * 다운로드 정보를 가져온다.
	 */
	public final FileItem2 getFileInfo(AuthToken tokeninfo, String filter) {
		log.info("reqFileInfo ..... ");
		// Checked before the URL is built, because building it dereferences the token.
		if (tokeninfo == null) {
			log.error("tokeninfo is null");
			return null;
		}

		String getFilePart = "https://openapi.vdisk.me/?token=" + UrlEncoder.encode(tokeninfo.getAccessToken()) + "&m=" + UrlEncoder.encode("File") + "&a="
				+ UrlEncoder.encode("get_file_info") + "&fid=" + UrlEncoder.encode(filter);

		log.info("reqFileInfo url : " + getFilePart.replaceAll("token=[^&]*", "token=***"));

		String fileXml = null;

		try {
			fileXml = getTextOrTrace(getFilePart);

		} catch (GatewayException gwx) {
			gwx.printStackTrace();
			throw GatewayException.create(gwx.getCode(), "While executing reqCreateDirectory " + gwx.getMessage());
		}

		if (fileXml != null) {

			// The item is parsed with an empty parent path.
			FileItem2 resultFile = parser.parseFileInfo("", fileXml);

			return resultFile;

		} else
			return null;

	}

	/**
	 * 사용자 정보를 가져온다.
	 */
	public final UserInfo getUserInfo(AuthToken tokeninfo) {
		log.info("reqUserInfo_v2() .....");

		// A different endpoint from the other calls, fetched with getText instead of
		// getTextOrTrace.
		String getFiles = "https://api.weipan.cn/2/account/info?" + "token=" + UrlEncoder.encode(tokeninfo.getAccessToken());

		log.info("url : " + getFiles.replaceAll("token=[^&]*", "token=***"));

		String linkXml = null;

		try {
			linkXml = getText(getFiles);

		} catch (GatewayException gwx) {
			gwx.printStackTrace();
			throw GatewayException.create(gwx.getCode(), "While executing reqCreateDirectory " + gwx.getMessage());
		}

		if (linkXml != null) {

			return parser.parseUserInfo(linkXml);

		} else
			return null;

	}

	/**
	 * 폴더의 파일 목록을 가져온다.
	 */
	@Override
	protected final FileList requestFileList(AuthToken token, FileItem2 folder, String pageToken) {
		// Uses the folder's path, not its id, so each page costs an extra path-to-id request.
		return getDirectory(token, folder.getFilePath(), pageToken);
	}

	@Override
	public final int getTotalPages(AuthToken token, FileItem2 folder) {
		String totalPage = null;
		int pageSize = 0;
		try {

			// Page "1" is asked for only to read the total. A GatewayException is logged and
			// yields 0 pages.
			totalPage = fetchListJson(token, folder.getFolderId(), "1");
		} catch (GatewayException gwx) {
			gwx.printStackTrace();
		}

		if (totalPage != null) {
			// parseInt throws NumberFormatException on non-numeric text, and that exception is not
			// caught here.
			pageSize = Integer.parseInt(totalPage);
		}

		return pageSize;
	}

	/**
	 * 페이지 사이즈를 반환한다.
	 */
	@Override
	public final int getPageSize() {
		// Always reports 0.
		return 0;
	}

	private static final class VdiskApiHolder {
		static final VdiskApi instance = new VdiskApi();
	}
}
