package pcloud.sync2;

import java.io.File;

/**
 * A file waiting in MetaExtractorLauncher's queue for its metadata to be extracted.
 */
final class ExtractionRequest {
	final MetaExtractorLauncher launcher;
	final String ownerId;
	final String peerId;
	final File file;
	final String hash;

	/**
	 * All fields are final. A queued request stays as built and keeps a reference back to its
	 * launcher.
	 */
	ExtractionRequest(MetaExtractorLauncher launcher, String ownerId, String peerId, File file, String hash) {
		this.launcher = launcher;
		this.ownerId = ownerId;
		this.peerId = peerId;
		this.file = file;
		this.hash = hash;
	}
}
