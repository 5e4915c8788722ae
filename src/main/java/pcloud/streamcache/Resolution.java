/*
 * Parses a resolution string into width and height by splitting at the first character whose code
 * is 120. It then maps that size to a default bitrate value.
 */
package pcloud.streamcache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Resolution {
    private static Logger log        = LoggerFactory.getLogger(Resolution.class);
    private int           width      = 0;
    private int           height     = 0;

    private boolean invalid  = false;

    /**
     * A null string, a missing separator or a non-numeric half sets invalid instead of throwing.
     * If the height fails to parse, width stays set and height stays 0.
     */
    public Resolution(String resolution) {
        try {
            int k = resolution.indexOf(120);
            if (k == -1) {
                invalid = true;
                return;
            }
            this.width  = Integer.parseInt(resolution.substring(0, k));
            this.height = Integer.parseInt(resolution.substring(k + 1, resolution.length()));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            invalid = true;
        }
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    /**
     * A positive bitrate is returned unchanged. Otherwise five exact sizes are checked first, then
     * pixel-count bands: 1024 by 576 gives 589824 pixels, which is above 345600, so the result is
     * 2560.
     */
    public final int bitrateFor(boolean multiLangAudio, int bitrate) {
        if (bitrate > 0) {
            return bitrate;
        }
        if ((1920 == this.width) && (1080 == this.height)) {
            return 6144;
        }
        if ((1280 == this.width) && (720 == this.height)) {
            return 2560;
        }
        if ((800 == this.width) && (480 == this.height)) {
            return 1228;
        }
        if ((720 == this.width) && (480 == this.height)) {
            return multiLangAudio ? 1228 : 1024;
        }
        if ((320 == this.width) && (240 == this.height)) {
            return 400;
        }
        int pixels = this.width * this.height;
        if (pixels > 921600) {
            return 6144;
        }
        if (pixels > 345600) {
            return 2560;
        }
        if (pixels > 76800) {
            return 1228;
        }
        return 400;
    }

    public final int defaultBitrate() {
        return bitrateFor(false, 0);
    }

    public final boolean isInvalid() {
        return invalid;
    }
}
