/*
 * Builds the parts of a signed storage API request: an HmacSHA1 Mac from a UTF-8 key, a URL with
 * msgpad and md query parameters appended, and a Bearer Authorization value from a token. sign
 * locks the Mac it is given, so one Mac from createMac can be passed to sign from several threads.
 */
package pcloud.ndrive.request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import pcloud.sync.AuthToken;

/**
 * NDrive open API access: base address, service type, the HMAC signature of each request URL
 * (msgpad = time stamp, md = Base64(HmacSHA1(first 255 characters of the URL + msgpad)))
 * and the Authorization header of the user's token.
 */
public final class AuthProvider {
	public static final String secretKey = "YOUR_NDRIVE_SECRET_KEY";

	public static final String serviceType = "AcmeService";

	public static final String restPath = "";

	private static final String BASE_URL = "http://mapi.ndrive2.naver.com";

	private static final int MAX_MESSAGE_LENGTH = 255;

	private AuthProvider() {
	}

	public static String getBaseUrl() {
		return BASE_URL;
	}

	public static Mac createMac(String key) throws InvalidKeyException, NoSuchAlgorithmException {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		return mac;
	}

	public static String sign(Mac mac, String url) throws UnsupportedEncodingException {
		String msgpad = String.valueOf(System.currentTimeMillis());
		String message = url.substring(0, Math.min(MAX_MESSAGE_LENGTH, url.length())) + msgpad;
		String md;
		// A Mac holds state between update and doFinal, so callers sharing one Mac are serialized
		// here.
		synchronized (mac) {
			md = Base64.getEncoder().encodeToString(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
		}
		// Base64 output can contain +, / and =, hence the URL encoding; a URL with no query, such
		// as /a, becomes /a?msgpad=<ms>&md=<code>, and any other URL gets & instead.
		return url + (url.indexOf('?') < 0 ? "?" : "&") + "msgpad=" + msgpad + "&md=" + URLEncoder.encode(md, "UTF-8");
	}

	public static String buildAuthHeader(AuthToken authToken) {
		if (authToken == null || !authToken.hasAccessToken()) {
			return null;
		}
		return "Bearer " + authToken.getAccessToken();
	}
}
