/*
 * Turns a JSON transfer command into a list of TransferRequest tasks and reports the outcome as
 * "OK" or an error-code string. buildTasks dispatches on the action to a validating builder. The
 * builder picks the file list: an array or single object under Files, or for uploads either
 * library Contents or a Files.depth1 tree. It then hands that list to one of four add methods.
 * Each add method replaces the tasks field with a fresh list and adds one request per entry,
 * copying shared command fields into each. Callers read the result through getTasks after
 * buildTasks; it is null before any add method runs, and after a failure partway through a loop it
 * holds the requests built so far.
 */
package pcloud.transfer;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import net.htmlparser.jericho.NumericCharacterReference;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import link.util.system.SystemPaths;
import pcloud.files.FileLister;
import pcloud.media.DidlItem;
import pcloud.signin.SignInManager;
import pcloud.sync2.SharePlayLibraryManager;

public class TransferTaskBuilder
	{
	/**
	 * Raw list of TransferRequest; replaced, never appended to, by each build.
	 */
	private ArrayList tasks;
	private static Logger logger;

	static 
		{
		TransferTaskBuilder.logger = LoggerFactory.getLogger((Class)TransferTaskBuilder.class);
		}

	public TransferTaskBuilder() 
		{
		tasks = null;
		}

	public final ArrayList getTasks() 
		{
		return this.tasks;
		}

	/**
	 * Action strings must match exactly, case included; an unknown action returns before tasks is
	 * touched.
	 */
	public final String buildTasks(final JSONObject jsonObject, final String action, final String deviceId)
		{
		String error = "OK";
		if (action.equals("Upload")) 
			error = this.buildUploadTasks(jsonObject, action, deviceId);
		else if (action.equals("Download")) 
			error = this.buildDownloadTasks(jsonObject, action);
		else if (action.equals("DAA")) 
			error = this.buildDaaTasks(jsonObject, action);
		else 
			{
			logger.error(new StringBuilder()
					.append("Command is invalidate..").append(action).toString());
			return "-80B305";
			}
		return error;
		}
	/**
	 * Needs both Files and token, sets no count limit, and builds names under the fixed download
	 * folder through addDownloadItems.
	 */
	private String buildDaaTasks(JSONObject jsonObject, String action) 
		{
		if (jsonObject.isNull("Files") || jsonObject.isNull("token")) 
			{
			logger.error("**Error** Mandatory daa parameter(Files or token) is null...");
			return "-80B310";
			} 
		try 
			{
			JSONArray jsonFileArray = null;
			try 
				{
				jsonFileArray = jsonObject.getJSONArray("Files");
				} 
			catch (Exception e) 
				{
				logger.error(e.getMessage(), (Throwable)e);
				try 
					{
					// Files may be a single object rather than an array; it is wrapped as a
					// one-element array so both shapes share one loop.
					JSONObject jsonFileObject = jsonObject.getJSONObject("Files");
					(jsonFileArray = new JSONArray()).put((Object)jsonFileObject);
					} 
				catch (Exception ex) 
					{
					logger.error(e.getMessage(), (Throwable)ex);
					return "-80B311";
					}
				}
			if (jsonFileArray.length() == 0) 
				{
				logger.error("No Files...");
				return "-80B311";
				}
			return this.addDownloadItems(jsonObject, action, jsonFileArray);
			} 
		catch (Exception e) 
			{
			logger.error(e.getMessage(), (Throwable)e);
			return "-80B315";
			}
		}

	/**
	 * Caps the list at 2000 entries and places files in the per-tab save folder through
	 * addItemsFromTabArray.
	 */
	private String buildDownloadTasks(JSONObject jsonObject, String action) 
		{
		try 
			{
			if (jsonObject.isNull("Files")) 
				{
				logger.error("**Error** Mandatory download parameter(Files) is null...");
				return "-80B310";
				}
			JSONArray jsonFileArray = null;
			try 
				{
				jsonFileArray = jsonObject.getJSONArray("Files");
				} 
			catch (JSONException e) 
				{
				try 
					{
					JSONObject jsonFileObject = jsonObject.getJSONObject("Files");
					(jsonFileArray = new JSONArray()).put((Object)jsonFileObject);
					} 
				catch (Exception ex) 
					{
					logger.error(e.getMessage(), (Throwable)ex);
					return "-80B311";
					}
				} 
			catch (Exception e) 
				{
				logger.error(e.getMessage(), (Throwable)e);
				return "-80B311";
				}
			if (jsonFileArray == null || jsonFileArray.length() == 0) 
				{
				logger.error("No Files...");
				return "-80B311";
				}
			if (jsonFileArray.length() > 2000) 
				{
				return "22230";
				}
			return this.addItemsFromTabArray(jsonObject, action, jsonFileArray);
			} 
		catch (Exception e) 
			{
			logger.error(e.getMessage(), (Throwable)e);
			return "-80B315";
			}
		}
	/**
	 * Contents takes precedence over Files: when both are present, only the media library path
	 * runs.
	 */
	private String buildUploadTasks(JSONObject jsonObject, String action, String deviceId) 
		{
		if (jsonObject.isNull("CurrentTab") || (jsonObject.isNull("Contents") && jsonObject.isNull("Files"))) 
			{
			logger.error("**Error** Mandatory Upload parameters are null...(CurrentTab, Contents, Files)");
			return "-80B306";
			}
		try 
			{
			if (!jsonObject.isNull("Contents")) 
				{
				ArrayList contentsList = null;
				final JSONObject jSonContent = (JSONObject)jsonObject
						.get("Contents");
				// Contents is resolved against the library for the signed-in device; a null or
				// empty result and more than 4000 items are rejected before any task is built.
				if ((contentsList = SharePlayLibraryManager.getInstance(deviceId)
						.getContentList(SignInManager.getCurrentDeviceId(),
								jSonContent)) == null || contentsList.size() == 0) 
					return "-80B307";

				if (contentsList.size() > 4000)
					return "-80B31B";

				if (!addMediaItems(jsonObject, action, contentsList)) 
					{
					return "-80B308";
					}
				return "OK";
				}
			// Files must be an object holding depth1, which FileLister expands into a list of File
			// objects.
			if (jsonObject.isNull("Files") || jsonObject.getJSONObject("Files").isNull("depth1")) 
				{
				logger.error(
						" **Error** Mandatory Upload parameter is error (Contents,Files");
				return "-80B30D";
				}
			ArrayList requestList = FileLister.buildRequestList(
					(JSONObject) jsonObject.getJSONObject("Files").get("depth1"));
			if (requestList.size() == 0)
				return "-80B307";
			if (requestList.size() > 4000)
				return "-80B31B";
			return this.addFileItems(jsonObject, action, requestList);
			} 
		catch (JSONException e) 
			{
			// JSON and encoding failures share one code, while any other exception maps to the
			// same code as an empty list.
			logger.error(e.getMessage(), (Throwable)e);
			return "-80B30C";
			} 
		catch (UnsupportedEncodingException e) 
			{
			logger.error(e.getMessage(), (Throwable)e);
			return "-80B30C";
			}
		catch (Exception e) 
			{
			logger.error(e.getMessage(), (Throwable)e);
			return "-80B307";
			}
		}

	private String addItemsFromTabArray(JSONObject jsonObject, String action, JSONArray jsonFileArray) 
		{
		try
			{
			(tasks = new ArrayList()).clear();
			for (int i = 0; i < jsonFileArray.length(); i++)
				{
				JSONObject jsonFileObject = jsonFileArray.getJSONObject(i);
				String currentTab = "";
				// CurrentTab is checked on every pass but can only fail on the first, since the
				// command object does not change between entries.
				if (jsonObject.has("CurrentTab"))
					currentTab = jsonObject.getString("CurrentTab");
				else
					{
					logger.error("**Error ** Mandatory Items are null....(CurrentTab)");
					return "-80B30E";
					}
				final String groupId = jsonObject.getString("GroupID");
				final TransferRequest item = new TransferRequest(groupId);
				item.setProvider(jsonObject.getString("SPName"));
				item.setUserId(jsonObject.getString("UserID"));
				item.setAction(action);
				if (jsonFileObject.has("Name"))
					{
					final String origFileName = jsonFileObject.getString("Name");
					final String fileLocation = SignInManager.getSaveFolder(
							currentTab, groupId);
					String decFileName = "";
					// The cookie keeps the raw Name, while the on-disk name is built from the
					// character-reference-decoded form.
					decFileName = NumericCharacterReference.decode(origFileName);
					item.setCookie(origFileName);
					String newFileName = fileLocation + File.separator;
					String fileExtension = FilenameUtils.getExtension(decFileName);
					String fileNameWithoutExtension = FilenameUtils
							.getBaseName(decFileName);
					// Counts the folder prefix with its separator, the base name, the dot and the
					// extension.
					int fileLength = newFileName.length()
							+ fileNameWithoutExtension.length()
							+ fileExtension.length() + 1;
					// Keep the full path within 250 characters by shortening the base name
					if (fileLength > 250)
						{
						// Trims the base so the path ends up 249 characters long: prefix 40,
						// extension mp4 and base 220 give 264, so cutLength is 250-40-3-2 = 205
						// and 40+205+1+3 = 249. A negative cutLength makes substring throw, and
						// buildDownloadTasks reports that as -80B315.
						int cutLength = 250
								- newFileName.length() - fileExtension.length()
								- 1 - 1;
						fileNameWithoutExtension = fileNameWithoutExtension
								.substring(0, cutLength);
						}
					// With no extension, the format still writes a trailing dot.
					newFileName = String.format("%s%s.%s", newFileName,
							fileNameWithoutExtension, fileExtension);
					item.setName(newFileName);
					logger.info(
							new StringBuilder().append("File Name:").append(newFileName)
									.toString());
					logger.info(new StringBuilder().append("Length:")
							.append(newFileName.length()).toString());

					// ID and Size are both required; they are stored in fileName and expiresAt.
					if (jsonFileObject.has("ID"))
						item.setFileName(jsonFileObject.getString("ID"));
					else
						{
						logger.error(
								"***ERROR***  Mandatory download parameter are null...");
						return "-80B312";

						}
					if (jsonFileObject.has("Size"))
						item.setExpiresAt(jsonFileObject.getLong("Size"));
					else
						{
						logger.error(
								"***ERROR***  Mandatory download parameter are null...");
						return "-80B312";

						}
					if (!jsonObject.isNull("token"))
						item.setTitle(jsonObject.getString("token"));

					if (!jsonObject.isNull("Message"))
						item.setDeviceId(jsonObject.getString("Message"));

					if (!jsonObject.isNull("SPAlbumid"))
						item.setFileId(jsonObject.getString("SPAlbumid"));

					// contentType falls back to NO_ACTION, so in this builder it is never left
					// unset.
					if (!jsonObject.isNull("action"))
						item.setContentType(jsonObject.getString("action"));
					else
						item.setContentType("NO_ACTION");

					if (!jsonObject.isNull("Visible"))
						item.setParentId(jsonObject.getString("Visible"));

					if (!jsonObject.isNull("SPAlbumname"))
						item.setFolderId(jsonObject.getString("SPAlbumname"));

					if (!jsonObject.isNull("CurrentTab"))
						item.setUploadKey(jsonObject.getString("CurrentTab"));
					else
						{
						if (!jsonObject.isNull("currentTab"))
							item.setUploadKey(jsonObject.getString("currentTab"));
						}
					if (!jsonObject.isNull("authType"))
						item.setSubtitle(jsonObject.getString("authType"));
					tasks.add(item);
					}
				else
					{
					logger.error(
							"***ERROR***  Mandatory download parameter are null...");
					return "-80B312";

					}
				}
			} 
		catch (JSONException e) 
			{
			logger.error(e.getMessage(), (Throwable)e);
			return "-80B30E";
			}
		return "OK";
		}

	private String addDownloadItems(JSONObject jsonObject, String action, JSONArray jsonFileArray)
		{
		try 
			{
			(this.tasks = new ArrayList()).clear();
			for (int i = 0; i < jsonFileArray.length(); i++) 
				{
				final JSONObject jsonFileObject = jsonFileArray.getJSONObject(i);
				// GroupID, SPName and UserID are required; getString throws when one is absent,
				// and the catch returns -80B30E.
				final String groupId = jsonObject.getString("GroupID");
				final TransferRequest item = new TransferRequest(groupId);
				if (jsonFileObject.has("ID")) 
					{
					item.setFileName(jsonFileObject.getString("ID"));
					if (jsonFileObject.has("Size")) 
						{
						item.setExpiresAt(jsonFileObject.getLong("Size"));
						if (jsonFileObject.has("Name")) 
							{
							final String fileNameTemp = jsonFileObject.getString("Name");
							String fileNameWithoutExtension = FilenameUtils
									.getBaseName(fileNameTemp);
							final String fileTypeTemp = FilenameUtils
									.getExtension(fileNameTemp);
							// The hash input joins ID, Name, Size and extension, and the hash is
							// inserted between base name and extension.
							final String fileId = jsonFileObject.getString("ID")
									+ fileNameTemp + Long.toString(jsonFileObject.getLong("Size"))
									+ fileTypeTemp;
							final String fileIdMD5 = sconnect.io.File.MD5(fileId);
							// The extra 3 covers the separator, the hyphen and the dot.
							int fileLength = fileNameWithoutExtension.length()
									+ fileIdMD5.length() + fileTypeTemp.length()
									+ SystemPaths.downloadFolder.length() + 3;
							// Keep the full path within 250 characters by shortening the base name
							if (fileLength > 250)
								{
								// cutLength is negative here and shortens the base by the
								// overflow, giving exactly 250: base 200 plus 65 for folder, hash
								// and extension plus 3 is 268, the cut is -18, and the base
								// becomes 182. An overflow longer than the base makes substring
								// throw, which buildDaaTasks reports as -80B315.
								int cutLength = 250 - fileLength;
								fileNameWithoutExtension = fileNameWithoutExtension
										.substring(0, fileNameWithoutExtension.length() + cutLength);
								}
							final String newFileName = String.format("%s-%s.%s",
									fileNameWithoutExtension, fileIdMD5, fileTypeTemp);
							item.setCookie(newFileName);
							item.setName(SystemPaths.downloadFolder + File.separator + newFileName);
							logger.info(new StringBuilder("FileNameLength=")
									.append(item.getName().length()).toString());
							}
						else
							{
							logger.error(
									"***ERROR***  Mandatory download parameter are null...");
							return "-80B312";

							}
						}
					else
						{
						logger.error(
								"***ERROR***  Mandatory download parameter are null...");
						return "-80B312";

						}
					}
				else
					{
					logger.error(
							"***ERROR***  Mandatory download parameter are null...");
					return "-80B312";

					}
				item.setProvider(jsonObject.getString("SPName"));
				item.setUserId(jsonObject.getString("UserID"));
				item.setAction(action);
				if (!jsonObject.isNull("action"))
					item.setContentType(jsonObject.getString("action"));
				else
					item.setContentType("NO_ACTION");
				if (!jsonObject.isNull("SPAlbumid"))
					item.setFileId(jsonObject.getString("SPAlbumid"));

				if (!jsonObject.isNull("Visible"))
					item.setParentId(jsonObject.getString("Visible"));

				if (!jsonObject.isNull("Message"))
					item.setDeviceId(jsonObject.getString("Message"));

				if (!jsonObject.isNull("SPAlbumname"))
					item.setFolderId(jsonObject.getString("SPAlbumname"));

				if (!jsonObject.isNull("CurrentTab"))
					item.setUploadKey(jsonObject.getString("CurrentTab"));
				else
					{
					if (!jsonObject.isNull("currentTab"))
						item.setUploadKey(jsonObject.getString("currentTab"));

					}
				if (!jsonObject.isNull("token"))
					{
					item.setTitle(jsonObject.getString("token"));
					}
				this.tasks.add(item);
				}
			}
		catch (JSONException e) 
			{
			logger.error(e.getMessage(), (Throwable)e);
			return "-80B30E";
			}
		return "OK";
		}

	/**
	 * Reports failure as false rather than a code; buildUploadTasks maps false to -80B308.
	 */
	private boolean addMediaItems(JSONObject jsonObject, String action, final ArrayList contentList)
		{
		try
			{
			(this.tasks = new ArrayList()).clear();
			for (int i = 0; i < contentList.size(); i++)
				{
				final String groupId = jsonObject.getString("GroupID");
				final TransferRequest item = new TransferRequest(groupId);
				item.setProvider(jsonObject.getString("SPName"));
				item.setUserId(jsonObject.getString("UserID"));
				item.setAction(action);
				if (!jsonObject.isNull("Message"))
					item.setDeviceId(jsonObject.getString("Message"));

				if (!jsonObject.isNull("SPAlbumname"))
					item.setFolderId(jsonObject.getString("SPAlbumname"));

				if (!jsonObject.isNull("SPAlbumid"))
					item.setFileId(jsonObject.getString("SPAlbumid"));

				if (!jsonObject.isNull("Visible"))
					item.setParentId(jsonObject.getString("Visible"));

				if (!jsonObject.isNull("CurrentTab"))
					{
					item.setUploadKey(jsonObject.getString("CurrentTab"));
					// For the music tab, the album name is replaced per item by that track's
					// performer.
					if (item.getUploadKey().equalsIgnoreCase("music"))
						item.setFolderId(((DidlItem)contentList.get(i)).getPerformer());
					}
				else if (!jsonObject.isNull("currentTab"))
					item.setUploadKey(jsonObject.getString("currentTab"));

				if (!jsonObject.isNull("token"))
					item.setTitle(jsonObject.getString("token"));

				if (!jsonObject.isNull("authType"))
					item.setSubtitle(jsonObject.getString("authType"));
				// Each entry must be a DidlItem; the cookie is name, dot and extension, and the
				// local path serves as both name and fileName.
				item.setCookie(((DidlItem)contentList.get(i)).getFileName() + "."
						+ ((DidlItem)contentList.get(i)).getFileExtension());
				item.setName(((DidlItem)contentList.get(i)).getFilePath());
				item.setFileName(item.getName());
				item.setLabel(((DidlItem)contentList.get(i)).getPeerId());
				item.setAuthToken(((DidlItem)contentList.get(i)).getLocation());
				item.setExpiresAt(((DidlItem)contentList.get(i)).getSize2());
				logger.debug(new StringBuilder()
						.append("File Path :").append(item.getName()).toString());
				logger.debug(new StringBuilder()
						.append("File Name :").append(item.getCookie()).toString());
				logger.debug(new StringBuilder().append("File size is ")
						.append(String.valueOf(item.getExpiresAt())).toString());
				this.tasks.add(item);
				}
			} 
		catch (JSONException e) 
			{
			logger.error(e.getMessage(), (Throwable)e);
			return false;
			}
		return true;
		}

	private String addFileItems(JSONObject jsonObject, String action, final ArrayList requestList) 
		{
		try 
			{
			(this.tasks = new ArrayList()).clear();
			// The list is cast to File without a check; a file missing on disk stops the build
			// with -80B307, leaving earlier requests in tasks.
			for (final File file : (ArrayList<File>) requestList)
				{
				if (!file.exists()) 
					return "-80B307";
				final String groupId = jsonObject.getString("GroupID");
				final TransferRequest item = new TransferRequest(groupId);
				item.setProvider(jsonObject.getString("SPName"));
				item.setUserId(jsonObject.getString("UserID"));
				item.setAction(action);
				// These checks use has, which is also true for a key holding JSON null, unlike the
				// isNull checks in the other builders.
				if (jsonObject.has("action"))
					item.setContentType(jsonObject.getString("action"));
				else
					item.setContentType("NO_ACTION");
				if (jsonObject.has("Message"))
					item.setDeviceId(jsonObject.getString("Message"));

				if (jsonObject.has("SPAlbumname"))
					item.setFolderId(jsonObject.getString("SPAlbumname"));

				if (jsonObject.has("SPAlbumid")) 
					item.setFileId(jsonObject.getString("SPAlbumid"));

				if (jsonObject.has("Visible"))
					item.setParentId(jsonObject.getString("Visible"));

				if (jsonObject.has("CurrentTab"))
					item.setUploadKey(jsonObject.getString("CurrentTab"));
				else
					{
					if (!jsonObject.isNull("currentTab"))
						item.setUploadKey(jsonObject.getString("currentTab"));

					}
				if (jsonObject.has("token"))
					{
					item.setTitle(jsonObject.getString("token"));
					}
				if (jsonObject.has("authType"))
					item.setSubtitle(jsonObject.getString("authType"));
				// The cookie gets the bare file name, name and fileName get the absolute path, and
				// expiresAt gets the byte length.
				item.setCookie(file.getName());
				item.setName(file.getAbsolutePath());
				item.setFileName(item.getName());
				item.setExpiresAt(file.length());
				this.tasks.add(item);
				}
			} 
		catch (JSONException e) 
			{
			logger.error(e.getMessage(), (Throwable)e);
			return "-80B308";
			}
		return "OK";
		}
}
