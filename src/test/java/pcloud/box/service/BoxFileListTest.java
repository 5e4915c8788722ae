/*
 * Parses a listing with one folder and one photo under "/Media Share/Photos" and turns the photo
 * into a library record. The folder's path is the parent path plus its name. The file's record
 * takes its id as Hash and its upper-case .JPG extension as image/jpeg. It also holds the size as
 * text, the parent as FolderPath, and the creation and modification times as epoch milliseconds.
 */
package pcloud.box.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import pcloud.dao.TypedMap;
import pcloud.sync.CloudProvider;
import pcloud.sync.FileItem2;
import pcloud.sync.FileList;

class BoxFileListTest {

	@Test
	void listedPhotoBecomesAMediaRecordOfItsCategoryFolder() {
		String json = "{\"total_count\":2,\"entries\":["
				+ "{\"type\":\"folder\",\"id\":\"11\",\"name\":\"Trip\"},"
				+ "{\"type\":\"file\",\"id\":\"42\",\"name\":\"beach.JPG\",\"size\":1234,"
				+ "\"content_created_at\":\"2014-08-22T15:31:00+09:00\",\"content_modified_at\":\"2014-08-22T06:31:00+00:00\"}]}";

		FileList list = new BoxResponseParser().parseFileList(json, "/Media Share/Photos");

		assertEquals(2, list.getItems().size());
		FileItem2 folder = list.getItems().get(0);
		assertTrue(folder.isFolder());
		assertEquals("/Media Share/Photos/Trip", folder.getFolderPath());

		// The account name and "root" are passed through; only the fields asserted below are
		// checked.
		TypedMap record = CloudProvider.createFileRecord("box_user@example.com", list.getItems().get(1), "root");
		assertEquals("42", record.getString("Hash"));
		assertEquals("Image", record.getString("MediaType"));
		assertEquals("image/jpeg", record.getString("InternetMediaType"));
		assertEquals("1234", record.getString("FileSize"));
		assertEquals("/Media Share/Photos", record.getString("FolderPath"));
		// The created and modified strings name the same instant in zones nine hours apart, so
		// both fields hold 1408689060000.
		assertEquals("1408689060000", record.getString("FileCreatedDateLocal"));
		assertEquals(record.getString("FileCreatedDateLocal"), record.getString("FileModifiedDateLocal"));
	}
}
