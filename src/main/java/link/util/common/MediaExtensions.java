/*
 * Gives the MediaTypes constants a second name for each media kind, and the private constructor
 * prevents instances.
 */
package link.util.common;

import link.util.media.MediaTypes;

/**
 * The extension lists of each media kind.
 */
public final class MediaExtensions {
	public static final MediaTypes PHOTO_EXTENSIONS = MediaTypes.IMAGE;
	public static final MediaTypes VIDEO_EXTENSIONS = MediaTypes.VIDEO;
	public static final MediaTypes AUDIO_EXTENSIONS = MediaTypes.AUDIO;
	public static final MediaTypes DOCUMENT_EXTENSIONS = MediaTypes.DOCUMENT;

	private MediaExtensions() {
	}
}
