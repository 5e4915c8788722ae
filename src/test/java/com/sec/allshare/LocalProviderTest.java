/*
 * Each test method passes the name of a static scenario method of this class to DmsRun.run. That
 * scenario then runs in the child JVM with a connected DmsRun whose provider already reports to
 * it. Scenarios act on the provider, wait for the resulting event text with expect, and then check
 * the provider's answers. They build media under dir/media with files and reach the DMS over HTTP
 * with request. A test and its scenario are tied only by that string, so renaming a scenario
 * method means changing the string too.
 */
package com.sec.allshare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sec.allshare.local.ClientInfo;
import com.sec.allshare.local.LocalContent;
import com.sec.allshare.local.LocalProvider;
import com.sec.allshare.local.SearchCriteria;
import com.sec.allshare.local.SortCriteria;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The AllShare DMS client library against the DMS service stand-in; each scenario runs in a child JVM (DmsRun). */
class LocalProviderTest {
	/**
	 * A fresh folder per test, handed to the child, so no scenario sees another's media.
	 */
	@TempDir
	File dir;

	@Test
	void connectsToTheServiceAndDisconnects() throws Exception {
		DmsRun.run("connect", dir);
	}

	static void connect(DmsRun dms) throws Exception {
		// A freshly connected provider reports OFF; deleting it returns true, and onDeleted then
		// receives a non-null provider.
		assertEquals(LocalProvider.LocalProviderState.OFF, dms.local.getDMSState());
		assertTrue(ServiceConnector.deleteServiceProvider(dms.service));
		dms.expect("deleted true");
	}

	@Test
	void startsStopsAndNamesTheServer() throws Exception {
		DmsRun.run("identity", dir);
	}

	static void identity(DmsRun dms) throws Exception {
		dms.local.start();
		// Waiting for "started" before reading the state keeps the ON check from running ahead of
		// the server.
		dms.expect("started");
		assertEquals(LocalProvider.LocalProviderState.ON, dms.local.getDMSState());
		dms.local.setFriendlyName("Den PC");
		dms.expect("friendlyName Den PC");
		assertEquals("Den PC", dms.local.getFriendlyName());
		// The UDN must be "uuid:" followed by a lower-case 8-4-4-4-12 hex UUID, and the device id
		// exactly 12 characters.
		assertTrue(dms.local.getDeviceUDN().matches("uuid:[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
		assertEquals(12, dms.local.getDeviceID().length());
		dms.local.stop();
		dms.expect("stopped");
		assertEquals(LocalProvider.LocalProviderState.OFF, dms.local.getDMSState());
	}

	@Test
	void sharesScansRescansAndUnsharesAFolder() throws Exception {
		DmsRun.run("shareFolder", dir);
	}

	static void shareFolder(DmsRun dms) throws Exception {
		String media = files(dms.dir, "a.jpg", "b.mp3", "notes.txt", "sub/c.png").getPath();
		dms.local.addShareFolder(media);
		dms.expect("scanCompleted 3/3 " + media);
		assertEquals(Arrays.asList(media), dms.local.getShareFolderList());
		assertEquals(LocalProvider.ScanningState.COMPLETED, dms.local.getScanningState());
		// Adds d.jpg to the same dir/media, so it reaches the library only through the rescan
		// below.
		files(dms.dir, "d.jpg");
		dms.local.rescan(media);
		dms.expect("mediaAdded ITEM_IMAGE " + media + "/d.jpg");
		dms.local.removeShareFolder(media);
		dms.expect("folderRemoved " + media);
		// After removal both the share list and the image browse are empty, so the folder's items
		// leave the library with it.
		assertEquals(Arrays.asList(), dms.local.getShareFolderList());
		assertEquals(Arrays.asList(), dms.local.browseMedia(MediaType.ITEM_IMAGE));
	}

	@Test
	void servesOnlyAllowedClients() throws Exception {
		DmsRun.run("accessCheck", dir);
	}

	static void accessCheck(DmsRun dms) throws Exception {
		String media = files(dms.dir, "a.jpg").getPath();
		dms.local.addShareFolder(media);
		dms.expect("scanCompleted 1/1 " + media);
		dms.local.start();
		dms.expect("started");
		assertEquals(403, request("GET", media + "/a.jpg", null));
		dms.expect("newClient 127.0.0.1 false");
		ClientInfo client = dms.local.getClientList().get(0);
		assertEquals(ERROR.SUCCESS, dms.local.allowClient(client));
		assertEquals(1, dms.local.getAllowedClientCount());
		// No event is awaited after allowClient; the allowed count and the 200 are checked
		// directly.
		assertEquals(200, request("GET", media + "/a.jpg", null));
		dms.local.denyClient(client);
		dms.expect("clientDenied 127.0.0.1 false");
		assertEquals(403, request("GET", media + "/a.jpg", null));
		dms.local.removeClient(client);
		// The list is empty because this was its only client.
		assertEquals(Arrays.asList(), dms.local.getClientList());
	}

	@Test
	void receivesUploadsIntoTheFolderOfTheirMediaType() throws Exception {
		DmsRun.run("upload", dir);
	}

	static void upload(DmsRun dms) throws Exception {
		File pictures = new File(dms.dir, "pictures");
		pictures.mkdirs();
		// Upload folders are set per media type; the .jpg PUT below is expected to land in the
		// ITEM_IMAGE one.
		dms.local.setUploadFolder(MediaType.ITEM_IMAGE, pictures.getPath());
		dms.expect("uploadFolderChanged ITEM_IMAGE " + pictures);
		assertEquals(pictures.getPath(), dms.local.getUploadFolder(MediaType.ITEM_IMAGE));
		dms.local.start();
		// Only makes the client known so getClientList has an entry to allow; the status is
		// ignored.
		request("GET", "/", null);
		dms.local.allowClient(dms.local.getClientList().get(0));
		// Five bytes answer 201, and the completed event then reports 5/5 with the path inside the
		// image upload folder.
		assertEquals(201, request("PUT", "/photo.jpg", "12345"));
		dms.expect("uploadCompleted ITEM_IMAGE COMPLETED 5/5 " + pictures + "/photo.jpg");
		assertEquals("12345", Files.readString(new File(pictures, "photo.jpg").toPath()));
	}

	@Test
	void browsesAndSearchesTheLibrary() throws Exception {
		DmsRun.run("browse", dir);
	}

	static void browse(DmsRun dms) throws Exception {
		String media = files(dms.dir, "a.jpg", "b.jpg", "song.mp3", "sub/c.png").getPath();
		// Sizes become a.jpg 3, sub/c.png 2, b.jpg 1 and song.mp3 0 bytes, so SIZE DECENDING over
		// images gives a, sub/c, b.
		Files.writeString(new File(media, "a.jpg").toPath(), "aaa");
		Files.writeString(new File(media, "b.jpg").toPath(), "b");
		Files.writeString(new File(media, "sub/c.png").toPath(), "cc");
		dms.local.addShareFolder(media);
		dms.expect("scanCompleted 4/4 " + media);
		// Direct children in name order, with sub listed as its folder path rather than its
		// contents.
		assertEquals(Arrays.asList(media + "/a.jpg", media + "/b.jpg", media + "/song.mp3", media + "/sub"),
				dms.local.browseChildren(media));
		assertEquals(Arrays.asList(media + "/a.jpg", media + "/b.jpg", media + "/sub/c.png"),
				dms.local.browseMedia(MediaType.ITEM_IMAGE));
		assertEquals(Arrays.asList(media + "/a.jpg", media + "/sub/c.png", media + "/b.jpg"),
				search(dms, MediaType.ITEM_IMAGE, "", SortCriteria.SortCap.SIZE, SortCriteria.SortOrder.DECENDING));
		// Keyword "B" finds the item titled "b" only, so the match ignores case.
		assertEquals(Arrays.asList(media + "/b.jpg"),
				search(dms, MediaType.ITEM_IMAGE, "B", SortCriteria.SortCap.TITLE, SortCriteria.SortOrder.ASCENDING));
		LocalContent a = dms.local.browseMeta(media + "/a.jpg");
		assertEquals("a", a.getTitle());
		assertEquals(3, a.getSize());
		assertEquals(MediaType.ITEM_IMAGE, a.getMediaType());
		// Compared in whole seconds, so finer timestamp precision on either side does not fail the
		// check.
		assertEquals(new File(media, "a.jpg").lastModified() / 1000, a.getDate().getTime() / 1000);
		// Expects 3, matching the three images the scan added.
		assertEquals(3, dms.local.getMediaUpdateID(MediaType.ITEM_IMAGE));
	}

	@Test
	void keepsPlaysPreferenceAndTagsPerItem() throws Exception {
		DmsRun.run("userData", dir);
	}

	static void userData(DmsRun dms) throws Exception {
		String media = files(dms.dir, "song.mp3").getPath();
		String song = media + "/song.mp3";
		dms.local.addShareFolder(media);
		dms.expect("scanCompleted 1/1 " + media);
		// Before any play the last-play date is null.
		assertNull(dms.local.browseMeta(song).getLastPlayDate());
		dms.local.setPlayed(song);
		dms.local.setPreference(song, 4);
		// Both setters run before this wait, which ends at the first matching mediaUpdated; the
		// reads below then expect both values stored.
		dms.expect("mediaUpdated ITEM_AUDIO " + song);
		assertEquals(1, dms.local.browseMeta(song).getPlayCount());
		assertNotNull(dms.local.browseMeta(song).getLastPlayDate());
		assertEquals(4, dms.local.browseMeta(song).getPreference());
		// A tag makes the item match a keyword search, and deleting it removes that match.
		dms.local.addTag(song, "holiday");
		assertEquals(Arrays.asList(song), search(dms, MediaType.ITEM_AUDIO, "holiday", SortCriteria.SortCap.TITLE,
				SortCriteria.SortOrder.ASCENDING));
		dms.local.delTag(song, "holiday");
		assertEquals(Arrays.asList(), search(dms, MediaType.ITEM_AUDIO, "holiday", SortCriteria.SortCap.TITLE,
				SortCriteria.SortOrder.ASCENDING));
	}

	@Test
	void deliversTheServiceEventsInOrder() throws Exception {
		DmsRun.run("events", dir);
	}

	static void events(DmsRun dms) throws Exception {
		String media = files(dms.dir, "a.jpg").getPath();
		// Drops the created event so the list holds only what addShareFolder causes.
		dms.clear();
		dms.local.addShareFolder(media);
		dms.expect("scanCompleted 1/1 " + media);
		// Exact order: folder added, scan started at 0/1, the item, progress 1/1, then completed;
		// any extra or reordered event fails the equality.
		assertEquals(Arrays.asList("folderAdded " + media, "scanStarted 0/1 " + media, "mediaAdded ITEM_IMAGE " + media
				+ "/a.jpg", "scanProgress 1/1 " + media, "scanCompleted 1/1 " + media), dms.events);
	}

	/** Makes empty files under dir/media, returns that folder. */
	static File files(File dir, String... names) throws Exception {
		// Always writes under dir/media, creating parent folders for names like sub/c.png;
		// createNewFile leaves an existing file as it is.
		File media = new File(dir, "media");
		for (String name : names) {
			File f = new File(media, name);
			f.getParentFile().mkdirs();
			f.createNewFile();
		}
		return media;
	}

	static List<String> search(DmsRun dms, MediaType type, String keyword, SortCriteria.SortCap cap,
			SortCriteria.SortOrder order) {
		// Wraps searchMedia with builders for type, keyword, sort field and order, returning the
		// provider's list unchanged.
		return dms.local.searchMedia(new SearchCriteria.Builder(type).setKeyword(keyword).build(),
				new SortCriteria.Builder().setCap(cap).setOrder(order).build());
	}

	/** A DLNA client's HTTP request to the DMS; returns the status code. */
	static int request(String method, String path, String body) throws Exception {
		// The path is appended straight after the port, so callers pass absolute file paths, which
		// start with '/', as the request path.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:9197" + path).openConnection();
		c.setRequestMethod(method);
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes("UTF-8"));
			}
		}
		// getResponseCode returns error statuses such as 403 without throwing, so callers can
		// assert on them.
		return c.getResponseCode();
	}
}
