package link.util.codecpack;

// a codec pack: its version and where it can be had
public class CodecPackInfo {
	private final String version;
	private final String url;

	public CodecPackInfo(String version, String url) {
		this.version = version;
		this.url = url;
	}

	public String getVersion() {
		return version;
	}

	public String getUrl() {
		return url;
	}

	public String toString() {
		return version;
	}
}
