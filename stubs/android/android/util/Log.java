package android.util;

import org.slf4j.LoggerFactory;

/**
 * Stand-in for the Android SDK's android.util.Log (not available on a PC): only the member the code calls,
 * writing the message to the program's slf4j log under the given tag.
 */
public final class Log {

    private Log() {
    }

    public static int e(String tag, String msg) {
        LoggerFactory.getLogger(tag).error(msg);
        return msg == null ? 0 : msg.length();
    }
}
