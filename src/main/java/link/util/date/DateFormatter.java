package link.util.date;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

// dates of media records: "yyyy-MM-dd HH:mm:ss[.SSS]", EXIF "yyyy:MM:dd HH:mm:ss", ISO forms and bare years
public class DateFormatter {
	private static final String[] DATE_PATTERNS = { "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy:MM:dd HH:mm:ss",
			"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss", "yyyy/MM/dd HH:mm:ss",
			"yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy:MM:dd", "yyyy/MM/dd" };
	private static final String OUTPUT_PATTERN = "yyyy-MM-dd HH:mm:ss";

	private static Date parseFull(String text) {
		if (text == null) {
			return null;
		}
		String s = text.trim();
		if (s.isEmpty()) {
			return null;
		}
		for (String pattern : DATE_PATTERNS) {
			SimpleDateFormat f = new SimpleDateFormat(pattern);
			f.setLenient(false);
			if (pattern.endsWith("'Z'")) {
				f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
			}
			ParsePosition pos = new ParsePosition(0);
			Date d = f.parse(s, pos);
			if (d != null && pos.getIndex() == s.length()) {
				return d;
			}
		}
		return null;
	}

	private static Date parseAny(String text) {
		Date d = parseFull(text);
		if (d != null) {
			return d;
		}
		String s = text == null ? "" : text.trim();
		if (s.matches("\\d{4}")) {
			try {
				return new SimpleDateFormat("yyyy").parse(s);
			} catch (Exception e) {
				return null;
			}
		}
		if (s.matches("\\d{10,13}")) {
			long n = Long.parseLong(s);
			return new Date(s.length() <= 10 ? n * 1000L : n);
		}
		return null;
	}

	// true if the text is a whole date (not only a year)
	public static boolean isDate(String text) {
		return parseFull(text) != null;
	}

	// seconds since the epoch, or -1 if the text is no date
	public static long parseDate(String text) {
		Date d = parseFull(text);
		return d == null ? -1L : d.getTime() / 1000L;
	}

	// milliseconds since the epoch, or 0 if the text is no date
	public static long toMillis(String text) {
		Date d = parseFull(text);
		return d == null ? 0L : d.getTime();
	}

	// milliseconds since the epoch of a date, a year or a number of seconds/milliseconds; 0 if none
	public static long toEpochMillis(String text) {
		Date d = parseAny(text);
		return d == null ? 0L : d.getTime();
	}

	// a recorded date in the library's form "yyyy-MM-dd HH:mm:ss"; a bare year or an unknown text stays as it is
	public static String normalizeRecordedDate(String text) {
		if (text == null) {
			return "";
		}
		String s = text.trim();
		if (s.matches("\\d{4}")) {
			return s;
		}
		Date d = parseAny(s);
		return d == null ? s : new SimpleDateFormat(OUTPUT_PATTERN).format(d);
	}

	// sort key of a date text: the zero-padded milliseconds, so that text order is time order
	public static String format(String text) {
		Date d = parseAny(text);
		if (d == null) {
			return text;
		}
		return String.format("%015d", d.getTime());
	}
}
