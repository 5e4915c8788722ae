/*
 * Background thread that appends segment files to one output file in vector order. It then records
 * that path on the matching cache entry and persists the entries. An unreadable segment ends the
 * work with no result recorded and leaves a partial output file.
 */
package pcloud.streamcache;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.cache.CacheEntry;
import pcloud.cache.CacheManager;
import pcloud.playlist.TsSegment;

public class TsConcatenator extends StoppableThread {
	private static Logger     log      = LoggerFactory.getLogger(TsConcatenator.class);
	private static CacheManager sessionManager = CacheManager.getInstance();

	private Vector	segments     = null;

	private String	sessionId	 = "";
	private String	sessionTag   = "";
	private String	outputPath   = "";

	/**
	 * segs must hold TsSegment objects, because each element is cast when read; creator is the
	 * output file path.
	 */
	public TsConcatenator(String id, String tag, Vector segs, String creator) {

		sessionId   = id;
		sessionTag  = tag;

		segments    = segs;
		outputPath  = creator;
	}

	@Override
	protected final void doWork() {
		FileInputStream  in    = null;
		FileOutputStream out   = null;

		log.info("start running - ts concatenater");
		try {
			out = new FileOutputStream(outputPath);

			int      size  = 0;
			int      len   = 0;
			byte[]   data  = new byte[8196];
			for (int i = 0, s = segments.size(); i < s; i += 1) {
				try {
					in = new FileInputStream(((TsSegment)(segments.get(i))).getTsPath());

					while ((len = in.read(data)) > 0) {
						out.write(data, 0, len);
					}

					out.flush();
				} catch (Exception exception) {
					// The return below still runs both finally blocks, so the segment stream and
					// the output stream are closed.
					log.error(exception.getMessage(), exception);
					// a failed segment aborts the whole concatenation
					return;
				} finally {
					try {
						if (in != null) {
							in.close();
						}
					} catch (Exception exception) {
						log.error(exception.getMessage(), exception);
					}

					in = null;
				}
			}

			// Reached only after every segment has been copied; if no entry matches, the output
			// path goes unrecorded.
			CacheEntry entry = sessionManager.getEntry(sessionId, sessionTag);
			if (entry != null) {
				entry.setResultPath(outputPath);
				sessionManager.saveEntries();
			}
			log.info("stop running - ts concatenater");
		} catch (Exception exception) {
			log.error(exception.getMessage(), exception);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception exception) {
				log.error(exception.getMessage(), exception);
			}
		}
	}
}
