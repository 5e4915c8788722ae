/*
 * Fills a lookup table from MediaType ordinals to case numbers 1 through 11, one per listed
 * constant, so that a switch over MediaType can branch on plain ints.
 */
package pcloud.media2;

import pcloud.media.MediaType;

/* Embedded construct generated for switch(MediaType) */
final class MediaTypeSwitchMap {
	/**
	 * Sized by the loaded MediaType's constant count; a slot that is never assigned stays 0, which
	 * matches no case.
	 */
	static final int[] $SwitchMap$pcloud$b$b$m = new int[MediaType.values().length];
	static {
		// Each store has its own try, so a NoSuchFieldError for a constant the loaded MediaType
		// lacks skips just that slot and leaves the rest filled.
		try {
			$SwitchMap$pcloud$b$b$m[MediaType.Image.ordinal()] = 1;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$pcloud$b$b$m[MediaType.Audio.ordinal()] = 2;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$pcloud$b$b$m[MediaType.Video.ordinal()] = 3;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$pcloud$b$b$m[MediaType.Document.ordinal()] = 4;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$pcloud$b$b$m[MediaType.Album.ordinal()] = 5;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$pcloud$b$b$m[MediaType.Artist.ordinal()] = 6;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$pcloud$b$b$m[MediaType.Genre.ordinal()] = 7;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$pcloud$b$b$m[MediaType.FolderImage.ordinal()] = 8;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$pcloud$b$b$m[MediaType.FolderAudio.ordinal()] = 9;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$pcloud$b$b$m[MediaType.FolderVideo.ordinal()] = 10;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$pcloud$b$b$m[MediaType.FolderDocument.ordinal()] = 11;
		} catch (NoSuchFieldError ex) {
		}
	}
}
