/*
 * Sends signed calls to the nDrive REST service and turns the replies into objects through one
 * NDriveResponseParser. Each request method adds an endpoint and query to AuthProvider's base URL
 * and REST path, signs the whole URL with a Mac built from the shared secret key, and sends it
 * with an Authorization header built from the AuthToken. The text body is then parsed; a null body
 * ends the call with null or false. checkFile lists a folder and hands the result to the inherited
 * collectFiles. Paging works in pages of 10000 rows.
 */
package pcloud.ndrive.request;

import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.Mac;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.sync.AuthToken;
import pcloud.sync.CloudProvider;
import pcloud.sync.FileCheckListener;
import pcloud.sync.FileItem2;
import pcloud.sync.FileList;
import pcloud.sync.FileListing;
import pcloud.sync.GatewayException;
import pcloud.sync.HttpFileClient;

public class NDriveRequest extends HttpFileClient implements FileCheckListener {

  private static final Logger log = LoggerFactory.getLogger(NDriveRequest.class);

  /**
   * Object Creation (Singleton)
   */
  public static NDriveRequest getInstance() {
    // InstanceHolder is initialized on the first call here, and class initialization runs only
    // once, so the instance is created lazily and a single time.
    return InstanceHolder.instance;
  }

  /**
   * One parser serves every request made through the singleton instance.
   */
  private NDriveResponseParser parser = null;

  /**
   * Private Constructor
   */
  private NDriveRequest() {
    super();
    parser = new NDriveResponseParser();
  }

  /**
   * Used by the holder class to create the single instance.
   */
  NDriveRequest(byte unused) {
    // The byte value is ignored; it only gives a signature distinct from the private no-argument
    // constructor, which does the setup.
    this();
  }

  /**
   * Requests the folder listing and passes it on for collection; marks the entry as failed when
   * no listing came back.
   */
  @Override
  public final void checkFile(AuthToken authToken, FileListing listing, String folderId,
      String folderPath, String categoryLabel, String pageToken, boolean useFullPaths) {

    FileListing currEntry = listing;

    // Only folderPath and pageToken shape the request; the cached global user info supplies the
    // user index and domain.
    FileList filelist = requestList(authToken, CacheManager.userInfo, folderPath, pageToken);

    // A null list means either no body came back or requestList caught a non-gateway exception; a
    // GatewayException is not caught here and propagates to the caller.
    if (filelist != null) {
      collectFiles(authToken, filelist, currEntry, categoryLabel, useFullPaths);

    } else {
      // Check result : getSubFileData
      currEntry.markFailed(false);

    }
  }

  /*********************************************
   * [action] Signed request whose response carries only a result flag
   *********************************************/
  private boolean verify(AuthToken authToken, String apiUrl) {
    // The general Exception clause also catches GatewayException here, so every exception and a
    // null body come back as false, unlike the methods that rethrow gateway failures.
    boolean result = false;

    try {
      Mac m = AuthProvider.createMac(AuthProvider.secretKey);

      String encryptUrl = AuthProvider.sign(m, apiUrl);

      String authHeader = AuthProvider.buildAuthHeader(authToken);

      ArrayList<Header> headers = new ArrayList<>();
      headers.add(new BasicHeader("Authorization", authHeader));

      String responseBody = getTextWithHeaders(encryptUrl, headers);

      if (responseBody == null) {
        return false;
      }

      result = parser.parseResponseResult2(responseBody);

    } catch (InvalidKeyException | NoSuchAlgorithmException e) {
      log.error("InvalidKeyException : " + e.getMessage());

    } catch (Exception e) {
      log.error("Exception : " + e.getMessage());

    }

    return result;
  }

  /************************************************************
   * [action] Disk Space request
   ***********************************************************/

  public final DiskSpaceInfo requestDiskSpace(AuthToken authToken, final UserInfo userInfo) {

    log.info(" + NDriveRequestDiskSpace.reqUserInfo()");

    DiskSpaceInfo disk = null;

    // The user index and domain come from the argument and are read before the try, so a null
    // userInfo throws NullPointerException instead of returning null.
    String tEncryptUrl = AuthProvider.getBaseUrl() + AuthProvider.restPath;

    tEncryptUrl =
        tEncryptUrl + "/extndrive/extGetDiskSpace.xml?auth=" + "1&svctype="
            + AuthProvider.serviceType + "&useridx=" + userInfo.getUserIdx()
            + "&cmsdomain=" + userInfo.getCmsDomain();

    log.debug("url:" + tEncryptUrl);

    try {

      // A new Mac is created from AuthProvider.secretKey for each request, so no Mac state is
      // shared between calls.
      Mac m = AuthProvider.createMac(AuthProvider.secretKey);

      tEncryptUrl = AuthProvider.sign(m, tEncryptUrl);
      final String header = AuthProvider.buildAuthHeader(authToken);

      ArrayList<Header> headers = new ArrayList<>();
      headers.add(new BasicHeader("Authorization", header));

      String responseBodyString = getTextWithHeaders(tEncryptUrl, headers);

      if (responseBodyString == null) {
        return null;
      }

      disk = parser.parseDiskSpace(responseBodyString);

    } catch (GatewayException e) {
      e.printStackTrace();
      // A gateway failure is rethrown as a new GatewayException with the same code, so callers
      // still see it. Key and algorithm errors and any other exception are only printed, and the
      // method returns null.
      throw GatewayException.create(e.getCode(),
          "While executing reqDeleteFile " + e.getMessage());

    } catch (InvalidKeyException | NoSuchAlgorithmException e) {
      e.printStackTrace();

    } catch (Exception e) {

      e.printStackTrace();

    }
    return disk;
  }

  /************************************************************
   * [action] List request
   ***********************************************************/
  public final FileList requestList(AuthToken authToken, UserInfo userInfo, String url,
      String startNum) {
    log.info("NDriveRequestList.requestList()");

    FileList list = null;

    // The path is normalized to end in a slash, e.g. "/photos" becomes "/photos/". A null url
    // fails here with NullPointerException, outside the try.
    if (url.endsWith("/") != true) {
      url = url + "/";
    }

    String tEncryptUrl = AuthProvider.getBaseUrl() + AuthProvider.restPath;

    // pagingrow is fixed at 10000, the same page size that getTotalPages and getPageSize use.
    tEncryptUrl =
        tEncryptUrl + "/extndrive/extGetList.xml?" + "auth=" + "1&svctype="
            + AuthProvider.serviceType + "&useridx=" + userInfo.getUserIdx()
            + "&cmsdomain=" + userInfo.getCmsDomain() + "&orgresource="
            + CloudProvider.urlEncode(url) + "&startnum=" + CloudProvider.urlEncode(startNum)
            + "&pagingrow=10000";

    try {
      Mac m = AuthProvider.createMac(AuthProvider.secretKey);

      tEncryptUrl = AuthProvider.sign(m, tEncryptUrl);
      log.debug("encryptUrl:" + tEncryptUrl);

      final String header = AuthProvider.buildAuthHeader(authToken);

      ArrayList<Header> headers = new ArrayList<>();
      headers.add(new BasicHeader("Authorization", header));

      String body = getTextWithHeaders(tEncryptUrl, headers);

      if (body == null) {

        return null;
      }

      list = parser.parseListInfo(body);

    } catch (GatewayException e) {
      e.printStackTrace();
      throw GatewayException.create(e.getCode(),
          "While executing reqDeleteFile " + e.getMessage());

    } catch (InvalidKeyException | NoSuchAlgorithmException e) {
      e.printStackTrace();

    } catch (Exception e) {
      e.printStackTrace();

    }

    return list;
  }

  /************************************************************
   * [action] Sub list data of a folder
   ***********************************************************/
  @Override
  protected final FileList requestFileList(AuthToken authToken, FileItem2 item, String startNum) {
    // Pages through a folder by its stored path, using the cached user info instead of a UserInfo
    // argument.
    return requestList(authToken, CacheManager.userInfo, item.getFilePath(), String.valueOf(startNum));
  }

  /**
   * [action] Number of pages needed for a folder listing
   */

  @Override
  protected final int getTotalPages(AuthToken authToken, FileItem2 fcd) {
    int totalPage = 0;

    String cnt = null;

    int pageSize = Integer.parseInt("10000");

    try {

      // requestListCount rethrows gateway failures, so only GatewayException reaches this catch;
      // the count then stays null and 0 pages are reported.
      cnt = requestListCount(authToken, CacheManager.userInfo, fcd.getFilePath());
    } catch (GatewayException e) {
      e.printStackTrace();
    }

    // Pages are counted only when the folder holds more rows than one page; otherwise 0 is
    // returned. Example: 25000 rows gives 25000 / 10000 = 2 with remainder 5000, so 3 pages;
    // exactly 10000 gives 0; 10001 gives 1 with remainder 1, so 2.
    if (cnt != null) {
      // A count that is not a decimal integer makes parseInt throw NumberFormatException out of
      // this method.
      int totalCount = Integer.parseInt(cnt);
      if (totalCount > pageSize) {
        totalPage = totalCount / pageSize;
        int total = totalCount % pageSize;

        if (total > 0) {
          totalPage = totalPage + 1;
        }
        log.info("getSubListData() remain totalPage : " + totalPage);
      }
    }

    return totalPage;
  }

  /************************************************************
   * [action] Delete
   ***********************************************************/
  public final boolean requestDelete(AuthToken authToken, UserInfo userInfo, String orgresource) {
    log.info(" + NDriveRequestDoDelete.reqDoDelete()");

    boolean result = false;

    // Without user info no request is sent and false is returned.
    if (userInfo == null) {
      return result;
    }

    String tEncryptUrl = AuthProvider.getBaseUrl() + AuthProvider.restPath;

    // deletetype and forcedelete have the same fixed values for every delete; only orgresource
    // changes between calls.
    tEncryptUrl =
        tEncryptUrl + "/extndrive/extDoDelete.xml?" + "auth=" + "1&svctype="
            + AuthProvider.serviceType + "&useridx=" + userInfo.getUserIdx()
            + "&cmsdomain=" + userInfo.getCmsDomain() + "&deletetype="
            + CloudProvider.urlEncode("complete") + "&forcedelete="
            + CloudProvider.urlEncode("T") + "&orgresource="
            + CloudProvider.urlEncode(orgresource);

    log.debug("url:" + tEncryptUrl);

    try {
      Mac m = AuthProvider.createMac(AuthProvider.secretKey);

      tEncryptUrl = AuthProvider.sign(m, tEncryptUrl);
      log.debug("encryptUrl:" + tEncryptUrl);

      final String header = AuthProvider.buildAuthHeader(authToken);

      ArrayList<Header> headers = new ArrayList<>();
      headers.add(new BasicHeader("Authorization", header));

      final String body = getTextWithHeaders(tEncryptUrl, headers);

      if (body == null) {

        return false;
      }

      result = parser.parseResponseResult2(body);

    } catch (GatewayException e) {
      e.printStackTrace();
      // Like the other rethrowing methods, this turns only gateway failures into exceptions; any
      // other failure gives false.
      throw GatewayException.create(e.getCode(),
          "While executing reqDeleteFile " + e.getMessage());

    } catch (InvalidKeyException | NoSuchAlgorithmException e) {
      e.printStackTrace();

    } catch (Exception e) {
      e.printStackTrace();

    }

    return result;
  }

  /************************************************************
   * [action] List Count
   ***********************************************************/
  public final String requestListCount(AuthToken authToken, UserInfo userInfo, String orgresource) {
    log.info(" + NDriveRequestListCount.requestListCount()");

    String count = null;

    String tEncryptUrl = AuthProvider.getBaseUrl() + AuthProvider.restPath;
    // userInfo is read before the try, so a null value throws NullPointerException instead of
    // returning null.
    tEncryptUrl =
        tEncryptUrl + "/extndrive/extGetListCount.xml?" + "auth=" + "1&svctype="
            + AuthProvider.serviceType + "&useridx=" + userInfo.getUserIdx()
            + "&cmsdomain=" + userInfo.getCmsDomain() + "&orgresource="
            + CloudProvider.urlEncode(orgresource);

    log.debug("url:" + tEncryptUrl);

    try {
      Mac m = AuthProvider.createMac(AuthProvider.secretKey);

      tEncryptUrl = AuthProvider.sign(m, tEncryptUrl);
      log.debug("encryptUrl:" + tEncryptUrl);

      final String header = AuthProvider.buildAuthHeader(authToken);

      ArrayList<Header> headers = new ArrayList<>();
      headers.add(new BasicHeader("Authorization", header));

      String body = getTextWithHeaders(tEncryptUrl, headers);

      if (body == null) {

        return null;
      }

      // The count is kept as text; getTotalPages parses it into an int.
      count = parser.parseListCount(body);

    } catch (GatewayException e) {
      e.printStackTrace();
      throw GatewayException.create(e.getCode(),
          "While executing reqDeleteFile " + e.getMessage());

    } catch (InvalidKeyException | NoSuchAlgorithmException e) {
      e.printStackTrace();

    } catch (Exception e) {
      e.printStackTrace();

    }

    return count;
  }

  /************************************************************
   * [action] Make directory
   ***********************************************************/
  public final boolean requestMakeDirectory(AuthToken authToken, UserInfo userInfo,
      String dstresource) {
    log.info(" + NDriveRequestMakeDirectory.reqMakeDirctory()");

    String tEncryptUrl = AuthProvider.getBaseUrl() + AuthProvider.restPath;
    tEncryptUrl =
        tEncryptUrl + "/extndrive/extMakeDirectory.xml?" + "auth=" + "1&svctype="
            + AuthProvider.serviceType + "&useridx=" + userInfo.getUserIdx()
            + "&cmsdomain=" + userInfo.getCmsDomain() + "&dstresource="
            + CloudProvider.urlEncode(dstresource);

    log.debug("url:" + tEncryptUrl);

    // Routing through verify means a gateway failure here yields false instead of an exception,
    // unlike requestDelete.
    return verify(authToken, tEncryptUrl);
  }

  /**
   * [action] Thumbnail stream request
   */
  public final InputStream requestThumbnail(String tEncryptUrl, AuthToken authToken) {
    log.info("NDriveRequestList reqThumbnail()");

    InputStream tInputStreamThumb = null;

    log.debug("url:" + tEncryptUrl);

    try {

      // A null URL raises a plain Exception that the general catch prints, so the method returns
      // null.
      if (tEncryptUrl == null) {
        log.info("Thumbnail url should not be null");
        throw new Exception();
      }

      Mac m = AuthProvider.createMac(AuthProvider.secretKey);

      // The URL comes in unsigned and is signed here, in the same way the other methods sign the
      // URLs they build.
      tEncryptUrl = AuthProvider.sign(m, tEncryptUrl);

      log.debug("encryptUrl:" + tEncryptUrl);

      final String header = AuthProvider.buildAuthHeader(authToken);

      ArrayList<Header> headers = new ArrayList<>();
      headers.add(new BasicHeader("Authorization", header));

      // getStream keeps the body as a stream instead of reading it as text; this method does not
      // close the stream, so the caller owns it.
      InputStream body = getStream(tEncryptUrl, headers);

      if (body == null) {
        return null;
      }

      tInputStreamThumb = body;

    } catch (GatewayException e) {
      e.printStackTrace();
      throw GatewayException.create(e.getCode(),
          "While executing reqDeleteFile " + e.getMessage());

    } catch (InvalidKeyException | NoSuchAlgorithmException e) {
      e.printStackTrace();

    } catch (Exception e) {
      e.printStackTrace();

    }

    return tInputStreamThumb;
  }

  /************************************************************
   * [action] Registered user info request
   ***********************************************************/
  public final UserInfo requestUserInfo(AuthToken authToken) {
    log.info("NDriveRequest.requestUserInfo()");

    // A null token returns null before any URL is built or signed.
    if (authToken == null) {
      return null;
    }

    UserInfo userInfo = null;

    String tEncryptUrl = AuthProvider.getBaseUrl() + AuthProvider.restPath;
    // No user index or domain is sent, so this request needs no UserInfo; the Authorization header
    // built from the token is the only per-user input.
    tEncryptUrl =
        tEncryptUrl + "/extndrive/extGetRegisterUserInfo.xml?" + "auth="
            + "1&svctype=" + AuthProvider.serviceType;

    log.debug("url:" + tEncryptUrl);

    try {

      Mac m = AuthProvider.createMac(AuthProvider.secretKey);

      tEncryptUrl = AuthProvider.sign(m, tEncryptUrl);

      log.debug("encryptUrl:" + tEncryptUrl);

      final String header = AuthProvider.buildAuthHeader(authToken);

      ArrayList<Header> headers = new ArrayList<>();
      headers.add(new BasicHeader("Authorization", header));

      String body = getTextWithHeaders(tEncryptUrl, headers);

      if (body == null) {
        return null;
      }

      // The parsed UserInfo carries the user index and CMS domain that the other request URLs
      // need.
      userInfo = parser.parseUserInfo(body);

    } catch (GatewayException e) {
      e.printStackTrace();
      throw GatewayException.create(e.getCode(),
          "While executing reqDeleteFile " + e.getMessage());

    } catch (InvalidKeyException | NoSuchAlgorithmException e) {
      e.printStackTrace();

    } catch (Exception e) {
      e.printStackTrace();

    }

    return userInfo;
  }

  @Override
  public final int getPageSize() {
    // This must stay equal to pagingrow in requestList and pageSize in getTotalPages, all 10000,
    // or the page counts and page requests would disagree.
    return Integer.valueOf("10000");
  }
}
